/*
 * Tests the socket actions by posting gateway commands and reading the JSON they return.
 * error_code is 0 on success, and the data object holds either dataArray readings or receiveData
 * hex text. cmd builds the form from defaults that later pairs override. gateway opens a one-shot
 * server for replies the gateway on 9001 does not give, and value picks out one reading.
 * CommonUtil's CRC and hex helpers are checked directly as well.
 */
package com.normerix.action;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.normerix.WebApp;
import com.normerix.utils.CommonUtil;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 1 to 3: gateway commands and the servo arm, against the gateway stand-in on port 9001.
 */
public class SocketActionTest {

    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
    }

    /**
     * Sends a command to the gateway stand-in; name, value pairs after the four given replace the defaults.
     */
    private static JSONObject cmd(String cmdType, String nodeType, String operateParam, String... more) throws Exception {
        // LinkedHashMap keeps insertion order, and a later put of the same key replaces a default
        // in place, so an overridden socketPort keeps its position in the form.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("socketIp", "127.0.0.1");
        params.put("socketPort", "9001");
        params.put("nodeId", "00 01");
        params.put("cmdType", cmdType);
        params.put("nodeType", nodeType);
        params.put("operateParam", operateParam);
        // more is read in pairs; an odd count throws ArrayIndexOutOfBoundsException on more[i +
        // 1].
        for (int i = 0; i < more.length; i += 2) {
            params.put(more[i], more[i + 1]);
        }
        List<String> form = new ArrayList<String>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            form.add(entry.getKey());
            form.add(entry.getValue());
        }
        return JSON.parseObject(WebApp.post("socketAction_sendSocketCmd", form.toArray(new String[0])));
    }

    /**
     * A gateway on a free port that answers the first frame of its one connection with reply, delay ms later.
     */
    private static ServerSocket gateway(long delay, byte[] reply) throws Exception {
        // Port 0 lets the system choose a free port, which callers read back with getLocalPort.
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                // A single read of up to 64 bytes takes in the request frame before the reply is
                // sent.
                socket.getInputStream().read(new byte[64]);
                Thread.sleep(delay);
                out.write(reply);
                out.flush();
                // Holding the socket open 500 ms after the reply lets the client read it before
                // the connection closes.
                Thread.sleep(500);
            } catch (Exception e) {
                // The exception ends only this thread; the test sees it as a missing or wrong
                // reply.
                throw new IllegalStateException(e);
            }
        }).start();
        // Callers close the server with try-with-resources; the thread serves only one connection.
        return server;
    }

    private static String value(JSONObject result, int index) {
        return result.getJSONObject("data").getJSONArray("dataArray").getJSONObject(index).getString("dataValue");
    }

    @Test
    public void readParsesTheSensorNode() throws Exception {
        // Reading two values from node 00 14 gives 30.0 and 25.0 as the first two readings.
        JSONObject result = cmd("03", "00 14", "00 00 00 02");
        assertEquals(0, result.getIntValue("error_code"));
        assertEquals("30.0", value(result, 0));
        assertEquals("25.0", value(result, 1));
        // the colour node, in lowercase like the others
        JSONObject colour = cmd("03", "00 c5", "00 00 00 04");
        assertEquals("255", value(colour, 0));
        assertEquals("红色", value(colour, 3));
    }

    @Test
    public void writeThenReadShowsTheWrittenValue() throws Exception {
        // 02 58 is 0x258 = 600, so reading back after this write gives 600.0.
        assertEquals(0, cmd("10", "00 2a", "02 58").getIntValue("error_code"));
        assertEquals("600.0", value(cmd("03", "00 2a", "00 00 00 01"), 0));
        // a length byte of 0a counts ten data bytes
        cmd("10", "00 34", "00 01 02 03 04 05 06 07 08 09");
        // After the ten bytes 00 to 09 are written, the first reading is 1.0, matching the first
        // two bytes 00 01.
        assertEquals("1.0", value(cmd("03", "00 34", "00 00 00 01"), 0));
    }

    @Test
    public void rawFramesMatchTheirTarget() throws Exception {
        String frame = "55 55 05 06 01 00 00";
        // Type 09 succeeds when targetData lies within the frame, as 06 01 does; 07 07, and a
        // target one byte longer than the frame, give 5005.
        assertEquals(0, cmd("09", "", frame, "targetData", "06 01").getIntValue("error_code"));
        assertEquals(5005, cmd("09", "", frame, "targetData", "07 07").getIntValue("error_code"));
        assertEquals(5005, cmd("09", "", frame, "targetData", "55 55 05 06 01 00 00 07").getIntValue("error_code"));
        JSONObject raw = cmd("11", "", frame, "crcType", "ModbusCRC16");
        assertEquals(0, raw.getIntValue("error_code"));
        // The expected reply is the sent frame plus its lowercased Modbus CRC; the regex puts a
        // space after each byte pair but the last, e.g. 55550506 becomes 55 55 05 06.
        String sent = "55550506010000" + CommonUtil.getModBusCRC("55550506010000").toLowerCase();
        assertEquals(sent.replaceAll("(..)(?!$)", "$1 "), raw.getJSONObject("data").getString("receiveData"));
        // a device that takes a moment to answer
        try (ServerSocket server = gateway(200, new byte[]{0x55, 0x55})) {
            // The 200 ms delay checks that the action still waits for a late reply.
            JSONObject slow = cmd("11", "", "55 55", "socketPort", String.valueOf(server.getLocalPort()));
            assertEquals("55 55", slow.getJSONObject("data").getString("receiveData"));
        }
    }

    @Test
    public void uploadNodeAnswersItsOwnFrame() throws Exception {
        JSONObject result = cmd("03", "ff 05", "00 00 00 01");
        assertEquals(0, result.getIntValue("error_code"));
        // Node ff 05 gives its reading as the hex text 0102 rather than a number.
        assertEquals("0102", value(result, 0));
    }

    @Test
    public void errorCodes() throws Exception {
        // a node that is not there
        assertEquals(5004, cmd("03", "00 99", "00 00 00 01").getIntValue("error_code"));
        // data shorter than the node's reading makes parsing fail
        cmd("10", "00 34", "05");
        assertEquals(5003, cmd("03", "00 34", "00 00 00 01").getIntValue("error_code"));
        // a reply that is not of the requested node
        try (ServerSocket server = gateway(0, new byte[]{0x00, 0x01, (byte) 0x83, 0x02})) {
            JSONObject result = cmd("03", "00 14", "00 00 00 02", "socketPort", String.valueOf(server.getLocalPort()), "nodeId", "0001");
            assertEquals(5001, result.getIntValue("error_code"));
            assertEquals("底层硬件返回信息异常!", result.getString("detail"));
        }
    }

    @Test
    public void armCommands() throws Exception {
        // With an empty armId, both arm actions reply with plain-text messages rather than JSON,
        // and the two messages differ.
        assertEquals("后台无法获取机械手臂节点号(armId)!", WebApp.post("socketAction_sendArmCmd", "armId", ""));
        assertEquals("未设置机械手臂节点号(armId)!", WebApp.post("socketAction_sendArmCmdReceive", "armId", ""));
        JSONObject init = JSON.parseObject(WebApp.post("socketAction_armInit", "armId", "1", "socketIp", "127.0.0.1",
                "socketPort", "9001", "cmdType", "11", "nodeType", "", "crcType", ""));
        assertEquals(0, init.getIntValue("error_code"));
        // Each servo id 01 to 06 is followed by dc 05, the low-byte-first form of 1500; 20 03 is
        // 800 in the same order.
        assertEquals("55 55 17 03 06 20 03 01 dc 05 02 dc 05 03 dc 05 04 dc 05 05 dc 05 06 dc 05",
                init.getJSONObject("data").getString("receiveData"));
    }

    @Test
    public void crcAndByteOrder() {
        // The CRC comes back in uppercase, which is why the raw-frame test lowercases it.
        assertEquals("840A", CommonUtil.getModBusCRC("010300000001"));
        // dec2Hex writes the low byte first: 1500 is 0x05DC, so "dc 05", and 800 is 0x0320, so
        // "2003" with an empty separator.
        assertEquals("dc 05", CommonUtil.dec2Hex(1500, " "));
        assertEquals("2003", CommonUtil.dec2Hex(800, ""));
    }
}
