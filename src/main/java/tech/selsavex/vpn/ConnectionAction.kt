/*
 * The three requests that can be made of the connection.
 */
package tech.selsavex.vpn

enum class ConnectionAction {
    CONNECT,
    CANCEL,
    DISCONNECT,
}
