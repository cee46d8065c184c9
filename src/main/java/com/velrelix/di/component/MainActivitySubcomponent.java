/*
 * Scope that injects a MainActivity, whose bindings include a LocationManager.
 */
package com.velrelix.di.component;

import com.velrelix.ui.activity.MainActivity;

import dagger.Subcomponent;

/**
 * Activity上下文
 */
@Subcomponent
public interface MainActivitySubcomponent {
    void inject(MainActivity activity);
}
