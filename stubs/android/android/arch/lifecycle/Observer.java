// Stand-in for android.arch.lifecycle:livedata-core 1.1.1 (not served): Observer, which support-fragment
// 28.0.0's LoaderManagerImpl.LoaderObserver implements.
package android.arch.lifecycle;

public interface Observer<T> {
    void onChanged(T t);
}
