/*
 * Binds TunnelThread to port 9000: opening goes through TunnelUtil.open9000Tunnel and the wait
 * polls the port-9000 connecting flag.
 */
package com.lorsara.cloud.tunnel;

public abstract class Tunnel9000Thread extends TunnelThread {

    @Override
    protected boolean openTunnel() {
        return TunnelUtil.open9000Tunnel();
    }

    @Override
    protected boolean isTunnelConnecting() {
        return TunnelUtil.is9000TunnelConnecting;
    }
}
