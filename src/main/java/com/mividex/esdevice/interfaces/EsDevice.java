package com.mividex.esdevice.interfaces;

import app.error.DeviceException;

/**
 * EsDevice是设备连接方式的抽象表现。
 * 若要监控传输通道当前状态，请注册一个
 * {@link com.mividex.esdevice.interfaces.EsDevice.ConnectionListener}来做到。
 */
public interface EsDevice {
    /**
     * 收发APDU指令。
     *
     * @param apdu APDU指令
     * @return 设备返回的数据
     * @throws DeviceException 设备相关的异常
     */
    byte[] transceive(byte[] apdu) throws DeviceException;

    /**
     * 断开连接，释放USB接口并关闭连接。
     *
     * @return 总是返回true
     */
    boolean disconnect();

    /**
     * @return 当前设备是否已经连接成功。
     */
    boolean isConnected();

    /**
     * 添加一个 connection state 的回调监听。
     *
     * @param listener a {@link ConnectionListener} you implement yourself
     */
    void addListener(ConnectionListener listener);

    /**
     * 连接该设备。
     *
     * @return true 表明连接成功。
     */
    boolean connect(boolean requestPermission);

    /**
     * EsBaseDevice delivers these callbacks on the main looper thread.
     */
    interface ConnectionListener {
        /**
         * 在connect过程中回调。
         */
        void onConnecting();

        /**
         * 连接成功时回调。
         */
        void onConnected();

        /**
         * 在断开连接时回调。
         */
        void onDisconnected();
    }
}
