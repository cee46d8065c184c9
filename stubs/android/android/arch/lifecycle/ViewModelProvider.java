// Stand-in for android.arch.lifecycle:viewmodel 1.1.1 (not served): ViewModelProvider and its Factory, with the
// members support-fragment 28.0.0's LoaderManagerImpl calls (the (store, factory) constructor and get(Class)).
package android.arch.lifecycle;

public class ViewModelProvider {
    private static final String DEFAULT_KEY = "android.arch.lifecycle.ViewModelProvider.DefaultKey";

    public interface Factory {
        <T extends ViewModel> T create(Class<T> modelClass);
    }

    private final Factory mFactory;
    private final ViewModelStore mViewModelStore;

    public ViewModelProvider(ViewModelStore store, Factory factory) {
        mFactory = factory;
        mViewModelStore = store;
    }

    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T get(Class<T> modelClass) {
        // Here a class with no canonical name gets a key ending in "null", whereas the library
        // throws IllegalArgumentException.
        String key = DEFAULT_KEY + ":" + modelClass.getCanonicalName();
        ViewModel viewModel = mViewModelStore.get(key);
        if (modelClass.isInstance(viewModel)) {
            return (T) viewModel;
        }
        T created = mFactory.create(modelClass);
        mViewModelStore.put(key, created);
        return created;
    }
}
