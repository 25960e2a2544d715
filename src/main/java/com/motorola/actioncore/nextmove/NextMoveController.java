/*
 * Keeps a single process-wide connection to the next-move service and forwards client requests to
 * it. doBind starts a bind by action to the service package and arms a 5-second timeout. The
 * ServiceConnection callbacks only record the binder and post messages. The main-looper Handler
 * turns each message into a call on the one registered listener and, for every outcome except a
 * successful connect, into doUnbind. mConnection is the lock for mService, mBinding and the
 * listener. The request methods return 0 when no service is held or the remote call fails, so 0 is
 * their failure value.
 */
package com.motorola.actioncore.nextmove;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.util.Objects;

public class NextMoveController {
    private static final String TAG = "NextMoveController";
    private static final boolean DBG = true;
    /**
     * Volatile so that the unlocked first check in getNextMoveController sees a fully constructed
     * instance.
     */
    private static volatile NextMoveController sInstance = null;

    private static final String NEXT_MOVE_SERVICE_PKG = "com.motorola.actioncore";
    private static final String NEXT_MOVE_SERVICE_ACTION =
            "com.motorola.actioncore.nextmove";

    private final Context mContext;
    /**
     * True from a successful bindService call until the connection arrives or doUnbind runs; while
     * it is true, doBind returns without binding again.
     */
    private boolean mBinding = false;
    private INextMoveController mService;
    /**
     * Only one listener is kept, and each doBind replaces it, so events go to the most recent
     * caller.
     */
    private NextMoveCallbackListener mNextMoveServiceListener;

    private static final int MESSAGE_ACTIVE_NEXT_MOVE_SERVICE_CONNECTED = 100;
    private static final int MESSAGE_ACTIVE_NEXT_MOVE_SERVICE_DISCONNECTED = 101;
    private static final int MESSAGE_ACTIVE_NEXT_MOVE_SERVICE_BINDING_DIED = 102;
    private static final int MESSAGE_ACTIVE_NEXT_MOVE_SERVICE_NULL_BINDING = 103;
    private static final int MESSAGE_TIMEOUT_BIND = 104;
    private static final int MESSAGE_BIND_FAILED = 105;

    private static final int TIMEOUT_BIND_MS = 5000; // 5s

    public static final int FAILURE_REASON_BIND_TIMEOUT = 0;
    public static final int FAILURE_REASON_BIND_FAILED = 1;

