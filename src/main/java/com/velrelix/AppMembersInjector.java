/*
 * Copies three dependencies into a MyApplication instance. The constructor stores one Provider per
 * dependency, and injectMembers asks each provider for a value and writes it into the matching
 * field. create is a static shorthand for the constructor.
 */
package com.velrelix;

import com.velrelix.data.http.HttpService;
import com.velrelix.xmpp.XmppManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class AppMembersInjector implements MembersInjector<MyApplication> {
    private final Provider<HttpService> httpServiceProvider;
    private final Provider<OkHttpClient> okHttpClientProvider;
    private final Provider<XmppManager> xmppProvider;

    public AppMembersInjector(Provider<HttpService> httpServiceProvider, Provider<OkHttpClient> okHttpClientProvider, Provider<XmppManager> xmppProvider) {
        // Each assert only takes effect when the JVM runs with assertions enabled.
        assert httpServiceProvider != null;
        this.httpServiceProvider = httpServiceProvider;
        assert okHttpClientProvider != null;
        this.okHttpClientProvider = okHttpClientProvider;
        assert xmppProvider != null;
        this.xmppProvider = xmppProvider;
    }

    public static MembersInjector<MyApplication> create(Provider<HttpService> httpServiceProvider, Provider<OkHttpClient> okHttpClientProvider, Provider<XmppManager> xmppProvider) {
        return new AppMembersInjector(httpServiceProvider, okHttpClientProvider, xmppProvider);
    }

    @Override
    public void injectMembers(MyApplication instance) {
        // A null target is rejected before any provider is called, so no dependency is created for
        // it.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            // Each provider is asked again on every injection; whether it hands back a new or a
            // shared object is up to that provider.
            instance.service = this.httpServiceProvider.get();
            instance.okhttpClient = this.okHttpClientProvider.get();
            instance.xmpp = xmppProvider.get();
        }
    }
}
