/*
 * Binder plumbing for a one-way callback. Stub is the receiving side: it turns a transaction into
 * onChatHistory. Proxy is the sending side: it writes the descriptor token and the JSON into a
 * parcel. asInterface picks between the two by process, so callers hold an IGetChatHistory either
 * way.
 */
package com.motorola.actioncore.screenawareness;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-way callback that receives the chat messages on screen, as a JSON array of {text, fromMe}.
 */
public interface IGetChatHistory extends IInterface {
    String DESCRIPTOR = "com.motorola.actioncore.screenawareness.IGetChatHistory";

    void onChatHistory(String chatJson) throws RemoteException;

    abstract class Stub extends Binder implements IGetChatHistory {
        static final int TRANSACTION_onChatHistory = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Within the same process, queryLocalInterface finds the Stub itself and calls go straight
         * to it; otherwise a Proxy wraps the remote binder.
         */
        public static IGetChatHistory asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IGetChatHistory ? (IGetChatHistory) local : new Proxy(binder);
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
            if (code == TRANSACTION_onChatHistory) {
                // enforceInterface throws SecurityException when the token does not match
                // DESCRIPTOR, so a parcel written for another interface never reaches
                // onChatHistory.
                data.enforceInterface(DESCRIPTOR);
                onChatHistory(data.readString());
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IGetChatHistory {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onChatHistory(String chatJson) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(chatJson);
                    // FLAG_ONEWAY with no reply parcel: transact returns without waiting, and
                    // nothing the receiver throws comes back here.
                    remote.transact(TRANSACTION_onChatHistory, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
