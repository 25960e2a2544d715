/*
 * Binder contract for the screen awareness service, with nine calls. Proxy, used by a client in
 * another process, funnels each call through call(), which writes the descriptor token and the
 * arguments, transacts, waits, and then reads the result from the reply. Stub, extended by the
 * service, checks the token, dispatches on the transaction code and writes writeNoException before
 * any result. Both sides rely on the same transaction numbering and the same field order in each
 * parcel. Callback arguments travel as binders and are rebuilt on the service side through each
 * callback's own asInterface.
 */
package com.motorola.actioncore.screenawareness;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The screen awareness service: runs screen-helper functions (requests and answers zipped, see
 * DeflaterUtils), reads the chat or page on screen, finds the link of the media on screen, and
 * tells and opens the state of the app's accessibility service.
 */
public interface IMotoScreenAwareness extends IInterface {
    String DESCRIPTOR = "com.motorola.actioncore.screenawareness.IMotoScreenAwareness";

    int getRawDataFunctionVersion() throws RemoteException;

    void requestRawDataFunction(String zippedJson, IRawDataFunctionCallback callback) throws RemoteException;

    String getRawDataFunctionState() throws RemoteException;

    void openAccessibilityServiceDetailActivity() throws RemoteException;

    void getChatHistory(IGetChatHistory callback) throws RemoteException;

    void getWebText(IGetWebText callback) throws RemoteException;

    boolean isAccessibilityServiceInstalled() throws RemoteException;

    boolean isAccessibilityServiceEnabled() throws RemoteException;

