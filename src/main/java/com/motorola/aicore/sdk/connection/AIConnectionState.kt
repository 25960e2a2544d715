/*
 * States that a connection's state stream and onBindResult callbacks carry.
 */
package com.motorola.aicore.sdk.connection

enum class AIConnectionState {
    UNKNOWN,
    CONNECTED,
    DISCONNECTED,
    ERROR,
    DIED,
}
