/*
 * Manages one process-wide client connection to a bound service in the com.motorola.actioncore
 * package and forwards requests to it. doBind starts an asynchronous bind with a 5000 ms timeout.
 * The ServiceConnection callbacks record the service and its raw-function version, then post
 * messages to a main-looper Handler, which cancels the timeout, reports the outcome to the single
 * registered listener, and unbinds on disconnect, death, null binding, timeout or refused bind.
 * The mConnection object is the lock for mService, mBinding, the listener and the version. The
 * request methods call mService directly, so they need a completed connection, and a static helper
 * writes an intent description into a builder.
 */
package com.motorola.actioncore.screenawareness;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.ArraySet;
import android.util.Log;

import java.util.List;
import java.util.Objects;

/**
 * This class allows access to the screen awareness manager.
 */
public class MotoScreenAwareness {

    private static final String TAG = "MotoScreenAwareness";
    private static final boolean DBG = true;
    /**
     * Volatile so that the unlocked null check in getMotoScreenAwarenessManager sees a fully built
     * instance.
     */
    private static volatile MotoScreenAwareness sInstance = null;

    public static final String SCREEN_AWARENESS_SERVICE_PKG = "com.motorola.actioncore";
    private static final String SCREEN_AWARENESS_SERVICE_ACTION = "com.motorola.screen_awareness.SERVICE";
    public static final int FAILURE_REASON_BIND_TIMEOUT = 0;
    public static final int FAILURE_REASON_BIND_FAILED = 1;

    //when client call doBind, we start a timer, and notify client failed if we haven't
    //get a response in time.
    private static final int TIMEOUT_BIND_MS = 5000;

    public static final String SCREEN_HELPER_ACCESSIBILITY_CLASSNAME =
            "com.motorola.actioncore.screenhelper.TalkBackService";
    public static final String SCREEN_HELPER_ACCESSIBILITY_SERVICE_COMP =
            "com.motorola.actioncore/.screenhelper.TalkBackService";

    private static final int MESSAGE_ACTIVE_SCREEN_AWARENESS_SERVICE_CONNECTED = 100;
    private static final int MESSAGE_ACTIVE_SCREEN_AWARENESS_SERVICE_DISCONNECTED = 101;
    private static final int MESSAGE_ACTIVE_SCREEN_AWARENESS_SERVICE_BINDING_DIED = 102;
    private static final int MESSAGE_ACTIVE_SCREEN_AWARENESS_SERVICE_NULL_BINDING = 103;
    private static final int MESSAGE_TIMEOUT_BIND = 104;
    private static final int MESSAGE_BIND_FAILED = 105;

    private final Context mContext;
    private MotoScreenAwarenessServiceListener mScreenAwarenessServiceListener;
    /**
     * True from a successful bindService call until the connection arrives or doUnbind runs; while
     * it is set, doBind will not start a second bind.
     */
    private boolean mBinding = false;
    private IMotoScreenAwareness mService;
    /**
     * Read once per connection in onServiceConnected; it stays 0 until the first connection, and
     * doUnbind does not reset it.
     */
    private int mCurrentRawFunctionVersion;

