/*
 * Builds one Cronet network engine with Brotli decoding, HTTP/2 and QUIC switched on, and shares
 * it through a process-wide holder. Callers get the holder from getInstance and then take the
 * engine from getEngine.
 */
package com.ralronia.aegis.core.data

import android.content.Context

import org.chromium.net.CronetEngine

@Suppress("UNUSED")
/**
 * Provides [CronetEngine] object.
 */
internal class CronetEngineHolder(context: Context) {

    private val cronetEngine: CronetEngine = CronetEngine.Builder(context)
        .enableBrotli(true)
        .enableHttp2(true)
        .enableQuic(true)
        .build()

    fun getEngine(): CronetEngine {
        return cronetEngine
    }


    @Suppress("UNUSED")
    companion object {
        private var instance: CronetEngineHolder? = null

        /**
         * Returns singleton instance for [CronetEngineHolder] object created with [context].
         */
        @JvmStatic fun getInstance(context: Context): CronetEngineHolder? {
            // Only the first call creates the holder; later calls ignore their context and get the
            // existing one.
            synchronized(CronetEngineHolder::class.java) {
                if (instance == null) {
                    instance = CronetEngineHolder(context)
                }
            }
            return instance
        }

    }

}
