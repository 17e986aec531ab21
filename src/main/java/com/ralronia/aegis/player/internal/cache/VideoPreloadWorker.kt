package com.ralronia.aegis.player.internal.cache

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.dash.offline.DashDownloader
import androidx.media3.exoplayer.hls.offline.HlsDownloader
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.ralronia.aegis.core.database.DbAdapter
import com.ralronia.aegis.core.download.DownloadComponents
import com.ralronia.aegis.core.download.PosterDownloader
import com.ralronia.aegis.media.PlayerOption
import com.ralronia.aegis.player.cache.Config
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * A background worker that downloads and caches video content using WorkManager.
 * 
 * This worker handles:
 * - DASH and HLS video content downloading
 * - Subtitle/caption integration
 * - Poster/thumbnail downloading and caching
 * - Metadata storage and album art management
 * - Stopping the download once the configured size is reached
 * 
 * The worker determines the content type from the manifest URL: DASH content uses
 * the DASH downloader, everything else the HLS downloader. The download runs in a
 * Kotlin coroutine on the IO dispatcher, and the work ends with it: it fails if the download does.
 * 
 * @param context The application context
 * @param workerParameters WorkManager parameters for the worker
 */
class VideoPreloadWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {
    
    /**
     * Assigned by startPreload and awaited by doWork. It stays null if startPreload fails before
     * launching the coroutine, in which case the await is skipped.
     */
    private var job: Deferred<*>? = null
    private val logTag = "VideoPreloadWorker"

    override fun doWork(): Result {
        return try {
            // Extract all required parameters from worker input data
            val manifestUri = inputData.getString("manifest_uri")
            val captionArray = inputData.getStringArray("caption_urls")
            val captionLabelsArray = inputData.getStringArray("caption_labels")
            val captionLangsArray = inputData.getStringArray("caption_langs")
            val posterUrl = inputData.getString("poster_url")
            val metaData = inputData.getString("meta_data")
            val metaUrl = inputData.getString("meta_url")
            val videoId = inputData.getString("media_id")
            val languageCode = inputData.getString("language_code")
            val audioOnly = inputData.getBoolean("audio_only", false)

            // Fail if manifest URI is missing
            if (manifestUri == null) return Result.failure()
            
            // Determine MIME type from manifest URL
            val mimeType = getMimeTypeFromUrl(manifestUri.toString())

            // Start the preload process with all parameters
            startPreload(config.cacheSize, videoId!!, metaData!!, metaUrl!!, languageCode, posterUrl, manifestUri, captionArray, captionLabelsArray, captionLangsArray, audioOnly, mimeType)
            // doWork runs on a WorkManager thread, so it blocks here until the download coroutine
            // ends. An exception thrown inside the async body is rethrown by await and turns into
            // failure below. A download stopped at the size limit is caught inside the coroutine,
            // so it still ends as success.
            runBlocking { job?.await() }
            Result.success()
        } catch (e: Exception) {
            // This also covers the NullPointerException from the !! on media_id, meta_data or
            // meta_url when any of them is missing from the input data.
            Result.failure()
        }
    }

    /**
     * Determine MIME type based on file extension.
     * 
     * @param url The manifest URL
     * @return The appropriate MIME type for the content format
     */
    private fun getMimeTypeFromUrl(url: String): String {
        // The extension must be the very end of the string. A URL such as "a.mpd?x=1" falls
        // through to VIDEO_UNKNOWN and is downloaded with the HLS downloader.
        return when {
            url.endsWith(".mpd", ignoreCase = true) -> MimeTypes.APPLICATION_MPD
            url.endsWith(".m3u8", ignoreCase = true) -> MimeTypes.APPLICATION_M3U8
            else -> MimeTypes.VIDEO_UNKNOWN
        }
    }

