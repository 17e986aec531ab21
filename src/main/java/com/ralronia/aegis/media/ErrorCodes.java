package com.ralronia.aegis.media;

/**
 * Playback specific error codes.
 *
 */
public final class ErrorCodes {

    /**
     * Playback success
     */
    public static final int SUCCESS = 0;

    /* * * * * * * * * * * * * * * * * * * * * *
     * Player internal errors (1200 - 1300) *
     * * * * * * * * * * * * * * * * * * * * * */

    /**
     * Some error occurred in the player subsystem
     */
    public static final int SYSTEM_INTERNAL_ERROR = 1201;

    /**
     * Issue in loading player assets, possibly because of ADB debugging being enabled
     */
    public static final int ADB_DEBUGGING_ENABLED = 1202;

    /**
     * This host app was built against an older ExoPlayer version but the library was upgraded by this SDK. This may cause unexpected errors.
     */
    public static final int EXOPLAYER_VERSION_MISMATCH = 1203;


    /* * * * * * * * * * * * * * * * * * * * * *
     * Media compatibility errors (1220 - 1229) *
     * * * * * * * * * * * * * * * * * * * * * */

    /**
     * No supported media delivery technology and format(s), plus accompanying security solution, were found.
     */
    public static final int NO_SUPPORTED_MEDIA_DELIVERY_FORMAT = 1220;

    /**
     * SDK compatibility means that an upgrade is required
     */
    public static final int SDK_INCOMPATIBLE_UPGRADE_REQUIRED = 1221;

    /**
     * No supported media delivery technology and format(s), plus accompanying security solution, were found for downloading the media on this device.
     */
    public static final int NO_SUPPORTED_DOWNLOAD_MEDIA_DELIVERY_FORMAT = 1222;

    /**
     Empty media technology group supported in this sdk.
     */
    public static final int EMPTY_MEDIA_TECH = 1223;


    /* * * * * * * * * * * * * * * * *
     * DRM errors (1250 - 1299) *
     *  * * * * * * * * * * * * * * * * */

    public static final int UNKNOWN_DRM_ERROR = 1250;

    public static final int DRM_NOT_SUPPORTED = 1251;

    public static final int DRM_SECURITY_LEVEL_INSUFFICIENT = 1252;

    public  static final int DEVICE_NOT_PROVISIONED = 1253;

    public static final int PROVISIONING_DENIED = 1260;

    public static final int FAILED_TO_CREATE_KEY_REQUEST_NOT_PROVISIONED = 1265;

    /**
     * Verification failures stay in the 127x DRM codes, apart from the 13xx codes returned by
     * getPlayIntegrityErrorCode.
     */
    public static final int PLAY_INTEGRITY_VERIFICATION_FAILED = 1270;

    public static final int PLAY_INTEGRITY_VERIFICATION_FAILED_PLAY_SERVICES_NOT_AVAILABLE = 1271;

    // Play Integrity error codes

    /**
     * No error has occurred. No token available
     */
    public static final int PLAY_INTEGRITY_NO_ERROR = 1301;

    /**
     * Play Integrity API is not available. Applications must install Google Play.
     * If the API is authorized, a recovery dialog can be shown to send the user to Google Play to update the Play Store.
     */
    public static final int PLAY_INTEGRITY_API_NOT_AVAILABLE = 1302;

    /**
     * The Play store version on the device is outdated.
     * Before requesting Play Integrity API, applications must call Play Integrity API Helper to install or update Google Play on the device.
     * If the API is authorized, a recovery dialog can be shown to send the user to Google Play to update the Play Store.
     */
    public static final int PLAY_INTEGRITY_PLAY_STORE_NOT_FOUND = 1303;

    /**
     * A network error occurred.
     * Should be retried with exponential back off.
     */
    public static final int PLAY_INTEGRITY_NETWORK_ERROR = 1304;

    /**
     * Google Play does not recognize the application. Check the Play Console to make sure your app is configured correctly.
     * This error might also occur if Google Play thinks the app was tampered with.
     */
    public static final int PLAY_INTEGRITY_APP_NOT_INSTALLED = 1306;

