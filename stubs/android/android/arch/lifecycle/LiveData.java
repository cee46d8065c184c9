// Stand-in for android.arch.lifecycle:livedata-core 1.1.1 (not served): LiveData with the members support-fragment
// 28.0.0's LoaderManagerImpl.LoaderInfo uses. Unlike the library it does not follow the owner's lifecycle: an
// observer is active from observe() until removeObserver(), and gets the current value when it starts observing.
package android.arch.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class LiveData<T> {
    private final List<Observer<? super T>> mObservers = new ArrayList<>();
    private T mData;
    private boolean mHasData;

    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        if (mObservers.contains(observer)) {
            return;
        }
        mObservers.add(observer);
        if (mObservers.size() == 1) {
            onActive();
        }
        if (mHasData) {
            observer.onChanged(mData);
        }
    }

    public void removeObserver(Observer<? super T> observer) {
        if (mObservers.remove(observer) && mObservers.isEmpty()) {
            onInactive();
        }
    }

    protected void postValue(final T value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setValue(value);
            }
        });
    }

    /**
     * This stub's setValue runs on any thread, unlike the library's LiveData, which throws when
     * setValue is called off the main thread.
     */
    protected void setValue(T value) {
        mData = value;
        mHasData = true;
        for (Observer<? super T> observer : new ArrayList<>(mObservers)) {
            observer.onChanged(value);
        }
    }

    public T getValue() {
        return mData;
    }

    protected void onActive() {
    }

    protected void onInactive() {
    }

    public boolean hasActiveObservers() {
        return !mObservers.isEmpty();
    }
}
