// Stand-in for the Flutter engine embedding's platform views controller: the registered view
// types (p_2, reached through o), the views by id (w) and the engine's bridge (s).
package io.flutter.plugin.platform

import engine.MessengerHost
import io.flutter.embedding.engine.FlutterJNI
import viewchannel.PlatformViewsChannel
import viewfactories.ViewFactory

class o_2(messenger: MessengerHost) {
    // The controller is its own registry.
    val o: o_2 get() = this
    val p_2 = HashMap<String, ViewFactory>()
    val w = HashMap<Int, PlatformView>()
    var s: FlutterJNI? = null

    init {
        PlatformViewsChannel(messenger).handler = n_2(this)
    }
}