    /**
     * Returned for API code -6. Numbering skips 1305, 1311 and 1314; no constant or mapping uses
     * them.
     */
    public static final int PLAY_INTEGRITY_PLAY_SERVICES_NOT_FOUND = 1307;

    /**
     * Application UID does not match with the UID calling the API.
     */
    public static final int PLAY_INTEGRITY_APP_UID_MISMATCH = 1308;

    /**
     * A transient error occurred.
     * This may occur if Google has applied a temporary block to the user or to the device. The block may be due to abusive rating behavior or due to device tampering.
     */
    public static final int PLAY_INTEGRITY_TOO_MANY_REQUESTS = 1309;

    /**
     * Binder call to Play Store timed out or failed.
     */
    public static final int PLAY_INTEGRITY_CANNOT_BIND_TO_SERVICE = 1310;

    /**
     * The request hash is too long. Must be a maximum of 500 bytes encoded in URL-safe unpadded base64.
     */
    public static final int PLAY_INTEGRITY_REQUEST_HASH_TOO_LONG = 1312;

    /**
     * Play Integrity API is temporarily unavailable for the requested package name
     */
    public static final int PLAY_INTEGRITY_GOOGLE_SERVER_UNAVAILABLE = 1313;

    /**
     * Play Integrity requires recent version of Play Store app.
     */
    public static final int PLAY_INTEGRITY_PLAY_STORE_VERSION_OUTDATED = 1315;

    /**
     * Play Store requires recent version of Google Play Service.
     */
    public static final int PLAY_INTEGRITY_PLAY_SERVICES_VERSION_OUTDATED = 1316;

    /**
     * A fatal, internal error occurred for example if an unrecoverable error occurred during the request processing due to a missing or invalid integrity token contents.
     */
    public static final int PLAY_INTEGRITY_INTERNAL_ERROR = 1317;

    /**
     * A transient error occurred.
     * More device integrity signals are required for this request.
     * We recommend retrying with exponential back off.
     */
    public static final int PLAY_INTEGRITY_CLIENT_TRANSIENT_ERROR = 1318;

    /**
     * The cloud project number is not configured correctly via Play Console.
     */
    public static final int PLAY_INTEGRITY_CLOUD_PROJECT_NUMBER_IS_INVALID = 1319;

    /**
     * Invalid token provider object. Either invalid or uninitialized.
     */
    public static final int PLAY_INTEGRITY_TOKEN_PROVIDER_INVALID = 1320;

    /* *****************************
     * SDK specific error codes (4000 - 4099) *
     * *****************************/
    /**
     * OTP and playback info can either both be null or both non-null.
     */
    public static final int NULL_OTP_OR_TOKEN = 4010;

    /**
     * Invalid counterpart of NULL_OTP_OR_TOKEN, one above it; 4100 and 4101 follow the same
     * pairing.
     */
    public static final int INVALID_OTP_OR_TOKEN = 4011;

    /**
     * Playback info can be null if OTP is provided, denoting an online playback flow. If not, playback info must be specified.
     */
    public static final int NULL_PLAYBACK_INFO = 4015;

    /**
     * Playback info (OTP or JWT from server) could be malformed or invalid, possibly requiring an update to the SDK.
     */
    public static final int INVALID_PLAYBACK_INFO = 4017;

    /**
     * 4016 is declared after 4017; codes are unique by value, not by position, so check the whole
     * class before adding one.
     */
    public static final int PLAYBACK_INFO_BAD_FORMAT = 4016;


    /* ******************************************
     * Initialization time error codes (4100 - 4109) *
     * ******************************************/

    /**
     * In downloads flow, initialization parameters were expected for the persistent store to be created
     */
    public static final int NULL_INIT_PARAMS = 4100;

    public static final int INVALID_INIT_PARAMS = 4101;

    /**
     * Either no media item has been downloaded, or the downloaded media item has expired
     */
    public static final int OFFLINE_MEDIA_NOT_FOUND = 4102;


    /* ************************************************************
     * Meta-data related errors
     * *************************************************************/

    public static final int ERROR_GETTING_META = 5120;

    /**
     * The meta and manifest families share suffixes on their base: +1 unreachable, +2 invalid
     * request, +3 server error, +4 IO error, e.g. 5130 + 3 = 5133.
     */
    public static final int ERROR_GETTING_META_NETWORK_UNREACHABLE = 5121;

