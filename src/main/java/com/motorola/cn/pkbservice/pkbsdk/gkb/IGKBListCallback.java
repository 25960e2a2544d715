/*
 * Sends a one-way reply of an int code, an error message and an array of Doc across processes. The
 * Proxy writes code, message and documents in that order; the Stub's onTransact checks the
 * interface token, reads them back in the same order and calls its own onResult.
 */
package com.motorola.cn.pkbservice.pkbsdk.gkb;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-way reply of the knowledge-base service with the documents asked for; code 0 is success.
 */
public interface IGKBListCallback extends IInterface {
    String DESCRIPTOR = "com.motorola.cn.pkbservice.pkbsdk.gkb.IGKBListCallback";

    void onResult(int code, String errorMessage, Doc[] documents) throws RemoteException;

    abstract class Stub extends Binder implements IGKBListCallback {
        static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the Stub itself within its own process, and a Proxy
         * otherwise.
         */
        public static IGKBListCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IGKBListCallback ? (IGKBListCallback) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers Binder's descriptor query before any token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_onResult) {
                data.enforceInterface(DESCRIPTOR);
                // Both the message and the array may come back null; createTypedArray rebuilds
                // each non-null Doc through Doc.CREATOR and keeps null entries as null.
                onResult(data.readInt(), data.readString(), data.createTypedArray(Doc.CREATOR));
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IGKBListCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResult(int code, String errorMessage, Doc[] documents) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(code);
                    data.writeString(errorMessage);
                    // Flags 0 writes each Doc as a plain argument, not as a return value.
                    data.writeTypedArray(documents, 0);
                    remote.transact(TRANSACTION_onResult, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally, so the pooled Parcel goes back even when transact
                    // throws.
                    data.recycle();
                }
            }
        }
    }
}
