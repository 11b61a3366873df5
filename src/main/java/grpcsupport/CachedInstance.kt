/*
 * One shared instance with its reference count and pending close task.
 */
package grpcsupport

import java.util.concurrent.ScheduledFuture

class CachedInstance(val instance: Any?) {
    var refCount = 0
    var destroyTask: ScheduledFuture<*>? = null
}
