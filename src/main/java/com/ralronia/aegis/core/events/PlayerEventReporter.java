/*
 * Static helpers that turn player events into calls on a Session, most by building a small JSON
 * object and passing its string form to recordTrace under a fixed event name. Every report method
 * except reportLoaded returns without action when the session is null. Some declare JSONException
 * to their callers, while reportUserTags, reportDrmState and reportMetaFailed catch failures
 * themselves. reportError and reportLoadError build one trace layout and send a muted report to
 * recordMutedError and any other report to recordError. mapPlaybackState reduces player flags to a
 * small status code.
 */
package com.ralronia.aegis.core.events;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.analytics.PlaybackStats;

import com.ralronia.aegis.core.data.DeviceLanguage;
import com.ralronia.aegis.core.localization.Logger;
import com.ralronia.aegis.core.session.Session;
import com.ralronia.aegis.media.Track;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class PlayerEventReporter {
    /**
     * Records {"newSession": true} or {"newSession": false} under "loaded".
     */
    static void reportLoaded(Session session, boolean newSession) throws JSONException {
        JSONObject trace = new JSONObject();
        trace.put("newSession", newSession);
        session.recordTrace("loaded", trace.toString());
    }

    static void reportMeta(Session session, String meta) {
        if(session != null) {
            session.recordTrace("gotMeta", meta);
        }
    }

    static void reportTech(Session session, String tech) {
        if(session != null) {
            session.recordTech(tech);
        }
    }

    /**
     * Parses a JSON object with optional "userId" and "tags" keys, e.g.
     * {"userId":"u1","tags":["a","b"]} gives recordTags("u1", ["a","b"]).
     */
    static void reportUserTags(Session session, String userTagsJson) {
        if (session != null) {
            //noinspection CatchMayIgnoreException
            try {
                JSONObject userTags = new JSONObject(userTagsJson);
                String userId = userTags.has("userId") ? userTags.getString("userId") : null;

                String[] tags = null;
                JSONArray tagsJson = userTags.has("tags") ? userTags.getJSONArray("tags") : null;
                // A missing "tags" key and an empty array both give a count of 0, so tags stays
                // null and recordTags gets null rather than a zero-length array.
                int tagsCount = tagsJson != null ? tagsJson.length() : 0;
                if (tagsCount > 0) {
                    tags = new String[tagsCount];
                }
                if (tags != null) {
                    for (int index = 0; index < tagsCount; index++) {
                        tags[index] = tagsJson.getString(index);
                    }
                }
                // Reached only if every parse step succeeded; on a JSONException recordTags is
                // skipped entirely.
                session.recordTags(userId, tags);
            } catch (JSONException e) {}

            // Runs whether or not parsing failed, so the raw input is still traced even when it is
            // not valid JSON.
            session.recordTrace("tags", userTagsJson);
        }
    }

    static void reportVideoCdc(Session session, String vcdc) throws JSONException {
        if(session != null) {
            JSONObject trace = new JSONObject();
            trace.put("cdc", vcdc);
            session.recordTrace("vcdc", trace.toString());
        }
    }

    /**
     * Catches every exception, so a failure here never reaches the caller.
     */
    static void reportDrmState(Session session, String drmState) {
        if(session != null) {
            try {
                JSONObject trace = new JSONObject();
                trace.put("State", drmState);
                session.recordTrace("DrmSession", trace.toString());
            } catch (Exception e) {
            }
        }
    }

    static void reportMedia(Session session, String mediaId, String mediaTitle, int mediaLength, String[] techAvailable) {
        if(session != null) {
            session.recordMedia(mediaId, mediaTitle, mediaLength, techAvailable);
        }
    }

    /**
     * pr is stored as the float passed in, next to the integer width and height.
     */
    static void reportVideoSize(Session session, int width, int height, float pr) throws JSONException {
        if(session != null) {
            JSONObject trace = new JSONObject();
            trace.put("w", width);
            trace.put("h", height);
            trace.put("pr", pr);
            session.recordTrace("vsize", trace.toString());
        }
    }

    static void reportDrmInfo(Session session, JSONObject drmInfo) {
        if(session != null) {
            session.recordDrmInfo(drmInfo);
        }
    }

    static void reportMetaLoadDuration(Session session, long duration) {
        if (session != null) {
            session.recordMetaLoadDuration(duration);
        }
    }

    /**
     * The trace carries two codes: "errorCode" from the report itself and "statusCode" from
     * report.info.errorCode. The description goes through Logger.truncate with a limit of 1000
     * before being stored as "response".
     */
    static void reportError(Session session, String errorClass, String network, ErrorReport report) throws JSONException {
        if (session != null) {
            JSONObject trace = new JSONObject();
            trace.put("name", report.info.name);
            trace.put("errorCode", report.errorCode);
            trace.put("errorClass", errorClass);
            trace.put("network", network);
            trace.put("statusCode", report.info.errorCode); 
            trace.put("url", report.info.url);
            trace.put("response", Logger.truncate(report.info.description, 1000));
            if (report.info.muted) {
                // Muted errors pass only the report's code, not the toErrorJson payload.
                session.recordMutedError(errorCodeOf(report), "mutedError", trace.toString());
            } else {
                session.recordError(toErrorJson(report), "error", trace.toString());
            }
        }
    }

    /**
     * Maps the flag to a bare bufferStart or bufferStop event with no payload.
     */
    static void reportBuffering(Session session, boolean buffering) {
        if (session != null) {
            String name = buffering ? "bufferStart" : "bufferStop";
            reportEventName(session, name);
        }
    }

    /**
     * The same trace shape is used at both ends of a seek; only the event name differs, chosen by
     * started.
     */
    static void reportSeek(Session session, boolean started, int time) throws JSONException {
        if(session != null) {
            JSONObject trace = new JSONObject();
            trace.put("target", time);
            String name = started ? "seekStart" : "seekComplete";
            session.recordTrace(name, trace.toString());
        }
    }

    static void reportDecoders(Session session, JSONArray decoders) {
        if(session != null) {
            session.recordDecoders(decoders);
        }
    }

    static void reportLicenseLoadDuration(Session session, long duration) {
        if(session != null) {
            session.recordLicenseLoadDuration(duration);
        }
    }

    static void reportLicenseDuration(Session session, long acquisition, long decryption) throws JSONException {
        if(session != null) {
            JSONObject trace = new JSONObject();
            trace.put("license", acquisition);
            trace.put("playback", decryption);
            session.recordTrace("licenseDuration", trace.toString());
        }
    }

    static void reportAudioCdc(Session session, String acdc) throws JSONException {
        if(session != null) {
            JSONObject trace = new JSONObject();
            trace.put("cdc", acdc);
            session.recordTrace("acdc", trace.toString());
        }
    }

    static void reportEventName(Session session, String event) {
        if (session != null) {
            // A null payload marks an event that has only a name.
            session.recordTrace(event, null);
        }
    }

    /**
     * Hands report.errorCode to recordMutedError as an Integer.
     */
    private static Integer errorCodeOf(ErrorReport report) {
        return report.errorCode;
    }

    /**
     * Rates go through DeviceLanguage.INSTANCE.format, while counts and times are stored raw. Each
     * optional field is left out when its stats value equals the media3 unset sentinel.
     */
    static void reportPlaybackStats(Session session, PlaybackStats playbackStats) throws JSONException {
        if(session != null) {
            JSONObject trace = new JSONObject();
            DeviceLanguage numberFormat = DeviceLanguage.INSTANCE;
            trace.put("droppedFramesRate", numberFormat.format(playbackStats.getDroppedFramesRate()));
            // The "audioUnderrunRate" key carries the totalAudioUnderruns count as-is, not a
            // formatted ratio.
            trace.put("audioUnderrunRate", playbackStats.totalAudioUnderruns);
            trace.put("rebufferCount", playbackStats.totalRebufferCount);
            trace.put("rebufferRate", numberFormat.format(playbackStats.getRebufferRate()));
            trace.put("rebufferTimeRatio", numberFormat.format(playbackStats.getRebufferTimeRatio()));
            if (playbackStats.maxRebufferTimeMs != C.TIME_UNSET) {
                trace.put("maxRebufferTime", playbackStats.maxRebufferTimeMs);
            }
            if (playbackStats.getMeanBandwidth() != C.LENGTH_UNSET) {
                // Integer division, e.g. a mean bandwidth of 2,500,000 gives 2500, and 2,500,999
                // also gives 2500.
                trace.put("meanBandwidth", playbackStats.getMeanBandwidth() / 1000); //kbps
            }
            if (playbackStats.totalValidJoinTimeMs != C.TIME_UNSET) {
                trace.put("joinTime", playbackStats.totalValidJoinTimeMs);
            }
            if (playbackStats.getMeanSeekTimeMs() != C.TIME_UNSET) {
                trace.put("meanSeekTime", playbackStats.getMeanSeekTimeMs());
            }
            session.recordPerf(trace);
        }
    }

    /**
     * Builds one object per track in array order; an empty array records "[]".
     */
    static void reportTrackChange(Session session, Track[] tracks) throws JSONException {
        if(session != null) {
            JSONArray trace = new JSONArray();
            for (Track track : tracks) {
                JSONObject trackMeta = new JSONObject();
                trackMeta.put("type", track.type);
                trackMeta.put("codec", track.codec);
                trackMeta.put("height", track.height);
                trackMeta.put("width", track.width);
                trackMeta.put("mimeType", track.mimeType);
                trackMeta.put("bitrate", track.bitrate);
                trace.put(trackMeta);
            }
            session.recordTrace("trackChange", trace.toString());
        }
    }

    /**
     * Same trace and muted routing as reportError, but unmuted errors are recorded under
     * "loadError" instead of "error".
     */
    static void reportLoadError(Session session, String errorClass, String network, ErrorReport report) throws JSONException {
        if(session != null) {
            JSONObject trace = new JSONObject();
            trace.put("name", report.info.name);
            trace.put("errorCode", report.errorCode);
            trace.put("errorClass", errorClass);
            trace.put("network", network);
            trace.put("statusCode", report.info.errorCode);
            trace.put("url", report.info.url);
            trace.put("response", Logger.truncate(report.info.description, 1000));
            if (report.info.muted) {
                session.recordMutedError(errorCodeOf(report), "mutedError", trace.toString());
            } else {
                session.recordError(toErrorJson(report), "loadError", trace.toString());
            }
        }
    }

    /**
     * hasError is always true and the report's own errorCode is stored as "vdo"; the info's status
     * code is not included.
     */
    private static JSONObject toErrorJson(ErrorReport report) throws JSONException {
        JSONObject errorJson = new JSONObject();
        errorJson.put("hasError", true);
        errorJson.put("message", report.message);
        errorJson.put("vdo", report.errorCode);
        return errorJson;
    }

    static void reportMetaFailed(Session session, JSONObject trace) {
        if(session != null) {
            //noinspection CatchMayIgnoreException
            try {
                // A null trace throws here and is swallowed by the catch below, so nothing is
                // recorded for it.
                session.recordTrace("metaFailed", trace.toString());
            } catch (Exception e) {
            }
        }
    }

    // -1: idle, 1: playing, 2: paused, 3: ended
    static int mapPlaybackState(boolean prepared, int playbackState, boolean playWhenReady) {
        // Being unprepared wins over every other input, so -1 comes back whatever the state and
        // playWhenReady values are.
        if(!prepared) {
            return -1;
        } else {
            // Ended takes precedence over playWhenReady; any other state, buffering included, maps
            // by playWhenReady alone, e.g. prepared, buffering and playWhenReady true give 1.
            if(playbackState == Player.STATE_ENDED) {
                return 3;
            } else {
                return playWhenReady? 1 : 2;
            }
        }
    }
}
