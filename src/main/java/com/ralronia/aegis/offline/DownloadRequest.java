package com.ralronia.aegis.offline;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Request to perform the download of a {@link DownloadSelections} to the specified {@link #localStorageFolder}.
 * <p>
 * Customized download notification
 * The properties {@link #notificationTitle} and {@link #notificationDescription}
 * can be set to customize the display of download progress notification.
 */
public final class DownloadRequest {

    /** download selections */
    public final DownloadSelections downloadSelections;

    /** path of folder on local storage where all selected downloads should be saved */
    public final String localStorageFolder;

    /** true to show system notification for download progress */
    public final boolean showNotification;

    /** the customized notification title. {@code null} for default title */
    @Nullable
    public final String notificationTitle;

    /** the customized notification description. {@code null} for default description */
    @Nullable
    public final String notificationDescription;

    /**
     * Collects the selections and the optional notification texts. There is no setter for
     * showNotification, so every request built here has it set to true.
     */
    public static class Builder {

        private final DownloadSelections downloadSelections;

        private final String localStorageFolder;

        @Nullable
        private String notificationTitle;

        @Nullable
        private String notificationDescription;

        private boolean showNotification = true;

        public Builder(@NonNull DownloadSelections downloadSelections) {
            // Passes an empty folder string, so requests from this constructor carry "" as
            // localStorageFolder.
            this(downloadSelections, "");
        }

        /**
         * @param downloadSelections download selections to download
         * @param localStorageFolder deprecated. Do not use.
         */
        @Deprecated
        public Builder(@NonNull DownloadSelections downloadSelections, @Nullable String localStorageFolder) {
            this.downloadSelections = downloadSelections;
            // The folder argument is stored as given, null included, and is passed on unchanged by
            // build().
            this.localStorageFolder = localStorageFolder;
        }

        /**
         * Custom download notification title
         *
         * @param notificationTitle short description of content being downloaded
         * @return this {@link Builder} object
         */
        public Builder setNotificationTitle(@Nullable String notificationTitle) {
            this.notificationTitle = notificationTitle;
            return this;
        }

        /**
         * Custom download notification description
         *
         * @param notificationDescription longer description of content being downloaded
         * @return this {@link Builder} object
         */
        public Builder setNotificationDescription(@Nullable String notificationDescription) {
            this.notificationDescription = notificationDescription;
            return this;
        }

        /**
         * Builds a new {@link DownloadRequest} object
         *
         * @return {@link DownloadRequest} object
         */
        public DownloadRequest build() {
            // Each call creates a new request from the current builder values, so a builder can be
            // reused after further setter calls.
            return new DownloadRequest(
                    downloadSelections, localStorageFolder,
                    showNotification,
                    notificationTitle,
                    notificationDescription);
        }
    }

    /**
     * @param downloadSelections download selections to download
     * @param showNotification true to show system notification for download progress
     */
    private DownloadRequest(@NonNull DownloadSelections downloadSelections,
                            @Nullable String ignored,
                            boolean showNotification,
                            @Nullable String notificationTitle,
                            @Nullable String notificationDescription) {
        this.downloadSelections = downloadSelections;
        // The deprecated folder argument is stored as is, with no check or default.
        this.localStorageFolder = ignored;
        this.showNotification = showNotification;
        this.notificationTitle = notificationTitle;
        this.notificationDescription = notificationDescription;
    }

    /**
     * @param downloadSelections download selections to download
     * @param ignored deprecated. Do not use.
     */
    public DownloadRequest(@NonNull DownloadSelections downloadSelections, String ignored) {
        // Shows the notification with the default title and description.
        this(downloadSelections, ignored, true, null, null);
    }
}
