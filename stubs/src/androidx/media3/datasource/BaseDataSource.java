/* Stand-in for androidx.media3.datasource.BaseDataSource (stubs/): base class that records whether the source
 * reads from the network and tells its TransferListeners of the transfers its subclass reports. Subclasses
 * implement the four DataSource methods. */
package androidx.media3.datasource;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseDataSource implements DataSource {

    protected final boolean isNetwork;
    private final List<TransferListener> listeners = new CopyOnWriteArrayList<>();
    @Nullable
    private DataSpec dataSpec;

    protected BaseDataSource(boolean isNetwork) {
        this.isNetwork = isNetwork;
    }

    public final void addTransferListener(TransferListener transferListener) {
        // Duplicates are kept, so a listener added twice hears each event twice; media3 adds it
        // only once.
        listeners.add(transferListener);
    }

    /** Call before opening the resource of dataSpec. */
    protected final void transferInitializing(DataSpec dataSpec) {
        for (TransferListener listener : listeners) {
            listener.onTransferInitializing(this, dataSpec, isNetwork);
        }
    }

    /** Call once the resource of dataSpec is open. */
    protected final void transferStarted(DataSpec dataSpec) {
        this.dataSpec = dataSpec;
        for (TransferListener listener : listeners) {
            listener.onTransferStart(this, dataSpec, isNetwork);
        }
    }

    /** Call after each read of the open resource. */
    protected final void bytesTransferred(int bytesTransferred) {
        for (TransferListener listener : listeners) {
            listener.onBytesTransferred(this, dataSpec, isNetwork, bytesTransferred);
        }
    }

    /** Call when the open resource is closed. */
    protected final void transferEnded() {
        DataSpec ended = dataSpec;
        dataSpec = null;
        for (TransferListener listener : listeners) {
            listener.onTransferEnd(this, ended, isNetwork);
        }
    }
}
