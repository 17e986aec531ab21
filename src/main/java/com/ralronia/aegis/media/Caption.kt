package com.ralronia.aegis.media

import org.json.JSONException
import org.json.JSONObject

/**
 * A caption.
 *
 * @property url The url of the caption.
 * @property lang The language of the caption.
 * @property label The label of the caption.
 * @property isDefault Whether the caption is default.
 * @property captionName The name of the caption.
 *
 */
data class Caption(
    val url: String? = null,
    val lang: String? = null,
    val label: String? = null,
    val isDefault: Boolean? = null,
    val captionName: String? = null
) {

    companion object {

        @Throws(JSONException::class)
        fun fromJSON(jsonObject: JSONObject): Caption {
            return Caption(
                url = jsonObject.optString("url"),
                lang = jsonObject.optString("lang"),
                label = jsonObject.optString("label"),
                isDefault = jsonObject.optBoolean("isDefault", false),
                captionName = jsonObject.optString("captionName")
            )
        }

        @Throws(JSONException::class)
        fun toJSON(captionsInfo: Caption): JSONObject {
            val jsonObject = JSONObject()
            jsonObject.put("url", captionsInfo.url)
            jsonObject.put("lang", captionsInfo.lang)
            jsonObject.put("label", captionsInfo.label)
            jsonObject.put("isDefault", captionsInfo.isDefault)
            jsonObject.put("captionName", captionsInfo.captionName)
            return jsonObject
        }
    }
}