    /**
     * Add subtitle/caption configurations to the media item.
     * 
     * @param captionArray Array of caption URLs
     * @param labelsArray Array of caption labels
     * @param langsArray Array of caption language codes
     * @param mediaItem The base media item to add captions to
     * @return MediaItem with subtitle configurations added, or the given item on error
     */
    private fun addSubtitles(captionArray: Array<String>?, labelsArray: Array<String>?, langsArray: Array<String>?, mediaItem: MediaItem): MediaItem {
        return try {
            val subtitleConfigs = mutableListOf<MediaItem.SubtitleConfiguration>()
            // i keeps the three arrays in step. If the labels or languages array is shorter than
            // the URL array, get throws and the catch returns the item without any subtitles.
            var i = 0
            
            // Create subtitle configurations for each caption
            captionArray?.forEach { caption ->
                subtitleConfigs.add(
                    MediaItem.SubtitleConfiguration.Builder(Uri.parse(caption))
                        .setMimeType(MimeTypes.TEXT_VTT)
                        .setLanguage(langsArray?.get(i))
                        .setLabel(labelsArray?.get(i))
                        .build()
                )
                i++
            }
            // This replaces any subtitle configurations already set on the item rather than
            // appending to them.
            mediaItem.buildUpon().setSubtitleConfigurations(subtitleConfigs).build()
        } catch (e: Exception) {
            // Any failure while building captions still lets the video download go ahead, just
            // without subtitles.
            mediaItem
        }
    }

    /**
     * Start the preload process using the appropriate downloader.
     * 
     * This method handles:
     * - Background threading with coroutines
     * - DASH/HLS download handling
     * - Poster/metadata processing
     * - Download progress monitoring, cancelling once the size limit is reached
     * 
     * @param contentSizeInMb Amount of content to download, in megabytes
     * @param mediaId Unique identifier for the media
     * @param metaData Associated metadata
     * @param metaUrl URL for metadata retrieval
     * @param languageCode Language code for the content
     * @param posterUrl URL for poster/thumbnail download
     * @param manifestUrl URL to the content manifest
     * @param captionArray Array of caption URLs
     * @param captionLabelsArray Array of caption labels
     * @param captionLangsArray Array of caption language codes
     * @param isAudioOnly Audio-only flag; not used by the download
     * @param mimeType MIME type of the content format
     */
    private fun startPreload(contentSizeInMb: Long, mediaId: String, metaData: String, metaUrl: String, languageCode: String?, posterUrl: String?, manifestUrl: String?, captionArray: Array<String>?, captionLabelsArray: Array<String>?, captionLangsArray: Array<String>?, isAudioOnly: Boolean, mimeType: String) {
        // For example, a limit of 50 MB gives 50 * 1024 * 1024 = 52,428,800 bytes, which is
        // compared against bytesDownloaded in the progress callbacks.
        val cacheSize: Long = contentSizeInMb * 1024 * 1024 // Convert MB to bytes
        try {
            val contentUri = Uri.parse(manifestUrl!!)
            
            // Launch download process in background thread
            job = GlobalScope.async(Dispatchers.IO) {
                // Build MediaItem with base configuration
                var mediaItem = MediaItem.Builder().setUri(contentUri).setMimeType(mimeType).build()
                
                // Add captions if available
                if (!captionArray.isNullOrEmpty()) mediaItem = addSubtitles(captionArray, captionLabelsArray, captionLangsArray, mediaItem)
                
                // Determine if content is DASH format
                val isDashContent = mimeType == MimeTypes.APPLICATION_MPD
                
                // Handle DASH content download
                if (isDashContent) {
                    // mCacheDataSource is lateinit and set only by createWorkRequest. If it is
                    // unset in this process, the access throws inside the coroutine, await
                    // rethrows it, and the work fails.
                    val dashDownloader = DashDownloader(mediaItem, mCacheDataSource)
                    // Download and save poster if available
                    if (!posterUrl.isNullOrEmpty()) launchMetadataSave(applicationContext, posterUrl, mediaId, metaUrl, languageCode, metaData)
                    try {
                        // Download DASH content with progress monitoring
                        dashDownloader.download { contentLength, bytesDownloaded, percentDownloaded ->
                            if (bytesDownloaded >= cacheSize) dashDownloader.cancel()
                        }
                    } catch (e: CancellationException) {
                        // The cancel() call made once the size limit is reached ends up here. The
                        // exception is logged and swallowed so the coroutine completes normally.
                        Log.e(logTag, Log.getStackTraceString(e))
                    }
                } else {
                    // Handle HLS content download
                    val hlsDownloader = HlsDownloader(mediaItem, mCacheDataSource)
                    // Download and save poster if available
                    if (!posterUrl.isNullOrEmpty()) launchMetadataSave(applicationContext, posterUrl, mediaId, metaUrl, languageCode, metaData)
                    try {
                        // Download HLS content with progress monitoring
                        hlsDownloader.download { contentLength, bytesDownloaded, percentDownloaded ->
                            if (bytesDownloaded >= cacheSize) hlsDownloader.cancel()
                        }
                    } catch (e: CancellationException) {
                        // Same as the DASH branch: stopping at the size limit is logged and
                        // swallowed, not treated as a failure.
                        Log.e(logTag, Log.getStackTraceString(e))
                    }
                }
            }

        } catch (e: Exception) {
            // Handle general download errors
            Log.d(logTag, e.toString())
        }
    }

