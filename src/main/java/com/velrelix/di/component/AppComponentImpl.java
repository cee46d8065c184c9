/*
 * Implements AppComponent by wiring provider chains once at construction: a Builder supplies
 * AppModule and a NetworkModule, and initialize links Context, an Integer, HeaderInterceptor,
 * OkHttpClient, Retrofit, HttpService and an XmppManager, each cached after first use. The inner
 * subcomponents read those same outer providers, so every activity they inject shares the
 * application's HttpService and XmppManager. Building the graph creates no client; the first get()
 * on a provider, usually during inject, builds it and its dependencies.
 */
package com.velrelix.di.component;

import android.content.Context;
import android.location.LocationManager;

import com.velrelix.AppMembersInjector;
import com.velrelix.MyApplication;
import com.velrelix.data.http.HeaderInterceptor;
import com.velrelix.data.http.HttpService;
import com.velrelix.di.AppModule;
import com.velrelix.di.NetworkModule;
import com.velrelix.di.ProvideAppContextFactory;
import com.velrelix.di.ProvideHttpConfigFactory;
import com.velrelix.di.ProvideHttpServiceFactory;
import com.velrelix.di.ProvideIntegerFactory;
import com.velrelix.di.ProvideOkHttpClientFactory;
import com.velrelix.di.ProvideRetrofitFactory;
import com.velrelix.di.ProvideSystemContextFactory;
import com.velrelix.di.ProvideXmppFactory;
import com.velrelix.di.activity.LocationManagerFactory;
import com.velrelix.di.activity.LocationModule;
import com.velrelix.di.activity.MainActivityModule;
import com.velrelix.di.activity.SplashActivityModule;
import com.velrelix.ui.activity.BaseActivity;
import com.velrelix.ui.activity.HttpServiceMembersInjector;
import com.velrelix.ui.activity.MainActivity;
import com.velrelix.ui.activity.MainActivityMembersInjector;
import com.velrelix.ui.activity.SplashActivity;
import com.velrelix.ui.activity.SplashActivityMembersInjector;
import com.velrelix.xmpp.XmppManager;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * 全局上下文
 */
public final class AppComponentImpl implements AppComponent {
    /**
     * One Context instance from AppModule feeds both the header interceptor and the XMPP manager.
     */
    private Provider<Context> contextProvider;
    private Provider<Integer> integerProvider;
    private Provider<HttpService> httpServiceProvider;
    private Provider<Retrofit> retrofitProvider;
    private Provider<OkHttpClient> okHttpClientProvider;
    private Provider<HeaderInterceptor> headerInterceptorProvider;
    private Provider<XmppManager> xmppConnectionProvider;
    private MembersInjector<MyApplication> membersInjector;

