/*
 * Exercises VideoPreloadWorker as a host app would, by enqueueing its work request on WorkManager.
 * A finished preload stores the meta in DbAdapter keyed by meta URL and language, writes the
 * poster under the download root and fills a SimpleCache with HLS segments. A later player load
 * then takes its meta from the database, making no META request, and its poster from the file,
 * making no poster.png request. Further tests cover the album art count after twelve preloads and
 * the FAILURE result for a request missing its manifest URI or whose manifest download fails.
 */
package com.ralronia.aegis.player.internal.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.widget.ImageView;

import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.work.Data;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.ralronia.aegis.core.config.ConfigLoader;
import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.download.DownloadComponents;
import com.ralronia.aegis.core.request.MediaInfoUtils;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerView;
import com.ralronia.aegis.player.cache.Config;
import com.ralronia.aegis.testing.Host;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Catalogue;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VideoPreloadWorkerTest {

    /**
     * One set of init params serves both the preload's URL and the later player load, so both look
     * up the same cached meta.
     */
    private static final VdoInitParams ALPHA = VdoInitParams.createParamsWithOtp(Catalogue.ALPHA.otp, Catalogue.ALPHA.playbackInfo);

    private Application app;
    private DbAdapter db;
    private SimpleCache cache;
    private String metaUrl;
    private String meta;

    @Before
    public void setUp() throws Exception {
        Host.server();
        app = RuntimeEnvironment.getApplication();
        // The adapter is a static singleton; clearing it through reflection makes getInstance
        // build a new one on this test's application and not on one left over from another test.
        Field instance = DbAdapter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // the adapter of this test's application
        db = DbAdapter.getInstance(app);
        // The no-op evictor never removes entries, so every segment written stays countable for
        // the .ts check.
        cache = new SimpleCache(new File(app.getCacheDir(), "preload"), new NoOpCacheEvictor(), null);
        // This URL is the key under which the worker stores the meta and under which the test
        // looks it up.
        metaUrl = "https://dev.mediahost.example/api/meta/" + MediaInfoUtils.buildPlaybackParams(ALPHA) + "/player/" + ALPHA.playbackInfo;
        // The meta is fetched from the stub server once, and this exact text is what the worker is
        // given and what the database must hold afterwards.
        try (InputStream in = new URL(metaUrl).openStream()) {
            meta = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The host app preloads ALPHA through WorkManager, the meta keyed by its URL and this language. */
    private void preload(String language) throws Exception {
        // Reads through this factory go to HTTP and are written into the cache, which is how
        // segments reach it.
        CacheDataSource.Factory factory = new CacheDataSource.Factory().setCache(cache)
                .setUpstreamDataSourceFactory(new DefaultHttpDataSource.Factory());
        // The manifest URI is read from the meta's JSON, and the player option comes from
        // ConfigLoader on that same meta.
        WorkManager.getInstance(app).enqueue(VideoPreloadWorker.Companion.createWorkRequest(factory, cache,
                Catalogue.ALPHA.videoId, Uri.parse(new JSONObject(meta).getJSONObject("h6").getString("manifest")),
                meta, metaUrl, language, new ConfigLoader(meta).getPlayerOption(Catalogue.ALPHA.otp, new HashMap<>()),
                new Config()));
        // enqueue returns before the work runs, so the test polls until the meta row for this URL
        // and language exists and treats that as completion.
        Host.await("preload " + language, () -> db.getCachedMetaData(metaUrl, language) != null, 15_000);
    }

    @Test
    public void aPreloadFillsTheCacheAndALaterLoadUsesItsMetaAndPoster() throws Exception {
        preload("en");
        File poster = new File(DownloadComponents.getDownloadRoot(app), "posters/poster.png");
        assertTrue(poster.isFile());
        // Segments are polled rather than asserted at once, so writes ending after the meta row do
        // not fail the test; at least six .ts keys are required.
        Host.await("segments cached", () -> cache.getKeys().stream().filter(k -> k.endsWith(".ts")).count() >= 6, 15_000);
        assertEquals(meta, db.getCachedMetaData(metaUrl, "en"));

        // Resetting the stub clears its request log, so the META check below counts only what the
        // new load asks for.
        StubServer.reset();
        Host.Events events = new Host.Events();
        VdoPlayerView view = Host.playerView();
        VdoPlayer player = Host.initialize(view, events);
        player.load(ALPHA);
        Host.await("READY", () -> player.getPlaybackState() == VdoPlayer.STATE_READY, 15_000);
        // No META request means the load took the preloaded meta from the database.
        assertTrue(StubServer.requests(StubServer.META).isEmpty());

        // The first poster URL from the loaded meta is shown; the MEDIA log must have no
        // poster.png request, so the file written by the preload was used.
        view.setAlbumArt(events.option.getPosters().get(0).getUrl(), null);
        ImageView posterView = Host.find(view, com.ralronia.aegis.core.views.PosterView.class);
        Host.await("poster shown", () -> posterView.getDrawable() != null, 10_000);
        assertTrue(StubServer.requests(StubServer.MEDIA).stream().noneMatch(r -> r.path.endsWith("poster.png")));
    }

    @Test
    public void preloadsPastTenEvictTheOldest() throws Exception {
        // Twelve preloads of the same URL under languages l0 to l11 give twelve distinct database
        // keys.
        for (int i = 0; i < 12; i++) preload("l" + i);
        // Eleven album art rows remain, the l0 meta is gone and l1 is kept, so the oldest entry is
        // the one dropped.
        assertEquals(11, db.getCachedAlbumArtCount());
        assertNull(db.getCachedMetaData(metaUrl, "l0"));
        assertNotNull(db.getCachedMetaData(metaUrl, "l1"));
    }

    @Test
    public void aRequestWithoutAManifestUriOrWhoseDownloadFailsFails() throws Exception {
        // This input has no manifest_uri, and doWork run directly on the test thread must return
        // FAILURE, compared through its toString.
        Data data = new Data.Builder().putString("media_id", Catalogue.ALPHA.videoId).putString("meta_url", metaUrl).build();
        assertEquals("Result.FAILURE", new VideoPreloadWorker(app, new WorkerParameters(data)).doWork().toString());

        CacheDataSource.Factory factory = new CacheDataSource.Factory().setCache(cache)
                .setUpstreamDataSourceFactory(new DefaultHttpDataSource.Factory());
        // The assertion below expects the download of this manifest to fail.
        String missing = "https://dev.mediahost.example/media/" + Catalogue.ALPHA.videoId + "/missing.m3u8";
        VideoPreloadWorker.Companion.createWorkRequest(factory, cache, Catalogue.ALPHA.videoId, Uri.parse(missing),
                meta, metaUrl, "en", new ConfigLoader(meta).getPlayerOption(Catalogue.ALPHA.otp, new HashMap<>()),
                new Config());
        // The same input keys as a full request, built by hand so doWork can run directly; the
        // failure comes from the manifest download here.
        Data failing = new Data.Builder().putString("manifest_uri", missing).putString("media_id", Catalogue.ALPHA.videoId)
                .putString("meta_data", meta).putString("meta_url", metaUrl).build();
        assertEquals("Result.FAILURE", new VideoPreloadWorker(app, new WorkerParameters(failing)).doWork().toString());
    }
}
