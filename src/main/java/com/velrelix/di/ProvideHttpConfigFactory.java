/*
 * Builds a HeaderInterceptor on each get(). It fetches a Context and an Integer from their
 * providers and passes both to NetworkModule.provideHeaderInterceptor. A null result from the
 * module is turned into a NullPointerException.
 */
package com.velrelix.di;

import android.content.Context;

import com.velrelix.data.http.HeaderInterceptor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideHttpConfigFactory implements Factory<HeaderInterceptor> {
    private final NetworkModule module;
    private final Provider<Context> contextProvider;
    private final Provider<Integer> integerProvider;

    public ProvideHttpConfigFactory(NetworkModule module, Provider<Context> contextProvider, Provider<Integer> integerProvider) {
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
        assert integerProvider != null;
        this.integerProvider = integerProvider;
    }

    public static Factory<HeaderInterceptor> create(NetworkModule module, Provider<Context> contextProvider, Provider<Integer> integerProvider) {
        return new ProvideHttpConfigFactory(module, contextProvider, integerProvider);
    }

    @Override
    public HeaderInterceptor get() {
        return provideHttpConfig();
    }

    public HeaderInterceptor provideHttpConfig() {
        // Both providers are called on every get(), in argument order: the Context first, then the
        // Integer. The Integer matches the type that ProvideIntegerFactory supplies.
        return Preconditions.checkNotNull(module.provideHeaderInterceptor(contextProvider.get(), integerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
