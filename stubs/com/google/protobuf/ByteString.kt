// Replaces protobuf-java's ByteString, whose rope members the served build keeps package-private:
// an immutable byte string, a flat leaf here or a RopeByteString of two halves.
package com.google.protobuf

abstract class ByteString {
    abstract fun size(): Int

    abstract fun toByteArray(): ByteArray

    // A leaf is depth 0; each rope is one deeper than its deeper half.
    open val treeDepth: Int get() = 0

    open fun isBalanced() = true

    fun concat(other: ByteString): ByteString = if (other.size() == 0) this else if (size() == 0) other else RopeByteString(this, other)

    override fun equals(other: Any?) = other is ByteString && toByteArray().contentEquals(other.toByteArray())

    override fun hashCode() = toByteArray().contentHashCode()

    companion object {
        fun copyFrom(bytes: ByteArray, offset: Int, length: Int): ByteString {
            val copy = bytes.copyOfRange(offset, offset + length)
            return object : ByteString() {
                override fun size() = copy.size

                override fun toByteArray() = copy.clone()
            }
        }
    }
}