    long tryGetUri(ITryGetUriCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IMotoScreenAwareness {
        /**
         * The nine codes run without gaps from FIRST_CALL_TRANSACTION to FIRST_CALL_TRANSACTION +
         * 8. onTransact's range check and its default case depend on that, so a new call must take
         * the next number and widen the range.
         */
        static final int TRANSACTION_getRawDataFunctionVersion = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_requestRawDataFunction = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getRawDataFunctionState = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_openAccessibilityServiceDetailActivity = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getChatHistory = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getWebText = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_isAccessibilityServiceInstalled = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_isAccessibilityServiceEnabled = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_tryGetUri = IBinder.FIRST_CALL_TRANSACTION + 8;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMotoScreenAwareness asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IMotoScreenAwareness ? (IMotoScreenAwareness) local : new Proxy(binder);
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
            // Codes outside the nine calls go to Binder.onTransact untouched, before any token
            // check.
            if (code < TRANSACTION_getRawDataFunctionVersion || code > TRANSACTION_tryGetUri) {
                return super.onTransact(code, data, reply, flags);
            }
            // Every one of the nine calls starts with the token; a parcel written for another
            // interface fails here with SecurityException.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getRawDataFunctionVersion:
                    int version = getRawDataFunctionVersion();
                    // writeNoException must come before the result, because Proxy's readException
                    // reads that header first and only then the value.
                    reply.writeNoException();
                    reply.writeInt(version);
                    break;
                case TRANSACTION_requestRawDataFunction:
                    // Arguments are read in the order Proxy wrote them, string then binder;
                    // swapping either side would misread the parcel. A null binder gives a null
                    // callback.
                    requestRawDataFunction(data.readString(), IRawDataFunctionCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_getRawDataFunctionState:
                    String state = getRawDataFunctionState();
                    reply.writeNoException();
                    reply.writeString(state);
                    break;
                case TRANSACTION_openAccessibilityServiceDetailActivity:
                    openAccessibilityServiceDetailActivity();
                    reply.writeNoException();
                    break;
                case TRANSACTION_getChatHistory:
                    getChatHistory(IGetChatHistory.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_getWebText:
                    getWebText(IGetWebText.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_isAccessibilityServiceInstalled:
                    boolean installed = isAccessibilityServiceInstalled();
                    reply.writeNoException();
                    // Booleans travel here as ints, 1 or 0; Proxy treats any nonzero value as
                    // true.
                    reply.writeInt(installed ? 1 : 0);
                    break;
                case TRANSACTION_isAccessibilityServiceEnabled:
                    boolean enabled = isAccessibilityServiceEnabled();
                    reply.writeNoException();
                    reply.writeInt(enabled ? 1 : 0);
                    break;
                // After the range check only TRANSACTION_tryGetUri reaches default, so this case
                // needs no label. A tenth call added inside the range would land here unless it
                // gets its own case.
                default:
                    long timeout = tryGetUri(ITryGetUriCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    // Unlike the other calls, tryGetUri both hands over a callback and returns a
                    // value: a long that Proxy reads with readLong.
                    reply.writeLong(timeout);
            }
            // Every code within the range is handled by one of the cases, so true is returned for
            // all of them.
            return true;
        }

        private static class Proxy implements IMotoScreenAwareness {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Lets each proxy method supply only its own arguments; call() writes the token before
             * them and transacts after.
             */
            private interface Writer {
                void write(Parcel data);
            }

            /** Sends a call written by [writer] and returns its reply, which the caller recycles. */
            private Parcel call(int code, Writer writer) throws RemoteException {
                // On success the reply is owned by the caller. On failure it is recycled below
                // before the exception is rethrown. The data parcel is recycled in every case.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writer.write(data);
                    // Flag 0 makes this a blocking two-way call, so the reply holds the service's
                    // answer when transact returns.
                    remote.transact(code, data, reply, 0);
                    // readException throws the exception the service wrote in place of
                    // writeNoException, so a failure on the service side surfaces here and reaches
                    // the catch below.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            /**
             * A null callback is sent as a null binder, which the Stub turns back into a null
             * callback through asInterface.
             */
            private static IBinder binder(IInterface callback) {
                return callback != null ? callback.asBinder() : null;
            }

            @Override
            public int getRawDataFunctionVersion() throws RemoteException {
                // Calls without arguments pass an empty writer; the parcel then holds only the
                // token.
                Parcel reply = call(TRANSACTION_getRawDataFunctionVersion, data -> { });
                int version = reply.readInt();
                reply.recycle();
                return version;
            }

            @Override
            public void requestRawDataFunction(String zippedJson, IRawDataFunctionCallback callback) throws RemoteException {
                // Even with no value to read, the reply is recycled, because call() hands it over
                // to the caller.
                call(TRANSACTION_requestRawDataFunction, data -> {
                    data.writeString(zippedJson);
                    data.writeStrongBinder(binder(callback));
                }).recycle();
            }

            @Override
            public String getRawDataFunctionState() throws RemoteException {
                Parcel reply = call(TRANSACTION_getRawDataFunctionState, data -> { });
                String state = reply.readString();
                reply.recycle();
                return state;
            }

            @Override
            public void openAccessibilityServiceDetailActivity() throws RemoteException {
                call(TRANSACTION_openAccessibilityServiceDetailActivity, data -> { }).recycle();
            }

            @Override
            public void getChatHistory(IGetChatHistory callback) throws RemoteException {
                call(TRANSACTION_getChatHistory, data -> data.writeStrongBinder(binder(callback))).recycle();
            }

            @Override
            public void getWebText(IGetWebText callback) throws RemoteException {
                call(TRANSACTION_getWebText, data -> data.writeStrongBinder(binder(callback))).recycle();
            }

            @Override
            public boolean isAccessibilityServiceInstalled() throws RemoteException {
                Parcel reply = call(TRANSACTION_isAccessibilityServiceInstalled, data -> { });
                // Any nonzero int reads as true, matching the 1 or 0 the Stub writes.
                boolean installed = reply.readInt() != 0;
                reply.recycle();
                return installed;
            }

            @Override
            public boolean isAccessibilityServiceEnabled() throws RemoteException {
                Parcel reply = call(TRANSACTION_isAccessibilityServiceEnabled, data -> { });
                boolean enabled = reply.readInt() != 0;
                reply.recycle();
                return enabled;
            }

            @Override
            public long tryGetUri(ITryGetUriCallback callback) throws RemoteException {
                // The callback binder goes out with the request, and the service's long comes back
                // synchronously in the reply.
                Parcel reply = call(TRANSACTION_tryGetUri, data -> data.writeStrongBinder(binder(callback)));
                long timeout = reply.readLong();
                reply.recycle();
                return timeout;
            }
        }
    }
}
