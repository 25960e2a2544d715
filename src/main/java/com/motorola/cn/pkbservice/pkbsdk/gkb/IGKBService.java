/*
 * Carries the service's five one-way calls across processes. The client obtains an IGKBService
 * from Stub.asInterface; each Proxy method starts a Parcel with the interface token, writes its
 * arguments and ends with the callback's binder. The service's Stub checks the token once, reads
 * the arguments back in the same order, turns the binder into the matching callback interface, and
 * calls its own method.
 */
package com.motorola.cn.pkbservice.pkbsdk.gkb;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The knowledge-base service: stores texts and documents, returns and deletes them by id, and
 * answers queries. Every call is one-way; its answer comes through the callback passed in.
 */
public interface IGKBService extends IInterface {
    String DESCRIPTOR = "com.motorola.cn.pkbservice.pkbsdk.gkb.IGKBService";

    void insertText(TextInfo[] texts, IGKBIdCallback callback) throws RemoteException;

    void insertDocument(DocInfo[] docs, IGKBIdCallback callback) throws RemoteException;

    void delete(String[] ids, IGKBIdCallback callback) throws RemoteException;

    /** Null ids ask for every document. */
    void getDocuments(String[] ids, IGKBListCallback callback) throws RemoteException;

    void query(String text, int strategy, IGKBQueryCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IGKBService {
        /**
         * The codes must stay contiguous and in this order: with FIRST_CALL_TRANSACTION being 1,
         * insertText is 1 and query is 5, and onTransact's range check and default branch both
         * rely on query being the last.
         */
        static final int TRANSACTION_insertText = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_insertDocument = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_delete = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getDocuments = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_query = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; in the same process the Stub itself, so arguments are passed
         * without parceling; otherwise a Proxy.
         */
        public static IGKBService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IGKBService ? (IGKBService) local : new Proxy(binder);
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
            // Codes outside 1 to 5, such as 6, go to Binder's default handling without reading the
            // Parcel.
            if (code < TRANSACTION_insertText || code > TRANSACTION_query) {
                return super.onTransact(code, data, reply, flags);
            }
            // One token check covers all five calls; a Parcel with another token throws
            // SecurityException here.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_insertText:
                    // Arguments are read in the Proxy's order, payload then callback binder; a
                    // null binder yields a null callback from asInterface.
                    insertText(data.createTypedArray(TextInfo.CREATOR), IGKBIdCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_insertDocument:
                    insertDocument(data.createTypedArray(DocInfo.CREATOR), IGKBIdCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_delete:
                    delete(data.createStringArray(), IGKBIdCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_getDocuments:
                    // A null ids array from the Proxy arrives as null, since writeStringArray and
                    // createStringArray both carry null.
                    getDocuments(data.createStringArray(), IGKBListCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                default:
                    // Only query reaches here, because the range check already limited code to 1
                    // through 5.
                    query(data.readString(), data.readInt(), IGKBQueryCallback.Stub.asInterface(data.readStrongBinder()));
            }
            // Reports every dispatched call as handled; nothing is written to reply, since the
            // calls are one-way.
            return true;
        }

        private static class Proxy implements IGKBService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Every Proxy call starts here, so each Parcel begins with the interface token the
             * Stub checks.
             */
            private Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Writes the callback binder last, matching the Stub's read order, sends one-way so
             * the call returns without waiting, and recycles the Parcel even if transact throws.
             */
            private void send(int code, Parcel data, IInterface callback) throws RemoteException {
                try {
                    // A null callback is sent as a null binder.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void insertText(TextInfo[] texts, IGKBIdCallback callback) throws RemoteException {
                Parcel data = start();
                data.writeTypedArray(texts, 0);
                send(TRANSACTION_insertText, data, callback);
            }

            @Override
            public void insertDocument(DocInfo[] docs, IGKBIdCallback callback) throws RemoteException {
                Parcel data = start();
                data.writeTypedArray(docs, 0);
                send(TRANSACTION_insertDocument, data, callback);
            }

            @Override
            public void delete(String[] ids, IGKBIdCallback callback) throws RemoteException {
                Parcel data = start();
                data.writeStringArray(ids);
                send(TRANSACTION_delete, data, callback);
            }

            @Override
            public void getDocuments(String[] ids, IGKBListCallback callback) throws RemoteException {
                Parcel data = start();
                data.writeStringArray(ids);
                send(TRANSACTION_getDocuments, data, callback);
            }

            @Override
            public void query(String text, int strategy, IGKBQueryCallback callback) throws RemoteException {
                Parcel data = start();
                // Text comes before strategy, the order the Stub reads them.
                data.writeString(text);
                data.writeInt(strategy);
                send(TRANSACTION_query, data, callback);
            }
        }
    }
}
