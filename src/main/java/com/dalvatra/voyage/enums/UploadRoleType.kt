/*
 * Whether a role upload reports a new role or an update of one.
 */
package com.dalvatra.voyage.enums

enum class UploadRoleType(val type: Int) {
    CREATE(1),
    UPDATE(2)
}
