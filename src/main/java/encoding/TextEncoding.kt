/*
 * A single-constant enum whose encode gives standard padded Base64 text.
 */
package encoding

import java.util.Base64

enum class TextEncoding {
    BASE64;

    fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
}
