/*
 * Carries an error code, a message and an HTTP status, and turns the code into text for display.
 * getDisplayErrorMessage maps groups of codes, many of them ErrorCodes constants, to fixed advice
 * prefixed with the code. Any other code falls back to wording from ErrorMessageProvider plus
 * either a retry hint, when RetryableErrorCodes lists the code, or the stored message. equals and
 * hashCode use the same three fields, so equal descriptions hash alike.
 */
package com.ralronia.aegis.media

import com.ralronia.aegis.core.data.ErrorMessageProvider
import com.ralronia.aegis.core.report.RetryableErrorCodes

/**
 * An error description which provides a verbose description of an error.
 * @property errorCode The error code for the error. Each error is identified by a unique code.
 * @property errorMsg A verbose description of the error.
 * @property httpStatusCode The internal http status code for the error.
 */
data class ErrorDescription(
    @JvmField val errorCode: Int,
    @JvmField val errorMsg: String,
    @JvmField val httpStatusCode: Int
) {
    /**
     * Returns a user friendly description of the error.
     * @return The user friendly description of the error.
     */
    fun getDisplayErrorMessage(): String {
        // Every fixed branch starts with this text; for code 2013 the result begins "Error: 2013.
        // ". The else branch does not use it.
        val prefix = "Error: $errorCode. "

        // Kotlin checks branches in order and takes the first match, so a code appearing in more
        // than one branch gets the earlier message.
        return when (errorCode) {
            // This group mixes plain numbers with DRM, crypto, provisioning and delivery-format
            // constants, and all of them share the device-compatibility advice.
            2021,
            2022,
            ErrorCodes.ILLEGAL_DRM_STATE_ERROR,
            ErrorCodes.ILLEGAL_MEDIA_DRM_STATE_ERROR,
            ErrorCodes.DRM_STATE_RESET_ERROR,
            ErrorCodes.FAILED_TO_CREATE_KEY_REQUEST_ILLEGAL_STATE_ERROR,
            ErrorCodes.FAILED_TO_OPEN_DRM_SESSION_RESOURCE_BUSY,
            ErrorCodes.KEY_RESPONSE_REJECTED_ILLEGAL_STATE_ERROR,
            ErrorCodes.PROVISION_RESPONSE_REJECTED_ILLEGAL_STATE_ERROR,
            ErrorCodes.CRYPTO_EXCEPTION_REASON_UNKNOWN,
            ErrorCodes.PROVISION_REQUEST_FAILED_INVALID_REQUEST,
            ErrorCodes.PROVISION_REQUEST_FAILED,
            ErrorCodes.CRYPTO_EXCEPTION_NO_KEY_FOUND,
            ErrorCodes.UNKNOWN_DRM_ERROR,
            ErrorCodes.FAILED_TO_RESTORE_KEYS_ILLEGAL_STATE_ERROR,
            ErrorCodes.NO_SUPPORTED_MEDIA_DELIVERY_FORMAT,
            ErrorCodes.DEVICE_NOT_PROVISIONED
            -> {
                return "${prefix}Phone is not compatible for secure playback. " +
                        "Kindly update your OS, restart the phone and app. If still not corrected, factory reset can be tried if possible."
            }

            // Codes 2018 and 2013 get the same text as the next group; the two are kept as
            // separate branches.
            2018,
            2013 -> {
                return "${prefix}Please go back and retry the playback Or refresh the app."
            }

            2049,
            2102,
            2100 -> {
                return "${prefix}Please go back and retry the playback Or refresh the app."
            }

            // videoDecodingError
            ErrorCodes.INTERNAL_ERROR,
            ErrorCodes.DECODER_INITIALIZATION_FAILED,
            ErrorCodes.RENDERER_ERROR -> {
                return "${prefix}Please try restarting your phone and the mobile app. Then retry the video playback. Error decoding video file."
            }

            ErrorCodes.PROVISION_REQUEST_FAILED_INVALID_RESPONSE,
            ErrorCodes.PROVISION_REQUEST_FAILED_NETWORK_IO_ERROR -> {
                return "${prefix}DRM error. Please try the video playback after restarting the phone and app."
            }

            ErrorCodes.OFFLINE_SOURCE_ERROR,
            ErrorCodes.OFFLINE_SOURCE_ERROR_FILE_NOT_FOUND -> {
                return "${prefix}Downloaded media files have been accidentally deleted by some other app in your mobile. " +
                        "Please download the video again and do not use cleaner apps."
            }

            ErrorCodes.ONLINE_SOURCE_ERROR_FILE_NOT_FOUND -> {
                return "${prefix}Unable to access media file at resource. Please verify resource is correct and try again."
            }

            // Offline download issue
            ErrorCodes.INTERNAL_DB_ERROR -> {
                return "${prefix}Offline video download is not yet complete or it has failed. Please retry and make sure it is successfully downloaded."
            }

            // Offline video expired
            ErrorCodes.DRM_KEYS_EXPIRED -> {
                return "${prefix}Downloaded video has expired. Kindly download the video again and check."
            }

            // Same wording as NETWORK_ERROR_HTTP_DATASOURCE and the manifest and metadata network
            // group below.
            ErrorCodes.NETWORK_ERROR -> {
                return "${prefix}Please check your internet connection and tap to retry"
            }

            ErrorCodes.NETWORK_ERROR_HTTP_DATASOURCE -> {
                return "${prefix}Please check your internet connection and tap to retry"
            }

            // Server-side failures from playback, metadata and key requests share one
            // temporary-service message.
            ErrorCodes.NETWORK_ERROR_SERVER_ERROR, ErrorCodes.ERROR_GETTING_META_SERVER_ERROR, ErrorCodes.KEY_REQUEST_FAILED_SERVER_ERROR -> {
                return "${prefix}Temporary service error. This should automatically resolve quickly. Please try playback again."
            }

            ErrorCodes.ERROR_GETTING_MANIFEST,
            ErrorCodes.ERROR_GETTING_META_NETWORK_IO_ERROR -> {
                return "${prefix}Please check your internet connection and tap to retry"
            }

            ErrorCodes.KEY_REQUEST_FAILED_TRUST_ANCHOR_NOT_FOUND -> {
                return "${prefix}Please reset your network settings and try again. Unable to establish connection."
            }

            ErrorCodes.EXTERNAL_DRM_LICENSE_ERROR -> {
                return "${prefix}License url failure."
            }

            // usb debugging issue
            ErrorCodes.SYSTEM_INTERNAL_ERROR,
            ErrorCodes.ADB_DEBUGGING_ENABLED -> {
                return "${prefix}Please make sure USB debugging is disabled. In "
                    .plus("\"Settings > System > Advanced > Developer options > Turn off USB debugging\"")
            }

            ErrorCodes.INVALID_INIT_PARAMS -> {
                return "${prefix}Invalid video parameters. For assistance, please contact the app developer."
            }

            ErrorCodes.OFFLINE_MEDIA_NOT_FOUND -> {
                return "${prefix}Offline downloaded video not found. Please make sure the video was downloaded successfully and not deleted."
            }

            else -> {
                // Builds the fallback from the provider's ERROR_OCCURRED text, or from the literal
                // default when getInstance or the lookup yields null, then appends a colon and the
                // code. For example, code 1234 that is not retryable, with message "timeout" and
                // no provider, gives " An error occurred: 1234 timeout".
                return "${ErrorMessageProvider.getInstance()?.getMessage(
                    "ERROR_OCCURRED",
                    " An error occurred"
                ) ?: " An error occurred"}: ${errorCode}" +
                        if (RetryableErrorCodes.INSTANCE.errorCodes.contains(errorCode)) {
                            // For retryable codes the TAP_TO_RETRY text replaces errorMsg, so the
                            // stored message is not shown.
                            ErrorMessageProvider.getInstance()?.getMessage(
                                "TAP_TO_RETRY",
                                " Tap to retry"
                            ) ?: " Tap to retry"
                        } else {
                            " $errorMsg"
                        }
            }
        }
    }

    override fun toString(): String {
        // Prints the three fields in bracketed, comma-separated form, for example [2013, timeout,
        // 500].
        return "[$errorCode, $errorMsg, $httpStatusCode]"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ErrorDescription) return false

        if (errorCode != other.errorCode) return false
        if (errorMsg != other.errorMsg) return false
        if (httpStatusCode != other.httpStatusCode) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the three field hashes with multiplier 31, matching the fields that equals
        // compares, so equal descriptions share a hash code.
        var result = errorCode.hashCode()
        result = 31 * result + errorMsg.hashCode()
        result = 31 * result + httpStatusCode.hashCode()
        return result
    }

}