    public static final int ERROR_GETTING_META_INVALID_REQUEST = 5122;

    public static final int ERROR_GETTING_META_SERVER_ERROR = 5123;

    public static final int ERROR_GETTING_META_NETWORK_IO_ERROR = 5124;

    public static final int ERROR_LOADING_OFFLINE_META = 5125;

    /**
     * The download-meta family has no unreachable code, so its suffixes sit one lower: 5127
     * invalid request, 5128 server error, 5129 IO error.
     */
    public static final int ERROR_GETTING_DOWNLOAD_META = 5126;

    public static final int ERROR_GETTING_DOWNLOAD_META_INVALID_REQUEST = 5127;

    public static final int ERROR_GETTING_DOWNLOAD_META_SERVER_ERROR = 5128;

    public static final int ERROR_GETTING_DOWNLOAD_META_NETWORK_IO_ERROR = 5129;

    public static final int ERROR_GETTING_MANIFEST = 5130;

    public static final int ERROR_GETTING_MANIFEST_NETWORK_UNREACHABLE = 5131;

    public static final int ERROR_GETTING_MANIFEST_INVALID_REQUEST = 5132;

    /**
     * The only manifest code in RETRYABLE_ERROR_CODES; the meta server error 5123 is not in it.
     */
    public static final int ERROR_GETTING_MANIFEST_SERVER_ERROR = 5133;

    public static final int ERROR_GETTING_MANIFEST_NETWORK_IO_ERROR = 5134;

    public static final int ERROR_VIDEO_OR_PLAYER_CONFIG_NOT_FOUND = 5135;

    // DASH MDP parse errors
    public static final int META_DATA_BAD_FORMAT_MANIFEST_URL_NOT_CREATED = 3107;

    /**
     * 3107 and 3108 continue the 3100–3106 metadata format codes although declared above their
     * heading.
     */
    public static final int META_DATA_BAD_FORMAT_TRACK_OPTIONS_NOT_CREATED = 3108;

    /* **********************************************************************
     * Metadata error codes (3100 - 3199) for metadata format related errors *
     * **********************************************************************/

    public static final int META_DATA_BAD_FORMAT = 3100;

    public static final int OFFLINE_META_DATA_BAD_FORMAT = 3101;

    public static final int META_DATA_BAD_FORMAT_PARSE_ERROR = 3102;

    public static final int META_DATA_BAD_FORMAT_JOIN_SESSION = 3103;

    public static final int META_DATA_BAD_FORMAT_PARSING_SELECTED_TECH = 3104;

    public static final int META_DATA_BAD_FORMAT_PARSING_TITLE = 3105;

    public static final int META_DATA_BAD_FORMAT_OPTIONS_FETCHER = 3106;


    /* *********************************
     * Non-retryable network-level error codes (5110 - 5114) *
     * *********************************/

    public static final int NETWORK_ERROR = 5110;

    /**
     * Same +1 to +3 suffixes as 5120 and 5130; at +4 this family has the HTTP data source error
     * instead of an IO error.
     */
    public static final int NETWORK_UNREACHABLE = 5111;

    public static final int NETWORK_ERROR_INVALID_REQUEST = 5112;

    public static final int NETWORK_ERROR_SERVER_ERROR = 5113;

    public static final int NETWORK_ERROR_HTTP_DATASOURCE = 5114;

    /* *******************************
     * Main-thread error codes *
     * *******************************/
    public static final int PLAYER_HOST_NOT_READY = 6110;

    /* *********************************
     * Background error codes (6100-6199) *
     * *********************************/
    public static final int INTERNAL_ERROR = 6101;

    public static final int INTERNAL_DB_ERROR = 6102;

    /**
     * 6120, 6122 and 6130 are in RETRYABLE_ERROR_CODES; 6121 is not.
     */
    public static final int RENDERER_ERROR = 6120;

    public static final int SET_OUTPUT_SURFACE_ERROR = 6121;

    public static final int DECODER_INITIALIZATION_FAILED = 6122;

    public static final int PARSER_ERROR = 6130;

