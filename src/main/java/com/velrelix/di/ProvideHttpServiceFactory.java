/*
 * Supplies an HttpService on each get() by asking the Retrofit provider for an instance and
 * handing it to NetworkModule.provideHttpService. Together with the sibling factories it sits at
 * the end of a chain, read off their constructor inputs: the Context and Integer feed the
 * HeaderInterceptor, which feeds the OkHttpClient, then Retrofit, then HttpService.
 */
package com.velrelix.di;

import com.velrelix.data.http.HttpService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ProvideHttpServiceFactory implements Factory<HttpService> {
    private final NetworkModule module;
    private final Provider<Retrofit> retrofitProvider;

    public ProvideHttpServiceFactory(NetworkModule module, Provider<Retrofit> retrofitProvider) {
        assert module != null;
        this.module = module;
        assert retrofitProvider != null;
        this.retrofitProvider = retrofitProvider;
    }

    public static Factory<HttpService> create(NetworkModule module, Provider<Retrofit> retrofitProvider) {
        return new ProvideHttpServiceFactory(module, retrofitProvider);
    }

    @Override
    public HttpService get() {
        return provideHttpService();
    }

    public HttpService provideHttpService() {
        // A null HttpService from the module fails here with a NullPointerException instead of
        // being injected.
        return Preconditions.checkNotNull(module.provideHttpService(retrofitProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
