package com.ralronia.aegis.player;

import com.ralronia.aegis.media.ErrorDescription;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The interface between the player UI components and {@link VdoPlayer}.
 * Initializes the underlying player implementation.
 * Creates the {@link VdoPlayer} object for use by the player UI components.
 */
public interface PlayerHost {

    /**
     * Listener to receive callbacks regarding initialization completion and result.
     * Use to obtain the player object the host returns on initialize.
     */
    interface InitializationListener {
        /**
         * The player passed here is the one getPlayer returns once the host is ready.
         */
        void onInitializationSuccess(PlayerHost host, VdoPlayer player, boolean wasRestored);
        void onInitializationFailure(PlayerHost host, ErrorDescription errorDescription);

        /**
         * Unlike the other callbacks, this one receives no host, so a listener shared between
         * hosts cannot tell which one finished.
         */
        void onDeInitializationSuccess();
    }

    /**
     * video view resize mode constants
     */
    int RESIZE_MODE_FIT = 0;
    int RESIZE_MODE_FIXED_WIDTH = 1;
    int RESIZE_MODE_FIXED_HEIGHT = 2;
    int RESIZE_MODE_FILL = 3;
    int RESIZE_MODE_ZOOM = 4;

    /**
     * video stretch mode constants
     */
    int VIDEO_STRETCH_MODE_MAINTAIN_ASPECT_RATIO = 1;
    /**
     * Stretch modes start at 1, unlike resize modes, so 0 is not a valid stretch mode.
     */
    int VIDEO_STRETCH_MODE_STRETCH_TO_FIT = 2;

    /**
     * Source retention only. Nothing checks at runtime that a value is one of the RESIZE_MODE
     * constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface ResizeMode {}

    /**
     * Add an {@link InitializationListener} to listen initialization results.
     * Generally, this should be invoked before initializing.
     */
    void addInitializationListener(InitializationListener listener);

    /**
     * Remove an {@link InitializationListener} from listening to further initialization results.
     */
    void removeInitializationListener(InitializationListener listener);

    /**
     * Initialize the underlying player implementation for playback.
     * Invoking will eventually result in
     * InitializationListener.onInitializationSuccess/Failure, depending on the result of
     * initialization.
     */
    void initialize(InitializationListener initializationListener);

    /**
     * Get the player object from the host player implementation
     * @return the player object
     * @throws PlayerHostNotReadyException if the player is not ready.
     * One case when this may throw is when accessing player before initialization
     */
    VdoPlayer getPlayer() throws PlayerHostNotReadyException;

    /**
     * Checked exception, so every caller of getPlayer must handle the not-ready case explicitly.
     */
    class PlayerHostNotReadyException extends Exception {}
}
