/*
 * Proxy that forwards the IObjectWrapper interface to a remote binder under the same descriptor.
 */
package com.google.android.gms.dynamic;

import android.os.IBinder;

import com.google.android.gms.internal.BaseProxy;

public final class ObjectWrapperProxy extends BaseProxy implements IObjectWrapper {
    ObjectWrapperProxy(IBinder remote) {
        super(remote, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
