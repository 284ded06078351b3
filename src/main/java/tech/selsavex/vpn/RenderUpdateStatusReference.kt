/*
 * Wraps MainActivity.renderUpdateStatus as a plain no-argument function object.
 */
package tech.selsavex.vpn

internal class RenderUpdateStatusReference(private val owner: MainActivity) : () -> Unit {
    override fun invoke() = owner.renderUpdateStatus()
}
