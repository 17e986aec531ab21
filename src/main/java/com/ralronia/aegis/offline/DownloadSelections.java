package com.ralronia.aegis.offline;

import androidx.annotation.NonNull;

/**
 * The tracks chosen for download among {@link DownloadOptions#availableTracks}.
 */
public final class DownloadSelections {

    /** the options the selection was made from */
    @NonNull
    public final DownloadOptions downloadOptions;

    /** indices into {@link DownloadOptions#availableTracks} of the tracks to download */
    @NonNull
    public final int[] selectedTrackIndices;

    /**
     * @param downloadOptions      options received from {@link OptionsDownloader}
     * @param selectedTrackIndices indices of the selected tracks in downloadOptions.availableTracks
     * @throws IllegalArgumentException if an index is not one of an available track
     */
    public DownloadSelections(@NonNull DownloadOptions downloadOptions, @NonNull int[] selectedTrackIndices)
            throws IllegalArgumentException {
        for (int index : selectedTrackIndices) {
            if (index < 0 || index >= downloadOptions.availableTracks.length) {
                throw new IllegalArgumentException("No available track at index " + index);
            }
        }
        this.downloadOptions = downloadOptions;
        this.selectedTrackIndices = selectedTrackIndices.clone();
    }
}
