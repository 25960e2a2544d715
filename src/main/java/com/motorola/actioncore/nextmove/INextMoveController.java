/*
 * Defines the Binder contract a client uses to ask a remote service for next-move searches, screen
 * parameters, hero and suggestion actions and action parameters, and to cancel a request by job
 * id. Every request method except the cancel also hands the service an INextMoveCallback binder
 * and gets back a long. On the client side, Proxy writes the descriptor token, then each argument
 * in declaration order, sends a numbered transaction and reads an exception marker followed by the
 * long. On the service side, Stub.onTransact checks the token and routes the code to a helper that
 * reads the arguments in that same order. Proxy's write order must match each helper's read order,
 * and the transaction numbers must match on both sides.
 */
package com.motorola.actioncore.nextmove;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface INextMoveController extends IInterface {
    public static final String DESCRIPTOR = "com.motorola.actioncore.nextmove.INextMoveController";

    public void cancelExploreRequest(long jobId, Bundle extras) throws RemoteException;
    public long getActionParams(String param, String subActionName, String actionName, INextMoveCallback callback) throws RemoteException;
    public long getHeroActions(String functionName, INextMoveCallback callback) throws RemoteException;
    public long getScreenParam(String prompt, Bundle screenInfo, INextMoveCallback callback) throws RemoteException;
    public long getSuggestionActions(String functionName, INextMoveCallback callback) throws RemoteException;
    public long searchForNextMove(String prompt, INextMoveCallback callback) throws RemoteException;

    /**
     * Encodes a possibly null Parcelable as an int presence flag followed by its contents.
     * writeTypedObject writes 0 for null, or 1 and then the object; readTypedObject builds an
     * object only when the flag is non-zero. A null Bundle therefore travels as a single int 0 and
     * comes back as null.
     */
    public class _Parcel {
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0) {
                return (T) creator.createFromParcel(parcel);
            }
            return null;
        }

        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T parcelable, int flags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
                return;
            }
            parcel.writeInt(0);
        }
    }

    abstract class Stub extends Binder implements INextMoveController {
        /**
         * Proxy and onTransact share these numbers, and they do not follow declaration order:
         * searchForNextMove is 1 and getActionParams is 6. Changing one side alone would send a
         * call to the wrong method.
         */
        static final int TRANSACTION_cancelExploreRequest = 3;
        static final int TRANSACTION_getActionParams = 6;
        static final int TRANSACTION_getHeroActions = 4;
        static final int TRANSACTION_getScreenParam = 2;
        static final int TRANSACTION_getSuggestionActions = 5;
        static final int TRANSACTION_searchForNextMove = 1;

        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            attachInterface(this, INextMoveController.DESCRIPTOR);
        }

        /**
         * Returns the in-process object when the binder belongs to this process and implements the
         * interface; otherwise it wraps the binder in a Proxy. A null binder gives null.
         */
        public static INextMoveController asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(INextMoveController.DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof INextMoveController)) {
                return new Proxy(iBinder);
            }
            return (INextMoveController) queryLocalInterface;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // For user-call codes, enforceInterface throws unless the parcel begins with this
            // DESCRIPTOR, which lets the helpers read their arguments directly after it.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(INextMoveController.DESCRIPTOR);
            }
            // INTERFACE_TRANSACTION is the framework's descriptor query, answered here without
            // reaching any helper.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(INextMoveController.DESCRIPTOR);
                return true;
            }
            switch (code) {
                case 1:
                    return onTransact$searchForNextMove(data, reply);
                case 2:
                    return onTransact$getScreenParam(data, reply);
                case 3:
                    return onTransact$cancelExploreRequest(data, reply);
                case 4:
                    return onTransact$getHeroActions(data, reply);
                case 5:
                    return onTransact$getSuggestionActions(data, reply);
                case 6:
                    return onTransact$getActionParams(data, reply);
                default:
                    // Unknown codes go to Binder.onTransact, which handles its own system
                    // transactions and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private boolean onTransact$getActionParams(Parcel data, Parcel reply) throws RemoteException {
            // Reads param, subActionName and actionName in the order Proxy.getActionParams writes
            // them, then the callback binder; asInterface turns a null binder into a null
            // callback. writeNoException must come before the long because Proxy calls
            // readException before readLong.
            long actionParams = getActionParams(data.readString(), data.readString(), data.readString(), com.motorola.actioncore.nextmove.INextMoveCallback.Stub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            reply.writeLong(actionParams);
            return true;
        }

        private boolean onTransact$getSuggestionActions(Parcel data, Parcel reply) throws RemoteException {
            long suggestionActions = getSuggestionActions(data.readString(), com.motorola.actioncore.nextmove.INextMoveCallback.Stub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            reply.writeLong(suggestionActions);
            return true;
        }

        private boolean onTransact$getHeroActions(Parcel data, Parcel reply) throws RemoteException {
            long heroActions = getHeroActions(data.readString(), com.motorola.actioncore.nextmove.INextMoveCallback.Stub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            reply.writeLong(heroActions);
            return true;
        }

        private boolean onTransact$cancelExploreRequest(Parcel data, Parcel reply) throws RemoteException {
            // The cancel takes no callback and writes nothing after the exception marker, so the
            // reply holds only that marker.
            cancelExploreRequest(data.readLong(), (Bundle) _Parcel.readTypedObject(data, Bundle.CREATOR));
            reply.writeNoException();
            return true;
        }

        private boolean onTransact$getScreenParam(Parcel data, Parcel reply) throws RemoteException {
            // The Bundle sits between the prompt and the callback and is read with the _Parcel
            // presence flag. A null screenInfo therefore reaches getScreenParam as null.
            long screenParam = getScreenParam(data.readString(), (Bundle) _Parcel.readTypedObject(data, Bundle.CREATOR), com.motorola.actioncore.nextmove.INextMoveCallback.Stub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            reply.writeLong(screenParam);
            return true;
        }

        private boolean onTransact$searchForNextMove(Parcel data, Parcel reply) throws RemoteException {
            long searchForNextMove = searchForNextMove(data.readString(), com.motorola.actioncore.nextmove.INextMoveCallback.Stub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            reply.writeLong(searchForNextMove);
            return true;
        }

        /**
         * Client-side object that turns each call into a transact on the remote binder. Every call
         * here passes flags 0, so the calling thread blocks until the service replies.
         */
        private static class Proxy implements INextMoveController {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return INextMoveController.DESCRIPTOR;
            }

            public long searchForNextMove(String prompt, INextMoveCallback nextMoveCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INextMoveController.DESCRIPTOR);
                    data.writeString(prompt);
                    // writeStrongInterface writes the callback's binder, which the service can
                    // later use to call back into this process.
                    data.writeStrongInterface(nextMoveCallback);
                    this.mRemote.transact(1, data, reply, 0);
                    // readException rethrows any exception the service reported before the long is
                    // read. Both parcels are recycled in finally, even when transact or
                    // readException throws.
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public long getScreenParam(String prompt, Bundle bundle, INextMoveCallback nextMoveCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INextMoveController.DESCRIPTOR);
                    data.writeString(prompt);
                    // The presence flag lets a null bundle pass; 0 is handed to writeToParcel as
                    // its flags.
                    _Parcel.writeTypedObject(data, bundle, 0);
                    data.writeStrongInterface(nextMoveCallback);
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void cancelExploreRequest(long jobId, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INextMoveController.DESCRIPTOR);
                    data.writeLong(jobId);
                    _Parcel.writeTypedObject(data, bundle, 0);
                    // The call waits and checks for an exception like the others, but reads no
                    // value from the reply.
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public long getHeroActions(String functionName, INextMoveCallback nextMoveCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INextMoveController.DESCRIPTOR);
                    data.writeString(functionName);
                    data.writeStrongInterface(nextMoveCallback);
                    this.mRemote.transact(4, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public long getSuggestionActions(String functionName, INextMoveCallback nextMoveCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INextMoveController.DESCRIPTOR);
                    data.writeString(functionName);
                    data.writeStrongInterface(nextMoveCallback);
                    this.mRemote.transact(5, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public long getActionParams(String param, String subActionName, String actionName, INextMoveCallback nextMoveCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(INextMoveController.DESCRIPTOR);
                    data.writeString(param);
                    data.writeString(subActionName);
                    data.writeString(actionName);
                    data.writeStrongInterface(nextMoveCallback);
                    this.mRemote.transact(6, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * A no-op implementation: asBinder returns null, cancelExploreRequest does nothing and every
     * request method returns 0.
     */
    class Default implements INextMoveController {
        public IBinder asBinder() {
            return null;
        }

        public void cancelExploreRequest(long jobId, Bundle extras) throws RemoteException {
        }

        public long getActionParams(String param, String subActionName, String actionName, INextMoveCallback callback) throws RemoteException {
            return 0;
        }

        public long getHeroActions(String param, INextMoveCallback callback) throws RemoteException {
            return 0;
        }

        public long getScreenParam(String prompt, Bundle screenInfo, INextMoveCallback callback) throws RemoteException {
            return 0;
        }

        public long getSuggestionActions(String functionName, INextMoveCallback callback) throws RemoteException {
            return 0;
        }

        public long searchForNextMove(String prompt, INextMoveCallback callback) throws RemoteException {
            return 0;
        }
    }
}
