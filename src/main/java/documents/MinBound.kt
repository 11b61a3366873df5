/*
 * A memberless value that conversion passes through instead of reading it as a bean.
 */
package documents

class MinBound
