/*
 * Sends hex command frames to a device at ip:port through MinaFactory, retries until a reply
 * arrives, and returns a JSON string of a SocketResult that describes the outcome. sendSocketCmd
 * picks the handler: node types listed in uploadNodeTypes go to processCmdUpload, command types
 * "03" and "10" go to processCmd03And10, "09" goes to processCmd09, "11" goes to processCmd11, and
 * anything else returns "". The node-addressed handlers build the frame from nodeId, cmdType,
 * nodeType and operateParam plus a ModbusCRC, check that the reply contains the echoed header, and
 * pass the bytes after that header to parseSensorData, which turns them into labelled
 * SensorNodeData values by node type. The only shared state is the static list of upload node
 * types, filled once at class load; every call creates its own SocketResult and SocketData.
 */
package com.normerix.serviceImpl;

import com.alibaba.fastjson.JSON;
import com.normerix.mina.MinaFactory;
import com.normerix.pojo.RequestInfo;
import com.normerix.pojo.SensorNodeData;
import com.normerix.pojo.SocketData;
import com.normerix.pojo.SocketResult;
import com.normerix.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * A Spring service with no instance fields, so calls share nothing but the static node-type list,
 * which is only read after class load.
 */
@Service
public class SocketService {

    private static final Logger logger = LoggerFactory.getLogger(SocketService.class);

    /**
     * Node types that bypass the cmdType dispatch and take the upload path. Entries are stored
     * lowercase with the space kept, because sendSocketCmd lowercases nodeType but does not strip
     * its spaces: "FF 05" matches, "ff05" does not.
     */
    private static List<String> uploadNodeTypes = new ArrayList<String>();
    /**
     * 添加可上传的节点种类
     */
    static {
        // Filled once at class load; nothing in this class adds or removes entries later.
        uploadNodeTypes.add("ff 05");
    }

    /**
     * 发送Socket指令
     * @param ip ip地址
     * @param port 端口号
     * @param nodeId 节点id
     * @param cmdType 指令类型
     * @param nodeType 节点类型
     * @param operateParam 操作参数
     * @param crcType crc校验类型
     * @param targetData 目的返回数据
     * @param timeout 超时时间
     * @return 发送指令运行后的结果
     */
    public String sendSocketCmd(
            String ip,
            String port,
            String nodeId,
            String cmdType,
            String nodeType,
            String operateParam,
            String crcType,
            String targetData,
            String timeout){

        String receiveMsg;

        // Upload membership is tested before cmdType, so a listed node type takes the upload path
        // for every cmdType, including "09", "11" and undefined ones.
        if(uploadNodeTypes.contains(nodeType.toLowerCase())) {
            // 可上传的节点类型单独处理
            receiveMsg = processCmdUpload(ip, port, nodeId, cmdType, nodeType, operateParam);
        } else if("03".equals(cmdType) || "10".equals(cmdType)){

            // "03" and "10" share one handler, which parses sensor data for "03" and returns the
            // raw reply for "10".
            receiveMsg = processCmd03And10(ip, port, nodeId, cmdType, nodeType, operateParam);

        }else if ("09".equals(cmdType)){

            // The timeout is parsed here, outside any try block, so a non-numeric timeout reaches
            // the caller as a NumberFormatException instead of an error-code JSON. targetData and
            // timeout are used only on this branch.
            receiveMsg = processCmd09(ip, port, operateParam, crcType, targetData, Integer.parseInt(timeout));

        } else if ("11".equals(cmdType)){

            // Sends operateParam as a raw frame, as "09" does, but without any check of the
            // reply's content.
            receiveMsg = processCmd11(ip, port, operateParam, crcType);

        } else {

            // 未定义的指令不做处理
            return "";
        }
        // Every handled branch returns serialized SocketResult JSON; only undefined commands
        // return "".
        return receiveMsg;
    }

