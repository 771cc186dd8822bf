/*
 * Base for devices that keep a set of connection listeners and report connection changes to them
 * on the main thread. When a subclass calls setConnected(true), a built-in listener is added and
 * startDevice runs; that listener frees native resources once a disconnect is notified. Each
 * notify method posts a task to a main-looper Handler that walks the listeners under the same lock
 * addListener takes.
 */
package com.mividex.esdevice.interfaces;

import android.os.Handler;
import android.os.Looper;

import logging.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * EsBaseDevice是设备的基类。
 */
public abstract class EsBaseDevice implements EsDevice {
    private static final String TAG = "EsBaseDevice";
    /**
     * A HashSet, so adding the same listener twice still gives one callback, and callback order is
     * not fixed.
     */
    private final Set<ConnectionListener> listeners = new HashSet<>();
    private final Object lock = new Object();
    protected final Handler handler = new Handler(Looper.getMainLooper());

    protected void setConnected(boolean connected) {
        // setConnected(false) does nothing here; freeing happens only through notifyDisconnected.
        if (connected) {
            registerDefaultListener();
            startDevice();
        }
    }

    private void registerDefaultListener() {
        synchronized (lock) {
            if (!listeners.contains(defaultListener)) {
                listeners.add(defaultListener);
            }
        }
    }

    protected abstract void startDevice();

    @Override
    public void addListener(ConnectionListener listener) {
        synchronized (lock) {
            listeners.add(listener);
        }
    }

    private native void releaseNativeResources();

    // 断开连接时释放native资源
    private final EsDevice.ConnectionListener defaultListener = new EsDevice.ConnectionListener() {
        @Override
        public void onConnecting() {
            Logger.info(TAG, "onConnecting");
        }

        @Override
        public void onConnected() {

        }

        @Override
        public void onDisconnected() {
            // An Error such as UnsatisfiedLinkError, thrown when the native method has no binding,
            // is logged so it doesn't escape onto the main thread.
            try {
                releaseNativeResources();
            } catch (Error error) {
                Logger.infoWithStack(TAG, "releaseNative", error);
            }
            Logger.info(TAG, "releaseNativeResources finished");
        }
    };

    protected void notifyConnected() {
        // The callbacks run later on the main thread, not on the caller's; the lock is held for
        // the whole loop, so a slow listener delays addListener on other threads.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    Iterator<ConnectionListener> iterator = listeners.iterator();
                    while (iterator.hasNext()) {
                        EsDevice.ConnectionListener listener = iterator.next();
                        listener.onConnected();
                    }
                }
            }
        });
    }

    protected void notifyConnecting() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    Iterator<ConnectionListener> iterator = listeners.iterator();
                    while (iterator.hasNext()) {
                        EsDevice.ConnectionListener listener = iterator.next();
                        listener.onConnecting();
                    }
                }
            }
        });
    }

    protected void notifyDisconnected() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    Iterator<ConnectionListener> iterator = listeners.iterator();
                    while (iterator.hasNext()) {
                        EsDevice.ConnectionListener listener = iterator.next();
                        listener.onDisconnected();
                    }
                }
            }
        });
    }
}