    /**
     * Launch a coroutine to download the poster and save metadata to the database.
     * 
     * This method handles:
     * - Poster download using PosterDownloader
     * - Cleanup of old cached album art
     * - Metadata storage
     * 
     * @param applicationContext The application context
     * @param posterUrl URL of the poster to download
     * @param videoId Unique identifier for the video
     * @param metaUrl URL for metadata retrieval
     * @param languageCode Language code for the content
     * @param metaData Associated metadata
     */
    private fun launchMetadataSave(applicationContext: Context, posterUrl: String, videoId: String, metaUrl: String?, languageCode: String?, metaData: String?) {
        GlobalScope.launch {
            val context = applicationContext.applicationContext
            val dbAdapter = DbAdapter.getInstance(context)
            val posterDownloadPath = downloadPosterFile(context, posterUrl, videoId)
            
            // Save metadata if poster download was successful
            if (posterDownloadPath != null) {
                // Clean up old cached album art if limit exceeded
                if (dbAdapter.cachedAlbumArtCount > 10) dbAdapter.removeOldestCachedAlbumArt(context)
                dbAdapter.savePreCacheAlbumArt(videoId, posterUrl, posterDownloadPath, metaUrl, languageCode, metaData)
            }
        }
    }

    /**
     * Use PosterDownloader to download the poster file on the IO dispatcher.
     *
     * The poster is saved under the "posters" folder of the download root, and the
     * call blocks until the downloader reports completion.
     *
     * @param context The application context
     * @param posterUrl URL of the poster to download
     * @param videoId Unique identifier for the video
     * @return The path of the saved poster file, or null if the download failed
     */
    private suspend fun downloadPosterFile(context: Context, posterUrl: String, videoId: String?): String? {
        // Resolve the file path where the poster will be saved
        val downloadRoot = DownloadComponents.getDownloadRoot(context)
        // The file name comes only from the URL's last path segment, so posters sharing that
        // segment map to the same file.
        val posterFilePath = File(downloadRoot, "posters/" + Uri.parse(posterUrl).lastPathSegment).absolutePath

        return withContext(Dispatchers.IO) {
            // An AtomicBoolean is used because the listener may be called on another thread while
            // this thread polls.
            val isCompleted = AtomicBoolean(false)
            var downloadedPath: String? = null

            // Start the download process, flagging completion (and the file, null on failure) from the listener
            val posterDownloader = PosterDownloader()
            posterDownloader.addListener { downloadedPath = it; isCompleted.set(true) }
            posterDownloader.start(posterUrl, posterFilePath, videoId)

            // Poll until the download finishes
            while (!isCompleted.get()) {
                // This blocks an IO thread in 100 ms steps. The loop ends only once the listener
                // has fired.
                Thread.sleep(100)
            }
            // The listener's value serves only as a success flag. The returned path is the one
            // computed above.
            if (downloadedPath != null) posterFilePath else null
        }
    }