    /**
     * Reports error code 0 whenever no exception occurs, even when all four attempts return "", in
     * which case receiveData is "". The CRC is appended only when crcType is exactly
     * "ModbusCRC16".
     */
    private String processCmd11(String ip, String port, String operateParam, String crcType) {
        String receiveMsg = "";
        String ipPort = ip + ":" + port;
        SocketResult socketResult = new SocketResult();
        SocketData socketData = new SocketData();
        try{

            // Spaces are removed so that "01 06 00 01" becomes "01060001" before the CRC is
            // computed over it.
            String cmd = operateParam.replace(" ", "");
            if("ModbusCRC16".equals(crcType)){
                cmd += CommonUtil.getModBusCRC(cmd).toLowerCase();
            }
            // detail carries the exact frame sent, including any appended CRC.
            socketResult.setDetail(cmd);
            // Up to four attempts, each with a 2500 ms timeout, stopping at the first non-empty
            // reply. The 50 ms pause follows every empty reply, including the last one.
            for(int i=0; i<4; i++){

                receiveMsg = MinaFactory.send(ipPort, cmd, 2500);
                if(!"".equals(receiveMsg)){
                    break;
                }
                // An InterruptedException from this sleep is caught below and reported as 5003.
                Thread.sleep(50);
            }
            socketData.setReceiveData(receiveMsg);
            socketData.setResult("execute command success");
            socketResult.setError_code(0);
        }catch (Exception e) {
            // Any failure, including one thrown by MinaFactory.send, ends here. receiveData stays
            // unset, and detail keeps the frame if it was already built.
            logger.error(e.getMessage());
            socketData.setResult("system inner error");
            socketResult.setError_code(5003);
        }
        socketResult.setData(socketData);
        // The method returns the JSON of the whole SocketResult, which replaces the raw reply held
        // in receiveMsg.
        receiveMsg = JSON.toJSONString(socketResult);
        return receiveMsg;
    }

