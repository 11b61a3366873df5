package windowadapter

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import layoutinfo.LayoutConsumer
import reflection.ClassInfo

// Serves a Consumer proxy; equals and hashCode are the proxy's own, so a host can find it again.
class ConsumerInvocationHandler(val consumedType: ClassInfo, val consumer: LayoutConsumer) : InvocationHandler {
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
        "accept" -> consumer.accept(consumedType.cast(args!![0])).let { null }
        "equals" -> proxy === args!![0]
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "Consumer for $consumer"
        else -> throw UnsupportedOperationException(method.name)
    }
}