    /**
     * Bound to the main looper, so every listener callback runs on the main thread, in the order
     * the messages were posted.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ACTIVE_NEXT_MOVE_SERVICE_CONNECTED:
                    // Removing the pending timeout stops a late MESSAGE_TIMEOUT_BIND from
                    // reporting a failure and unbinding a live connection.
                    mHandler.removeMessages(MESSAGE_TIMEOUT_BIND);
                    notifyServiceConnected();
                    break;
                case MESSAGE_ACTIVE_NEXT_MOVE_SERVICE_DISCONNECTED:
                    // doUnbind then releases the binding, so no reconnect follows on its own and a
                    // new doBind is needed.
                    notifyServiceDisconnected();
                    doUnbind();
                    break;
                case MESSAGE_ACTIVE_NEXT_MOVE_SERVICE_BINDING_DIED:
                    // A binding that dies or comes back null before connecting ends the attempt,
                    // so its timeout must not report a second failure.
                    mHandler.removeMessages(MESSAGE_TIMEOUT_BIND);
                    notifyServiceBinderDied();
                    doUnbind();
                    break;
                case MESSAGE_ACTIVE_NEXT_MOVE_SERVICE_NULL_BINDING:
                    mHandler.removeMessages(MESSAGE_TIMEOUT_BIND);
                    notifyServiceNullBinding();
                    doUnbind();
                    break;
                case MESSAGE_TIMEOUT_BIND:
                    // doUnbind releases the pending bind and clears mBinding, which lets a later
                    // doBind try again, because that flag otherwise makes doBind return early.
                    notifyServiceBinderFailed(FAILURE_REASON_BIND_TIMEOUT);
                    doUnbind();
                    break;
                case MESSAGE_BIND_FAILED:
                    notifyServiceBinderFailed(FAILURE_REASON_BIND_FAILED);
                    doUnbind();
                    break;
                default:
                    break;
            }
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (DBG) Log.d(TAG, "Proxy object connected");
            try {
                synchronized (mConnection) {
                    // mBinding and mService change together under the lock, so doBind and doUnbind
                    // never see a pending bind alongside a held service.
                    mBinding = false;
                    mService = INextMoveController.Stub.asInterface(binder);
                }
                // The listener is told from the handler, which also cancels the timeout before
                // notifying.
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_ACTIVE_NEXT_MOVE_SERVICE_CONNECTED));
            } catch (Exception e) {
                Log.e(TAG, "Unable to get NextMoveController", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "Proxy object disconnected");
            try {
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_ACTIVE_NEXT_MOVE_SERVICE_DISCONNECTED));
            } catch (Exception e) {
                Log.e(TAG, "Unable to release NextMoveController", e);
            }
        }

        @Override
        public void onBindingDied(ComponentName name) {
            if (DBG) Log.d(TAG, "Proxy onBindingDied");
            try {
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_ACTIVE_NEXT_MOVE_SERVICE_BINDING_DIED));
            } catch (Exception e) {
                Log.e(TAG, "Unable to release NextMoveController", e);
            }
        }

        @Override
        public void onNullBinding(ComponentName name) {
            if (DBG) Log.d(TAG, "Proxy onNullBinding");
            try {
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_ACTIVE_NEXT_MOVE_SERVICE_NULL_BINDING));
            } catch (Exception e) {
                Log.e(TAG, "Unable to release NextMoveController", e);
            }
        }
    };

    private NextMoveController(Context c) {
        mContext = c;
    }

    /**
     * Lazy singleton with a double check. Only the application context is stored, and the context
     * passed on any later call is ignored.
     */
    public static NextMoveController getNextMoveController(Context context) {
        if (sInstance != null) {
            return sInstance;
        }
        synchronized (NextMoveController.class) {
            if (sInstance == null) {
                sInstance = new NextMoveController(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    public void doBind(NextMoveCallbackListener nextMoveServiceListener) {
        // A listener is required because every handler branch calls it without a null check.
        Objects.requireNonNull(nextMoveServiceListener);
        synchronized (mConnection) {
            // The listener is stored even when a service is already held. In that case nothing
            // else happens, and no new connected event is sent.
            mNextMoveServiceListener = nextMoveServiceListener;
            if (mService == null) {
                Log.d(TAG, "doBind");
                if (mBinding) {
                    Log.d(TAG, "Already binding to service");
                    return;
                }
                try {
                    final Intent intent = new Intent(NEXT_MOVE_SERVICE_ACTION);
                    intent.setPackage(NEXT_MOVE_SERVICE_PKG);
                    // Example: if no callback arrives within 5000 ms, the handler calls
                    // onBindFailed(FAILURE_REASON_BIND_TIMEOUT), that is 0, and then doUnbind.
                    final Message msg = mHandler.obtainMessage(MESSAGE_TIMEOUT_BIND);
                    mHandler.sendMessageDelayed(msg, TIMEOUT_BIND_MS);
                    // When bindService returns false, the connection is released, the timeout is
                    // cancelled and the failure is still reported through the handler, so the
                    // listener hears it on the main thread.
                    if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
                        Log.e(TAG, "Fail to bind service");
                        mHandler.removeMessages(MESSAGE_TIMEOUT_BIND);
                        mHandler.obtainMessage(MESSAGE_BIND_FAILED).sendToTarget();
                        mContext.unbindService(mConnection);
                    } else {
                        mBinding = true;
                        Log.d(TAG, "Binding service...");
                    }
                } catch (Exception e) {
                    // An exception from bindService is only logged. The timeout stays armed and
                    // mBinding stays false, so after 5 seconds the listener receives
                    // FAILURE_REASON_BIND_TIMEOUT.
                    Log.e(TAG, "Unable to bind NextMoveController", e);
                }
            }
        }
    }

    /**
     * Unbinds when a service is held or a bind is pending. Clearing mService makes every request
     * method return 0 until the next connection.
     */
    public void doUnbind() {
        synchronized (mConnection) {
            Log.d(TAG, "Unbinding service...");
            // With neither a service nor a pending bind there is nothing to release, so repeated
            // calls do nothing.
            if (mService != null || mBinding) {
                try {
                    mContext.unbindService(mConnection);
                } catch (Exception e) {
                    Log.e(TAG, "Unable to unbind NextMoveController", e);
                } finally {
                    // Reset in finally so that even a failed unbindService leaves the object ready
                    // for a new doBind.
                    mService = null;
                    mBinding = false;
                }
            }
        }
    }

    public long exploreNextMove(String paramJson, NextMoveHelperCallback callback) {
        // mService is read once into a local, so a concurrent doUnbind cannot null it between the
        // check and the call.
        INextMoveController service = mService;
        if (service == null) {
            Log.e(TAG, "searchForNextMove: Service is null");
            return 0;
        }
        try {
            if (DBG)
                Log.d(TAG, "searchForNextMove paramJson=" + paramJson +
                        " parameter=" + paramJson + " callback=" + callback);
            // callback must be non-null because getNextMoveCallback is called on it. Only
            // RemoteException is caught, and it turns into 0.
            return service.searchForNextMove(paramJson, callback.getNextMoveCallback());
        } catch (RemoteException e) {
            Log.e(TAG, "searchForNextMove error", e);
            return 0;
        }
    }

    public void cancelExploreRequest(long jobId, Bundle extras) {
        INextMoveController service = mService;
        if (service == null) {
            Log.e(TAG, "cancelExploreRequest: Service is null");
            return;
        }
        try {
            if (DBG) Log.d(TAG, "cancelExploreRequest jobId=" + jobId + " extras=" + extras);
            // Nothing is returned; a missing service or a remote failure is only logged.
            service.cancelExploreRequest(jobId, extras);
        } catch (RemoteException e) {
            Log.e(TAG, "cancelExploreRequest error", e);
        }
    }

    /**
     * Same pattern as exploreNextMove: the service's value, or 0 when no service is held or on
     * RemoteException.
     */
    public long getHeroActions(String paramJson, NextMoveHelperCallback callback) {
        INextMoveController service = mService;
        if (service == null) {
            Log.e(TAG, "getHeroActions: Service is null");
            return 0;
        }
        try {
            if (DBG)
                Log.d(TAG, "getHeroActions paramJson=" + paramJson +
                        " parameter=" + paramJson + " callback=" + callback);
            return service.getHeroActions(paramJson, callback.getNextMoveCallback());
        } catch (RemoteException e) {
            Log.e(TAG, "getHeroActions error", e);
            return 0;
        }
    }

    public long getSuggestionActions(String paramJson, NextMoveHelperCallback callback) {
        INextMoveController service = mService;
        if (service == null) {
            Log.e(TAG, "getSuggestionActions: Service is null");
            return 0;
        }
        try {
            if (DBG)
                Log.d(TAG, "getSuggestionActions paramJson=" + paramJson +
                        " parameter=" + paramJson + " callback=" + callback);
            return service.getSuggestionActions(paramJson, callback.getNextMoveCallback());
        } catch (RemoteException e) {
            Log.e(TAG, "getSuggestionActions error", e);
            return 0;
        }
    }

    public long getActionParams(String paramJson, String subActionName,
                                String actionName, NextMoveHelperCallback callback) {
        INextMoveController service = mService;
        if (service == null) {
            Log.e(TAG, "getActionParams: Service is null");
            return 0;
        }
        try {
            if (DBG)
                Log.d(TAG, "getActionParams action=" + actionName +
                        " parameter=" + actionName + " callback=" + callback);
            // The arguments keep the order param, subActionName, actionName, which is the order
            // the Stub reads them back.
            return service.getActionParams(paramJson, subActionName,
                    actionName, callback.getNextMoveCallback());
        } catch (RemoteException e) {
            Log.e(TAG, "getActionParams error", e);
            return 0;
        }
    }

    public long getScreenParam(String prompt, Bundle screenInfo, NextMoveHelperCallback callback) {
        INextMoveController service = mService;
        if (service == null) {
            Log.e(TAG, "searchForNextMove: Service is null");
            return 0;
        }
        try {
            if (DBG)
                Log.d(TAG, "searchForNextMove prompt=" + prompt +
                        " extras=" + screenInfo + " callback=" + callback);
            // screenInfo may be null; it crosses the binder as a presence flag and arrives as
            // null.
            return service.getScreenParam(prompt, screenInfo, callback.getNextMoveCallback());
        } catch (RemoteException e) {
            Log.e(TAG, "searchForNextMove error", e);
            return 0;
        }
    }

    /**
     * Each notify method holds mConnection while the listener runs, so doBind cannot swap the
     * listener mid-call. A slow listener also delays doBind and doUnbind on other threads.
     */
    private void notifyServiceConnected() {
        synchronized (mConnection) {
            mNextMoveServiceListener.onServiceConnected();
        }
    }

    private void notifyServiceDisconnected() {
        synchronized (mConnection) {
            mNextMoveServiceListener.onServiceDisconnected();
        }
    }

    private void notifyServiceBinderFailed(int reason) {
        synchronized (mConnection) {
            mNextMoveServiceListener.onBindFailed(reason);
        }
    }

    private void notifyServiceBinderDied() {
        synchronized (mConnection) {
            mNextMoveServiceListener.onBindingDied();
        }
    }

    private void notifyServiceNullBinding() {
        synchronized (mConnection) {
            mNextMoveServiceListener.onNullBinding();
        }
    }
}