    /**
     * Builds the frame and checks the reply exactly as processCmd03And10 does. It differs in
     * sending through MinaFactory.sendUpload, which also receives nodeId, nodeType and
     * operateParam, and in not logging the built frame at debug level.
     */
    private String processCmdUpload(
            String ip,
            String port,
            String nodeId,
            String cmdType,
            String nodeType,
            String operateParam){

        String ipPort = ip + ":" + port;
        String receiveMsg = "";
        SocketResult socketResult = new SocketResult();
        SocketData socketData = new SocketData();
        // RequestInfo echoes the request in the result. It is attached after the try, so it is
        // present on every outcome, including exceptions.
        RequestInfo requestInfo = new RequestInfo(ip, port, nodeId, nodeType, cmdType, operateParam);
        try {

            // This is the header the reply must contain. For example, nodeId "01", cmdType "03"
            // and nodeType "00 14" give "01030014".
            String requestNodeInfo = nodeId + cmdType + nodeType;
            requestNodeInfo = requestNodeInfo.replace(" ", "").toLowerCase();

            // With operateParam "00 00", the example above becomes the frame "010300140000", and
            // the lowercase CRC is then appended to it.
            String cmd = nodeId + cmdType + nodeType + operateParam;
            cmd = cmd.replace(" ", "");

            // CRC 校验码生成
            String crcCode = CommonUtil.getModBusCRC(cmd).toLowerCase();
            cmd += crcCode;

            socketResult.setDetail(cmd);

            for(int i=0; i<4; i++){
                // Uses the same four-attempt retry as the other handlers; a reply counts as
                // received when it is non-empty.
                receiveMsg = MinaFactory.sendUpload(ipPort, nodeId, nodeType, operateParam, cmd, 2500);
                if(!"".equals(receiveMsg)){
                    break;
                }
                Thread.sleep(50);
            }

            if(!"".equals(receiveMsg)){

                logger.info("{}:{}发送指令:{}后接收到的信息:{}", ip, port, cmd, receiveMsg);
                // Spaces are stripped but case is kept, so the containment test below is
                // case-sensitive against the lowercased header. A reply carrying the header in
                // uppercase hex goes to the 5001 branch.
                receiveMsg = receiveMsg.replace(" ", "");

                // An echoed header means success. A reply without the header is treated as a
                // device-side error.
                if(receiveMsg.contains(requestNodeInfo)){
                    socketResult.setError_code(0);
                    socketData.setResult("execute command success");

                    // 如果是10指令，不需要对返回结果进行解析，直接返回即可
                    if("10".equals(cmdType)){
                        socketData.setReceiveData(receiveMsg);
                    } else {
                        // 判断是否有传感器数据返回并进行解析
                        // 提取指令中的传感器数据
                        String[] regRetArray = receiveMsg.split(requestNodeInfo);
                        // split treats the header as a regex, in which hex digits are literal, and
                        // the last piece is used, so with repeated headers the bytes after the
                        // final one are parsed. A reply that is exactly the header splits into an
                        // empty array and skips parsing.
                        if(regRetArray.length > 0){
                            // nodeData should start with a one-byte hex length. A piece shorter
                            // than two characters makes substring throw, which is reported as
                            // 5003.
                            String nodeData = regRetArray[regRetArray.length-1];

                            // 传感器返回的数据长度(1个字节)
                            String nodeDataLen = nodeData.substring(0, 2);

                            // The length byte is hex and doubled to count hex characters, so
                            // "04" takes 8 characters and "10" takes 32.
                            int sensorDataLen = Integer.parseInt(nodeDataLen, 16)*2;

                            String sensorOriginData = "";
                            // For example, the stripped reply "010300140401f400fa" gives nodeData
                            // "0401f400fa" and a length of 8; since 10 >= 10, sensorOriginData is
                            // "01f400fa". Bytes past the declared length, such as a trailing CRC,
                            // are dropped. If nodeData is too short, an empty string is passed on.
                            if(nodeData.length() >= sensorDataLen+2){
                                sensorOriginData = nodeData.substring(2, sensorDataLen+2);
                            }

                            // An empty sensorOriginData makes most node types throw inside
                            // parseSensorData, which is caught as 5003. The default case returns
                            // the empty string unchanged.
                            SensorNodeData[] sensorNodeData = parseSensorData(requestInfo, sensorOriginData);
                            socketData.setDataArray(sensorNodeData);
                            // receiveData is set to the literal marker "dataArray", so the 5004
                            // check below does not fire once parsing has run.
                            socketData.setReceiveData("dataArray");
                        }
                    }
                } else {
                    // 5001: a reply arrived but lacks the header. The raw reply is returned, and
                    // detail is replaced with a message below.
                    socketResult.setError_code(5001);
                    socketData.setResult("execute command fail");
                    socketData.setReceiveData(receiveMsg);

                    // The markers are nodeId followed by "90" or "83". They are compared against
                    // the space-stripped reply, so they match only if nodeId itself contains no
                    // spaces.
                    String actuatorErrorCode = nodeId + "90";
                    String sensorErrorCode = nodeId + "83";
                    if(receiveMsg.contains(actuatorErrorCode) || receiveMsg.contains(sensorErrorCode)){
                        socketResult.setDetail("底层硬件返回信息异常!");
                    } else {
                        // TODO: 其他底层硬件的错误码再进行定义
                        socketResult.setDetail("未知错误!");
                    }
                }
            }
            // When no data array was set and the recorded reply reads as "", the code becomes
            // 5004, overriding any code set earlier.
            if(socketData.getDataArray() == null && "".equals(socketData.getReceiveData())){
                socketResult.setError_code(5004);
                socketData.setResult("execute command fail");
            }
        } catch (Exception e){
            logger.error(e.getMessage());
            // Unlike the "09" and "11" handlers, this catch sets no result text, only the code.
            socketResult.setError_code(5003);
        }
        socketData.setRequestInfo(requestInfo);
        socketResult.setData(socketData);
        receiveMsg = JSON.toJSONString(socketResult);
        return receiveMsg;
    }

