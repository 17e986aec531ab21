/* Stand-in for androidx.media3.datasource.TransferListener (stubs/): told by a BaseDataSource of each transfer it
 * makes (a bandwidth meter, in the real player). */
package androidx.media3.datasource;

public interface TransferListener {

    void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork);

    void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork);

    void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred);

    void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork);
}