    private AppComponentImpl(Builder builder) {
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Order matters: each factory captures the provider fields it is handed, so a provider must be
     * assigned before any line that passes it on, and moving the Retrofit line above the
     * OkHttpClient line would hand it a null. The HttpService chain runs through Retrofit,
     * OkHttpClient and HeaderInterceptor, which reads the Context and Integer providers.
     */
    private void initialize(final Builder builder) {
        // DoubleCheck.provider caches the first value under a lock, so later get() calls return
        // the same object and each binding acts as a singleton for this component.
        this.contextProvider = DoubleCheck.provider(ProvideSystemContextFactory.create(builder.appModule));
        this.integerProvider = DoubleCheck.provider(ProvideIntegerFactory.create(builder.networkModule));
        this.headerInterceptorProvider = DoubleCheck.provider(ProvideHttpConfigFactory.create(builder.networkModule, contextProvider, integerProvider));
        this.okHttpClientProvider = DoubleCheck.provider(ProvideOkHttpClientFactory.create(builder.networkModule, headerInterceptorProvider));
        this.retrofitProvider = DoubleCheck.provider(ProvideRetrofitFactory.create(builder.networkModule, okHttpClientProvider));
        this.httpServiceProvider = DoubleCheck.provider(ProvideHttpServiceFactory.create(builder.networkModule, retrofitProvider));
        this.xmppConnectionProvider = DoubleCheck.provider(ProvideXmppFactory.create(builder.appModule, contextProvider));
        // The application receives the same cached HttpService, OkHttpClient and XmppManager that
        // activities get.
        this.membersInjector = AppMembersInjector.create(httpServiceProvider, okHttpClientProvider, xmppConnectionProvider);
    }

    /**
     * Each create call returns a fresh subcomponent; nothing is cached between calls.
     */
    @Override
    public ActivitySubcomponent createActivitySubcomponent(MainActivityModule module) {
        return new ActivitySubcomponentImpl(module);
    }

    @Override
    public MainActivitySubcomponent createMainActivitySubcomponent(LocationModule module) {
        return new MainActivitySubcomponentImpl(module);
    }

    @Override
    public SplashActivitySubcomponent createSplashActivitySubcomponent(SplashActivityModule module) {
        return new SplashActivitySubcomponentImpl(module);
    }

    @Override
    public void inject(MyApplication app) {
        membersInjector.injectMembers(app);
    }

    public static final class Builder {
        private AppModule appModule;
        private NetworkModule networkModule;

        private Builder() {
        }

        /**
         * A missing AppModule fails here with IllegalStateException; NetworkModule has no setter,
         * so build fills in a default, and a second build on the same Builder reuses that
         * instance.
         */
        public AppComponent build() {
            if (appModule == null)
                throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
            if (networkModule == null)
                this.networkModule = new NetworkModule();
            return new AppComponentImpl(this);
        }

        public Builder appModule(AppModule appModule) {
            // A null module throws NullPointerException at once instead of at build.
            this.appModule = Preconditions.checkNotNull(appModule);
            return this;
        }
    }

    /**
     * Non-static inner class, so it reads the outer component's httpServiceProvider directly.
     */
    private final class ActivitySubcomponentImpl implements ActivitySubcomponent {
        private final MainActivityModule module;
        private MembersInjector<BaseActivity> membersInjector;

        private ActivitySubcomponentImpl(MainActivityModule module) {
            this.module = Preconditions.checkNotNull(module);
            initialize();
        }

        @SuppressWarnings("unchecked")
        private void initialize() {
            // BaseActivity receives only the HttpService binding.
            this.membersInjector = HttpServiceMembersInjector.create(httpServiceProvider);
        }

        @Override
        public void inject(BaseActivity activity) {
            membersInjector.injectMembers(activity);
        }
    }

    /**
     * Unlike the other subcomponents this one owns providers; its contextProvider hides the outer
     * one and comes from LocationModule instead.
     */
    private final class MainActivitySubcomponentImpl implements MainActivitySubcomponent {
        private final LocationModule module;
        private Provider<Context> contextProvider;
        private Provider<LocationManager> locationManagerProvider;
        private MembersInjector<MainActivity> membersInjector;

        private MainActivitySubcomponentImpl(LocationModule module) {
            this.module = Preconditions.checkNotNull(module);
            initialize();
        }

        @SuppressWarnings("unchecked")
        private void initialize() {
            // Cached per subcomponent: two createMainActivitySubcomponent calls give two
            // LocationManager instances, while HttpService and XmppManager stay the outer
            // singletons.
            this.contextProvider = DoubleCheck.provider(ProvideAppContextFactory.create(module));
            this.locationManagerProvider = DoubleCheck.provider(LocationManagerFactory.create(module, contextProvider));
            this.membersInjector = MainActivityMembersInjector.create(httpServiceProvider, locationManagerProvider, xmppConnectionProvider);
        }

        @Override
        public void inject(MainActivity activity) {
            membersInjector.injectMembers(activity);
        }
    }

    private final class SplashActivitySubcomponentImpl implements SplashActivitySubcomponent {
        private final SplashActivityModule module;
        private MembersInjector<SplashActivity> membersInjector;

        private SplashActivitySubcomponentImpl(SplashActivityModule module) {
            this.module = Preconditions.checkNotNull(module);
            initialize();
        }

        @SuppressWarnings("unchecked")
        private void initialize() {
            // SplashActivity gets only the HttpService.
            this.membersInjector = SplashActivityMembersInjector.create(httpServiceProvider);
        }

        @Override
        public void inject(SplashActivity activity) {
            membersInjector.injectMembers(activity);
        }
    }
}
