/* Stand-in for androidx.media3.datasource.DataSink (stubs/): a destination for the bytes a data source reads. */
package androidx.media3.datasource;

import java.io.IOException;

public interface DataSink {

    void open(DataSpec dataSpec) throws IOException;

    void write(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;

    interface Factory {
        DataSink createDataSink();
    }
}
