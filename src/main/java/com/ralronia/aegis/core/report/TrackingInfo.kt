package com.ralronia.aegis.core.report

class TrackingInfo(private val token: String, private val playbackInfo: String) {

    override fun toString(): String {
        return "{\"otp\":\"" + token + "\",\"playbackInfo\":\"" + playbackInfo + "\"}"
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true

        if (o !is TrackingInfo) return false

        val that = o

        if (token != that.token) return false
        return playbackInfo == that.playbackInfo
    }

    override fun hashCode(): Int {
        var result = token.hashCode()
        result = 31 * result + playbackInfo.hashCode()
        return result
    }
}