    /**
     * This state is shared by every worker in the process. Each createWorkRequest call overwrites
     * it, so a worker uses the most recently passed factory and config, not the ones from when it
     * was enqueued.
     */
    companion object {
        /** Shared cache instance */
        private var simpleCache: SimpleCache? = null
        
        /** Shared cache data source factory */
        private lateinit var mCacheDataSource: CacheDataSource.Factory

        /** Cache configuration */
        private var config = Config()

        /**
         * Create a preload request for the given video data source.
         * 
         * This method creates a WorkManager work request that will download and cache
         * the video content. It handles:
         * - Cache configuration storage
         * - Caption/subtitle data extraction
         * - Metadata and poster information storage
         * - Work request configuration
         * 
         * @param mCacheDataSource The cache data source factory used for downloading
         * @param cache The SimpleCache instance for storing downloaded content
         * @param mediaId Unique identifier for the video
         * @param manifestUri URL to the content manifest (DASH/HLS)
         * @param metaData Associated metadata for the content
         * @param metaUrl URL for metadata retrieval
         * @param languageCode Language code for the content
         * @param playerOption Player configuration including captions and posters
         * @param config Cache configuration settings
         * @return OneTimeWorkRequest ready to be enqueued with WorkManager
         */
        fun createWorkRequest(mCacheDataSource: CacheDataSource.Factory,
                              cache: SimpleCache,
                              mediaId: String,
                              manifestUri: Uri,
                              metaData: String,
                              metaUrl: String,
                              languageCode: String,
                              playerOption: PlayerOption,
                              config: Config
        ): OneTimeWorkRequest {
            // Store cache instances for use in worker
            simpleCache = cache
            // The Companion qualifier is needed because the parameter shadows the property of the
            // same name.
            Companion.mCacheDataSource = mCacheDataSource
            Companion.config = config
            // Extract caption data for worker input
            val captionArray = ArrayList<String?>()
            val captionLabelsArray = ArrayList<String?>()
            val captionLangsArray = ArrayList<String?>()
            
            // All three lists are appended together, so index n refers to the same caption in
            // each. With no captions the arrays are empty, and the worker skips addSubtitles.
            playerOption.captions?.forEach {
                captionArray.add(it.url)
                captionLabelsArray.add(it.label)
                captionLangsArray.add(it.lang)
            }
            // Build work data with all required parameters
            val data = Data.Builder()
                    .putString("manifest_uri", manifestUri.toString())
                    .putStringArray("caption_urls", captionArray.toTypedArray())
                    .putStringArray("caption_labels", captionLabelsArray.toTypedArray())
                    .putStringArray("caption_langs", captionLangsArray.toTypedArray())
                    .putString("meta_data", metaData)
                    .putString("meta_url", metaUrl)
                    .putString("media_id", mediaId)
                    .putString("language_code", languageCode)
                    .putBoolean("audio_only", playerOption.audioOnly)
                    .putString("poster_url", (if (!playerOption.posters.isNullOrEmpty()) playerOption.posters!![0].url else ""))
                    .build()
            // Create and configure the work request
            val downloadWorkRequestBuilder: OneTimeWorkRequest.Builder =
                    OneTimeWorkRequest.Builder(VideoPreloadWorker::class.java)
            downloadWorkRequestBuilder.setInputData(data)
            return downloadWorkRequestBuilder.build()
        }


    }
}
