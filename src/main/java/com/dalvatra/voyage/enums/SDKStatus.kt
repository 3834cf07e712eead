/*
 * The SDK's life cycle, in order: the guards compare statuses.
 */
package com.dalvatra.voyage.enums

enum class SDKStatus {
    UNINITIALIZED,
    INITIALIZING,
    INITIALIZED,
    LOGINED
}
