/*
 * Holds header name and value pairs in their given order; duplicates are allowed.
 */
package transport

class Headers(val pairs: List<Pair<String, String>>)
