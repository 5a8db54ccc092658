/*
 * Callback contract for detecting login errors and reacting to them.
 */
package com.lorsara.util.connect;

public interface LoginErrorHandler {
     boolean isLoginError(final boolean connectOK);
     boolean onLoginError(final HttpConnectorBase.HttpEvent actionEvent, final boolean force);
}
