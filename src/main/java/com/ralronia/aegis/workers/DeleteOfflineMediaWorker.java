/*
 * Deletes one downloaded media item named by the "media_id" input. If the database allows the
 * deletion, the download manager removes the item and its deletion entry is dropped, ending with
 * success; otherwise the worker asks WorkManager to retry later and keeps the entry.
 */
package com.ralronia.aegis.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.offline.VdoDownloadManager;

public class DeleteOfflineMediaWorker extends Worker{

    private final String mediaId;

    public DeleteOfflineMediaWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        // getString yields null when the input data has no "media_id".
        this.mediaId = workerParams.getInputData().getString("media_id");
    }

    @NonNull
    @Override
    public Result doWork() {
        DbAdapter adapter = DbAdapter.getInstance(getApplicationContext());
        VdoDownloadManager downloadManager = VdoDownloadManager.getInstance(getApplicationContext());

        if(adapter.canDelete(mediaId)) {
            downloadManager.remove(mediaId);
            adapter.deleteDeletionEntry(mediaId);
            return Result.success();
        }
        return Result.retry();
    }
}
