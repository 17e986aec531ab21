/*
 * Nests the toString output of a TrackingInfo and an ErrorDetail into one JSON report keyed by
 * video ID.
 */
package com.ralronia.aegis.core.report

class TrackingReport(private val videoID: String, private val trackingInfo: TrackingInfo, private val report: ErrorDetail) {

    override fun toString(): String {
        return "{\"videoID\":\"" + videoID + "\",\"trackingInfo\":" + trackingInfo +
                ",\"report\":" + report + "}"
    }

}
