/*
 * Holds one id string, which conversion passes through unchanged.
 */
package documents

class ObjectIdData(val id: String)
