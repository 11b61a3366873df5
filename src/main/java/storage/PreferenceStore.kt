/*
 * Offers a suspending transform call and a DataFlow of its data.
 */
package storage

import flows.DataFlow

interface PreferenceStore {
    suspend fun delegate(transform: suspend (Any?) -> Any?): Any?

    fun getData(): DataFlow
}
