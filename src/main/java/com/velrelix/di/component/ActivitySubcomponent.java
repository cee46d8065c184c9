/*
 * Scope used only to inject the members of a BaseActivity.
 */
package com.velrelix.di.component;

import com.velrelix.ui.activity.BaseActivity;

import dagger.Subcomponent;

/**
 * Activity上下文
 */
@Subcomponent
public interface ActivitySubcomponent {
    void inject(BaseActivity activity);
}
