/*
 * Sends one hex command over a new TCP connection and waits for a reply frame. send and sendUpload
 * both go through request, which opens a connector and writes the command bytes. It turns each
 * received buffer into a lowercase, space-separated hex string and queues it, until one contains
 * the wanted node text or the timeout runs out. Every path, failures included, returns a string,
 * with "" for no answer. The session and connector are closed before returning.
 */
package com.normerix.mina;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于MINA的TCP客户端：发送16进制指令并等待网关的返回
 */
public class MinaFactory {

    private static final Logger logger = LoggerFactory.getLogger(MinaFactory.class);

    private static final String HANDLER_KEY = "msgHandler";

    /**
     * 发送指令，返回收到的第一帧
     * @param ipPort ip:端口
     * @param cmd 不带空格的16进制指令
     * @param timeout 等待返回的毫秒数
     * @return 以空格分隔的小写16进制返回，超时返回""
     */
    public static String send(String ipPort, String cmd, int timeout) {
        // An empty node text matches every frame, since any string contains "", so the first frame
        // received is returned.
        return request(ipPort, cmd, timeout, "");
    }

    /**
     * 向可上传的节点发送指令，网关可能在同一连接上推送其他节点的帧，只返回来自该节点的第一帧
     */
    public static String sendUpload(String ipPort, String nodeId, String nodeType, String operateParam, String cmd, int timeout) {
        String id = nodeId.replace(" ", "").toLowerCase();
        // The match text joins the node id, the two hex digits in cmd just after the id, and the
        // node type, all lowercased without spaces. For nodeId "0A 01", cmd "0A0103..." and
        // nodeType "1F" it is "0a01031f". cmd must be at least two characters longer than the id,
        // or substring throws before any connection is made.
        String nodeInfo = id + cmd.substring(id.length(), id.length() + 2).toLowerCase() + nodeType.replace(" ", "").toLowerCase();
        logger.debug("upload node {} param {}", nodeInfo, operateParam);
        return request(ipPort, cmd, timeout, nodeInfo);
    }

    private static String request(String ipPort, String cmd, int timeout, String nodeInfo) {
        final BlockingQueue<String> frames = new LinkedBlockingQueue<String>();
        NioSocketConnector connector = new NioSocketConnector();
        connector.setConnectTimeoutMillis(timeout);
        connector.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) {
                IoBuffer buffer = (IoBuffer) message;
                StringBuilder hex = new StringBuilder();
                while (buffer.hasRemaining()) {
                    // Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as
                    // "ff" and not "ffffffff"; bytes 0x0A and 0xFF become "0a ff".
                    hex.append(hex.length() == 0 ? "" : " ").append(String.format("%02x", buffer.get() & 0xFF));
                }
                ((MinaMsgHandler) session.getAttribute(HANDLER_KEY)).handle(hex.toString());
            }
        });
        IoSession session = null;
        try {
            int colon = ipPort.lastIndexOf(':');
            ConnectFuture future = connector.connect(new InetSocketAddress(ipPort.substring(0, colon), Integer.parseInt(ipPort.substring(colon + 1))));
            future.awaitUninterruptibly(timeout);
            if (!future.isConnected()) {
                logger.info("{}连接失败", ipPort);
                return "";
            }
            session = future.getSession();
            session.setAttribute(HANDLER_KEY, (MinaMsgHandler) frames::offer);
            // Each pair of hex digits becomes one byte, and an odd trailing digit is dropped, so
            // "01A" sends one byte.
            byte[] bytes = new byte[cmd.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(cmd.substring(i * 2, i * 2 + 2), 16);
            }
            session.write(IoBuffer.wrap(bytes));
            // The reply wait gets its own full timeout after the connect wait, so one call can
            // take about twice timeout.
            long deadline = System.currentTimeMillis() + timeout;
            String frame;
            while ((frame = frames.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                if (frame.replace(" ", "").contains(nodeInfo)) {
                    return frame;
                }
                logger.debug("{}其他节点的帧:{}", ipPort, frame);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        } finally {
            if (session != null) {
                session.closeNow();
            }
            connector.dispose();
        }
        return "";
    }
}
