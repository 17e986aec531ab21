package com.prirador.tesseract

/**
 * Represents an error that occurred during secure analysis.
 * @property error The exception that caused the error.
 */
data class SecureAnalysisError(val error: Exception,  val requestCode: String): SecureAnalysisResponse()
