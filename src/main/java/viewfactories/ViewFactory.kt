/*
 * Subclasses build a PlatformView from creation arguments; argsCodec exposes the standard call
 * codec.
 */
package viewfactories

import io.flutter.plugin.platform.PlatformView
import methodcalls.StandardCallCodec

abstract class ViewFactory {
    val argsCodec = StandardCallCodec.INSTANCE

    abstract fun create(args: Any?): PlatformView
}
