/*
 * Holds the body of a create-resolve-task request, bound by Jackson and checked by Bean
 * Validation. plugins() turns the plugin maps into a JSON string, and softwareType() maps the
 * free-form software name to a SoftwareType code or fails the request.
 */
package com.fenvitor.web.controller.model;

import com.fenvitor.infra.constant.SoftwareType;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.exception.BusinessException;
import com.fenvitor.infra.model.ResultCodeEnum;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.core.JsonProcessingException;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@Schema(name = "创建解析任务请求实体")
public class CreateResolveTaskRequest {

  private static final Logger log = LoggerFactory.getLogger(CreateResolveTaskRequest.class);
  @Schema(description = "是否GPU任务 0：不是 1：是")
  @Min(0)
  @Max(1)
  private Integer gpu;
  @Schema(description = "插件列表")
  private List<Map<String, Object>> plugins;
  @Schema(description = "资源ID")
  private Integer resourceId;
  @Schema(description = "资源名称")
  private String resourceName;
  @Schema(description = "软件ID")
  private Integer softwareId;
  @Schema(description = "软件名称")
  @JsonAlias({"software", "softwareName"})
  private String softwareName;
  @Schema(description = "任务组名称")
  private String taskName;
  @Schema(description = "任务组ID")
  private String taskId;
  @Schema(description = "场景文件")
  @NotEmpty
  private List<String> scenes;

  /**
   * Serialises through the shared ObjectMapper. A null list becomes the text "null", and a
   * serialisation error is logged and gives a Java null.
   */
  public String plugins() {
    try {
      return StaticObjects.objectMapper.writeValueAsString(plugins);
    } catch (JsonProcessingException e) {
      log.error("plugins to string error", e);
    }
    return null;
  }

  /**
   * Branches are tested in order and the first substring hit wins, so "Maya" gives MAYA before the
   * "max" check runs. A null name fails at toLowerCase with a NullPointerException.
   */
  public Integer softwareType() {
    String nameLowerCase = softwareName.toLowerCase();
    if (nameLowerCase.contains("maya")) {
      return SoftwareType.MAYA;
    } else if (nameLowerCase.contains("max")) {
      return SoftwareType.MAX;
    } else if (nameLowerCase.contains("c4d")) {
      return SoftwareType.C4D;
    } else if (nameLowerCase.contains("blender")) {
      return SoftwareType.BLENDER;
    } else if (nameLowerCase.contains("houdini")) {
      return SoftwareType.HOUDINI;
    } else if (nameLowerCase.contains("clarisse")) {
      return SoftwareType.CLARISSE;
    } else if (nameLowerCase.contains("katana")) {
      return SoftwareType.KATANA;
    } else if (nameLowerCase.contains("nuke")) {
      return SoftwareType.NUKE;
    } else if (nameLowerCase.contains("unreal") || nameLowerCase.contains("ue")) {
      return SoftwareType.UE;
    } else if (nameLowerCase.contains("d5")) {
      return SoftwareType.D5;
    } else if (nameLowerCase.contains("aftereffects")) {
      return SoftwareType.AE;
    } else {
      throw new BusinessException(ResultCodeEnum.RESOLVE_FAIL_SOFTWARE, "软件类型不支持");
    }
  }

}
