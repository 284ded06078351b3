// Stand-in for the Xray core's native library (skeleton; filled in by the stand-ins work).
package libXray

object LibXray {
    @JvmStatic
    fun invoke(request: String): String = "{\"success\":false,\"error\":\"not_implemented\"}"
}
