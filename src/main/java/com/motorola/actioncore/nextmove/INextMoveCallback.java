/*
 * Defines a one-way Binder interface that carries a single string to another process. A sender
 * calls callbackRequestFunction on a Proxy, which writes the descriptor token and the string into
 * a Parcel and sends transaction 1. The receiving Stub checks the token in onTransact, reads the
 * string back and calls its own callbackRequestFunction. asInterface hands in-process callers the
 * local object, so they skip marshalling.
 */
package com.motorola.actioncore.nextmove;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INextMoveCallback extends IInterface {
    public static final String DESCRIPTOR = "com.motorola.actioncore.nextmove.INextMoveCallback";

    void callbackRequestFunction(String functionString) throws RemoteException;

    abstract class Stub extends Binder implements INextMoveCallback {
        static final int TRANSACTION_callbackRequestFunction = 1;

        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            attachInterface(this, INextMoveCallback.DESCRIPTOR);
        }

        public static INextMoveCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface(INextMoveCallback.DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof INextMoveCallback)) {
                return new Proxy(binder);
            }
            return (INextMoveCallback) queryLocalInterface;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 through 16777215 are the user-call range. For these, enforceInterface throws
            // unless the parcel starts with this DESCRIPTOR, so a parcel built for another
            // interface is rejected before any read.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(INextMoveCallback.DESCRIPTOR);
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(INextMoveCallback.DESCRIPTOR);
                return true;
            } else if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // Nothing is written to reply because the Proxy sends this call one-way.
                callbackRequestFunction(data.readString());
                return true;
            }
        }

        private static class Proxy implements INextMoveCallback {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return INextMoveCallback.DESCRIPTOR;
            }

            public void callbackRequestFunction(String functionString) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INextMoveCallback.DESCRIPTOR);
                    data.writeString(functionString);
                    // Flag 1 is FLAG_ONEWAY, so transact returns without waiting for the receiver
                    // and passes no reply parcel. An exception thrown by the receiver does not
                    // come back to this caller.
                    this.mRemote.transact(1, data, (Parcel) null, 1);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    class Default implements INextMoveCallback {
        public IBinder asBinder() {
            return null;
        }

        public void callbackRequestFunction(String functionString) throws RemoteException {
        }
    }
}
