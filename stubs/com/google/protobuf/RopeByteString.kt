// Replaces protobuf-java's RopeByteString with its members public: the concatenation of two
// byte strings, kept as a tree.
package com.google.protobuf

class RopeByteString(val left: ByteString, val right: ByteString) : ByteString() {
    val totalLength = left.size() + right.size()

    override val treeDepth = maxOf(left.treeDepth, right.treeDepth) + 1

    override fun size() = totalLength

    override fun toByteArray() = left.toByteArray() + right.toByteArray()

    // A rope is balanced when it is at least as long as the minimum for its depth.
    override fun isBalanced() = totalLength >= minLength(treeDepth)

    companion object {
        // Minimum lengths by depth, each the sum of the two before it, up to the largest Int.
        @JvmField
        val minLengthByDepth: IntArray =
            generateSequence(1 to 1) { (a, b) -> b to a + b }.map { it.first }.takeWhile { it > 0 }.toList().toIntArray()

        fun minLength(depth: Int) = if (depth >= minLengthByDepth.size) Int.MAX_VALUE else minLengthByDepth[depth]
    }
}
