package com.motorola.actioncore.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told when the state of the app actions changes; state 1 means they are ready. It is a binder
 * itself, so that the action core service can tell it from another process.
 */
public class StateCallback extends Binder {
    public static final int STATE_READY = 1;
    private static final String DESCRIPTOR = "com.motorola.actioncore.api.StateCallback";
    private static final int TRANSACTION_onStateChanged = IBinder.FIRST_CALL_TRANSACTION;

    public void onStateChanged(int newState) {
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == TRANSACTION_onStateChanged) {
            data.enforceInterface(DESCRIPTOR);
            onStateChanged(data.readInt());
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }

    /**
     * Tells the callback behind [binder] the new state, directly when it lives in this process.
     */
    public static void notify(IBinder binder, int newState) throws RemoteException {
        if (binder instanceof StateCallback) {
            ((StateCallback) binder).onStateChanged(newState);
            return;
        }
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(newState);
            binder.transact(TRANSACTION_onStateChanged, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
