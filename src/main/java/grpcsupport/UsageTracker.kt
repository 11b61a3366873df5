package grpcsupport

// The objects that keep a transport in use; it is in use while any of them is.
class UsageTracker {
    private val inUse = HashSet<Any?>()

    @Synchronized
    fun setInUse(owner: Any?, inUse: Boolean) {
        if (inUse) this.inUse.add(owner) else this.inUse.remove(owner)
    }

    @Synchronized
    fun isInUse() = inUse.isNotEmpty()
}
