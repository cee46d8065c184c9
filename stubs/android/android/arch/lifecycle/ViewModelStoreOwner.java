// Stand-in for android.arch.lifecycle:viewmodel 1.1.1 (not served): ViewModelStoreOwner, which support-fragment
// 28.0.0's FragmentActivity and Fragment implement.
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