    /**
     * Sends operateParam as a raw frame, as processCmd11 does, but makes at most three attempts
     * with the caller's timeout. Success is judged against targetData.
     */
    private String processCmd09(
            String ip,
            String port,
            String operateParam,
            String crcType,
            String targetData,
            int timeout){

        String receiveMsg = "";
        String ipPort = ip + ":" + port;
        SocketResult socketResult = new SocketResult();
        SocketData socketData = new SocketData();
        try{

            String cmd = operateParam.replace(" ", "");
            if("ModbusCRC16".equals(crcType)){
                cmd += CommonUtil.getModBusCRC(cmd).toLowerCase();
            }
            socketResult.setDetail(cmd);
            boolean sucFlag = false;
            for(int i=0; i<3; i++){

                receiveMsg = MinaFactory.send(ipPort, cmd, timeout);
                if(!"".equals(receiveMsg)){
                    break;
                }
                Thread.sleep(50);
            }
            if(!"".equals(receiveMsg)){

                logger.info("{}:{}发送指令:{}后接收到的信息:{}", ip, port, cmd, receiveMsg);

                // The reply and the target are both lowercased and stripped of spaces, so the
                // target "AA BB" matches the reply "aa bb cc".
                receiveMsg = receiveMsg.replace(" ", "").toLowerCase();
                targetData = targetData.replace(" ", "").toLowerCase();

                // targetData also serves as a regex inside ".*( ).*", so the target "01..ff"
                // matches any two characters between 01 and ff. contains is tested first, so a
                // literal match succeeds even when the target is not a valid regex. An invalid
                // regex that reaches matches throws, which is reported as 5003.
                String targetReg = ".*(" + targetData + ").*";
                if(!"".equals(targetData)){
                    if(receiveMsg.contains(targetData) || receiveMsg.matches(targetReg)){
                        sucFlag = true;
                    }
                } else {
                    // With an empty target, any non-empty reply counts as success.
                    sucFlag = true;
                }
            }

            // The recorded reply is lowercase with spaces removed, and it is "" when every attempt
            // came back empty.
            socketData.setReceiveData(receiveMsg);

            if(sucFlag){
                socketData.setResult("execute command success");
                socketResult.setError_code(0);
            } else {
                socketData.setResult("execute command fail");
                // 5004 means no reply at all; 5005 means a reply arrived but did not match the
                // target.
                if("".equals(receiveMsg)){
                    socketResult.setError_code(5004);
                } else {
                    socketResult.setError_code(5005);
                }
            }
        }catch (Exception e) {
            logger.error(e.getMessage());
            socketData.setResult("system inner error");
            socketResult.setError_code(5003);
        }
        socketResult.setData(socketData);
        receiveMsg = JSON.toJSONString(socketResult);
        return receiveMsg;
    }

