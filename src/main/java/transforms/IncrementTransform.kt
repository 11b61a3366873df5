/*
 * A data class holding one encoded operand, which may be null.
 */
package transforms

import protovalues.ProtoValue

data class IncrementTransform(val operand: ProtoValue?)