    /**
     * This object is also the monitor that guards every shared field of the class.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                synchronized (mConnection) {
                    mBinding = false;
                    // Setting mService and clearing mBinding under the lock makes doBind treat the
                    // connection as complete, so it will not bind again.
                    mService = IMotoScreenAwareness.Stub.asInterface(service);
                    if (DBG) {
                        Log.d(TAG, this + " service is connected as " + mService);
                    }
                    try {
                        mCurrentRawFunctionVersion = mService.getRawDataFunctionVersion();
                        if (DBG) {
                            Log.d(TAG, "get current raw function version is " + mCurrentRawFunctionVersion);
                        }
                    } catch (RemoteException e) { // It should never happen, just in case.
                        // The outer catch below swallows this exception, so the CONNECTED message
                        // is never sent; the still-queued timeout later reports onBindFailed and
                        // unbinds.
                        throw new RuntimeException("can't get current raw function version", e);
                    }
                }
                // Posted after the lock is released; the listener is then called from
                // handleMessage on the main looper.
                mHandler.sendMessage(mHandler.obtainMessage(
                        MESSAGE_ACTIVE_SCREEN_AWARENESS_SERVICE_CONNECTED));
            } catch (Exception e) {
                Log.e(TAG, "Unable to get MotoScreenAwareness", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (DBG) {
                Log.d(TAG, this + " service is disconnected");
            }
            try {
                // mService is kept here and is cleared only when the handler runs doUnbind.
                mHandler.sendMessage(mHandler.obtainMessage(
                        MESSAGE_ACTIVE_SCREEN_AWARENESS_SERVICE_DISCONNECTED));
            } catch (Exception e) {
                Log.e(TAG, "Unable to release MotoScreenAwareness", e);
            }
        }

        @Override
        public void onBindingDied(ComponentName name) {
            if (DBG) {
                Log.d(TAG, "service is onBindingDied");
            }
            try {
                mHandler.sendMessage(mHandler.obtainMessage(
                        MESSAGE_ACTIVE_SCREEN_AWARENESS_SERVICE_BINDING_DIED));
            } catch (Exception e) {
                Log.e(TAG, "Unable to release MotoScreenAwareness", e);
            }
        }

        @Override
        public void onNullBinding(ComponentName name) {
            if (DBG) {
                Log.d(TAG, "service is onNullBinding");
            }
            try {
                mHandler.sendMessage(mHandler.obtainMessage(
                        MESSAGE_ACTIVE_SCREEN_AWARENESS_SERVICE_NULL_BINDING));
            } catch (Exception e) {
                Log.e(TAG, "Unable to release MotoScreenAwareness", e);
            }
        }
    };

    /**
     * Bound to the main looper, so every listener callback runs on the main thread whichever
     * thread posted the message.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ACTIVE_SCREEN_AWARENESS_SERVICE_CONNECTED:
                    // Cancels the pending 5000 ms timeout, so a successful connection is not later
                    // followed by a timeout failure.
                    mHandler.removeMessages(MESSAGE_TIMEOUT_BIND);
                    notifyServiceConnected();
                    break;
                case MESSAGE_ACTIVE_SCREEN_AWARENESS_SERVICE_DISCONNECTED:
                    notifyServiceDisconnected();
                    // Unbinding drops mService, so the next doBind rebinds instead of returning
                    // early.
                    doUnbind();
                    break;
                case MESSAGE_ACTIVE_SCREEN_AWARENESS_SERVICE_BINDING_DIED:
                    // A binding that dies or comes back null before connecting ends the attempt,
                    // so its timeout must not report a second failure.
                    mHandler.removeMessages(MESSAGE_TIMEOUT_BIND);
                    notifyServiceBinderDied();
                    doUnbind();
                    break;
                case MESSAGE_ACTIVE_SCREEN_AWARENESS_SERVICE_NULL_BINDING:
                    mHandler.removeMessages(MESSAGE_TIMEOUT_BIND);
                    notifyServiceNullBinding();
                    doUnbind();
                    break;
                case MESSAGE_TIMEOUT_BIND:
                    // doUnbind releases the pending bind and clears mBinding, so a later doBind
                    // can start a new attempt.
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

    private MotoScreenAwareness(Context context) {
        mContext = context;
    }

    /**
     * Double-checked locking, where the fast path skips the lock once the instance exists. The
     * application context is stored rather than the caller's context. Later calls ignore their
     * context argument.
     */
    public static MotoScreenAwareness getMotoScreenAwarenessManager(Context context) {
        if (sInstance != null) {
            return sInstance;
        }
        synchronized (MotoScreenAwareness.class) {
            if (sInstance == null) {
                sInstance = new MotoScreenAwareness(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    /**
     * Replaces the listener on every call. When a service is already held, it returns with no
     * callback at all. When a bind is pending, the new listener receives that bind's outcome.
     */
    public void doBind(MotoScreenAwarenessServiceListener listener) {
        Objects.requireNonNull(listener);
        synchronized (mConnection) {
            mScreenAwarenessServiceListener = listener;
            if (mService == null) {
                if (DBG) {
                    Log.d(TAG, "doBind");
                }
                if (mBinding) {
                    if (DBG) {
                        Log.d(TAG, "Already binding to service");
                    }
                    return;
                }
                try {
                    Intent intent = new Intent(SCREEN_AWARENESS_SERVICE_ACTION);
                    intent.setPackage(SCREEN_AWARENESS_SERVICE_PKG);
                    // The timeout is queued before bindService, so a bind whose callbacks never
                    // arrive still ends with onBindFailed(FAILURE_REASON_BIND_TIMEOUT) after 5000
                    // ms.
                    Message timeoutMsg = mHandler.obtainMessage(MESSAGE_TIMEOUT_BIND);
                    mHandler.sendMessageDelayed(timeoutMsg, TIMEOUT_BIND_MS);
                    if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
                        Log.e(TAG, "Fail to bind service");
                        // On a refused bind, the connection is released and the timeout is swapped
                        // for BIND_FAILED, so the listener gets a single failure report, on the
                        // main thread.
                        mHandler.removeMessages(MESSAGE_TIMEOUT_BIND);
                        mHandler.obtainMessage(MESSAGE_BIND_FAILED).sendToTarget();
                        mContext.unbindService(mConnection);
                    } else {
                        mBinding = true;
                        if (DBG) {
                            Log.d(TAG, "Binding service...");
                        }
                    }
                } catch (Exception e) {
                    // If bindService throws, mBinding stays false but the timeout message stays
                    // queued, so the listener still gets a timeout failure.
                    Log.e(TAG, "Unable to bind MotoScreenAwareness", e);
                }
            }
        }
    }

    /**
     * Only checks that some service answering the action belongs to the expected package; it does
     * not bind. For example, a single match from another package gives false.
     */
    public static boolean isScreenAwarenessSupported(Context context) {
        List<ResolveInfo> services = context.getPackageManager()
                .queryIntentServices(new Intent(SCREEN_AWARENESS_SERVICE_ACTION), 0);
        if (services.isEmpty()) {
            return false;
        }
        for (ResolveInfo info : services) {
            if (info.serviceInfo != null
                    && SCREEN_AWARENESS_SERVICE_PKG.equals(info.serviceInfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Leaves the listener and mCurrentRawFunctionVersion as they are and sends no listener
     * callback itself.
     */
    public void doUnbind() {
        synchronized (mConnection) {
            if (DBG) {
                Log.d(TAG, "Unbinding service...");
            }
            // Does nothing when no service is held and no bind is pending. mService and mBinding
            // are cleared even if unbindService throws.
            if (mService != null || mBinding) {
                try {
                    mContext.unbindService(mConnection);
                } catch (Exception e) {
                    Log.e(TAG, "Unable to unbind MotoScreenAwareness", e);
                } finally {
                    mService = null;
                    mBinding = false;
                }
            }
        }
    }

    /**
     * Needs a connected service, because mService is null before onServiceConnected and after
     * doUnbind. The JSON is compressed with DeflaterUtils before sending, and
     * MotoRawDataFunctionCallback unzips the reply.
     */
    public void requestRawDataFunction(String json, MotoRawDataFunctionCallback callback) {
        Objects.requireNonNull(callback);
        Objects.requireNonNull(json);
        if (DBG) {
            Log.d(TAG, "requestFunction");
        }
        synchronized (mConnection) {
            try {
                String zipped = DeflaterUtils.zipString(json);
                mService.requestRawDataFunction(zipped, callback.getRawDataFunctionCallbackImpl());
            } catch (RemoteException e) {
                // rethrowFromSystemServer turns the checked RemoteException into an unchecked
                // exception; every forwarding method below does the same.
                throw e.rethrowFromSystemServer();
            }
        }
    }

    public String getRawDataFunctionState() {
        if (DBG) {
            Log.d(TAG, "getRawDataFunctionState");
        }
        synchronized (mConnection) {
            try {
                return mService.getRawDataFunctionState();
            } catch (RemoteException e) {
                throw e.rethrowFromSystemServer();
            }
        }
    }

    public int getRawDataFunctionVersion() {
        if (DBG) {
            Log.d(TAG, "getRawDataFunctionVersion");
        }
        synchronized (mConnection) {
            // Returns the value cached at the last connection without a remote call, so it also
            // answers while disconnected.
            return mCurrentRawFunctionVersion;
        }
    }

    public void openAccessibilityServiceDetailActivity() {
        if (DBG) {
            Log.d(TAG, "openAccessibilityServiceDetailActivity");
        }
        synchronized (mConnection) {
            try {
                mService.openAccessibilityServiceDetailActivity();
            } catch (RemoteException e) {
                throw e.rethrowFromSystemServer();
            }
        }
    }

    public void getChatHistory(IGetChatHistory callback) {
        if (DBG) {
            Log.d(TAG, "getChatHistory");
        }
        synchronized (mConnection) {
            try {
                mService.getChatHistory(callback);
            } catch (RemoteException e) {
                throw e.rethrowFromSystemServer();
            }
        }
    }

    public void getWebText(IGetWebText callback) {
        if (DBG) {
            Log.d(TAG, "getWebText");
        }
        synchronized (mConnection) {
            try {
                mService.getWebText(callback);
            } catch (RemoteException e) {
                throw e.rethrowFromSystemServer();
            }
        }
    }

    public boolean isAccessibilityServiceInstalled() {
        if (DBG) {
            Log.d(TAG, "isAccessibilityServiceInstalled");
        }
        synchronized (mConnection) {
            try {
                return mService.isAccessibilityServiceInstalled();
            } catch (RemoteException e) {
                throw e.rethrowFromSystemServer();
            }
        }
    }

    public boolean isAccessibilityServiceEnabled() {
        if (DBG) {
            Log.d(TAG, "isAccessibilityServiceEnabled");
        }
        synchronized (mConnection) {
            try {
                return mService.isAccessibilityServiceEnabled();
            } catch (RemoteException e) {
                throw e.rethrowFromSystemServer();
            }
        }
    }

    public long tryGetUri(MotoTryGetUriCallback callback) {
        Objects.requireNonNull(callback);
        if (DBG) {
            Log.d(TAG, "tryGetImageUri:");
        }
        synchronized (mConnection) {
            try {
                // Returns the service's long result at once; the found or not-found outcome
                // arrives later through the callback's stub.
                return mService.tryGetUri(callback.getTryGetUriCallbackImpl());
            } catch (RemoteException e) {
                throw e.rethrowFromSystemServer();
            }
        }
    }

    /**
     * Appends a description of the intent (action, categories, type, identifier, flags,
     * package, component and simple-typed extras) to the given builder.
     */
    public static void toUri(Intent intent, StringBuilder uri) {
        // Uri.encode escapes separators inside values, so a ';' or '=' cannot break the key=value;
        // layout. For example, action "a;b" becomes "action=a%3Bb;".
        uri.append("action=").append(Uri.encode(intent.getAction())).append(';');
        if (intent.getCategories() != null) {
            // The cast relies on getCategories returning an ArraySet, which allows index access
            // through valueAt.
            ArraySet<String> categories = (ArraySet<String>) intent.getCategories();
            for (int i = 0; i < categories.size(); i++) {
                uri.append("category=").append(Uri.encode(categories.valueAt(i))).append(';');
            }
        }
        String type = intent.getType();
        if (type != null) {
            // The "/" argument keeps slashes unescaped, so "image/png" is written as
            // type=image/png;.
            uri.append("type=").append(Uri.encode(type, "/")).append(';');
        }
        String identifier = intent.getIdentifier();
        if (identifier != null) {
            uri.append("identifier=").append(Uri.encode(identifier, "/")).append(';');
        }
        int flags = intent.getFlags();
        if (flags != 0) {
            // Written in hex; for example, flags 268435456 give "launchFlags=0x10000000;".
            uri.append("launchFlags=0x").append(Integer.toHexString(flags)).append(';');
        }
        uri.append("package=").append(Uri.encode(intent.getPackage())).append(';');
        ComponentName component = intent.getComponent();
        if (component != null) {
            uri.append("component=").append(
                    Uri.encode(component.flattenToShortString(), "/")).append(';');
        }
        // Each supported extra is written as typechar.key=value;. For example, an Integer 5 under
        // key "n" gives "i.n=5;".
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                try {
                    Object value = extras.get(key);
                    // Type prefix of the extra; 0 means the type is not written
                    char entryType;
                    if (value instanceof String) {
                        entryType = 'S';
                    } else if (value instanceof Boolean) {
                        entryType = 'B';
                    } else if (value instanceof Byte) {
                        entryType = 'b';
                    } else if (value instanceof Character) {
                        entryType = 'c';
                    } else if (value instanceof Double) {
                        entryType = 'd';
                    } else if (value instanceof Float) {
                        entryType = 'f';
                    } else if (value instanceof Integer) {
                        entryType = 'i';
                    } else if (value instanceof Long) {
                        entryType = 'l';
                    } else if (value instanceof Short) {
                        entryType = 's';
                    } else {
                        // Values of any other type, such as arrays or bundles, are left out
                        // entirely.
                        entryType = 0;
                    }
                    if (entryType != 0) {
                        uri.append(entryType);
                        uri.append('.');
                        uri.append(Uri.encode(key));
                        uri.append('=');
                        uri.append(Uri.encode(value.toString()));
                        uri.append(';');
                    }
                } catch (BadParcelableException e) {
                    // A value that cannot be unparceled skips only that key, and the loop goes on
                    // with the rest.
                    Log.w(TAG, "can't unparcel " + key, e);
                }
            }
        }
    }

    // Only reveals the object's content when private logging is enabled
    private String getPrintLogForPrivacy(Object obj) {
        // Returns an empty string when the debugScreenHelper tag is not loggable at debug level or
        // obj is null.
        return LogUtils.debugScreenHelper() && obj != null ? obj.toString() : "";
    }

    /**
     * The notify methods run only from handler messages that follow a doBind call, which has
     * already set the non-null listener.
     */
    private void notifyServiceConnected() {
        synchronized (mConnection) {
            mScreenAwarenessServiceListener.onServiceConnected();
        }
    }

    private void notifyServiceDisconnected() {
        synchronized (mConnection) {
            mScreenAwarenessServiceListener.onServiceDisconnected();
        }
    }

    private void notifyServiceBinderFailed(int reason) {
        synchronized (mConnection) {
            mScreenAwarenessServiceListener.onBindFailed(reason);
        }
    }

    private void notifyServiceBinderDied() {
        synchronized (mConnection) {
            mScreenAwarenessServiceListener.onBindingDied();
        }
    }

    private void notifyServiceNullBinding() {
        synchronized (mConnection) {
            mScreenAwarenessServiceListener.onNullBinding();
        }
    }
}
