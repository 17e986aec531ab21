@file:JvmName("PriradorSecureServiceKt")

package com.prirador.tesseract

const val LOG_TAG = "TESSERACT"