    /**
     * Handles "03" (read, then parse sensor data) and "10" (return the raw reply). It builds the
     * frame as nodeId+cmdType+nodeType+operateParam+CRC and checks the echoed header, in the same
     * way as processCmdUpload.
     */
    private String processCmd03And10(
            String ip,
            String port,
            String nodeId,
            String cmdType,
            String nodeType,
            String operateParam){

        String ipPort = ip + ":" + port;
        String receiveMsg = "";
        SocketResult socketResult = new SocketResult();
        SocketData socketData = new SocketData();
        RequestInfo requestInfo = new RequestInfo(ip, port, nodeId, nodeType, cmdType, operateParam);
        try {

            String requestNodeInfo = nodeId + cmdType + nodeType;
            requestNodeInfo = requestNodeInfo.replace(" ", "").toLowerCase();

            String cmd = nodeId + cmdType + nodeType + operateParam;
            cmd = cmd.replace(" ", "");

            // CRC 校验码生成
            String crcCode = CommonUtil.getModBusCRC(cmd).toLowerCase();
            cmd += crcCode;
            // Logs the complete frame, CRC included, before any send.
            logger.debug("processCmd03And10: 生成指令："+ cmd);
            socketResult.setDetail(cmd);

            for(int i=0; i<4; i++){
                // The frame is sent through MinaFactory.send with a fixed 2500 ms timeout per
                // attempt.
                receiveMsg = MinaFactory.send(ipPort, cmd, 2500);
                if(!"".equals(receiveMsg)){
                    break;
                }
                Thread.sleep(50);
            }

            if(!"".equals(receiveMsg)){

                logger.info("{}:{}发送指令:{}后接收到的信息:{}", ip, port, cmd, receiveMsg);
                receiveMsg = receiveMsg.replace(" ", "");

                if(receiveMsg.contains(requestNodeInfo)){
                    socketResult.setError_code(0);
                    socketData.setResult("execute command success");

                    // 如果是10指令，不需要对返回结果进行解析，直接返回即可
                    if("10".equals(cmdType)){
                        socketData.setReceiveData(receiveMsg);
                    } else {
                        // 判断是否有传感器数据返回并进行解析
                        // 提取指令中的传感器数据
                        String[] regRetArray = receiveMsg.split(requestNodeInfo);
                        if(regRetArray.length > 0){
                            String nodeData = regRetArray[regRetArray.length-1];

                            // 传感器返回的数据长度(1个字节)
                            String nodeDataLen = nodeData.substring(0, 2);

                            int sensorDataLen = Integer.parseInt(nodeDataLen, 16)*2;

                            String sensorOriginData = "";
                            if(nodeData.length() >= sensorDataLen+2){
                                sensorOriginData = nodeData.substring(2, sensorDataLen+2);
                            }

                            SensorNodeData[] sensorNodeData = parseSensorData(requestInfo, sensorOriginData);
                            socketData.setDataArray(sensorNodeData);
                            socketData.setReceiveData("dataArray");
                        }
                    }
                } else {
                    // Same failure handling as the upload path: code 5001, the raw reply returned,
                    // and detail chosen by the nodeId-plus-marker test.
                    socketResult.setError_code(5001);
                    socketData.setResult("execute command fail");
                    socketData.setReceiveData(receiveMsg);

                    String actuatorErrorCode = nodeId + "90";
                    String sensorErrorCode = nodeId + "83";
                    if(receiveMsg.contains(actuatorErrorCode) || receiveMsg.contains(sensorErrorCode)){
                        socketResult.setDetail("底层硬件返回信息异常!");
                    } else {
                        // TODO: 其他底层硬件的错误码再进行定义
                        socketResult.setDetail("未知错误!");
                    }
                }
            }

            // The reply is present but no data array is set; for example, a reply equal to the
            // header leaves both unset and falls into 5004 here.
            if(socketData.getDataArray() == null && "".equals(socketData.getReceiveData())){
                socketResult.setError_code(5004);
                socketData.setResult("execute command fail");
            }

        } catch (Exception e){
            logger.error(e.getMessage());
            // Any parse exception from parseSensorData also lands here as 5003.
            socketResult.setError_code(5003);
        }
        socketData.setRequestInfo(requestInfo);
        socketResult.setData(socketData);
        receiveMsg = JSON.toJSONString(socketResult);
        return receiveMsg;
    }

