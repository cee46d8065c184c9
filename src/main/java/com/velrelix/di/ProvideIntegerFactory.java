/*
 * Supplies the Integer that NetworkModule.provideAppClass returns, checked for null, on each
 * get(). ProvideHttpConfigFactory takes an Integer provider of this type as one of its inputs.
 */
package com.velrelix.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideIntegerFactory implements Factory<Integer> {
    private final NetworkModule module;

    public ProvideIntegerFactory(NetworkModule module) {
        assert module != null;
        this.module = module;
    }

    public static Factory<Integer> create(NetworkModule module) {
        return new ProvideIntegerFactory(module);
    }

    @Override
    public Integer get() {
        return provideInteger();
    }

    public Integer provideInteger() {
        return Preconditions.checkNotNull(module.provideAppClass(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
