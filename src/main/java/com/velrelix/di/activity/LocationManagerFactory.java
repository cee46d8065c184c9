/*
 * Supplies a LocationManager by asking LocationModule to build one from the Context its provider
 * yields, failing fast if the module returns null.
 */
package com.velrelix.di.activity;

import android.content.Context;
import android.location.LocationManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LocationManagerFactory implements Factory<LocationManager> {
  private final LocationModule module;
  private final Provider<Context> contextProvider;

  /**
   * These asserts run only with Java assertions enabled; otherwise null arguments are stored as
   * given.
   */
  public LocationManagerFactory(LocationModule module, Provider<Context> contextProvider) {  
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public LocationManager get() {  
    // No caching here: each get() fetches the Context and calls the module again, and a null
    // result throws NullPointerException with this message.
    return Preconditions.checkNotNull(module.provideLocationManager(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LocationManager> create(LocationModule module, Provider<Context> contextProvider) {  
    return new LocationManagerFactory(module, contextProvider);
  }
}
