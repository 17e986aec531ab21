/* Stand-in for androidx.media3.exoplayer.ExoPlayer (stubs/): a Player that renders nothing; see ExoPlayerImpl. */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

public interface ExoPlayer extends Player {

    void setVideoSurface(@Nullable Surface surface);

    final class Builder {
        private final Context context;
        private LoadControl loadControl = new DefaultLoadControl.Builder().build();
        @Nullable private MediaSource.Factory mediaSourceFactory;
        @Nullable private Looper looper;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setLoadControl(LoadControl loadControl) {
            this.loadControl = loadControl;
            return this;
        }

        public Builder setMediaSourceFactory(MediaSource.Factory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        /** The looper the player is used on and reports on; by default the calling thread's, else the main looper. */
        public Builder setLooper(Looper looper) {
            this.looper = looper;
            return this;
        }

        /**
         * build may run more than once here; media3's Builder throws IllegalStateException on a
         * second call.
         */
        public ExoPlayer build() {
            Looper appLooper = looper != null ? looper
                    : Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            // Any other MediaSource.Factory is replaced by a new DefaultMediaSourceFactory; media3
            // uses the factory as set.
            DefaultMediaSourceFactory sourceFactory = mediaSourceFactory instanceof DefaultMediaSourceFactory
                    ? (DefaultMediaSourceFactory) mediaSourceFactory : new DefaultMediaSourceFactory(context);
            return new ExoPlayerImpl(appLooper, loadControl.getMaxBufferMs(),
                    sourceFactory.getDataSourceFactory(), sourceFactory.getLoadErrorHandlingPolicy());
        }
    }
}
