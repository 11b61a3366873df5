/*
 * Carries only the database id that reference encoding reads.
 */
package documents

import model.DatabaseRef

class FirestoreInstance(val databaseId: DatabaseRef)