    public static final int FAILED_TO_INITIATE_CDM = 6151;

    public static final int FAILED_TO_INITIATE_CDM_ILLEGAL_STATE_ERROR = 6152;

    public static final int ILLEGAL_DRM_STATE_ERROR = 6155;

    public static final int ILLEGAL_MEDIA_DRM_STATE_ERROR = 6156;

    public static final int DRM_STATE_RESET_ERROR = 6157;

    public static final int FAILED_TO_OPEN_DRM_SESSION = 6160;

    public static final int FAILED_TO_OPEN_DRM_SESSION_RESOURCE_BUSY = 6161;

    public static final int FAILED_TO_OPEN_DRM_SESSION_ILLEGAL_STATE_ERROR = 6162;

    public static final int DRM_SERVER_DENIED_ERROR = 6164;

    public static final int FAILED_TO_CREATE_KEY_REQUEST = 6165;

    public static final int FAILED_TO_CREATE_KEY_REQUEST_ILLEGAL_STATE_ERROR = 6166;

    /**
     * 5150 is the base of the key-request codes 5151–5156 further down, not of the 61xx codes
     * around it; their invalid-request code is 2005.
     */
    public static final int KEY_REQUEST_FAILED = 5150;

    public static final int KEY_RESPONSE_REJECTED = 6170;

    public static final int KEY_RESPONSE_REJECTED_SERVER_DENIED = 6171;

    public static final int KEY_RESPONSE_REJECTED_ILLEGAL_STATE_ERROR = 6172;

    public static final int FAILED_TO_CREATE_PROVISION_REQUEST = 6175;

    public static final int FAILED_TO_CREATE_PROVISION_REQUEST_ILLEGAL_STATE_ERROR = 6176;

    /**
     * RETRYABLE_ERROR_CODES holds 6177 alone, none of its subtypes 6178, 6179, 6197 or 6198.
     */
    public static final int PROVISION_REQUEST_FAILED = 6177;

    public static final int PROVISION_REQUEST_FAILED_INVALID_REQUEST = 6178;

    public static final int PROVISION_REQUEST_FAILED_SERVER_ERROR = 6179;

    /**
     * 6197 and 6198 belong to the PROVISION_REQUEST_FAILED family although their values come after
     * the crypto codes.
     */
    public static final int PROVISION_REQUEST_FAILED_INVALID_RESPONSE = 6197;

    public static final int PROVISION_REQUEST_FAILED_NETWORK_IO_ERROR = 6198;

    public static final int PROVISION_RESPONSE_REJECTED = 6180;

    /**
     * Here server denied is +2 and illegal state +1, the reverse of the key-response pair 6171 and
     * 6172.
     */
    public static final int PROVISION_RESPONSE_REJECTED_SERVER_DENIED = 6182;

    public static final int PROVISION_RESPONSE_REJECTED_ILLEGAL_STATE_ERROR = 6181;

    public static final int FAILED_TO_RESTORE_KEYS = 6185;

    public static final int FAILED_TO_RESTORE_KEYS_ILLEGAL_STATE_ERROR = 6186;

    public static final int DRM_KEYS_EXPIRED = 6187;

    public static final int CRYPTO_EXCEPTION_NO_KEY_FOUND = 6190;

    public static final int CRYPTO_EXCEPTION_KEY_EXPIRED = 6191;

    public static final int CRYPTO_EXCEPTION_RESOURCE_BUSY = 6192;

    public static final int CRYPTO_EXCEPTION_INSUFFICIENT_PROTECTION = 6193;

    public static final int CRYPTO_EXCEPTION_SESSION_NOT_OPENED = 6194;

    public static final int CRYPTO_EXCEPTION_UNSUPPORTED_OPERATION = 6195;

    /**
     * 6163 falls in the 616x session values but is declared with the crypto codes.
     */
    public static final int MEDIA_CRYPTO_EXCEPTION = 6163;

    public static final int CRYPTO_EXCEPTION_REASON_UNKNOWN = 6196;

    /**
     * key request failed to external drm url
     */
    public static final int KEY_REQUEST_FAILED_NETWORK_IO_ERROR = 5151;

