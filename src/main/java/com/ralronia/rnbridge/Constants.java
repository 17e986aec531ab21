/*
 * Keys for the bridge's shared preferences file and playback mode entry.
 */
package com.ralronia.rnbridge;

public interface Constants {

	String VDO_SHARED_PREFS             = "com.ralronia.rnbridge.sharedprefs";

	String VDO_PLAYBACK_MODE            = "vdoPlaybackMode";

}
