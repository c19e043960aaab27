// Stand-in for the interface the data-binding compiler generates in each app: it would carry the
// instance binding adapters, and the app has none, so it is empty.
package androidx.databinding;

public interface DataBindingComponent {
}
