// Stand-in for com.google.android.gms.internal.BaseProxy (Play services' AIDL proxy base, not in the served
// play-services-basement 17): wraps a remote binder, for com.google.android.gms.dynamic.ObjectWrapperProxy.
package com.google.android.gms.internal;

import android.os.IBinder;
import android.os.IInterface;

public class BaseProxy implements IInterface {
    private final IBinder mRemote;

    protected BaseProxy(IBinder remote, String descriptor) {
        mRemote = remote;
    }

    @Override
    public IBinder asBinder() {
        return mRemote;
    }
}
