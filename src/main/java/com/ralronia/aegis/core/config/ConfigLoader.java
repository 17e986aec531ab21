/*
 * Wraps one parsed meta JSON object and reads each field from it on demand, without caching
 * anything. Simple getters fall back to org.json defaults through opt* calls, while others use
 * get* calls and throw JSONException when a key is missing. getPlayerOption assembles the pieces:
 * it merges caller overrides into playerConfig.options and builds PlayerOptions and PlayerConfig.
 * It then calls getPosters, getChapters, getCaptions, getTitle, getDurationMillis, getAspectRatio
 * and getScrubbingPreviewUrl to fill one PlayerOption.
 */
package com.ralronia.aegis.core.config;

import android.util.Base64;
import android.util.Log;

import com.google.common.collect.Lists;
import com.ralronia.aegis.core.localization.Logger;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.Chapter;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Posters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to parse a meta json response
 * returns an item of data, or list of data
 * or returns null if not found
 */

public final class ConfigLoader {

	/**
	 * Set once in the constructor and never reassigned; every getter reads from it, so a loader
	 * only ever reflects the string it was built with.
	 */
	private final JSONObject json;

	public ConfigLoader(String meta_json_string) throws JSONException {
		// Null is rejected as a JSONException, so callers handle it the same way as malformed
		// JSON, which the JSONObject constructor also reports as JSONException.
		if(meta_json_string==null){
			throw new JSONException("null not allowed");
		}
		json = new JSONObject(meta_json_string);
	}

	public Double getAspectRatio() {
		// optDouble returns NaN, not null, when aspectRatio is missing or not numeric, so callers
		// receive a boxed NaN.
		return json.optDouble("aspectRatio");
	}

	public String getDescription() {
		return json.optString("description");
	}

	public int getDesiredBitrate() {
		return json.optInt("desiredBitrate");
	}

	public long getDurationMillis() {
		// duration is read as whole seconds and scaled to milliseconds, so 95 becomes 95000 and a
		// missing key gives 0; the long multiplier keeps large values from overflowing int.
		return 1000L * json.optInt("duration");
	}

	public ArrayList getErrorCodesAL3() {
		// Any failure, such as a missing dash object or a non-integer entry, is logged, and the
		// codes read before it are still returned, so the result is never null but may be partial.
		ArrayList errorCodesAL3 = new ArrayList();
		try {
			JSONArray errorCodes = json.getJSONObject("dash").getJSONArray("errorCodesAL3");
			for (int i = 0; i < errorCodes.length(); i++) {
				errorCodesAL3.add(errorCodes.getInt(i));
			}
		} catch (Exception e) {
			Logger.error("MetaParser", Log.getStackTraceString(e));
		}
		return errorCodesAL3;
	}

	/**
	 * Throws if dash is absent, but returns null when dash lacks fallbackLicenseServers; when that
	 * key is present, the array is returned in its JSON text form.
	 */
	public String getFallbackLicenseServers() throws JSONException {
		String fallbackLicenseServers = null;
		JSONObject dash = json.getJSONObject("dash");
		if (dash.has("fallbackLicenseServers")) {
			JSONArray listOFLicenseServer = dash.getJSONArray("fallbackLicenseServers");
			fallbackLicenseServers = listOFLicenseServer.toString();
		}
		return fallbackLicenseServers;
	}

	public String getIntegrityCloudId() {
		// has() is checked first because optString would turn a missing key into an empty string;
		// this way a missing id yields null while an explicit empty value yields "".
		if (json.has("integrityCloudId")) {
			return json.optString("integrityCloudId");
		}
		return null;
	}

