/* Stand-in for androidx.media3.exoplayer.source.MediaSource (stubs/): only its Factory, which carries load settings to a player. */
package androidx.media3.exoplayer.source;

import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public interface MediaSource {
    interface Factory {
        Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy);
    }
}
