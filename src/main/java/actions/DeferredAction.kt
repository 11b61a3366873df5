package actions

import grpcsupport.CachedInstance
import grpcsupport.ResourceCache
import grpcsupport.SharedResource

// The delayed close of a shared instance whose count reached zero.
class DeferredAction(
    val cache: ResourceCache,
    val cached: CachedInstance,
    val resource: SharedResource,
    val instance: Any?,
    val kind: Int
) : Runnable {
    override fun run() {
        synchronized(cache) {
            // Taken again while this waited for the lock: keep it.
            if (cached.refCount != 0) return
            resource.close(instance)
            cache.instances.remove(resource)
            if (cache.instances.isEmpty()) {
                cache.destroyer.shutdown()
                cache.destroyer = null
            }
        }
    }
}
