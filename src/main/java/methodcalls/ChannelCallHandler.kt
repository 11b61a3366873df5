/*
 * Handles one decoded call and answers through the given CallResult.
 */
package methodcalls

import viewcalls.CallResult

interface ChannelCallHandler {
    fun onMethodCall(call: ChannelCall, result: CallResult)
}
