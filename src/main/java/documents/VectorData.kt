/*
 * Holds an array of doubles; conversion passes the object through unchanged.
 */
package documents

class VectorData(val values: DoubleArray)
