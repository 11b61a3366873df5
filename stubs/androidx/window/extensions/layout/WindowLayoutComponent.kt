// Stand-in for the device's window layout component: it keeps listeners by activity and hands
// them the layout infos it is given.
package androidx.window.extensions.layout

import android.app.Activity
import java.util.function.Consumer

class WindowLayoutComponent {
    val listeners = LinkedHashMap<Consumer<Any?>, Activity>()

    fun addWindowLayoutInfoListener(activity: Activity, consumer: Consumer<Any?>) {
        listeners[consumer] = activity
    }

    fun removeWindowLayoutInfoListener(consumer: Consumer<Any?>) {
        listeners.remove(consumer)
    }

    fun report(info: Any?) {
        listeners.keys.toList().forEach { it.accept(info) }
    }
}
