/*
 * A data class of possibly null encoded elements; equal lists make equal transforms.
 */
package transforms

import protovalues.ProtoValue

data class ArrayRemoveTransform(val elements: List<ProtoValue?>)
