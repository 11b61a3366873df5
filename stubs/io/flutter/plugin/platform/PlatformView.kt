// Stand-in for the Flutter engine embedding's PlatformView, which no registry here serves.
package io.flutter.plugin.platform

import android.view.View

interface PlatformView {
    val view: View?

    fun dispose()
}
