/*
 * Holds a pattern and an options string, passed through conversion together.
 */
package documents

class RegexData(val pattern: String, val options: String)
