/*
 * Result of parsing a write: object data, an optional field mask and field transforms.
 */
package writes

import model.ObjectData
import transforms.FieldSelection

class ParsedWrite(val data: ObjectData, val mask: FieldSelection?, val fieldTransforms: List<*>)