    /**
     * 解析传感器数据
     * @param requestInfo 请求信息
     * @param legalData 合法的传感器数据
     * @return 处理完成后的传感器数据
     */
    private SensorNodeData[] parseSensorData(RequestInfo requestInfo, String legalData){
        // Switches on the node type taken from requestInfo. Most cases read 16-bit big-endian
        // words as high*256+low from the hex payload.
        SensorNodeData[] dataArray = null;
        String nodeId = requestInfo.getNodeId();
        String nodeType = requestInfo.getNodeType();
        // Cases match only the exact lowercase, spaced strings, so "00 3C" or "003c" fall through
        // to default.
        switch (requestInfo.getNodeType()){
            // Reads two words, each divided by 10. With "01f400fa", humidity is (1*256+244)/10 =
            // 50.0 and temperature is (0*256+250)/10 = 25.0. Values are unsigned, and at least 8
            // characters are required.
            case "00 14":
                // 湿度值
                double humidity = ((parseIntHex(legalData.substring(0, 2))*256)+parseIntHex(legalData.substring(2, 4)))/10.0;
                // 温度值
                double temperature = ((Integer.parseInt(legalData.substring(4, 6), 16)*256)+Integer.parseInt(legalData.substring(6, 8), 16))/10.0;
                dataArray = new SensorNodeData[]{
                        new SensorNodeData(nodeId, nodeType, "湿度值", humidity+""),
                        new SensorNodeData(nodeId, nodeType, "温度值", temperature+""),
                };
                break;
            // Reads one word with no scaling: "03e8" gives 3*256+232 = 1000.0.
            case "00 34":
                // 烟雾值
                double smokeValue = (parseIntHex(legalData.substring(0, 2))*256)+parseIntHex(legalData.substring(2, 4));
                dataArray = new SensorNodeData[]{
                        new SensorNodeData(nodeId, nodeType, "烟雾", smokeValue+""),
                };
                break;
            // Reads the whole payload as one number and tests it for 1, so "01" and "0001" both
            // give 有 and any other value gives 无.
            case "00 3c":
                // 是否有人体
                String havePerson = (parseIntHex(legalData)==1)?"有":"无";
                dataArray = new SensorNodeData[]{
                        new SensorNodeData(nodeId, nodeType, "人体", havePerson+""),
                };
                break;
            case "00 36":
                // 是否有红外反射
                String havaInfraredR = (parseIntHex(legalData)==1)?"有":"无";
                dataArray = new SensorNodeData[]{
                        new SensorNodeData(nodeId, nodeType, "红外反射", havaInfraredR+""),
                };
                break;
            // Uses the same one-word form as "00 34", with no scaling.
            case "00 2a":
                // 亮度值
                double lightValue = (parseIntHex(legalData.substring(0, 2))*256)+parseIntHex(legalData.substring(2, 4));

                dataArray = new SensorNodeData[]{
                        new SensorNodeData(nodeId, nodeType, "光照", lightValue+""),
                };
                break;
            // Yes/no flags in the "00 3c" style; "00 b9" and "00 ba" below use 开/关 for 1 and
            // anything else.
            case "00 b6":
                //红外对射
                String hwds = (parseIntHex(legalData)==1)?"有":"无";
                dataArray = new SensorNodeData[]{
                        new SensorNodeData(nodeId, nodeType, "红外对射", hwds+""),
                };
                break;
            case "00 b8":
                // 语音识别
                double speechRecognition = (parseIntHex(legalData.substring(0, 2))*256)+parseIntHex(legalData.substring(2, 4));
                dataArray = new SensorNodeData[]{
                        new SensorNodeData(nodeId, nodeType, "语音识别", speechRecognition+""),
                };
                break;
            case "00 b9":
                //匀速窗帘
                String yxcl = (parseIntHex(legalData)==1)?"开":"关";
                dataArray = new SensorNodeData[]{
                        new SensorNodeData(nodeId, nodeType, "匀速窗帘", yxcl+""),
                };
                break;
            case "00 ba":
                //继电器
                String irrigation = (parseIntHex(legalData)==1)?"开":"关";
                dataArray = new SensorNodeData[]{
                        new SensorNodeData(nodeId, nodeType, "继电器-灌溉", irrigation+""),
                };
                break;
            case "00 2c":
                // 红外对射
                String havaInfrared = (parseIntHex(legalData)==1)?"有":"无";
                dataArray = new SensorNodeData[]{
                        new SensorNodeData(nodeId, nodeType, "红外对射", havaInfrared+""),
                };
                break;
            case "00 2e":
                // 结露
                double value = (parseIntHex(legalData.substring(0, 2))*256)+parseIntHex(legalData.substring(2, 4));
                dataArray = new SensorNodeData[]{
                        new SensorNodeData(nodeId, nodeType, "结露", value+""),
                };
                break;
            case "00 38":
                // 火焰传感器
                String isHave = (parseIntHex(legalData)==1)?"有":"无";
                dataArray = new SensorNodeData[]{
                        new SensorNodeData(nodeId, nodeType, "火焰传感器", isHave+""),
                };
                break;
            case "00 3a":
                // 声音
                String haveSound = (parseIntHex(legalData)==1)?"有":"无";
                dataArray = new SensorNodeData[]{
                        new SensorNodeData(nodeId, nodeType, "声音", haveSound+""),
                };
                break;
            case "00 a4":
                // 燃气传感器
                double rq = (parseIntHex(legalData.substring(0, 2))*256)+parseIntHex(legalData.substring(2, 4));
                dataArray = new SensorNodeData[]{
                        new SensorNodeData(nodeId, nodeType, "燃气传感器", rq+""),
                };
                break;
            case "00 46":
                // 超声波
                double ultrasound = ((parseIntHex(legalData.substring(0, 2))*256)+parseIntHex(legalData.substring(2, 4)))/10.0;
                dataArray = new SensorNodeData[]{
                        new SensorNodeData(nodeId, nodeType, "超声波", ultrasound+""),
                };
                break;
            case "00 58":
                // pm2.5
                double pmValue = (parseIntHex(legalData.substring(0, 2))*256)+parseIntHex(legalData.substring(2, 4));
                dataArray = new SensorNodeData[]{
                        new SensorNodeData(nodeId, nodeType, "PM2.5传感器", pmValue+""),
                };
                break;
            // The first two bytes form a function code. "0002" returns the fourth byte (characters
            // 6–8) as text, and "0003" returns the fixed "00030021". An empty payload or any other
            // code leaves dataArray null.
            case "01 04":
                // 语音合成
                if(!TextUtils.isEmpty(legalData)){
                    String functionCode = legalData.substring(0, 4);
                    if (functionCode.equals("0002")){
                        String type = legalData.substring(6, 8);
                        dataArray = new SensorNodeData[]{
                                new SensorNodeData(nodeId, nodeType, "语音合成", type),
                        };
                    } else if (functionCode.equals("0003")){
                        dataArray = new SensorNodeData[]{
                                new SensorNodeData(nodeId, nodeType, "语音合成", "00030021"),
                        };
                    }
                }
                break;
            // Parses the whole payload as one hex int, so more than 8 digits, or a value above
            // 7fffffff, throws NumberFormatException.
            case "01 01":
                // 光照
                int light = Integer.parseInt(legalData, 16);
                dataArray = new SensorNodeData[]{
                        new SensorNodeData(nodeId, nodeType, "光照", light+""),
                };
                break;
            // Uses the layout of "00 14" without the division by 10: "01f400fa" gives 500.0 and
            // 250.0.
            case "00 bb":
                // 温湿度
                double soilHumidity = ((parseIntHex(legalData.substring(0, 2))*256)+(parseIntHex(legalData.substring(2, 4))));
                double soilTemperature = (Integer.parseInt(legalData.substring(4, 6), 16)*256)+Integer.parseInt(legalData.substring(6, 8), 16);
                dataArray = new SensorNodeData[]{
                        new SensorNodeData(nodeId, nodeType, "湿度值", soilHumidity+""),
                        new SensorNodeData(nodeId, nodeType, "温度值", soilTemperature+""),
                };
                break;
            // Only the second and fourth bytes are read, so "00010000" gives trigger1 = 1 and
            // trigger2 = 0.
            case "01 05":
                // 触发器
                int trigger1 = Integer.parseInt(legalData.substring(2, 4), 16);
                int trigger2 = Integer.parseInt(legalData.substring(6, 8), 16);
                dataArray = new SensorNodeData[]{
                        new SensorNodeData(nodeId, nodeType, "触发器-1", trigger1+""),
                        new SensorNodeData(nodeId, nodeType, "触发器-2", trigger2+""),
                };
                break;
            case "00 9c":
                // 红外接收
                double hwjs = (parseIntHex(legalData.substring(0, 2))*256)+parseIntHex(legalData.substring(2, 4));
                dataArray = new SensorNodeData[]{
                        new SensorNodeData(nodeId, nodeType, "红外接收", hwjs+""),
                };
                break;
            // Only the second byte is read. Values 1–4 map to directions, 0 maps to 无, and
            // anything else maps to 未知; for example, "0003" gives 上.
            case "00 a6":
                // 手势
                double handData = parseIntHex(legalData.substring(2, 4));
                String handMean = "未知";
                if(handData == 1.0){
                    handMean = "左";
                } else if(handData == 2.0){
                    handMean = "右";
                } else if(handData == 3.0){
                    handMean = "上";
                } else if(handData == 4.0){
                    handMean = "下";
                } else if(handData == 0.0){
                    handMean = "无";
                }
                dataArray = new SensorNodeData[]{
                        new SensorNodeData(nodeId, nodeType, "手势传感器", handMean+""),
                };
                break;
            // Expects eight bytes, 16 hex characters: R, G and B words followed by a color-code
            // word.
            case "00 c5":
                // 颜色传感器
                // RGB通道数据
                int rgb_r = (parseIntHex(legalData.substring(0, 2))*256)+parseIntHex(legalData.substring(2, 4));
                int rgb_g = (parseIntHex(legalData.substring(4, 6))*256)+parseIntHex(legalData.substring(6, 8));
                int rgb_b = (parseIntHex(legalData.substring(8, 10))*256)+parseIntHex(legalData.substring(10, 12));

                // 识别颜色数据
                String rgb_color;
                int rgb_all = (parseIntHex(legalData.substring(12, 14))*256)+parseIntHex(legalData.substring(14, 16));
                // The code word is compared whole against single-bit values, so a combination such
                // as 3 gives 未知.
                switch (rgb_all){
                    case 16:
                        rgb_color = "黑色";
                        break;
                    case 8:
                        rgb_color = "白色";
                        break;
                    case 4:
                        rgb_color = "粉色";
                        break;
                    case 2:
                        rgb_color = "黄色";
                        break;
                    case 1:
                        rgb_color = "红色";
                        break;
                    case 32:
                        rgb_color = "绿色";
                        break;
                    case 128:
                        rgb_color = "蓝色";
                        break;
                    case 64:
                        rgb_color = "深蓝色";
                        break;
                    default:
                        rgb_color = "未知";
                        break;
                }

                // RGB565色彩空间
                int rgb_r_565 = (rgb_r&255) >> 3;
                int rgb_g_565 = (rgb_g&255) >> 2;
                int rgb_b_565 = (rgb_b&255) >> 3;
                int rgb_565 = (rgb_r_565 << 11) + (rgb_g_565 << 5) + rgb_b_565;

                dataArray = new SensorNodeData[]{
                        new SensorNodeData(nodeId, nodeType, "颜色识别-R", rgb_r+""),
                        new SensorNodeData(nodeId, nodeType, "颜色识别-G", rgb_g+""),
                        new SensorNodeData(nodeId, nodeType, "颜色识别-B", rgb_b+""),
                        new SensorNodeData(nodeId, nodeType, "颜色", rgb_color+""),
                        new SensorNodeData(nodeId, nodeType, "颜色识别-RGB565", rgb_565+""),
                };
                break;
            // Unrecognised node types return the raw hex payload under the label 未知.
            default:
                dataArray = new SensorNodeData[]{
                        new SensorNodeData(nodeId, nodeType, "未知", legalData+""),
                };
                break;

        }
        // The result is null only when the "01 04" case finds no known function code; callers
        // store that null as the data array.
        return dataArray;
    }

    /**
     * 把整型16进制字符串转为对应整型
     * @param intStr 整型16进制字符串
     * @return 对应的整型
     */
    private Integer parseIntHex(String intStr){
        // Returns a boxed Integer that is unboxed in the callers' arithmetic. Empty or non-hex
        // input throws NumberFormatException.
        return Integer.parseInt(intStr, 16);
    }
}
