/*
 * Builds an XmppManager on each get() by fetching a Context from its provider and passing it to
 * AppModule.provideXmppClient. AppMembersInjector stores a manager of this type in
 * MyApplication.xmpp. A null from the module becomes a NullPointerException.
 */
package com.velrelix.di;

import android.content.Context;

import com.velrelix.xmpp.XmppManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideXmppFactory implements Factory<XmppManager> {
    private final AppModule module;
    private final Provider<Context> contextProvider;

    public ProvideXmppFactory(AppModule module, Provider<Context> contextProvider) {
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    public static Factory<XmppManager> create(AppModule module, Provider<Context> contextProvider) {
        return new ProvideXmppFactory(module, contextProvider);
    }

    @Override
    public XmppManager get() {
        return provideXmpp();
    }

    public XmppManager provideXmpp() {
        // The Context is fetched before the module call on every get(), so a failing Context
        // provider stops creation before the module runs.
        return Preconditions.checkNotNull(module.provideXmppClient(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
