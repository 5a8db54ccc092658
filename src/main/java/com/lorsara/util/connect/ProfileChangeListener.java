/*
 * Callbacks that receive check-alive and login results from a connector.
 */
package com.lorsara.util.connect;

public interface ProfileChangeListener {
    void onCheckAliveResult(final HttpConnectorBase event);

    boolean onLoginResult(final TransferAgent agent, final HttpConnectorBase event);
}
