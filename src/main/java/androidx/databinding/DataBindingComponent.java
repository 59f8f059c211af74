package androidx.databinding;

/**
 * The app's binding component: it would list instance binding adapters, and the app declares none.
 */
public interface DataBindingComponent {
}
