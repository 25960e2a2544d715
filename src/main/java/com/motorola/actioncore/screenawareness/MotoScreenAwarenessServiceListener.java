package com.motorola.actioncore.screenawareness;

/**
 * Used to notify the status of the MotoScreenAwareness service connection.
 */
public interface MotoScreenAwarenessServiceListener {

    /**
     * Called when the MotoScreenAwareness service has been connected.
     * You can do what ever you want at this callback.
     */
    void onServiceConnected();

    /**
     * called when the MotoScreenAwareness service has been disconnected.
     * The service is unbound afterwards.
     */
    void onServiceDisconnected();

    /**
     * Called when binding to the MotoScreenAwareness service failed.
     * You will need to {@link MotoScreenAwareness#tryGetUri(MotoTryGetUriCallback)} if you need.
     * @param reason is the failure reason
     *               {@link MotoScreenAwareness#FAILURE_REASON_BIND_FAILED}.
     *               {@link MotoScreenAwareness#FAILURE_REASON_BIND_TIMEOUT}.
     */
    default void onBindFailed(int reason) {}

    /**
     * called when the binding to the MotoScreenAwareness service has died.
     * You should call {@link MotoScreenAwareness#doBind(MotoScreenAwarenessServiceListener)} to bind again.
     * @hide
     */
    default void onBindingDied() {}

    /**
     * called when the service returned a null binding.
     * @hide
     */
    default void onNullBinding() {}
}
