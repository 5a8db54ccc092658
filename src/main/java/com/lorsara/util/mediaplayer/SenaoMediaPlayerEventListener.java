/*
 * Callbacks for a player's owner: numeric events with a message, playback progress with
 * end-of-stream and reference-timestamp flags, and finished recording or snapshot paths.
 */
package com.lorsara.util.mediaplayer;

public interface SenaoMediaPlayerEventListener {
	void onPlayerEventReceived(int event, String message, SenaoMediaPlayer player);	
	void onPlayerProgressUpdate(long current, long total, boolean eof, boolean refPtsReady, SenaoMediaPlayer player);
	void onPlayerRecordingFinished(String full_path);
	void onPlayerSnapshotFinished(String full_path);
}
