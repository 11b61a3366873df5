/*
 * A project id and a database name, both placed into encoded reference names.
 */
package model

data class DatabaseRef(val projectId: String, val database: String)
