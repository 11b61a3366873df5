// Stand-in for the Flutter engine's native bridge: it only answers what it was built with.
package io.flutter.embedding.engine

class FlutterJNI(private val surfaceControlEnabled: Boolean) {
    fun IsSurfaceControlEnabled() = surfaceControlEnabled
}
