package androidx.databinding;

/** The bindings' component; the app's layouts use no binding adapters, so it has no members. */
public interface DataBindingComponent {
}
