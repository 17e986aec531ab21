package com.prirador.tesseract

import org.json.JSONObject

/**
 * Represents the result of a successful secure analysis.
 * @property data The JSONObject containing the result of the secure analysis.
 */
data class SecureAnalysisSuccess(val data: JSONObject): SecureAnalysisResponse()
