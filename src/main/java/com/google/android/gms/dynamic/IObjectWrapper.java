/*
 * Binder interface for a wrapped object; its Stub attaches itself locally, and asInterface maps a
 * binder to either that local object or a remote proxy.
 */
package com.google.android.gms.dynamic;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.BaseStub;

public interface IObjectWrapper extends IInterface {

    class Stub extends BaseStub implements IObjectWrapper {
        public Stub() {
            // Registers this stub under the descriptor that asInterface later looks up in the same
            // process.
            attachInterface(this, "com.google.android.gms.dynamic.IObjectWrapper");
        }

        // Returns the local implementation if there is one, otherwise a proxy for the remote binder.
        public static IObjectWrapper asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            return queryLocalInterface instanceof IObjectWrapper ? (IObjectWrapper) queryLocalInterface : new ObjectWrapperProxy(binder);
        }
    }
}
