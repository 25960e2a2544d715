/*
 * Delivers a screen-helper function's zipped JSON answer back to the requester over binder. The
 * requester's Stub goes out as a binder with requestRawDataFunction, and the service's onTransact
 * wraps it through asInterface. The service then calls callbackRequestRawDataFunction, which
 * transacts one way, so the service does not wait on the requester.
 */
package com.motorola.actioncore.screenawareness;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-way callback that receives the result of a screen-helper function, as zipped JSON (see
 * DeflaterUtils).
 */
public interface IRawDataFunctionCallback extends IInterface {
    String DESCRIPTOR = "com.motorola.actioncore.screenawareness.IRawDataFunctionCallback";

    void callbackRequestRawDataFunction(String zippedJson) throws RemoteException;

    abstract class Stub extends Binder implements IRawDataFunctionCallback {
        static final int TRANSACTION_callbackRequestRawDataFunction = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder from the same process is used directly, while a
         * remote one gets a Proxy.
         */
        public static IRawDataFunctionCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IRawDataFunctionCallback ? (IRawDataFunctionCallback) local : new Proxy(binder);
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
            // The reply parcel is left untouched, since the Proxy sends with FLAG_ONEWAY and asks
            // for none.
            if (code == TRANSACTION_callbackRequestRawDataFunction) {
                data.enforceInterface(DESCRIPTOR);
                // The string is null if the sender wrote null; it is handed on as read, still
                // zipped.
                callbackRequestRawDataFunction(data.readString());
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRawDataFunctionCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void callbackRequestRawDataFunction(String zippedJson) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(zippedJson);
                    // One way, so the transact does not block on the requester, and errors thrown
                    // in callbackRequestRawDataFunction stay on the receiving side.
                    remote.transact(TRANSACTION_callbackRequestRawDataFunction, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
