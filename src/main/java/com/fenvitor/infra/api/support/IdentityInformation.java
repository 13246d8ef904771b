/*
 * Holds one identity's auth token, JWT and farms keyed by farm id, and picks a transporter client
 * for a farm. add and contains maintain the map. query then looks up the farm, rejects it if
 * expired or without transporters, and chooses a client by file-size rule or, with no size, at
 * random.
 */
package com.fenvitor.infra.api.support;

import com.fenvitor.transport.DefaultClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class IdentityInformation {

    private static final Logger log = LoggerFactory.getLogger(IdentityInformation.class);

    /**
     * 身份标识
     */
    private String authToken;

    /**
     * jwt
     */
    private String JWTToken;

    /**
     * 快网集合
     */
    private Map<Integer, FarmInformation> farmMap = new HashMap<>();

    public boolean contains(Integer farmID) {
        return farmMap.containsKey(farmID);
    }

    /**
     * Keyed by the farm's own id, so adding a farm whose id is already present replaces the
     * earlier entry.
     */
    public void add(FarmInformation farmInformation) {
        farmMap.put(farmInformation.getId(), farmInformation);
    }

    /**
     * Callers should check contains first: an unknown id makes the map lookup yield null, which
     * the expiry check would then dereference.
     */
    public DefaultClient query(Integer farmID, Long fileSize) {
        FarmInformation farmInformation = farmMap.get(farmID);

        // 检查farm是否过期,过期直接认定为没有有效transporter
        if (farmInformation.isExpired()) {
            log.error("farmInformation is expired");
            return null;
        }

        List<TransporterInformation> transporterList = farmInformation.getTransporterList();
        if (CollectionUtils.isEmpty(transporterList)) {
            log.error("query DefaultClient failure, no transporter");
            return null;
        }

        if (fileSize != null) {
            try {
                // fileSize->MB
                long MB = fileSize / (1024 * 1024);

                // Megabytes come from integer division, so 5,767,168 bytes gives 5 and 1,048,575
                // bytes gives 0. Transporters are tried in list order, and the first one with any
                // matching rule wins.
                for (TransporterInformation transporterInformation : transporterList) {
                    List<TransporterRule> ruleList = transporterInformation.getRuleList();
                    // 判断这个转发器是否符合规则
                    for (TransporterRule transporterRule : ruleList) {
                        // Both bounds are inclusive, so with a rule of 0 to 5, sizes of 0 MB and 5
                        // MB both match.
                        if (transporterRule.getFileMinSize() <= MB && MB <= transporterRule.getFileMaxSize()) {
                            // 这里直接返回默认转发器
                            return transporterInformation.getDefaultClient();
                        }
                    }
                }
                // 没有合适的客户端
                log.error("query DefaultClient failure, no transporter adapt fileSize：{}Byte", fileSize);
                return null;
            } catch (Exception e) {
                // 出现异常时,尽量保证转发器可用,这里取列表第一把
                log.error("query DefaultClient error by fileSize：{}Byte", fileSize);
                // Any exception during rule matching falls back to the first transporter instead
                // of returning null.
                return transporterList.get(0).getDefaultClient();
            }
        } else {
            // 数据大小没有,就在集合随机取一个
            int size = transporterList.size();
            // 随机[0,size)
            int index = (int) (Math.random() * size);
            // Math.random is in [0, 1), so the index stays within [0, size - 1]; for example, a
            // size of 3 and a draw of 0.7 give index 2.
            return transporterList.get(index).getDefaultClient();
        }
    }
}
