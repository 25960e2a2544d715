/*
 * Receives binding events; only connect and disconnect must be implemented, the rest default to
 * no-ops.
 */
package com.motorola.actioncore.nextmove;

public interface NextMoveCallbackListener {

    void onServiceConnected();

    void onServiceDisconnected();

    default void onBindFailed(int reason) {
    }

    default void onBindingDied() {
    }

    default void onNullBinding() {
    }
}
