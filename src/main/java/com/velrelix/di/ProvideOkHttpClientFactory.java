/*
 * Builds an OkHttpClient from a HeaderInterceptor. get() fetches the interceptor from its
 * provider, passes it to NetworkModule.provideOkHttpClient and rejects a null result.
 * ProvideRetrofitFactory and AppMembersInjector both take an OkHttpClient provider of this type.
 */
package com.velrelix.di;

import com.velrelix.data.http.HeaderInterceptor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
    private final NetworkModule module;
    private final Provider<HeaderInterceptor> httpConfigProvider;

    public ProvideOkHttpClientFactory(NetworkModule module, Provider<HeaderInterceptor> httpConfigProvider) {
        assert module != null;
        this.module = module;
        assert httpConfigProvider != null;
        this.httpConfigProvider = httpConfigProvider;
    }

    public static Factory<OkHttpClient> create(NetworkModule module, Provider<HeaderInterceptor> httpConfigProvider) {
        return new ProvideOkHttpClientFactory(module, httpConfigProvider);
    }

    @Override
    public OkHttpClient get() {
        return provideOkHttpClient();
    }

    public OkHttpClient provideOkHttpClient() {
        // The interceptor provider is called inside each get(), so each client may receive a fresh
        // interceptor unless that provider caches.
        return Preconditions.checkNotNull(module.provideOkHttpClient(httpConfigProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
