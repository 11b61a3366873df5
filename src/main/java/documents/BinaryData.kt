/*
 * Holds a subtype number with bytes; ValueEncoder encodes only the bytes.
 */
package documents

import com.google.protobuf.ByteString

class BinaryData(val subtype: Int, val data: ByteString)
