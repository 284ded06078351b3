package tech.selsavex.vpn

/**
 * Why an event happened. Names are written lowercased into each diagnostics line.
 */
enum class VpnReason {
    NONE,
    USER,
    SYSTEM_RESTORE,
    DISABLED,
    ALREADY_CONNECTED,
    CONSENT_REQUIRED,
    NO_ACCOUNT,
}
