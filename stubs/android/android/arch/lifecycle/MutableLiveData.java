// Stand-in for android.arch.lifecycle:livedata-core 1.1.1 (not served): MutableLiveData, which support-fragment
// 28.0.0's LoaderManagerImpl.LoaderInfo extends.
package android.arch.lifecycle;

public class MutableLiveData<T> extends LiveData<T> {
    @Override
    public void postValue(T value) {
        super.postValue(value);
    }

    @Override
    public void setValue(T value) {
        super.setValue(value);
    }
}
