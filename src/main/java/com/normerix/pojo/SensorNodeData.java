/*
 * One named value read from a sensor node; the generated constructor takes nodeId, nodeType,
 * dataName, dataValue in that order.
 */
package com.normerix.pojo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 解析后的一项传感器数据
 */
@Data
@AllArgsConstructor
public class SensorNodeData implements Serializable {
    private String nodeId;
    private String nodeType;
    private String dataName;
    private String dataValue;
}
