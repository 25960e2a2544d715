/*
 * One-method binder callback that carries the result of an invoked app action back to the caller.
 * Proxy sends onSuccess one-way, so the sender does not wait and gets no reply. Stub checks the
 * token, decodes the result and calls onSuccess on the implementing object. The result follows an
 * int marker, 1 when present and 0 when null, so a null result arrives as null.
 */
package com.motorola.actioncore.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-way callback that receives the result of an invoked app action.
 */
public interface IInvokeCallback extends IInterface {
    String DESCRIPTOR = "com.motorola.actioncore.api.IInvokeCallback";

    void onSuccess(InvokeResult result) throws RemoteException;

    abstract class Stub extends Binder implements IInvokeCallback {
        /**
         * The only code; Binder's default handling takes every other code.
         */
        static final int TRANSACTION_onSuccess = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInvokeCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInvokeCallback ? (IInvokeCallback) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_onSuccess) {
                data.enforceInterface(DESCRIPTOR);
                // Reads the marker before the result, in the same order Proxy writes them.
                onSuccess(data.readInt() != 0 ? InvokeResult.CREATOR.createFromParcel(data) : null);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IInvokeCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onSuccess(InvokeResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(result != null ? 1 : 0);
                    if (result != null) {
                        result.writeToParcel(data, 0);
                    }
                    // FLAG_ONEWAY with a null reply parcel: the call returns once sent, and
                    // exceptions thrown by the receiver never come back here.
                    remote.transact(TRANSACTION_onSuccess, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
