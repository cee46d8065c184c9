/*
 * Root singleton graph that injects MyApplication and creates the three activity subcomponents,
 * each from its own module.
 */
package com.velrelix.di.component;

import com.velrelix.MyApplication;
import com.velrelix.di.activity.LocationModule;
import com.velrelix.di.activity.MainActivityModule;
import com.velrelix.di.activity.SplashActivityModule;

import dagger.Component;

import javax.inject.Singleton;

/**
 * 全局上下文组件
 */
@Component
@Singleton
public interface AppComponent {
    void inject(MyApplication app);

    /**
     * ActivitySubcomponent is built from a MainActivityModule, whereas MainActivitySubcomponent
     * takes a LocationModule.
     */
    ActivitySubcomponent createActivitySubcomponent(MainActivityModule module);

    MainActivitySubcomponent createMainActivitySubcomponent(LocationModule module);

    SplashActivitySubcomponent createSplashActivitySubcomponent(SplashActivityModule module);
}
