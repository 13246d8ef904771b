/*
 * Holds the request data for creating a render job: scene, renderer, output, plugin, camera and
 * transport settings as plain fields. Lombok's @Data generates accessors, equals, hashCode and
 * toString for the outer class and each nested class. The Jakarta validation annotations mark
 * required fields, but they take effect only when a validator runs on the object, such as through
 * @Valid on a controller parameter.
 */
package com.fenvitor.web.controller.model;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;
import lombok.Data;
import lombok.ToString;

import java.io.Serializable;
import java.util.List;

@Data
@ToString(callSuper = true)
public class JobCreateRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    @Data
    @ToString(callSuper = true)
    public static class PluginInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public String version;
        public String originalVersion;
    }
    @Data
    @ToString(callSuper = true)
    public static class Custom implements Serializable {
        private static final long serialVersionUID = 1L;
        public String aoMatTexSubDivs;
        public String imgInfo;
        public String aoMatTexRadius;
        public Integer composePsd;
        public Integer delChannel;
        public List<String> envVars;
        public String originalScenePath;
        public Integer regionRender;
        public Integer frameBuffer;
    }
    @Data
    @ToString(callSuper = true)
    public static class CameraInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public String camera;
        public String frame;
        public Integer width;
        public Integer height;
        public Integer panorama;
        public Integer photonMode;
        public Integer giWidth;
        public Integer giHeight;
        public String irradiance;
        public String lightCache;
        public String lightCachePath;
        public Integer activate;
    }
    @NotBlank
    private String pluginVersion;
    @NotBlank
    private String resultDir;
    private String renderRate;
    @NotNull
    private String renderRateNew;
    @NotBlank
    private String renderName;
    @NotBlank
    private String name;
    @NotBlank
    private String software;
    @NotBlank
    private String renderer;
    @NotBlank
    private String sceneFile;
    @NotBlank
    private String outputFile;
    private Integer rgbChannel;
    private Integer aoChannel;
    private Integer outputMtlChannel;
    private Float gamma;
    private List<PluginInfo> plugins;
    private List<String> envVars;
    @Size(min = 1)
    private List<CameraInfo> rows;
    private List<String> files;
    private List<String[]> all;
    private Integer pluginType;
    private Integer pluginDataSource;
    private Float time;
    private Float iteration;
    private String noiseLevelLimit;
    private Custom custom;
    private String clientVersion;
    private Integer totalSize;
    @NotNull
    @Min(1)
    private Integer fileCount;
    @NotNull
    private Integer channelType;
    @NotBlank
    private String transportId;
    private String schemeId;
}
