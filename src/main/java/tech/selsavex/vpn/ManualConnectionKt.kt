@file:JvmName("ManualConnectionKt")

package tech.selsavex.vpn

fun connectionAction(
    request: Long,
    stopping: Boolean,
    wanted: Boolean,
    pending: Boolean,
    active: Boolean,
    status: String,
): ConnectionAction = when {
    // Branch order sets priority: a pending request cancels before a stopping service offers
    // connect.
    request != 0L -> ConnectionAction.CANCEL
    stopping -> ConnectionAction.CONNECT
    active && status == "ПОДКЛЮЧЁН" -> ConnectionAction.DISCONNECT
    wanted || active || pending -> ConnectionAction.CANCEL
    else -> ConnectionAction.CONNECT
}
