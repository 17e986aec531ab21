/*
 * Holds a token and a playback info string, prints them as a JSON object under the keys otp and
 * playbackInfo, and compares by both fields.
 */
package com.ralronia.aegis.core.report

class TrackingInfo(private val token: String, private val playbackInfo: String) {

    override fun toString(): String {
        return "{\"otp\":\"" + token + "\",\"playbackInfo\":\"" + playbackInfo + "\"}"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is TrackingInfo) return false

        if (token != other.token) return false
        return playbackInfo == other.playbackInfo
    }

    override fun hashCode(): Int {
        // Combines both field hashes with multiplier 31, matching the fields that equals compares.
        var result = token.hashCode()
        result = 31 * result + playbackInfo.hashCode()
        return result
    }
}
