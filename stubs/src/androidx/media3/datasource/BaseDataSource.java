/* Stand-in for androidx.media3.datasource.BaseDataSource (stubs/): base class that only records whether the source
 * reads from the network. Subclasses implement the four DataSource methods. */
package androidx.media3.datasource;

public abstract class BaseDataSource implements DataSource {

    protected final boolean isNetwork;

    protected BaseDataSource(boolean isNetwork) {
        this.isNetwork = isNetwork;
    }
}
