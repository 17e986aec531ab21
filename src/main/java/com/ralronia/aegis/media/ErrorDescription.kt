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
        val prefix = "Error: $errorCode. "

        return when (errorCode) {
            2021,
            2022,
            6155,
            6156,
            6157,
            6166,
            6161,
            6172,
            6181,
            6196,
            6178,
            6177,
            6190,
            1250,
            6186,
            1220,
            1253
            -> {
                return "${prefix}Phone is not compatible for secure playback. " +
                        "Kindly update your OS, restart the phone and app. If still not corrected, factory reset can be tried if possible."
            }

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
            6101,
            6122,
            6120 -> {
                return "${prefix}Please try restarting your phone and the mobile app. Then retry the video playback. Error decoding video file."
            }

            6197,
            6198 -> {
                return "${prefix}DRM error. Please try the video playback after restarting the phone and app."
            }

            5160,
            5161 -> {
                return "${prefix}Downloaded media files have been accidentally deleted by some other app in your mobile. " +
                        "Please download the video again and do not use cleaner apps."
            }

            5162 -> {
                return "${prefix}Unable to access media file at resource. Please verify resource is correct and try again."
            }

            // Offline download issue
            6102 -> {
                return "${prefix}Offline video download is not yet complete or it has failed. Please retry and make sure it is successfully downloaded."
            }

            // Offline video expired
            6187 -> {
                return "${prefix}Downloaded video has expired. Kindly download the video again and check."
            }

            5110 -> {
                return "${prefix}Please check your internet connection and tap to retry"
            }

            5114 -> {
                return "${prefix}Please check your internet connection and tap to retry"
            }

            5113, 5123, 5152 -> {
                return "${prefix}Temporary service error. This should automatically resolve quickly. Please try playback again."
            }

            5130,
            5124 -> {
                return "${prefix}Please check your internet connection and tap to retry"
            }

            5154 -> {
                return "${prefix}Please reset your network settings and try again. Unable to establish connection."
            }

            5155 -> {
                return "${prefix}License url failure."
            }

            // usb debugging issue
            1201,
            1202 -> {
                return "${prefix}Please make sure USB debugging is disabled. In "
                    .plus("\"Settings > System > Advanced > Developer options > Turn off USB debugging\"")
            }

            4101 -> {
                return "${prefix}Invalid video parameters. For assistance, please contact the app developer."
            }

            4102 -> {
                return "${prefix}Offline downloaded video not found. Please make sure the video was downloaded successfully and not deleted."
            }

            else -> {
                return "${ErrorMessageProvider.getInstance()?.getMessage(
                    "ERROR_OCCURRED",
                    " An error occurred"
                ) ?: " An error occurred"}: ${errorCode}" +
                        if (RetryableErrorCodes.INSTANCE.errorCodes.contains(errorCode)) {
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
        var result = errorCode.hashCode()
        result = 31 * result + errorMsg.hashCode()
        result = 31 * result + httpStatusCode.hashCode()
        return result
    }

}
