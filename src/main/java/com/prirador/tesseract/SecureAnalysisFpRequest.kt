/*
 * Request variant that carries an API key, endpoint URL, linked id and an optional region.
 */
package com.prirador.tesseract

data class SecureAnalysisFpRequest(val apiKey:String, val endPointUrl:String,  val linkedId:String, val region:String? = null): SecureAnalysisRequest()
