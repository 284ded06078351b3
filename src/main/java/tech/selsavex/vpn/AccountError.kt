package tech.selsavex.vpn

/** A failure identified by a stable code and an HTTP-style status. */
class AccountError(val code: String, val statusCode: Int) : Exception(code)
