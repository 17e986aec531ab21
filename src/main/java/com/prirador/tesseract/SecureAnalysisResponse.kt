/*
 * Sealed base for the results that a startSecureAnalysis callback receives.
 */
package com.prirador.tesseract

sealed class SecureAnalysisResponse
