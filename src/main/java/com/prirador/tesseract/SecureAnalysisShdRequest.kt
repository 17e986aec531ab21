/*
 * Request variant for secure analysis that carries only an API key.
 */
package com.prirador.tesseract

data class SecureAnalysisShdRequest(val apiKey: String): SecureAnalysisRequest()