    /**
     * 5151 is the only key-request code in RETRYABLE_ERROR_CODES; 5152 to 5156 and 2005 are not.
     */
    public static final int KEY_REQUEST_FAILED_SERVER_ERROR = 5152;

    public static final int KEY_REQUEST_FAILED_INVALID_RESPONSE = 5153;

    /**
     * To verify SSL, we require set of trusted root CA certificates, known as trust anchors
     */
    public static final int KEY_REQUEST_FAILED_TRUST_ANCHOR_NOT_FOUND = 5154;

    public static final int EXTERNAL_DRM_LICENSE_ERROR = 5155;

    public static final int KEY_REQUEST_FAILED_NETWORK_CONNECTION_ERROR = 5156;

    /**
     * The request header was invalid. For example, if the request parameters were invalid.
     */
    public static final int KEY_REQUEST_FAILED_INVALID_REQUEST = 2005;

    /**
     * Exceptions occurred when dealing with offline playable media source.
     */
    public static final int OFFLINE_SOURCE_ERROR = 5160;

    /**
     * File in file system not found.
     */
    public static final int OFFLINE_SOURCE_ERROR_FILE_NOT_FOUND = 5161;

    /**
     * Specified {@code Uri} for media not found
     */
    public static final int ONLINE_SOURCE_ERROR_FILE_NOT_FOUND = 5162;

    // Codes of retryable errors for setting custom retry logic
    public static final Integer[] RETRYABLE_ERROR_CODES = new Integer[]{
            KEY_REQUEST_FAILED_NETWORK_IO_ERROR, // key request failed to external drm url
            ERROR_GETTING_MANIFEST_SERVER_ERROR,
            PARSER_ERROR,
            PROVISION_REQUEST_FAILED,
            RENDERER_ERROR,
            DECODER_INITIALIZATION_FAILED,
    };

    // Maps a Play Integrity API error code to the matching SDK error code
    public static int getPlayIntegrityErrorCode(int playIntegrityMgrErrorCode){
        // Matched by exact value; any code not listed, including 0, positive values and -4, -10,
        // -11 and -13, falls to the default.
        switch (playIntegrityMgrErrorCode){
            case -1:
                return ErrorCodes.PLAY_INTEGRITY_API_NOT_AVAILABLE;

            case -2:
                return ErrorCodes.PLAY_INTEGRITY_PLAY_STORE_NOT_FOUND;

            case -3:
                return ErrorCodes.PLAY_INTEGRITY_NETWORK_ERROR;

            case -5:
                return ErrorCodes.PLAY_INTEGRITY_APP_NOT_INSTALLED;

            case -6:
                return ErrorCodes.PLAY_INTEGRITY_PLAY_SERVICES_NOT_FOUND;

            case -7:
                return ErrorCodes.PLAY_INTEGRITY_APP_UID_MISMATCH;

            case -8:
                return ErrorCodes.PLAY_INTEGRITY_TOO_MANY_REQUESTS;

            case -9:
                return ErrorCodes.PLAY_INTEGRITY_CANNOT_BIND_TO_SERVICE;

            case -17:
                return ErrorCodes.PLAY_INTEGRITY_REQUEST_HASH_TOO_LONG;

            case -12:
                return ErrorCodes.PLAY_INTEGRITY_GOOGLE_SERVER_UNAVAILABLE;

            case -14:
                return ErrorCodes.PLAY_INTEGRITY_PLAY_STORE_VERSION_OUTDATED;

            case -15:
                return ErrorCodes.PLAY_INTEGRITY_PLAY_SERVICES_VERSION_OUTDATED;

            case -100:
                return ErrorCodes.PLAY_INTEGRITY_INTERNAL_ERROR;

            case -18:
                return ErrorCodes.PLAY_INTEGRITY_CLIENT_TRANSIENT_ERROR;

            case -16:
                return ErrorCodes.PLAY_INTEGRITY_CLOUD_PROJECT_NUMBER_IS_INVALID;

            case -19:
                return ErrorCodes.PLAY_INTEGRITY_TOKEN_PROVIDER_INVALID;

            default:
                // So 1301 is returned both for no error and for any unrecognised API code.
                return ErrorCodes.PLAY_INTEGRITY_NO_ERROR;
        }
    }
}
