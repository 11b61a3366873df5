/*
 * ValueEncoder turns the instance's database and this path into a full reference name.
 */
package documents

class DocumentLink(val firestore: FirestoreInstance, val path: String)
