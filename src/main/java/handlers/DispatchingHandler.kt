package handlers

import app.channel.ChannelHandler
import methodcalls.ChannelCall
import methodcalls.ChannelCallHandler
import viewcalls.CallResult

// Answers the calls of one engine channel; kind 9 is the mouse cursor. Scribe (11) and
// spellcheck (12) have no calls handled yet.
class DispatchingHandler(val kind: Int, val owner: ChannelHandler) : ChannelCallHandler {
    override fun onMethodCall(call: ChannelCall, result: CallResult) {
        if (kind != 9 || call.method != "activateSystemCursor") {
            result.notImplemented()
            return
        }
        try {
            owner.setCursorStyle((call.arguments as Map<*, *>)["kind"] as String)
            result.success(true)
        } catch (e: Exception) {
            result.error("error", e.message, null)
        }
    }
}
