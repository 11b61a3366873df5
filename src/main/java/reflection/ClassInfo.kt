/*
 * cast passes null through and throws ClassCastException for other wrong types.
 */
package reflection

class ClassInfo(val type: Class<*>) {
    fun cast(value: Any?): Any? = type.cast(value)
}
