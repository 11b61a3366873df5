/*
 * Receives a call's outcome: a success value, a coded error, or not implemented.
 */
package viewcalls

interface CallResult {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}