	public Language getLanguage() {
		if (json.has("language")) {
			try {
				JSONObject lang = json.getJSONObject("language");
				String id = lang.optString("id");
				String name = lang.optString("name");
				String language = lang.optString("language");
				String hash = lang.optString("hash");
				// Only the exact value "rtl" counts as right-to-left; any other or missing
				// direction maps to 0.
				boolean isRtl = "rtl".equals(lang.optString("direction"));
				return new Language(id, name, language, isRtl ? 1 : 0, hash);
			} catch (JSONException e) {
				Logger.error("MetaParser", Log.getStackTraceString(e));
			}
		}

		// Reached when language is absent or is not an object, so callers always get a Language
		// instance rather than null.
		return new Language();
	}

	/**
	 * Returns null when posters is missing or is not an array, but throws if any entry lacks a url
	 * string; an empty array gives an empty result.
	 */
	public String[] getPosterUrls() throws JSONException {
		JSONArray array = json.optJSONArray("posters");
		if (array == null) {
			return null;
		} else {
			String[] urls = new String[array.length()];
			for (int i = 0; i < array.length(); i++) {
				urls[i] = array.getJSONObject(i).getString("url");
			}
			return urls;
		}
	}

	/**
	 * Null and throw behaviour match getPosterUrls, and each entry also needs an integer height;
	 * each call builds a new list, so getPlayerOption can append to it.
	 */
	public ArrayList getPosters() throws JSONException {
		JSONArray array = json.optJSONArray("posters");
		if (array == null) {
			return null;
		} else {
			ArrayList<Posters> list = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				list.add(new Posters( array.getJSONObject(i).getString("url"), array.getJSONObject(i).getInt("height")));
			}
			return list;
		}
	}

	/**
	 * Unlike most getters, this throws when tech is missing; entries keep their JSON order.
	 */
	public String[] getTech() throws JSONException {
		JSONArray array = json.getJSONArray("tech");
		String[] techs = new String[array.length()];
		for (int i = 0; i < array.length(); i++) {
			techs[i] = array.getString(i);
		}
		return techs;
	}

	public String getTitle() {
		return json.optString("title");
	}

	public String getWidevineLicenseServer() throws JSONException {
		// Throws JSONException if dash, its licenseServers object or the com.widevine.alpha key is
		// missing.
		return json.getJSONObject("dash").getJSONObject("licenseServers").getString("com.widevine.alpha");
	}

	/**
	 * Appends to the caller's list and returns it. A null list returns null, and a missing
	 * chapters array returns the list unchanged. An entry without a title or startTime is logged
	 * and still added, with "" for that field.
	 */
	public ArrayList getChapters(ArrayList chapterList) throws JSONException {
		if (chapterList == null) {
			return null;
		}
		JSONArray chapters = json.optJSONArray("chapters");
		if (chapters != null) {

			for (int i = 0; i < chapters.length(); i++) {
				JSONObject chapter = chapters.getJSONObject(i);
				String title = "";
				String startTime = "";
				try {
					title = chapter.getString("title");
				} catch (JSONException e) {
					Logger.error("MetaParser", Log.getStackTraceString(e));
				}
				try {
					startTime = chapter.getString("startTime");
				} catch (Exception e) {
					Logger.error("MetaParser", Log.getStackTraceString(e));
				}
				chapterList.add(new Chapter(title, startTime));
			}
		}
		return chapterList;
	}

	public String getScrubbingPreviewUrl(String scrubbingUrlOpt) {
		// A non-empty caller URL wins; otherwise the meta scrubbingPreviewUrl is used, so null
		// input with no meta key returns "".
		if (scrubbingUrlOpt == null || scrubbingUrlOpt.isEmpty()) {
			scrubbingUrlOpt = json.optString("scrubbingPreviewUrl", "");
		}
		return scrubbingUrlOpt;

	}

	/**
	 * Only the dash tech can carry tokenInUrl; any other tech, a missing dash object or any parse
	 * error gives false.
	 */
	public boolean isTokenInUrl(String tech) {
		if (tech == null) {
			return false;
		} else {
			try {
				if ("dash".equals(tech)) {
					JSONObject dash = json.getJSONObject(tech);
					return dash.optBoolean("tokenInUrl", false);
				}
			} catch (Exception e) {
				return false;
			}
			return false;
		}
	}

	/**
	 * Only dash and h6 are accepted. Any other or null tech, or an absent tech object, gives "",
	 * but a present tech object without a manifest string throws.
	 */
	public String getManifest(String tech) throws JSONException {
		if (tech == null) {
			return "";
		} else if (!"dash".equals(tech) && !"h6".equals(tech)) {
			return "";
		} else {
			if (json.has(tech)) {
				return json.getJSONObject(tech).getString("manifest");
			} else {
				return "";
			}
		}
	}

	private Boolean getEnableSaveOffline(JSONObject playerOptions) {
		// Saving offline is enabled when the option is absent.
		return playerOptions.optBoolean("enableSaveOffline", true);

	}

	/**
	 * Only dash has a pathName; a missing dash object or pathName throws, and the exception
	 * propagates out of getAltHosts.
	 */
	private String getPathName(String tech) throws JSONException {
		if (tech == null) {
			return null;
		} else if ("dash".equals(tech)) {
			return this.json.getJSONObject(tech).getString("pathName");
		} else
			return null;
	}

	/**
	 * Unlike getChapters, a missing captions array returns null rather than the list. Each entry
	 * must have url, lang and label strings or the call throws, possibly after earlier captions
	 * were already appended; captionName alone is optional and stays null when absent.
	 */
	public ArrayList getCaptions(ArrayList captionList) throws JSONException {
		if (captionList == null) {
			return null;
		}
		JSONArray captions = json.optJSONArray("captions");
		if (captions == null) {
			return null;
		} else {
			for (int i = 0; i < captions.length(); i++) {
				JSONObject caption = captions.getJSONObject(i);
				Boolean isDefault = caption.optBoolean("isDefault", false);
				String captionName = null;
				try {
					captionName = caption.getString("captionName");
				} catch (JSONException e) {
					Logger.error("MetaParser", Log.getStackTraceString(e));
				}
				captionList.add(new Caption(caption.getString("url"), caption.getString("lang"), caption.getString("label"), isDefault, captionName));
			}
			return captionList;
		}
	}

	public String getMediaString(String tech) throws JSONException {
		if (tech == null) {
			return null;
		} else {
			if ("dash".equals(tech) && json.has(tech)) {
				JSONObject dash = json.getJSONObject(tech);
				String mediaString = dash.getString("mediaString");
				try {
					// mediaString is Base64-decoded without line wrapping and read as UTF-8; a
					// missing mediaString throws JSONException, while a decoding failure returns
					// null.
					return new String(Base64.decode(mediaString, Base64.NO_WRAP), "UTF-8");
				} catch (Exception e) {
					return null;
				}
			} else {
				return null;
			}
		}
	}

	/**
	 * A qualityTrackLabels object that fails with JSONException is ignored and the default
	 * applies: separator "()" with labels ordered GB_PER_HOUR, then ROUNDED_kbps.
	 */
	private QualityTrackLabel getQualityTrackLabel(JSONObject playerConfigOptions) {
		if (playerConfigOptions.has("qualityTrackLabels")) {
			try {
				JSONObject qualityTrackLabelJsonObj = playerConfigOptions.getJSONObject("qualityTrackLabels");
				return parseQualityTrackLabel(qualityTrackLabelJsonObj);
			} catch (JSONException ignored) {
			}
		}
		ArrayList<String> labelOrder = Lists.newArrayList("GB_PER_HOUR", "ROUNDED_kbps");
		return new QualityTrackLabel("()", labelOrder);
	}

	public PlayerOption getPlayerOption(String otp, HashMap config) throws JSONException {
		// Passes an empty scrubbing URL, which getScrubbingPreviewUrl treats as absent, and no
		// extra poster.
		return getPlayerOption(otp, config, "", null);
	}

	public PlayerOption getPlayerOption(String otp, HashMap config, String scrubbingUrlOpt) throws JSONException {
		return getPlayerOption(otp, config, scrubbingUrlOpt, null);
	}

	public PlayerOption getPlayerOption(String otp, HashMap config, String scrubbingUrlOpt, Posters addPoster) throws JSONException {
		JSONObject playerConfig = json.optJSONObject("playerConfig");
		// A missing playerConfig or options object becomes an empty object, so every option read
		// below falls back to its default.
		if (playerConfig == null) {
			playerConfig = new JSONObject();
		}
		JSONObject playerConfigOptions = playerConfig.optJSONObject("options");
		if (playerConfigOptions == null) {
			playerConfigOptions = new JSONObject();
		}
		// client side config can override all fields of server side config.
		if (config != null) {
			for (Object o : config.entrySet()) {
				Map.Entry pair = (Map.Entry) o;
				// Keys must be Strings or the cast throws; put replaces any server value stored
				// under the same key.
				playerConfigOptions.put((String) pair.getKey(), pair.getValue());
			}
		}
		//get playbackspeed from the playerconfigoptions meta json data
		JSONArray speedOptions = playerConfigOptions.optJSONArray("playbackSpeedOptions");
		if (speedOptions == null) {
			speedOptions = new JSONArray();
		}
		// convert each element of playbackSpeedOptions to a double
		ArrayList<Double> speedList = new ArrayList<>();
		for (int i = 0; i < speedOptions.length(); i++) {
			// Each entry is parsed from its string form, so both 1.5 and "1.5" work; a non-numeric
			// entry throws NumberFormatException.
			Double d = Double.parseDouble(speedOptions.get(i).toString());
			speedList.add(d);
		}
		// audioOnly is required; a missing key throws JSONException out of this method.
		boolean isAudioOnly = json.getBoolean("audioOnly");
		Boolean isDownloadable = getEnableSaveOffline(playerConfigOptions);
		// The arguments are positional and mostly booleans, so their order must match the
		// PlayerOptions constructor exactly. skipDuration is given in seconds and stored in
		// milliseconds, so the default 10 becomes 10000.
		PlayerOptions playerOptions = new PlayerOptions(

				playerConfigOptions.optString("primaryColor", "#FF4081"),
				playerConfigOptions.optBoolean("showTimeText", true),
				playerConfigOptions.optBoolean("showPlayPauseBtn", true),
				playerConfigOptions.optBoolean("showProgressBar", true),
				playerConfigOptions.optBoolean("showSpeedControl", true),
				playerConfigOptions.optBoolean("showQualityControl", true),
				playerConfigOptions.optBoolean("showCaptionsControl", true),
				playerConfigOptions.optBoolean("enableCaptionSearch", true),
				playerConfigOptions.optBoolean("showFullScreen", true),
				playerConfigOptions.optBoolean("showVolume", true),
				playerConfigOptions.optBoolean("showForward", true),
				playerConfigOptions.optBoolean("showBackward", true),
				playerConfigOptions.optBoolean("hideControlsOnPause", false),
				playerConfigOptions.optBoolean("enableLockControls", true),
				playerConfigOptions.optBoolean("enableDoubleTapSkip", true),
				playerConfigOptions.optBoolean("enableAutoResumeLocal", true),
				playerConfigOptions.optBoolean("confirmBeforeAutoResume", true),
				isDownloadable,

				playerConfigOptions.optInt("skipDuration", 10) * 1000,

				playerConfigOptions.optBoolean("showReplayAtEnd", true),
				playerConfigOptions.optBoolean("showScrubbingPreview", false),
				playerConfigOptions.optBoolean("showChapters", true),

				playerConfigOptions.optBoolean("enablePiP", false),
				playerConfigOptions.optBoolean("enableChromecast", false),
				playerConfigOptions.optBoolean("conserveQualityAcrossSession", false),
				playerConfigOptions.optBoolean("conserveSpeedAcrossSession", false),
				playerConfigOptions.optBoolean("conserveSelectedCaptionLanguage", false),
				getCollapseInSettings(new ArrayList<>(), playerConfigOptions),
				speedList,
				getQualityTrackLabel(playerConfigOptions)
		);

		// id and theme come from the merged options, so client config can override them too.
		PlayerConfig playerConfigFinal = new PlayerConfig(playerConfigOptions.optString("id", ""), playerConfigOptions.optString("theme", ""), playerOptions);

		ArrayList<Posters> posterslist = getPosters();
		// An extra poster is appended to the meta posters, or becomes the only poster when meta
		// has none; without one, the list stays as getPosters returned it, possibly null.
		if (addPoster != null && posterslist != null) {
			posterslist.add(addPoster);
		} else if (addPoster != null) {
			posterslist = new ArrayList<>();
			posterslist.add(addPoster);
		}
		// Fresh lists are passed in, so chapters and captions do not accumulate across calls.
		return new PlayerOption(otp, getTitle(), getDurationMillis(), getAspectRatio(), isAudioOnly, getChapters(new ArrayList()), getCaptions(new ArrayList()), posterslist, playerConfigFinal, getScrubbingPreviewUrl(scrubbingUrlOpt));
	}

	/**
	 * A null list gives a new empty list, and an empty or missing array returns the list
	 * unchanged. Otherwise entries are appended, then feedback when enableReportBug is true, then
	 * aboutPlayer when top-level ralroniaBranding is true or absent. For example, ["speed"] with
	 * defaults gives speed, aboutPlayer.
	 */
	public ArrayList getCollapseInSettings(ArrayList list, JSONObject cf) throws JSONException {

		if (list == null) {
			return new ArrayList();
		}
		JSONArray collapseInSettings = cf.optJSONArray("collapseInSettings");
		if (collapseInSettings == null || collapseInSettings.length() == 0) {
			return list;
		}

		for (int i = 0; i < collapseInSettings.length(); i++) {
			list.add(collapseInSettings.getString(i));
		}
		if (cf.optBoolean("enableReportBug", false)) {
			list.add("feedback");
		}
		if (json.optBoolean("ralroniaBranding", true)) {
			list.add("aboutPlayer");
		}
		return list;
	}

	public ArrayList getAltHosts() throws JSONException
	{
		if (json.has("altHosts")) {
			String pathName = getPathName("dash");

			JSONArray hostsArray = json.getJSONArray("altHosts");

			ArrayList altManifestUrls = new ArrayList(hostsArray.length());
			for (int i = 0; i < hostsArray.length(); i++) {
				// Each host becomes host/pathName/, so host h with pathName p gives h/p/; although
				// only altHosts is checked, getPathName above throws if dash or its pathName is
				// missing.
				altManifestUrls.add(hostsArray.getString(i) + "/" + pathName + "/");
			}

			return altManifestUrls;
		} else {
			return new ArrayList();
		}
	}


	private QualityTrackLabel parseQualityTrackLabel(JSONObject qualityTrackConfigJson) throws JSONException {
		// get throws JSONException for a missing key, and the casts require separator to be a
		// string and label to be an array.
		String qualityTrackSeparator = (String) qualityTrackConfigJson.get("separator");
		JSONArray qualityTrackLabelJsonArray = (JSONArray) qualityTrackConfigJson.get("label");
		ArrayList<String> qualityTrackLabelOrder = new ArrayList<>();
		for (int i = 0; i < qualityTrackLabelJsonArray.length(); i++) {
			qualityTrackLabelOrder.add(qualityTrackLabelJsonArray.getString(i));
		}

		return new QualityTrackLabel(qualityTrackSeparator, qualityTrackLabelOrder);
	}
}
