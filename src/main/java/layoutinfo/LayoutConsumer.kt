/*
 * Accepts layout information as an untyped, possibly null value.
 */
package layoutinfo

interface LayoutConsumer {
    fun accept(info: Any?)
}
