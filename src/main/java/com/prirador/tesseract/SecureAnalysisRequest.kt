/*
 * Sealed base for the request variants that startSecureAnalysis accepts.
 */
package com.prirador.tesseract

sealed class SecureAnalysisRequest
