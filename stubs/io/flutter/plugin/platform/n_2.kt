// Stand-in for the Flutter engine embedding's platform views handler: it acts on the
// controller's (p_2's) views by id.
package io.flutter.plugin.platform

import android.view.MotionEvent
import viewcalls.TouchData

class n_2(val p_2: Any?) {
    private fun view(id: Int) = (p_2 as o_2).w[id] ?: throw IllegalStateException("No platform view with id $id")

    fun p(id: Int) {
        view(id).view?.clearFocus()
    }

    // Pointer properties arrive as [id, toolType] and coordinates as [x, y], one list a pointer.
    fun h(touch: TouchData) {
        val properties = (touch.rawPointerProperties as List<*>).map {
            MotionEvent.PointerProperties().apply { id = (it as List<*>)[0] as Int; toolType = it[1] as Int }
        }
        val coords = (touch.rawPointerCoords as List<*>).map {
            MotionEvent.PointerCoords().apply { x = ((it as List<*>)[0] as Double).toFloat(); y = (it[1] as Double).toFloat() }
        }
        val event = MotionEvent.obtain(
            touch.downTime.toLong(), touch.eventTime.toLong(), touch.action, touch.pointerCount,
            properties.toTypedArray(), coords.toTypedArray(), touch.metaState, touch.buttonState,
            touch.xPrecision, touch.yPrecision, touch.deviceId, touch.edgeFlags, touch.source, touch.flags
        )
        view(touch.viewId).view?.dispatchTouchEvent(event)
    }

    fun g(id: Int, direction: Int) {
        view(id).view?.layoutDirection = direction
    }

    fun t(id: Int) {
        view(id).dispose()
        (p_2 as o_2).w.remove(id)
    }
}
