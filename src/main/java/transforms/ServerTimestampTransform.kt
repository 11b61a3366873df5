/*
 * Singleton marker: the private constructor leaves INSTANCE as its one shared value.
 */
package transforms

class ServerTimestampTransform private constructor() {
    companion object {
        val INSTANCE = ServerTimestampTransform()
    }
}
