/*
 * Binds TunnelThread to port 2000: opening goes through TunnelUtil.open2000Tunnel and the wait
 * polls the port-2000 connecting flag.
 */
package com.lorsara.cloud.tunnel;

abstract class Tunnel2000Thread extends TunnelThread {

    @Override
    protected boolean openTunnel() {
        return TunnelUtil.open2000Tunnel();
    }

    @Override
    protected boolean isTunnelConnecting() {
        return TunnelUtil.is2000TunnelConnecting;
    }
}
