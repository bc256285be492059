/*
 * Exchanges UDP datagrams through one lazily created shared instance bound to local port 65001.
 * start opens the socket. Recv(true) then spawns a thread that, on each pass, waits up to 50 ms
 * for a datagram and sends at most one queued outgoing message to mRemoteIp on port 65000;
 * Recv(false) ends that loop. Received bytes are handed to the static MESSAGE_HANDLER, whose
 * callback is set through setOnCallBackMsg. sendMessage only queues, up to 20 entries, and close
 * shuts the socket and discards anything still queued.
 */
package com.ralroza.lyricmusic.message;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;

import timber.log.Timber;

/**
 * udp消息控制
 * 消息传递工具类，UDP
 */
public class UdpMessageTool {
    private static final String TAG = "UdpMessageTool";
    /**
     * Caps the outgoing queue length and also sizes mSendMsg.
     */
    private static final int MAX_MSG = 20;

    private DatagramSocket mDatagramSocket = null;
    private String mRemoteIp = "127.0.0.1";
    private int mRemotePort = 0;
    private String[] mSendMsg = new String[MAX_MSG];

    /**
     * Shared between callers of sendMessage and the receive thread, which polls it.
     */
    private ConcurrentLinkedQueue<byte[]> mSendMsgByte = new ConcurrentLinkedQueue<>();
    /**
     * volatile so that the receive thread sees Recv(false) and leaves its loop.
     */
    private volatile boolean mRecvFlag = false;
    private static UdpMessageTool instance;

    /**
     * 解耦方式监听信息
     */
    private static final UdpMessageHandler MESSAGE_HANDLER = new UdpMessageHandler();

    //////////////////////////////////外部使用//////////////////////////////////

    public interface OnCallBack {
        void message(String message);

        void messageByte(byte[] data);
    }

    public static void setOnCallBackMsg(OnCallBack onCallBackMsg){
        MESSAGE_HANDLER.setOnCallBack(onCallBackMsg);
    }

    /**
     * 单例
     */
    public static UdpMessageTool getInstance() {
        try {
            if (instance == null) {
                instance = new UdpMessageTool();
            }
        } catch (Exception e) {
            Timber.v( "Exception = %s", Log.getStackTraceString(e));
        }
        return instance;
    }

    /**
     * One buffer is reused for every receive; a datagram longer than 2048 bytes is cut to 2048, so
     * receive copies out only the received length.
     */
    private byte[] bytes = new byte[2048];

    /**
     * 设置接收超时
     */
    public final void setTimeOut(int timeOut) throws Exception {
        // Requires start to have opened the socket first; otherwise the call throws, and the
        // receive thread ignores that failure.
        mDatagramSocket.setSoTimeout(timeOut);
    }

    /**
     * 获取 DatagramSocket
     */
    public final DatagramSocket getDatagramSocket() {
        return mDatagramSocket;
    }

    /**
     * 发送方法
     */
    public final synchronized void send(String ip, int port, byte[] data) throws IOException {
        DatagramPacket dp = new DatagramPacket(data, data.length, InetAddress.getByName(ip), port);
        mDatagramSocket.send(dp);
    }

    /**
     * 接收方法
     */
    public synchronized byte[] receive() {
        DatagramPacket dp = new DatagramPacket(bytes, bytes.length);
        try {
            mDatagramSocket.receive(dp);
            mRemotePort = dp.getPort();
            Timber.v("mRemotePort = %s", mRemotePort);
        } catch (Exception e) {
            // A timeout after the 50 ms set by the loop, or a closed or absent socket, all yield
            // null, which the loop treats as nothing received.
            return null;
        }
        if(dp.getLength() == 0){
            Timber.e("dp 传输数据错误 dp.getLength : %s", dp.getLength());
            return null;
        }

        // Copying is needed because the next receive overwrites the shared buffer; a 12-byte
        // datagram yields a 12-byte array.
        byte[] data = new byte[dp.getLength()];
        System.arraycopy(dp.getData(), 0, data, 0, data.length);

        return data;
    }

    /**
     * 关闭
     */
    public final void close() {
        if (mDatagramSocket != null) {
            Timber.v( "close()");
            try {
                mDatagramSocket.close();
                mSendMsgByte.clear();
            } catch (Exception e) {
                Timber.v( "Exception = %s", Log.getStackTraceString(e));
            }

            // Nulling the socket lets a later start open a new one.
            mDatagramSocket = null;
        }
    }

    /**
     * 初始化启动消息服务
     */
    public final void start() {
        if (mDatagramSocket == null) {
            Timber.v( "start()");

            try {
                //服务端口
                mDatagramSocket = new DatagramSocket(65001);
                // The running receive thread set its timeout once on the old socket, so the
                // replacement socket needs the same 50 ms here or receive would block without
                // limit.
                if (mRecvFlag) {
                    // 接收线程已在运行时，新 socket 同样需要接收超时
                    mDatagramSocket.setSoTimeout(50);
                }
            } catch (Exception e) {
                Timber.v( "Exception = %s", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * 消息接收器
     * @param flag 是否开启接收线程
     */
    public void Recv(boolean flag) {
        if (mRecvFlag != flag) {
            mRecvFlag = flag;
            if (flag) {
                new Thread(() -> {
                    boolean isStart = true;
                    try {
                        setTimeOut(50);
                    } catch (Exception e) {
                        // 超时设置失败时仍继续收发
                    }

                    while (isStart) {
                        if (mRecvFlag) {
                            try {
                                    byte[] data = instance.receive();
                                    if (data != null && data.length > 0) {
                                        MESSAGE_HANDLER.handleReceivedData(data);
                                    }else {
                                        // An idle pass costs about 50 ms of timeout plus 10 ms of
                                        // sleep, roughly 60 ms.
                                        Thread.sleep(10);
                                    }

                                // At most one message goes out per pass, so with 20 queued and no
                                // incoming traffic the queue drains in about 20 × 60 ms ≈ 1.2 s.
                                byte[] msgs = mSendMsgByte.poll();

                                if (msgs != null) {
                                    Timber.v("send   22222");
                                    send(mRemoteIp, 65000, msgs);
                                }
                            } catch (Exception e) {
                                try {
                                    Thread.sleep(10);
                                } catch (Exception e1) {
                                    // 被中断时继续循环
                                }
                            }
                        } else {
                            Timber.v( "receive　exit！");
                            // Leaving the loop ends this thread; a later Recv(true) starts a new
                            // one.
                            isStart = false;
                        }
                    }
                }).start();
            }
        }
    }

    public void sendMessage(String message) {
        Timber.v( "sendMessage  %s", message);
        // Messages arriving while 20 are already queued are silently dropped; strings are encoded
        // as UTF-8.
        if (mSendMsgByte.size() < MAX_MSG) {
            mSendMsgByte.offer(message.getBytes(StandardCharsets.UTF_8));
        }
    }

    public void sendMessage(byte[] message) {
        Timber.v( "sendMessage  byte");
        if (mSendMsgByte.size() < MAX_MSG) {
            // The array is queued without a copy, so changing it before it is sent changes what
            // goes out.
            mSendMsgByte.offer(message);
        }
    }
}
