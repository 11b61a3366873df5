/*
 * Unsubscribes by reflectively calling removeMethod on windowComponent with the stored listener.
 */
package windowadapter

import java.lang.reflect.Method

class ListenerSubscription(val removeMethod: Method, val windowComponent: Any, val listener: Any) {
    fun unsubscribe() {
        removeMethod.invoke(windowComponent, listener)
    }
}
