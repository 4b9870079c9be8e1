/*
 * Sends video data through the VideoClient singleton and finds a free local port. Each frame is
 * wrapped in a FrameData from FrameFactory with its type and length and handed to VideoClient,
 * optionally with a Netty listener. sendSpsAndPps splits a header buffer into two type-0 frames
 * and sends them in order by the same path.
 */
package com.renvivex.swstclient.transport;

import com.renvivex.log.Logger;
import com.renvivex.swstclient.connect.VideoClient;
import com.renvivex.swstclient.model.FrameData;
import com.renvivex.swstclient.model.FrameFactory;

import io.netty.channel.ChannelFutureListener;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * 媒体流相关的工具类
 */
public class StreamUtils {

    private static final String NAL_START_CODE = "00000001";

    private static int fallbackPort = 11314;

    /**
     * 发送 SPS 和 PPS 影像头信息
     */
    public static void sendSpsAndPps(String tag, byte[] data, int len) {
        // Only the first len bytes are used, so the buffer may be larger.
        byte[] temp = new byte[len];
        System.arraycopy(data, 0, temp, 0, len);
        String hexData = IpUtils.bytesToHex(temp);
        // 查找最后一个 NAL 单元的开始码
        int lastStartCodeIndex = hexData.lastIndexOf(NAL_START_CODE);
        // The split is at the last start code: a buffer holding an SPS and then a PPS, each behind
        // 00 00 00 01, yields the SPS with its start code and then the PPS with its start code.
        // With no start code, lastIndexOf gives -1 and substring throws.
        String spsStr = hexData.substring(0, lastStartCodeIndex);
        String ppsStr = hexData.substring(lastStartCodeIndex);

        byte[] sps = IpUtils.hexToBytes(spsStr);
        byte[] pps = IpUtils.hexToBytes(ppsStr);
        sendFrame(0, sps, sps.length);
        sendFrame(0, pps, pps.length);
        Logger.debug(tag, "send sps & pps package: " + sps.length + ", " + pps.length);
    }

    /**
     * 发送一帧数据
     */
    public static void sendFrame(int frameType, byte[] frameData, int frameSize) {
        sendFrame(frameType, frameData, frameSize, null);
    }

    /**
     * 发送一帧数据，并在发送成功或失败后执行后续操作
     */
    public static void sendFrame(int frameType, byte[] frameData, int frameSize, ChannelFutureListener frameListener) {
        FrameData data = FrameFactory.obtain();

        data.setLength(frameSize);
        data.setType(frameType);
        data.setData(frameData);
        VideoClient.getInstance().send(data, frameListener);
    }

    /**
     * 获取一个闲置的端口并返回，失败时返回默认值
     */
    public static int findFreePort() {
        ServerSocket serverSocket = null;
        int port = fallbackPort;
        try {
            // Port 0 asks the system for any free port; if opening the socket fails, 11314 is
            // returned.
            serverSocket = new ServerSocket(0);
            port = serverSocket.getLocalPort();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return port;
    }
}
