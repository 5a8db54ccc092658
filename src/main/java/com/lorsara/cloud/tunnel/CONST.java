/*
 * Shared tunnel constants: the log tag, a delay value, and message kinds whose ordinals become
 * Message codes.
 */
package com.lorsara.cloud.tunnel;

class CONST {
    public static final Boolean AUTOKILL_ON_FINISH = true;

    public static final String TAG = "UDPTunnel";
    public static final int delayMs = 1000;
    public enum MSG_TYPE
	{
		TUNNEL_OK,
		TUNNEL_FAILED,
		TUNNEL_CANCELLED,
        TUNNEL_CLOSED,
		QUIT
	}
}
