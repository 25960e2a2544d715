/*
 * Binder interface of the action core service, written out by hand. Stub decodes transactions on
 * the service side, and Proxy encodes the same calls on the client side, so both must agree on
 * codes and parcel layout. asInterface returns the object itself when the binder lives in this
 * process, which skips parceling, and a Proxy otherwise. Every reply starts with the exception
 * header that writeNoException writes and readException reads, followed by the result. The two
 * state-callback methods take raw binders, which StateCallback.notify calls later.
 */
package com.motorola.actioncore.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * The action core service: lists the app actions of its controllers, invokes one, and tells
 * registered state callbacks when the actions are ready. Actions and parameters travel with their
 * class names, so each kind arrives as itself.
 */
public interface IActionCoreManager extends IInterface {
    String DESCRIPTOR = "com.motorola.actioncore.api.IActionCoreManager";

    boolean isActionsReady() throws RemoteException;

    List<AppActionData> getAppActions() throws RemoteException;

    int invokeAppAction(AppActionData action, InvokeParameterData parameter, IInvokeCallback callback) throws RemoteException;

    void registerStateCallback(IBinder callback) throws RemoteException;

    void unregisterStateCallback(IBinder callback) throws RemoteException;

    abstract class Stub extends Binder implements IActionCoreManager {
        /**
         * Codes are consecutive from FIRST_CALL_TRANSACTION with unregisterStateCallback last.
         * onTransact's range check and the switch default depend on this order, so a new call
         * needs the next code and an updated range.
         */
        static final int TRANSACTION_isActionsReady = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getAppActions = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_invokeAppAction = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_registerStateCallback = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_unregisterStateCallback = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface finds it for callers
            // in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IActionCoreManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IActionCoreManager ? (IActionCoreManager) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                // Answers Binder's interface query with this interface's descriptor.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the range go to Binder's default handling, so the switch default below
            // can only be unregisterStateCallback.
            if (code < TRANSACTION_isActionsReady || code > TRANSACTION_unregisterStateCallback) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException unless the caller wrote this DESCRIPTOR with
            // writeInterfaceToken.
            data.enforceInterface(DESCRIPTOR);
            // writeParcelable stores each object's class name, and this loader is used to recreate
            // the object. That way each subclass of AppActionData or InvokeParameterData arrives
            // as itself.
            ClassLoader loader = getClass().getClassLoader();
            switch (code) {
                case TRANSACTION_isActionsReady:
                    boolean ready = isActionsReady();
                    reply.writeNoException();
                    // The boolean travels as an int, 1 or 0; the proxy treats any non-zero value
                    // as true.
                    reply.writeInt(ready ? 1 : 0);
                    break;
                case TRANSACTION_getAppActions:
                    List<AppActionData> actions = getAppActions();
                    reply.writeNoException();
                    // Writes the count, then each action with its class name; the proxy reads the
                    // same count, so 0 gives an empty list.
                    reply.writeInt(actions.size());
                    for (AppActionData action : actions) {
                        reply.writeParcelable(action, 0);
                    }
                    break;
                case TRANSACTION_invokeAppAction:
                    int result = invokeAppAction(data.readParcelable(loader, AppActionData.class),
                            data.readParcelable(loader, InvokeParameterData.class),
                            IInvokeCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                case TRANSACTION_registerStateCallback:
                    registerStateCallback(data.readStrongBinder());
                    reply.writeNoException();
                    break;
                default:
                    unregisterStateCallback(data.readStrongBinder());
                    reply.writeNoException();
            }
            return true;
        }

        private static class Proxy implements IActionCoreManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Sends a call written by [writer] and returns its reply, which the caller recycles. */
            private Parcel call(int code, ParcelWriter writer) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must come first; Stub's enforceInterface checks it before reading
                    // any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    writer.write(data);
                    remote.transact(code, data, reply, 0);
                    // If the service wrote an exception into the reply header, it is thrown again
                    // here in the caller.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public boolean isActionsReady() throws RemoteException {
                // No arguments, so the writer adds nothing after the token.
                Parcel reply = call(TRANSACTION_isActionsReady, data -> { });
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public List<AppActionData> getAppActions() throws RemoteException {
                Parcel reply = call(TRANSACTION_getAppActions, data -> { });
                try {
                    int size = reply.readInt();
                    List<AppActionData> actions = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        // Each element is read with its stored class name, mirroring the loop in
                        // onTransact.
                        actions.add(reply.readParcelable(getClass().getClassLoader(), AppActionData.class));
                    }
                    return actions;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int invokeAppAction(AppActionData action, InvokeParameterData parameter, IInvokeCallback callback) throws RemoteException {
                Parcel reply = call(TRANSACTION_invokeAppAction, data -> {
                    data.writeParcelable(action, 0);
                    data.writeParcelable(parameter, 0);
                    // A null callback is sent as a null binder, which Stub turns back into null.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                });
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void registerStateCallback(IBinder callback) throws RemoteException {
                // The reply holds only the exception header, so it is recycled at once.
                call(TRANSACTION_registerStateCallback, data -> data.writeStrongBinder(callback)).recycle();
            }

            @Override
            public void unregisterStateCallback(IBinder callback) throws RemoteException {
                call(TRANSACTION_unregisterStateCallback, data -> data.writeStrongBinder(callback)).recycle();
            }
        }

        private interface ParcelWriter {
            void write(Parcel data);
        }
    }
}
