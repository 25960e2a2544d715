/*
 * Keeps one client per application context; it binds the action core service by explicit class
 * name and forwards queries and invocations over binder. doBind starts the bind and arms a
 * five-second timeout. The ServiceConnection below clears the timeout, stores the service, and
 * passes each outcome to the registered callbacks as a post to the handler. mService and mBinding
 * are changed under the mConnection lock. The query methods read mService once and map "not
 * connected" and remote failures to empty, false or -1 instead of throwing.
 */
package com.motorola.actioncore.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Client of the action core service: binds it, lists the app actions of its controllers, invokes
 * one, and registers callbacks for the actions' state. The connection callbacks run on the handler
 * given to getInstance, or on the main thread.
 */
public class ActionCoreManager {
    private static final String TAG = "ActionCoreManager";
    private static volatile ActionCoreManager sInstance = null;

    private static final String SERVICE_PKG = "com.motorola.actioncore";
    private static final String SERVICE_CLASS = "com.motorola.actioncore.server.ActionCoreManagerService";
    /**
     * Delay after doBind before onBindFailed(FAILURE_REASON_BIND_TIMEOUT) is posted, unless
     * onServiceConnected or onNullBinding removes it first.
     */
    private static final int TIMEOUT_BIND_MS = 5000;

    /**
     * Codes passed to onBindFailed: 0 when the bind timed out, 1 when bindService returned false.
     */
    public static final int FAILURE_REASON_BIND_TIMEOUT = 0;
    public static final int FAILURE_REASON_BIND_FAILED = 1;

    /** Told how the connection to the action core service goes. */
    public interface ServiceConnectionCallbacks {
        void onServiceConnected(IActionCoreManager service);

        void onServiceDisconnected(ComponentName component);

        void onBindFailed(int returnCode);

        void onBindingDied();

        void onNullBinding();
    }

    private final Context mContext;
    private final Handler mHandler;
    private IActionCoreManager mService;
    /**
     * Holds only the callbacks of the latest doBind call; earlier callers stop hearing events.
     */
    private ServiceConnectionCallbacks mCallbacks;
    /**
     * True from a successful bindService until the service connects, the timeout fires or doUnbind
     * runs; while it is true, doBind does not bind again.
     */
    private boolean mBinding = false;

    private final Runnable mBindTimeout = () -> {
        // Clearing the flag lets a later doBind start a fresh bind.
        mBinding = false;
        tell(callbacks -> callbacks.onBindFailed(FAILURE_REASON_BIND_TIMEOUT));
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // When the service runs in this process, asInterface returns its local stub; otherwise
            // it returns a proxy.
            IActionCoreManager service = IActionCoreManager.Stub.asInterface(binder);
            synchronized (mConnection) {
                mBinding = false;
                mService = service;
            }
            // Removing the timeout keeps onBindFailed from following a successful connection.
            mHandler.removeCallbacks(mBindTimeout);
            tell(callbacks -> callbacks.onServiceConnected(service));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (mConnection) {
                // Until a reconnect, every query returns its not-connected value.
                mService = null;
            }
            tell(callbacks -> callbacks.onServiceDisconnected(name));
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // doUnbind clears mService and mBinding, so a later doBind binds anew.
            doUnbind();
            tell(ServiceConnectionCallbacks::onBindingDied);
        }

