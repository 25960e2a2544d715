/*
 * Sends one of two one-way replies across processes: a success carrying a GKBApi.QueryResult, or a
 * failure with an int code and a message. Each method has its own transaction code, and the Stub's
 * onTransact picks the method by code, checks the interface token, and reads arguments in the
 * order the Proxy wrote them.
 */
package com.motorola.cn.pkbservice.pkbsdk.gkb;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-way reply of the knowledge-base service to a query: the summary and segments found, or a
 * failure code with its message. A result travels as its summary followed by its segments.
 */
public interface IGKBQueryCallback extends IInterface {
    String DESCRIPTOR = "com.motorola.cn.pkbservice.pkbsdk.gkb.IGKBQueryCallback";

    void onSuccess(GKBApi.QueryResult result) throws RemoteException;

    void onFailure(int code, String message) throws RemoteException;

    abstract class Stub extends Binder implements IGKBQueryCallback {
        static final int TRANSACTION_onSuccess = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * With FIRST_CALL_TRANSACTION being 1, onSuccess is code 1 and onFailure code 2; a peer
         * using other numbers would have successes read as failures.
         */
        static final int TRANSACTION_onFailure = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IGKBQueryCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // Local Stub for a same-process binder, a Proxy for any other, null for null.
            return local instanceof IGKBQueryCallback ? (IGKBQueryCallback) local : new Proxy(binder);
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
            // Codes other than the two go to Binder's default onTransact.
            switch (code) {
                case TRANSACTION_onSuccess:
                    data.enforceInterface(DESCRIPTOR);
                    // The summary is read before the segments, matching onSuccess below; each
                    // Segment comes from Segment.CREATOR, and a null list written by the Proxy
                    // returns as null.
                    onSuccess(new GKBApi.QueryResult(data.readString(), data.createTypedArrayList(Segment.CREATOR)));
                    return true;
                case TRANSACTION_onFailure:
                    data.enforceInterface(DESCRIPTOR);
                    onFailure(data.readInt(), data.readString());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IGKBQueryCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onSuccess(GKBApi.QueryResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null result throws NullPointerException here, before anything is sent; the
                    // finally block still recycles the Parcel.
                    data.writeString(result.getSummary());
                    data.writeTypedList(result.getItems());
                    // One-way: the call returns without a reply, so nothing from the receiver's
                    // onSuccess comes back.
                    remote.transact(TRANSACTION_onSuccess, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onFailure(int code, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(code);
                    // A null message is written and read back as null.
                    data.writeString(message);
                    remote.transact(TRANSACTION_onFailure, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
