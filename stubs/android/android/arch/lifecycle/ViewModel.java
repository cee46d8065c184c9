// Stand-in for android.arch.lifecycle:viewmodel 1.1.1 (not served): ViewModel, the base class that
// support-fragment 28.0.0's LoaderManagerImpl.LoaderViewModel extends.
package android.arch.lifecycle;

public abstract class ViewModel {
    protected void onCleared() {
    }
}
