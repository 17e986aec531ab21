/*
 * Bottom sheet for managing downloaded videos. It gathers saved and queued downloads from
 * VdoDownloadManager and drops ids listed by DbAdapter.getDeletionEntryMediaIds. It then shows the
 * size and count of videos unplayed for over 7 days, over 30 days and in total. onViewCreated sets
 * the localized labels and starts loadSavedMedia, whose nested callbacks feed refreshUi and then
 * bind the delete buttons. Selected ids go to VdoDownloadManager.remove, except the playing video,
 * which gets a deletion entry and a delayed WorkManager job instead. StorageStats is rebuilt on
 * each refresh and supplies the id lists the buttons delete.
 */
package com.ralronia.aegis.core.player;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.data.DeviceLanguage;
import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.localization.Logger;
import com.ralronia.aegis.core.view.ClearStorageBinding;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.workers.DeleteOfflineMediaWorker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SavedVideosSheet extends BottomSheetDialogFragment {

    private ClearStorageBinding binding;
    private VdoDownloadManager vdoDownloadManager;
    /**
     * Last merged download statuses and the shown media ids; refreshUi replaces the contents of
     * both.
     */
    private final List savedDownloads = new ArrayList<>();
    private final List savedMediaIds = new ArrayList<>();
    /**
     * Null until the first refresh, so the delete buttons do nothing before data has loaded.
     */
    private StorageStats stats;
    /**
     * Id of the video currently playing, read from the arguments; deleteSelected never passes it
     * to VdoDownloadManager.remove.
     */
    private String playingMediaId;

    public void loadSavedMedia() {
        // Queued downloads are fetched only after the saved ones arrive, so both lists are
        // available together in the inner callback.
        vdoDownloadManager.getSavedMediaItems(new VdoDownloadManager.Query(), savedDownloads -> {
            vdoDownloadManager.query(new VdoDownloadManager.Query(), queuedDownloads -> {
                // Ids are collected from both lists, saved ones first; the lambda's savedDownloads
                // is the callback's list, not the field, and the queued entries are appended to
                // it.
                List mediaIds = new ArrayList();
                Iterator iterator = savedDownloads.iterator();

                while (iterator.hasNext()) {
                    DownloadStatus downloadStatus = (DownloadStatus) iterator.next();
                    mediaIds.add(downloadStatus.mediaInfo.mediaId);
                }

                iterator = queuedDownloads.iterator();

                while (iterator.hasNext()) {
                    DownloadStatus downloadStatus = (DownloadStatus) iterator.next();
                    mediaIds.add(downloadStatus.mediaInfo.mediaId);
                }

                savedDownloads.addAll(queuedDownloads);
                refreshUi(mediaIds, savedDownloads);
                // Buttons are wired after stats exist, and their handlers also guard against null
                // stats.
                bindClickListeners();
            });
        });
    }

    @Override
    public int getTheme() {
        return R.style.NoBackgroundDialogTheme;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this.requireContext(), this.getTheme());
        // Opens fully expanded rather than peeking.
        bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        return bottomSheetDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.binding = ClearStorageBinding.inflate(inflater, container, false);
        // Copies the activity's layout direction so right-to-left locales mirror the sheet as
        // well.
        int sheetDirection = this.requireActivity().getWindow().getDecorView().getLayoutDirection();
        this.binding.getRoot().setBackgroundResource(R.drawable.vdo_rounded_dialog);
        this.binding.getRoot().setLayoutDirection(sheetDirection);
        return this.binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.vdoDownloadManager = VdoDownloadManager.getInstance(this.requireContext());
        this.binding.closeIcon.setOnClickListener(closeView -> this.dismiss());
        // requireArguments throws if the sheet has no arguments; a missing key leaves
        // playingMediaId null, so every selected video is removed directly.
        playingMediaId = this.requireArguments().getString("current_playing_media_id");
        // Each label comes from DeviceLanguage by key, with a string resource passed alongside it.
        String clearOfflineVideos = DeviceLanguage.INSTANCE.getLocalizedString(this.requireContext(),
                "CLEAR_OFFLINE_VIDEOS", R.string.vdo_clear_storage);
        this.binding.titleText.setText(clearOfflineVideos);
        String manageSavedVideos = DeviceLanguage.INSTANCE.getLocalizedString(this.requireContext(),
                "MANAGE_YOUR_SAVED_VIDEO_FILES", R.string.vdo_manage_your_saved_video_files);
        this.binding.subtitleText.setText(manageSavedVideos);
        String deleteUnplayed = DeviceLanguage.INSTANCE.getLocalizedString(this.requireContext(),
                "DELETE_VIDEOS_UNUSED_FROM_LAST_7_DAYS", R.string.vdo_delete_videos_unused_from_last_7_days);
        this.binding.lastSevenDaysText.setText(deleteUnplayed);
        String savedFiles = DeviceLanguage.INSTANCE.getLocalizedString(this.requireContext(),
                "SAVED_FILES", R.string.vdo_saved_file_s);
        this.binding.savedVideoText.setText(savedFiles);
        String usedSpace = DeviceLanguage.INSTANCE.getLocalizedString(this.requireContext(),
                "USED_SPACE", R.string.vdo_used_space);
        this.binding.usedSpaceText.setText(usedSpace);
        String deleteUnusedVideos = DeviceLanguage.INSTANCE.getLocalizedString(this.requireContext(),
                "DELETE_VIDEOS_UNUSED_FROM_LAST_ONE_MONTH", R.string.vdo_delete_videos_unused_from_last_one_month);
        this.binding.deleteUnusedVideosText.setText(deleteUnusedVideos);
        String deleteAllVideos = DeviceLanguage.INSTANCE.getLocalizedString(this.requireContext(),
                "DELETE_ALL_SAVED_VIDEOS", R.string.vdo_delete_all_saved_videos);
        this.binding.deleteAllVideosText.setText(deleteAllVideos);
        this.loadSavedMedia();
    }

    /**
     * Ids that DbAdapter reports as having a deletion entry; refreshUi keeps them out of the shown
     * list.
     */
    private List getExcludedMediaIds() {
        DbAdapter dbAdapter = DbAdapter.getInstance(this.requireContext());
        return dbAdapter.getDeletionEntryMediaIds();
    }

    /**
     * Saves a deletion entry first, then schedules DeleteOfflineMediaWorker with the id as
     * "media_id". The job starts after 30 minutes, has no constraints, and retries with a linear
     * 30-minute backoff. Its tag is "deletingSavedMedia_" followed by the id.
     */
    public void deleteMedia(String mediaId) {
        this.deleteMediaRecord(mediaId);
        Constraints constraints = (new Constraints.Builder()).build();
        Data inputData = (new Data.Builder()).putString("media_id", mediaId).build();
        OneTimeWorkRequest deletionWork = (new OneTimeWorkRequest.Builder(DeleteOfflineMediaWorker.class))
                .addTag(String.format("deletingSavedMedia_%s", mediaId))
                .setConstraints(constraints)
                .setInputData(inputData)
                .setInitialDelay(30L, TimeUnit.MINUTES)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30L, TimeUnit.MINUTES)
                .build();
        WorkManager.getInstance(this.requireContext()).enqueue(deletionWork);
    }

    public void deleteMediaRecord(String mediaId) {
        DbAdapter dbAdapter = DbAdapter.getInstance(this.requireContext());
        dbAdapter.saveDeletionEntry(mediaId, true);
    }

    public void bindClickListeners() {
        this.binding.deleteLast7Icon.setOnClickListener(deleteLastWeekIcon -> {
            if (this.stats != null) {
                deleteSelected(this.stats.getUnusedWeekIds());
            }

        });
        this.binding.deleteLastMonthIcon.setOnClickListener(deleteLastMonthIcon -> {
            if (this.stats != null) {
                deleteSelected(this.stats.getUnusedMonthIds());
            }

        });
        this.binding.deleteAllIcon.setOnClickListener(deleteAllIcon -> {
            if (this.stats != null) {
                deleteSelected(this.stats.getAllMediaIds());
            }

        });
    }

    /**
     * The list comes straight from stats. If it holds the playing video, that id is taken out and
     * handed to deleteMedia, and the rest go to VdoDownloadManager.remove. For example, selecting
     * A and B while B plays removes A now and leaves B to the scheduled worker.
     */
    public void deleteSelected(List mediaIds) {
        if (playingMediaId != null && mediaIds.contains(playingMediaId)) {
            mediaIds.remove(playingMediaId);
            this.deleteMedia(playingMediaId);
        }

        this.vdoDownloadManager.remove((String[]) mediaIds.toArray(new String[0]));
        this.savedMediaIds.removeAll(mediaIds);
        // Copies are passed because refreshUi clears these same fields before adding from its
        // arguments; passing the fields themselves would leave them empty.
        this.refreshUi(new ArrayList(this.savedMediaIds), new ArrayList(this.savedDownloads));
    }

    public void refreshUi(List mediaIds, List savedDownloads) {
        // Filters the caller's list in place, so callers pass a copy or a list they own.
        mediaIds.removeAll(this.getExcludedMediaIds());
        this.savedMediaIds.clear();
        this.savedMediaIds.addAll(mediaIds);
        this.savedDownloads.clear();
        this.savedDownloads.addAll(savedDownloads);
        // Last played times are looked up only for the ids that remain after filtering.
        Map lastPlayedMap = this.vdoDownloadManager.getMediaIdLastPlayedTimeMap((String[]) this.savedMediaIds.toArray(new String[0]));
        // A new StorageStats replaces the old one, so the delete buttons act on the latest lists.
        this.stats = new StorageStats(lastPlayedMap);
        this.stats.computeStats(savedDownloads, this.savedMediaIds);
        this.binding.videoSize7Text.setText(this.stats.getWeekSizeText());
        this.binding.videoSizeOneMonthText.setText(this.stats.getMonthSizeText());
        this.binding.videoSizeAllText.setText(this.stats.getTotalSizeText());
        this.binding.totalSizeText.setText(this.stats.getTotalSizeText());
        String videoText = DeviceLanguage.INSTANCE.getLocalizedString(this.requireContext(), "VIDEO", R.string.vdo_video);
        String videosText = DeviceLanguage.INSTANCE.getLocalizedString(this.requireContext(), "VIDEOS", R.string.vdo_videos);
        // The total count is shown as a bare number; the other counts use the "video" text for
        // exactly 1 and "videos" otherwise, e.g. 0 videos, 1 video, 2 videos.
        String filesText = String.format("%s", this.stats.getAllMediaIds().size());
        this.binding.savedFilesCountText.setText(filesText);
        int lastSevenDaysFileCount = this.stats.getUnusedWeekIds().size();
        String unusedWeekCount = String.format("%s %s", lastSevenDaysFileCount, lastSevenDaysFileCount != 1 ? videosText : videoText);
        this.binding.lastSevenDaysCountText.setText(unusedWeekCount);
        int lastMonthFileCount = this.stats.getUnusedMonthIds().size();
        String unusedMonthCount = String.format("%s %s", lastMonthFileCount, lastMonthFileCount != 1 ? videosText : videoText);
        this.binding.lastMonthCountText.setText(unusedMonthCount);
        int allFileCount = this.stats.getAllMediaIds().size();
        String allFilesCount = String.format("%s %s", allFileCount, allFileCount != 1 ? videosText : videoText);
        this.binding.filesCountText.setText(allFilesCount);
    }

    /**
     * Totals built in a single pass by computeStats; each instance is filled once per refresh.
     */
    private static class StorageStats {
        /**
         * Maps media id to last played Date; ids missing from it count only toward the total.
         */
        private final Map lastPlayedMap;
        private final List allMediaIds = new ArrayList();
        private final List unusedWeekIds = new ArrayList();
        private final List unusedMonthIds = new ArrayList();
        private long totalBytes = 0L;
        private long weekBytes = 0L;
        private long monthBytes = 0L;

        public StorageStats(Map lastPlayedMap) {
            this.lastPlayedMap = lastPlayedMap;
        }

        public String getTotalSizeText() {
            return this.formatBytes(this.totalBytes);
        }

        public String getWeekSizeText() {
            return this.formatBytes(this.weekBytes);
        }

        public String getMonthSizeText() {
            return this.formatBytes(this.monthBytes);
        }

        /**
         * Walks the downloads, skipping any whose id is not in savedMediaIds. More than 7 idle
         * days adds to the week figures, and more than 30 also adds to the month ones, so the
         * month list is a subset of the week list. For example, 10 idle days counts for the week
         * only, and 40 counts for both. Every kept download adds to the total, with or without a
         * play time.
         */
        public void computeStats(List allDownloads, List savedMediaIds) {
            Iterator iterator = allDownloads.iterator();

            while (true) {
                DownloadStatus downloadStatus;
                // Advances until it finds a download whose id is kept, and returns once the
                // iterator runs out.
                do {
                    if (!iterator.hasNext()) {
                        return;
                    }

                    downloadStatus = (DownloadStatus) iterator.next();
                } while (!savedMediaIds.contains(downloadStatus.mediaInfo.mediaId));

                Date lastPlayedTime = (Date) this.lastPlayedMap.get(downloadStatus.mediaInfo.mediaId);
                if (lastPlayedTime != null) {
                    long idleDuration = this.daysSince(lastPlayedTime);
                    // Strictly greater, so a video idle exactly 7 whole days is not counted.
                    if (idleDuration > 7L) {
                        this.weekBytes += downloadStatus.bytesDownloaded;
                        this.unusedWeekIds.add(downloadStatus.mediaInfo.mediaId);
                    }

                    if (idleDuration > 30L) {
                        this.monthBytes += downloadStatus.bytesDownloaded;
                        this.unusedMonthIds.add(downloadStatus.mediaInfo.mediaId);
                    }
                }

                this.totalBytes += downloadStatus.bytesDownloaded;
                this.allMediaIds.add(downloadStatus.mediaInfo.mediaId);
            }
        }

        /**
         * Whole days from now back to lastPlayedTime, truncated: 7 days 23 hours gives 7. Now is
         * formatted and parsed at second precision, which drops milliseconds. If parsing fails the
         * result is Integer.MAX_VALUE, which puts the video in both unused groups.
         */
        private long daysSince(Date lastPlayedTime) {
            Calendar todayCalendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String todayString = sdf.format(todayCalendar.getTime());
            Date today = null;

            try {
                today = sdf.parse(todayString);
            } catch (ParseException parseException) {
                Logger.logError("csbsf", Log.getStackTraceString(parseException));
            }

            if (today == null) {
                return Integer.MAX_VALUE;
            } else {
                return (today.getTime() - lastPlayedTime.getTime()) / 1000L / 60L / 60L / 24L;
            }
        }

        /**
         * Picks the largest unit that reaches 1 and rounds to a whole number shown with ".0". For
         * example, 1,572,864 bytes is 1.5 MB, rounded to "2.0 MB", while 500 bytes gives "0.0 KB".
         */
        public String formatBytes(long bytes) {
            double kbSize = bytes / 1024.0;
            double mbSize = kbSize / 1024.0;
            double gbSize = mbSize / 1024.0;
            String text = (double) Math.round(kbSize) + " KB";
            if (gbSize >= 1.0D) {
                text = (double) Math.round(gbSize) + " GB";
            } else if (mbSize >= 1.0D) {
                text = (double) Math.round(mbSize) + " MB";
            }

            return text;
        }

        /**
         * Getters hand out the internal lists themselves, not copies.
         */
        public List getAllMediaIds() {
            return this.allMediaIds;
        }

        public List getUnusedWeekIds() {
            return this.unusedWeekIds;
        }

        public List getUnusedMonthIds() {
            return this.unusedMonthIds;
        }
    }
}
