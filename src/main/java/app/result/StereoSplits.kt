/*
 * Holds StereoSplit, a pair of left and right byte arrays that are compared by their content
 * rather than by array identity.
 */
package app.result

object StereoSplits {

    internal data class StereoSplit(
        val left: ByteArray,
        val right: ByteArray,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is StereoSplit) return false
            // Byte-by-byte comparison makes two splits equal when their bytes match, even if they
            // use separate array instances.
            return left.contentEquals(other.left) && right.contentEquals(other.right)
        }

        /**
         * Combining both content hashes with 31 keeps hashCode consistent with equals.
         */
        override fun hashCode(): Int {
            var result = left.contentHashCode()
            result = 31 * result + right.contentHashCode()
            return result
        }
    }
}
