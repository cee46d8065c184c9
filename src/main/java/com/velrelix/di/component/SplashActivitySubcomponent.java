/*
 * Scope whose single method injects the members of a SplashActivity.
 */
package com.velrelix.di.component;

import com.velrelix.ui.activity.SplashActivity;

import dagger.Subcomponent;

@Subcomponent
public interface SplashActivitySubcomponent {
    void inject(SplashActivity activity);
}
