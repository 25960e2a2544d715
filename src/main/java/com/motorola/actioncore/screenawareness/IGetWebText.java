/*
 * Carries page text from a sender to a receiver across processes. Proxy writes the descriptor
 * token and the string and transacts one way; Stub checks the token and hands the string to
 * onWebText. Both sides share DESCRIPTOR and the single transaction code, which must agree.
 */
package com.motorola.actioncore.screenawareness;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-way callback that receives the text of the page on screen, one line per text.
 */
public interface IGetWebText extends IInterface {
    String DESCRIPTOR = "com.motorola.actioncore.screenawareness.IGetWebText";

    void onWebText(String text) throws RemoteException;

    abstract class Stub extends Binder implements IGetWebText {
        /**
         * The only call, so it takes the first user transaction code; any other code falls through
         * to Binder.onTransact.
         */
        static final int TRANSACTION_onWebText = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IGetWebText asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IGetWebText ? (IGetWebText) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                // INTERFACE_TRANSACTION asks for the descriptor, letting the remote side check
                // which interface this binder serves.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_onWebText) {
                data.enforceInterface(DESCRIPTOR);
                onWebText(data.readString());
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IGetWebText {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onWebText(String text) throws RemoteException {
                // No reply parcel is obtained, since a one-way call gets none.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(text);
                    remote.transact(TRANSACTION_onWebText, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The data parcel goes back to the pool whether or not transact throws.
                    data.recycle();
                }
            }
        }
    }
}
