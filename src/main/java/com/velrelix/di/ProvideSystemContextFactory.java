/*
 * Supplies a Context from AppModule.provideContext, checked for null, on each get(). It mirrors
 * ProvideAppContextFactory but reads from AppModule rather than BaseActivityModule.
 */
package com.velrelix.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideSystemContextFactory implements Factory<Context> {
    private final AppModule module;

    public ProvideSystemContextFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    public static Factory<Context> create(AppModule module) {
        return new ProvideSystemContextFactory(module);
    }

    @Override
    public Context get() {
        return provideSystemContext();
    }

    public Context provideSystemContext() {
        // A null Context from the module throws here rather than reaching the code that injects
        // it.
        return Preconditions.checkNotNull(module.provideContext(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
