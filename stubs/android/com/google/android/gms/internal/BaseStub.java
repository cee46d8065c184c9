// Stand-in for com.google.android.gms.internal.BaseStub (Play services' AIDL stub base, not in the served
// play-services-basement 17): a Binder that is its own IInterface, for com.google.android.gms.dynamic.IObjectWrapper.Stub.
package com.google.android.gms.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class BaseStub extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }
}
