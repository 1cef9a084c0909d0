/*
 * Serializable bean of fourteen String fields describing one command request: request origin,
 * socket host and port, node id and type, command type and parameter, plus optional checksum type,
 * target data, connection and execution time limits, execution interval, request time and an
 * access count. Because every field is a String, numeric values such as the port or the time
 * limits are held as text and must be parsed by whoever reads them. Values arrive through the
 * setters or, for the socket, node and command fields, through the six-argument constructor.
 */
package com.normerix.pojo;

import java.io.Serializable;

public class RequestInfo  implements Serializable {
    private String requestIp;
    private String cmdType;
    private String socketIp;
    private String socketPort;
    private String nodeId;
    private String nodeType;
    private String operateParam;
    private String crcType;
    private String targetData;
    private String socketConnectMaxTime;
    private String executeMaxTime;
    private String executeInterval;
    private String requestTime;
    private String apiAccessNum;

    /**
     * Leaves every field null; values are then supplied through the setters.
     */
    public RequestInfo(){

    }
    /**
     * 构造方法
     * @param socketIp
     * @param socketPort
     * @param nodeId
     * @param nodeType
     * @param cmdType
     * @param operateParam
     */
    public RequestInfo( String socketIp, String socketPort, String nodeId, String nodeType,String cmdType, String operateParam) {
        // Sets six of the fourteen fields; the parameter list takes cmdType after nodeType
        // although it is assigned first. requestIp, crcType, targetData, the time limits,
        // requestTime and apiAccessNum stay null.
        this.cmdType = cmdType;
        this.socketIp = socketIp;
        this.socketPort = socketPort;
        this.nodeId = nodeId;
        this.nodeType = nodeType;
        this.operateParam = operateParam;
    }

    public String getRequestIp() {
        return requestIp;
    }

    public void setRequestIp(String requestIp) {
        this.requestIp = requestIp;
    }

    public String getCmdType() {
        return cmdType;
    }

    public void setCmdType(String cmdType) {
        this.cmdType = cmdType;
    }

    public String getSocketIp() {
        return socketIp;
    }

    public void setSocketIp(String socketIp) {
        this.socketIp = socketIp;
    }

    public String getSocketPort() {
        return socketPort;
    }

    public void setSocketPort(String socketPort) {
        this.socketPort = socketPort;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getOperateParam() {
        return operateParam;
    }

    public void setOperateParam(String operateParam) {
        this.operateParam = operateParam;
    }

    public String getCrcType() {
        return crcType;
    }

    public void setCrcType(String crcType) {
        this.crcType = crcType;
    }

    public String getTargetData() {
        return targetData;
    }

    public void setTargetData(String targetData) {
        this.targetData = targetData;
    }

    public String getSocketConnectMaxTime() {
        return socketConnectMaxTime;
    }

    public void setSocketConnectMaxTime(String socketConnectMaxTime) {
        this.socketConnectMaxTime = socketConnectMaxTime;
    }

    public String getExecuteMaxTime() {
        return executeMaxTime;
    }

    public void setExecuteMaxTime(String executeMaxTime) {
        this.executeMaxTime = executeMaxTime;
    }

    public String getExecuteInterval() {
        return executeInterval;
    }

    public void setExecuteInterval(String executeInterval) {
        this.executeInterval = executeInterval;
    }

    public String getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(String requestTime) {
        this.requestTime = requestTime;
    }

    public String getApiAccessNum() {
        return apiAccessNum;
    }

    public void setApiAccessNum(String apiAccessNum) {
        this.apiAccessNum = apiAccessNum;
    }

    /**
     * Prints every String field between quotes, so a null field shows as 'null' and cannot be told
     * apart from the text "null".
     */
    @Override
    public String toString() {
        return "RequestInfo{" +
                "requestIp='" + requestIp + '\'' +
                ", cmdType='" + cmdType + '\'' +
                ", socketIp='" + socketIp + '\'' +
                ", socketPort='" + socketPort + '\'' +
                ", nodeId='" + nodeId + '\'' +
                ", nodeType='" + nodeType + '\'' +
                ", operateParam='" + operateParam + '\'' +
                ", crcType='" + crcType + '\'' +
                ", targetData='" + targetData + '\'' +
                ", socketConnectMaxTime='" + socketConnectMaxTime + '\'' +
                ", executeMaxTime='" + executeMaxTime + '\'' +
                ", executeInterval='" + executeInterval + '\'' +
                ", requestTime='" + requestTime + '\'' +
                ", apiAccessNum='" + apiAccessNum + '\'' +
                '}';
    }
}
