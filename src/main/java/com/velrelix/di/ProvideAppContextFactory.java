/*
 * Supplies a Context from BaseActivityModule.provideContext on each get(). It fails with a
 * NullPointerException if the module returns null. create is a static shorthand for the
 * constructor.
 */
package com.velrelix.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideAppContextFactory implements Factory<Context> {
    private final BaseActivityModule module;

    public ProvideAppContextFactory(BaseActivityModule module) {
        assert module != null;
        this.module = module;
    }

    public static Factory<Context> create(BaseActivityModule module) {
        return new ProvideAppContextFactory(module);
    }

    @Override
    public Context get() {
        return provideAppContext();
    }

    public Context provideAppContext() {
        // checkNotNull throws with this message instead of passing null on to whatever injects the
        // Context.
        return Preconditions.checkNotNull(module.provideContext(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
