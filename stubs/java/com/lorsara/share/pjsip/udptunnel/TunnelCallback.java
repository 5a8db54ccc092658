/*
 * Stand-in for the native tunnel library's callback class (SWIG director style), in pure Java.
 * The Java tunnel stand-in (udptunnelJNI) calls these methods; subclasses override the ones they
 * need, and the rest do nothing.
 */
package com.lorsara.share.pjsip.udptunnel;

import java.util.concurrent.atomic.AtomicLong;

public class TunnelCallback {

    private static final AtomicLong lastId = new AtomicLong();
    private final long swigCPtr = lastId.incrementAndGet();

    protected static long getCPtr(TunnelCallback obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }

    public void onTunnelConnected(String uid, int port, int localPort, boolean isTurnUsed) {
    }

    public void onTunnelBroken(String uid, int port, int error, String message) {
    }

    public void onTunnelIgnored(String uid, int port, int error, String message) {
    }

    public void onTunnelDisconnected(String uid, int port) {
    }

    public void onDeviceChecked(String uid, boolean isAlive, int error, String errorMessage) {
    }

    public void onDeviceListChecked(int error, int[] status, int[] natTypes, String[] portmap,
                                    String[] ip, String[] uids, String[] other) {
    }
}
