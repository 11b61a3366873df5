/*
 * A method name paired with untyped arguments, as the codecs decode and encode them.
 */
package methodcalls

class ChannelCall(val method: String, val arguments: Any?)
