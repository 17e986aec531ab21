/*
 * Collects playback analytics for one session in memory and sends them as JSON Patch arrays to a
 * per-session update URL. Unless offline, start() launches a worker thread and posts the initial
 * payload. When the server returns a session id, the id is stored and a task is posted that
 * flushes every five seconds on that worker. The record methods write pending fields and lists
 * under this object's monitor, and flush turns them into patch operations and resets them under
 * the same monitor, so each recorded item is included in at most one flush. release() stops the
 * periodic task, does a last flush and shuts down the sender and worker thread.
 */
package com.ralronia.aegis.core.session;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DefaultSessionHandler extends Session {

    /**
     * Sends the initial request and each patch array. It stays null for an offline session and is
     * set to null by release, and then nothing is sent.
     */
    protected Reporter sender;

    /**
     * Bound to the worker thread's looper, so runnables posted to it, including the periodic
     * flush, run on that thread one at a time.
     */
    protected Handler handler;
    private volatile HandlerThread thread;

    /**
     * Tech value waiting to be sent. Each flush clears it, while the inherited tech field keeps
     * the current value.
     */
    private String pendingTech;
    private String userId;
    private String[] tags;
    private JSONObject mediaInfo;
    private String sessionUrl;
    private JSONArray mediaDecoders;
    /**
     * Zero means nothing pending, because buildPayload skips a zero duration.
     */
    private long metaLoadDuration, licenseLoadDuration;

    private JSONObject drmInfo;
    private JSONObject latestError; //latest error

    private JSONObject resumeInfo;
    /**
     * Created per media by recordMedia from the media length. Coverage positions are ignored until
     * it exists.
     */
    private ChunkCounter coverageTracker;
    private String captionSearch;
    /**
     * Once true, these switch later flushes from adding the whole coverage or caption value to
     * replace operations. Flush never resets them.
     */
    private boolean coverageSent = false, captionSearchSent = false;

    /**
     * Volatile so that the unsynchronized checks in the record methods and the periodic task see
     * release() setting it.
     */
    private volatile boolean closed = false;
    private final ArrayList<Integer> mutedErrors = new ArrayList<>();
    private JSONObject perfInfo;
    private final ArrayList<JSONObject> beats = new ArrayList<>();
    private final ArrayList<JSONObject> events = new ArrayList<>();
    private final ArrayList<JSONObject> traces = new ArrayList<>();
    /**
     * Maps a chunk index to the status reported since the last flush. A later position in the same
     * chunk overwrites the entry.
     */
    private final Map<Integer, Integer> coverageMap = new HashMap<>();
    private final ArrayList<JSONObject> trackSupportResults = new ArrayList<>();

    DefaultSessionHandler(Context context, JSONObject embedInfo, String mediaId,
                          JSONObject dimensions, String refUrl, String refVersion, String viewer, boolean offline)
            throws Session.SessionException {
        super(context, embedInfo, mediaId, dimensions, refUrl, refVersion, viewer, offline);
        // Because start() is called from this constructor, an override in a subclass runs before
        // that subclass's constructor assigns its own fields.
        start();
    }

    /**
     * Must run before anything uses handler. Each call creates a new thread and replaces handler.
     */
    protected void startWorker() {
        thread = new HandlerThread("DefaultSH");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    protected void start() throws SessionException {
        // An offline session gets no worker, sender or session id, so no periodic flush is ever
        // scheduled.
        if (offline)
            return;

        startWorker();

        try {
            sender = new RequestHandler();

            DeviceInfo.logDebug("DefaultSH", "sending "+payload.toString());
            // The callback receives the server's session id, or null. With null, no periodic task
            // is posted, so nothing is flushed on a schedule.
            sendRequest(payload.toString(), sessId -> {
                if (sessId == null) {
                    Log.e("DefaultSH", "sessid not obtained");
                    return;
                }
                DeviceInfo.logDebug("DefaultSH", "sessid obtained = "+sessId);
                synchronized (DefaultSessionHandler.this) {
                    setSessionId(sessId);
                    // Posting the periodic task here is the only place in this class that starts
                    // the five-second flush loop.
                    handler.post(periodicTask);
                }
            });
        } catch (IOException e) {
            throw new SessionException("Error creating default csh", e);
        }
    }

    protected void sendRequest(String payload, SessionFactory.SessionCallback sessionCallback) throws MalformedURLException {
        // With a null sender (offline or after release) this does nothing, and the callback is not
        // invoked.
        if (sender != null) {
            sender.send(AnalyticsUrls.getApiBaseUrl(), payload, sessionCallback);
        }
    }

    protected synchronized void setSessionId(String id) {
        serverSessionId = id;
        // The update URL is the base plus the id, so an id of "abc" yields the update base
        // followed by "abc". Flush posts to this URL.
        sessionUrl = AnalyticsUrls.getUpdateUrl() + serverSessionId;
    }

    /**
     * The task reposts itself from finally, so an exception in flush still leaves the loop
     * running. The loop ends once closed is set, and release also removes any queued run.
     */
    protected final Runnable periodicTask = new Runnable() {
        @Override
        public void run() {
            try {
                synchronized (DefaultSessionHandler.this) {
                    flush();
                }
            } catch (Exception e) {
                DeviceInfo.logError("DefaultSH", Log.getStackTraceString(e));
            } finally {
                if (!closed) {
                    handler.postDelayed(this, 5000);
                }
            }
        }
    };

    @Override
    public void recordTrackSupport(String trackSupportJson) {
        synchronized (this) {
            if (closed) return;

            JSONObject trackSupport;
            // The caller's JSON string is parsed and stamped with the elapsed time. A string that
            // cannot be parsed is logged and dropped.
            try {
                trackSupport = new JSONObject(trackSupportJson);
                trackSupport.put("time", elapsedMillis());
                DeviceInfo.logDebug("DefaultSH", "save tracks: " + trackSupport.toString());
            } catch (JSONException e) {
                DeviceInfo.logError("DefaultSH", Log.getStackTraceString(e));
                return;
            }

            synchronized (this) {
                trackSupportResults.add(trackSupport);
            }
        }
    }

    private void flush() {
        // Until a session id exists nothing is built or cleared, so data recorded earlier stays
        // pending for the first flush after the id arrives.
        if (!hasServerSessionId()) {
            return;
        }

        String json;
        try {
            // Everything buildPayload reads is reset in the same locked step, so data recorded
            // after this block goes into the next flush and is never sent twice. coverageTracker,
            // sessionUrl and the two sent flags persist.
            synchronized (this) {
                json = buildPayload();
                drmInfo = null;
                mediaDecoders = null;
                metaLoadDuration = 0;
                licenseLoadDuration = 0;
                pendingTech = null;
                userId = null;
                tags = null;
                mediaInfo = null;
                latestError = null;
                resumeInfo = null;
                captionSearch = null;
                mutedErrors.clear();
                events.clear();
                traces.clear();
                beats.clear();
                trackSupportResults.clear();
                coverageMap.clear();
                perfInfo = null;
            }
        } catch (JSONException e) {
            DeviceInfo.logError("DefaultSH", Log.getStackTraceString(e));
            return;
        }

        if (json != null && sender != null) { //if json is empty data won't be sent
            // A failed send is only logged. The data was already cleared and is not restored.
            try {
                sender.send(sessionUrl, json);
            } catch (Exception e) {
                DeviceInfo.logError("DefaultSH", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Emits one operation per pending scalar and one per list element, in a fixed order. Paths
     * ending in "/-" append to an array, so repeated events accumulate instead of overwriting.
     */
    private String buildPayload() throws JSONException {
        final JSONArray patches = new JSONArray();

        if (drmInfo != null)
            patches.put(drmPatch(drmInfo));

        if (mediaDecoders != null)
            patches.put(decoderPatch(mediaDecoders));

        if (metaLoadDuration != 0)
            patches.put(metaLoadDurationPatch(metaLoadDuration));

        if (licenseLoadDuration != 0)
            patches.put(licenseLoadDurationPatch(licenseLoadDuration));

        if (perfInfo != null)
            patches.put(perfPatch(perfInfo));

        if (mediaInfo != null)
            patches.put(mediaPatch(mediaInfo));

        if (pendingTech != null)
            patches.put(techPatch(pendingTech));

        if (userId != null)
            patches.put(userIdPatch(userId));

        if (tags != null)
            patches.put(tagsPatch(tags));

        if (latestError != null)
            patches.put(errorPatch(latestError));

        if (mutedErrors != null) {
            for (Integer mutedError : mutedErrors) {
                patches.put(mutedErrorPatch(mutedError));
            }
        }

        if (resumeInfo != null)
            patches.put(resumedPatch(resumeInfo));

        if (!events.isEmpty()) {
            for (JSONObject event : events) {
                patches.put(eventsPatch(event));
            }
        }

        if (!traces.isEmpty()) {
            for (JSONObject trace : traces) {
                patches.put(tracesPatch(trace));
            }
        }

        if (!beats.isEmpty()) {
            for (JSONObject beat : beats) {
                patches.put(beatsPatch(beat));
            }
        }

        if (!trackSupportResults.isEmpty()) {
            for (JSONObject trackSupportResult : trackSupportResults) {
                patches.put(trackSupportPatch(trackSupportResult));
            }
        }

        if (!coverageMap.isEmpty()) {
            // The whole coverage object is added before any of its elements is replaced, because a
            // JSON Patch replace needs an existing target. For example, with pending {3=1, 7=2} on
            // the first flush, the output is an add of /coverage followed by replaces of
            // /coverage/coveredArray/3 and /7. Later flushes send only the replaces.
            if (!coverageSent) {
                patches.put(coveragePatch(20, coverageTracker.getCounts()));
                coverageSent = true;
            }

            for (Map.Entry<Integer, Integer> entry : coverageMap.entrySet()) {
                patches.put(coverageEntryPatch(entry.getKey(), entry.getValue()));
            }
        }

        if (captionSearch != null) {
            // The first caption search is added, and later ones replace the stored value.
            if (!captionSearchSent) {
                patches.put(captionSearchPatch(captionSearch));
                captionSearchSent = true;
            } else {
                patches.put(captionSearchReplacePatch(captionSearch));
            }
        }

        // A null result tells flush to skip sending.
        if (patches.length() == 0)
            return null;

        return patches.toString();
    }

    @Override
    public void recordMedia(String mediaId, String mediaTitle, int mediaLength, String[] techAvailable) {
        if (closed) return;

        final JSONArray tech = new JSONArray();
        // A null tech list becomes an empty array.
        if (techAvailable != null) {
            for (String t : techAvailable) {
                tech.put(t);
            }
        }
        final JSONObject mediaInfo = new JSONObject();
        try {
            mediaInfo.put("id", mediaId);
            mediaInfo.put("title", mediaTitle);
            mediaInfo.put("duration", mediaLength);
            mediaInfo.put("tech", tech);
        } catch (JSONException e) {
            DeviceInfo.logError("DefaultSH", Log.getStackTraceString(e));
            return;
        }
        // Replacing the tracker restarts coverage counting for this media length. Chunk updates
        // already pending in coverageMap are kept.
        synchronized (this) {
            this.mediaInfo = mediaInfo;
            coverageTracker = new ChunkCounter(mediaLength);
        }
    }

    @Override
    public void recordTech(String tech) {
        if (closed) return;

        // The inherited field keeps the current tech after flush clears pendingTech.
        synchronized (this) {
            super.tech = tech;
            this.pendingTech = tech;
        }
    }

    @Override
    public void recordDrmInfo(JSONObject drmInfo) {
        if (closed) return;

        synchronized (this) {
            this.drmInfo = drmInfo;
        }
    }

    @Override
    public void recordDecoders(JSONArray decoders) {
        if (closed) return;

        synchronized (this) {
            this.mediaDecoders = decoders;
        }
    }

    @Override
    public void recordMetaLoadDuration(long duration) {
        if (closed) return;

        synchronized (this) {
            this.metaLoadDuration = duration;
        }
    }

    @Override
    public void recordLicenseLoadDuration(long licenseLoadDuration) {
        if (closed) return;

        synchronized (this) {
            this.licenseLoadDuration = licenseLoadDuration;
        }
    }

    @Override
    public void recordPerf(JSONObject perf) {
        if (closed) return;

        synchronized (this) {
            this.perfInfo = perf;
        }
    }

    @Override
    public void recordTags(final String userId, final String[] tags) {
        if (closed) return;

        synchronized (this) {
            // Null arguments keep any pending value, so the id and the tags can arrive in separate
            // calls. The last non-null value before a flush wins.
            if (userId != null)
                this.userId = userId;
            if (tags != null)
                this.tags = tags;
        }
    }

    @Override
    public void recordCaptionSearch(String captionSearch) {
        synchronized (this) {
            if (closed) return;

            synchronized (this) {
                // Only the latest search before a flush is sent.
                this.captionSearch = captionSearch;
            }
        }
    }

    @Override
    public void recordMutedError(Integer code, String name, String payload) {
        if (closed) return;

        final JSONObject event = new JSONObject();
        try {
            event.put("name", name);
            event.put("time", elapsedMillis());
            if (payload != null)
                event.put("payload", payload);
        } catch (JSONException e) {
            DeviceInfo.logError("DefaultSH", Log.getStackTraceString(e));
            return;
        }

        // Each muted error adds both a timestamped event and its code, so duplicates are sent as
        // separate entries.
        synchronized (this) {
            this.events.add(event);
            this.mutedErrors.add(code);
        }
    }

    @Override
    public void recordError(JSONObject error, String name, String payload) {
        if (closed) return;

        final JSONObject event = new JSONObject();
        try {
            event.put("name", name);
            event.put("time", elapsedMillis());
            if (payload != null)
                event.put("payload", payload);
        } catch (JSONException e) {
            DeviceInfo.logError("DefaultSH", Log.getStackTraceString(e));
            return;
        }

        // Every error adds an event, but only the last error object before a flush is sent.
        synchronized (this) {
            this.events.add(event);
            this.latestError = error;
        }
    }

    @Override
    public void recordBeat(String beat) {
        synchronized (this) {
            if (closed)
                return;

            JSONObject beatJSON;
            try {
                // Beat JSON that cannot be parsed is logged and dropped.
                beatJSON = new JSONObject(beat);
                DeviceInfo.logDebug("DefaultSH", "save beat: " + beatJSON.toString());
            } catch (JSONException e) {
                DeviceInfo.logError("DefaultSH", Log.getStackTraceString(e));
                return;
            }

            synchronized (this) {
                this.beats.add(beatJSON);
            }
        }
    }

    @Override
    public void recordCoverage(int second) {
        if (closed) return;

        // Positions reported before recordMedia has created a tracker are ignored.
        if (coverageTracker == null) {
            return;
        }

        synchronized (this) {
            try {
                // recordPosition yields a chunk index and its status. For example, (5, 1) becomes
                // a replace at /coverage/coveredArray/5. Failures are logged and the position is
                // skipped.
                final Pair<Integer, Integer> coverageUpdate = coverageTracker.recordPosition(second);
                coverageMap.put(coverageUpdate.first, coverageUpdate.second);
            } catch (Exception e) {
                Log.e("DefaultSH", Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void recordTrace(String name, String payload) {
        synchronized (this) {
            if (closed)
                return;

            final JSONObject trace = new JSONObject();
            try {
                trace.put("name", name);
                trace.put("time", elapsedMillis());
                if (payload != null)
                    trace.put("payload", payload);
            } catch (JSONException e) {
                DeviceInfo.logError("DefaultSH", Log.getStackTraceString(e));
                return;
            }

            DeviceInfo.logInfo("DefaultSH", "save trace " + name);
            synchronized (this) {
                // Traces are appended in call order and sent as separate operations.
                this.traces.add(trace);
            }
        }
    }

    @Override
    public void recordEnd(String type) {

        synchronized (this) {
            if (closed) return;

            // Only the last end record before a flush is sent, under /resumed.
            final JSONObject resumeInfo;
            try {
                resumeInfo = new JSONObject();
                resumeInfo.put("type", type);
                resumeInfo.put("time", elapsedMillis());
                DeviceInfo.logDebug("DefaultSH", "Resume Type: " + resumeInfo);
            } catch (JSONException e) {
                DeviceInfo.logError("DefaultSH", Log.getStackTraceString(e));
                return;
            }

            synchronized (this) {
                this.resumeInfo = resumeInfo;
            }
        }
    }

    @Override
    public synchronized void release() {
        DeviceInfo.logDebug("DefaultSH", "close");
        // Repeated calls return here, so the shutdown runs at most once.
        if (closed)
            return;

        closed = true;

        try {
            // The queued periodic run is removed first so it cannot flush again. The final flush
            // still needs a session id to send anything.
            handler.removeCallbacks(periodicTask);
            flush();
            sender.close();
            // quitSafely lets messages that are already due run and discards later delayed ones.
            thread.quitSafely();
        } catch (Exception e) {
            DeviceInfo.logError("DefaultSH", Log.getStackTraceString(e));
        } finally {
            // Clearing the sender even after an exception makes any later flush or sendRequest do
            // nothing.
            sender = null;
        }
    }

    /**
     * Each helper builds one JSON Patch operation object with op, path and value. The list helpers
     * use a path ending in "/-" to append.
     */
    private static JSONObject drmPatch(JSONObject drmInfo) throws JSONException {
        return new JSONObject().put("op", "add").put("path", "/device/cdm/widevine").put("value", drmInfo);
    }

    private static JSONObject techPatch(String tech) throws JSONException {
        return new JSONObject().put("op", "add").put("path", "/tech").put("value", tech);
    }

    private static JSONObject metaLoadDurationPatch(long loadDuration) throws JSONException {
        return new JSONObject().put("op", "add").put("path", "/metaLoadDuration").put("value", loadDuration);
    }

    private static JSONObject licenseLoadDurationPatch(long loadDuration) throws JSONException {
        return new JSONObject().put("op", "add").put("path", "/licenseLoadDuration").put("value", loadDuration);
    }

    private static JSONObject perfPatch(JSONObject perf) throws JSONException {
        return new JSONObject().put("op", "add").put("path", "/perf").put("value", perf);
    }

    private static JSONObject mediaPatch(JSONObject media) throws JSONException {
        return new JSONObject().put("op", "add").put("path", "/media").put("value", media);
    }

    private static JSONObject userIdPatch(String userId) throws JSONException {
        return new JSONObject().put("op", "add").put("path", "/userId").put("value", userId);
    }

    private static JSONObject tagsPatch(String[] tags) throws JSONException {
        final JSONArray tagsArray = new JSONArray();
        for (String tag : tags) {
            tagsArray.put(tag);
        }
        return new JSONObject().put("op", "add").put("path", "/tags").put("value",tagsArray);
    }

    private static JSONObject errorPatch(JSONObject error) throws JSONException {
        return new JSONObject().put("op", "add").put("path", "/error").put("value", error);
    }

    private static JSONObject mutedErrorPatch(Integer error) throws JSONException {
        return new JSONObject().put("op", "add").put("path", "/mutedError/-").put("value", error);
    }

    private static JSONObject decoderPatch(JSONArray decoder) throws JSONException {
        return new JSONObject().put("op", "add").put("path", "/device/media/decoder").put("value", decoder);
    }

    private static JSONObject resumedPatch(JSONObject resumed) throws JSONException {
        return new JSONObject().put("op", "add").put("path", "/resumed").put("value", resumed);
    }

    private static JSONObject eventsPatch(JSONObject event) throws JSONException {
        return new JSONObject().put("op", "add").put("path", "/events/-").put("value", event);
    }

    private static JSONObject tracesPatch(JSONObject trace) throws JSONException {
        return new JSONObject().put("op", "add").put("path", "/traces/-").put("value", trace);
    }

    private static JSONObject beatsPatch(JSONObject beat) throws JSONException {
        return new JSONObject().put("op", "add").put("path", "/beats/-").put("value", beat);
    }

    private static JSONObject trackSupportPatch(JSONObject trackSupport) throws JSONException {
        return new JSONObject().put("op", "add").put("path", "/trackSupportResults/-").put("value", trackSupport);
    }

    /**
     * Wraps the tracker's counts with the given chunk length. For example, counts [1,0,2] with 20
     * give {"length":20,"coveredArray":[1,0,2]}.
     */
    private static JSONObject coveragePatch(int chunkLength, int[] coverage) throws JSONException {
        final JSONArray chunkStatus = new JSONArray();
        for (int i : coverage) {
            chunkStatus.put(i);
        }
        final JSONObject coverageObject = (new JSONObject()).put("length", chunkLength).put("coveredArray", chunkStatus);
        return new JSONObject().put("op", "add").put("path", "/coverage").put("value", coverageObject);
    }

    /**
     * Targets one element by index, so index 7 gives the path /coverage/coveredArray/7.
     */
    private static JSONObject coverageEntryPatch(int index, int status) throws JSONException {
        return new JSONObject().put("op", "replace").put("path", "/coverage/coveredArray/" + index).put("value", status);
    }

    private static JSONObject captionSearchPatch(String captionSearch) throws JSONException {
        return new JSONObject().put("op", "add").put("path", "/captionSearch").put("value", captionSearch);
    }

    private static JSONObject captionSearchReplacePatch(String captionSearch) throws JSONException {
        return new JSONObject().put("op", "replace").put("path", "/captionSearch").put("value", captionSearch);
    }
}
