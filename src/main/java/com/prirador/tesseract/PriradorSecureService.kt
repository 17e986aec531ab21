@file:JvmName("PriradorSecureServiceKt")

package com.prirador.tesseract

import org.json.JSONObject

/**
 * Shared logcat tag for this library. SimDetailProvider logs through this constant, while
 * PriradorSimStateReceiver writes the same "TESSERACT" literal, so changing this value splits the
 * log output across two tags.
 */
const val LOG_TAG = "TESSERACT"

/**
 * Interface for Prirador Secure Service.
 * It provides methods to get device related meta data and information.
 * @property getAvailableSimCardDetails Provides details of available SIM cards in the device.
 * @property getSimEjectionStates Provides the eject states of the SIM cards.
 * @property getSystemIdentificationData Provides details of the device's system identification information.
 * @property getRunningHardwareComponentData Provides details of the hardware components running on the device.
 */
interface PriradorSecureService{

    /**
     * Get the details of the available SIM cards in the device.
     * @return JSONObject containing the details of the available SIM cards.
     */
    fun getAvailableSimCardDetails(): JSONObject

    /**
     * Get the eject states of the SIM cards in the device.
     * @return list of [SimStateEntry] containing the eject states of the SIM cards.
     */
    fun getSimEjectionStates(): List<SimStateEntry>

    /**
     * Get the system identification information of the device.
     * @return JSONObject containing the system identification data of the device.
     */
    fun getSystemIdentificationData(): JSONObject

    /**
     * Get the data of the hardware components running on the device.
     * @return JSONObject containing the hardware component data of the device.
     */
    fun getRunningHardwareComponentData(): JSONObject

    /**
     * Start a secure analysis session.
     * @param request The request for the secure analysis session.
     * @param callback The callback to receive the result of the secure analysis session.
     */
    fun startSecureAnalysis(request: SecureAnalysisRequest, callback: (response:SecureAnalysisResponse) -> Unit)
}
