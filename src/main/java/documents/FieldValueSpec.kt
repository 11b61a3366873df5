package documents

// A sentinel value that asks the write for an operation instead of data.
abstract class FieldValueSpec(private val methodName: String) {
    fun methodName() = methodName
}
