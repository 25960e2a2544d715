package com.motorola.actioncore.screenawareness;

import android.os.RemoteException;

/**
 * A callback that is registered by calling
 * {@link MotoScreenAwareness#tryGetUri(MotoTryGetUriCallback)}.
 * This can be used as the callback mechanism to retrieve the image uri.
 *
 * <p>The sub class must extends this class and override the
 * {@link #callbackFoundUri(String)},
 * {@link #callbackNotFound()} methods so that it can get the image uri.
 */
public abstract class MotoTryGetUriCallback {

    /**
     * Calls arrive on a binder thread and are passed straight through, which is why the subclass
     * methods may run on any thread.
     */
    private ITryGetUriCallback mCallback = new ITryGetUriCallback.Stub() {
        @Override
        public void callbackFoundUri( String uri) throws RemoteException {
            MotoTryGetUriCallback.this.callbackFoundUri(uri);
        }

        @Override
        public void callbackNotFound() throws RemoteException {
            MotoTryGetUriCallback.this.callbackNotFound();
        }
    };

    // Returns internal stub to be able to pass it to the service
    ITryGetUriCallback getTryGetUriCallbackImpl() {
        // The same stub is returned each time, so repeated tryGetUri calls with one callback share
        // one binder.
        return mCallback;
    }

    /**
     * This method indicates one uri have been found of a image.
     *
     * <p>You can receive the Uri that contains the image.
     *
     * @param uri the uri of the found image.
     * Note: the callback can be called from any thread.
     */
    public abstract void callbackFoundUri(String uri);

    /**
     * This method indicates that no uri was found.
     *
     * Note: the callback can be called from any thread.
     */
    public abstract void callbackNotFound();
}
