/*
 * Pairs a recorded SIM state string with the time it was recorded, in epoch milliseconds.
 */
package com.prirador.tesseract

data class SimStateEntry(
    val state : String,
    val transactionTime : Long
)
