/* Stand-in for androidx.databinding.DataBindingComponent (stubs/): the marker interface that
 * DataBinderMapper.getDataBinder takes; no binding adapters exist here. */
package androidx.databinding;

public interface DataBindingComponent {
}