        @Override
        public void onNullBinding(ComponentName name) {
            mHandler.removeCallbacks(mBindTimeout);
            doUnbind();
            tell(ServiceConnectionCallbacks::onNullBinding);
        }
    };

    private interface Notification {
        void send(ServiceConnectionCallbacks callbacks);
    }

    private ActionCoreManager(Context context, Handler handler) {
        mContext = context;
        mHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    /** The client of the application [context] belongs to. */
    public static ActionCoreManager getInstance(Context context, Handler handler) {
        synchronized (ActionCoreManager.class) {
            // A different application context replaces the instance. While the context matches,
            // the handler of later calls is ignored, so the first caller's handler stays in use.
            if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
                sInstance = new ActionCoreManager(context.getApplicationContext(), handler);
            }
            return sInstance;
        }
    }

    private void tell(Notification notification) {
        // Captures the callbacks when the event happens, so the post reaches the callbacks current
        // at that moment; nothing is posted when none are set.
        ServiceConnectionCallbacks callbacks = mCallbacks;
        if (callbacks != null) {
            mHandler.post(() -> notification.send(callbacks));
        }
    }

    public void doBind(ServiceConnectionCallbacks callbacks) {
        Objects.requireNonNull(callbacks);
        synchronized (mConnection) {
            mCallbacks = callbacks;
            // Already connected: the new callbacks hear onServiceConnected through a post, without
            // rebinding.
            if (mService != null) {
                IActionCoreManager service = mService;
                tell(c -> c.onServiceConnected(service));
                return;
            }
            // A bind is in progress; the new callbacks still receive its outcome, because tell
            // reads mCallbacks when the outcome arrives.
            if (mBinding) {
                return;
            }
            Intent intent = new Intent().setClassName(SERVICE_PKG, SERVICE_CLASS);
            // The timeout is armed before bindService so it exists before onServiceConnected tries
            // to remove it.
            mHandler.postDelayed(mBindTimeout, TIMEOUT_BIND_MS);
            if (mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
                mBinding = true;
            } else {
                Log.e(TAG, "Fail to bind service");
                mHandler.removeCallbacks(mBindTimeout);
                mContext.unbindService(mConnection);
                tell(c -> c.onBindFailed(FAILURE_REASON_BIND_FAILED));
            }
        }
    }

    public void doUnbind() {
        synchronized (mConnection) {
            // unbindService runs only when something is bound or binding; any exception it throws
            // is logged and swallowed.
            if (mService != null || mBinding) {
                try {
                    mContext.unbindService(mConnection);
                } catch (Exception e) {
                    Log.e(TAG, "Unable to unbind", e);
                }
            }
            mService = null;
            mBinding = false;
        }
    }

    public boolean isActionsReady() {
        // Reading the field once means a disconnect between the null check and the call cannot
        // turn it into a null dereference.
        IActionCoreManager service = mService;
        try {
            return service != null && service.isActionsReady();
        } catch (RemoteException e) {
            Log.e(TAG, "isActionsReady", e);
            return false;
        }
    }

    public void registerStateCallback(StateCallback callback) {
        IActionCoreManager service = mService;
        if (service == null || callback == null) {
            return;
        }
        try {
            service.registerStateCallback(callback);
        } catch (RemoteException e) {
            Log.e(TAG, "registerStateCallback", e);
        }
    }

    public void unregisterStateCallback(StateCallback callback) {
        IActionCoreManager service = mService;
        if (service == null || callback == null) {
            return;
        }
        try {
            service.unregisterStateCallback(callback);
        } catch (RemoteException e) {
            Log.e(TAG, "unregisterStateCallback", e);
        }
    }

    /** The app actions of all controllers; empty while not connected. */
    public List<AppActionData> getAppActions() {
        IActionCoreManager service = mService;
        try {
            // An empty list stands for both "not connected" and "remote call failed".
            return service != null ? service.getAppActions() : Collections.emptyList();
        } catch (RemoteException e) {
            Log.e(TAG, "getAppActions", e);
            return Collections.emptyList();
        }
    }

    /**
     * Runs [action] with [parameter]; its result comes to [callback]. Returns the controller's
     * code (0 when started), or -1 when not connected.
     */
    public int invokeAppAction(AppActionData action, InvokeParameterData parameter, IInvokeCallback callback) {
        IActionCoreManager service = mService;
        try {
            // -1 separates "not connected" or "remote failure" from the codes the controller
            // returns.
            return service != null ? service.invokeAppAction(action, parameter, callback) : -1;
        } catch (RemoteException e) {
            Log.e(TAG, "invokeAppAction", e);
            return -1;
        }
    }
}
