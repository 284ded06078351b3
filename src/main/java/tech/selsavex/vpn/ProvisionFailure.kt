/*
 * Carries the step name that ProvisionProvider reports as REJECTED_ followed by the phase.
 */
package tech.selsavex.vpn

class ProvisionFailure(val phase: String) : Exception()
