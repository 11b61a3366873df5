/*
 * Wraps the throwable that BaseFuture.get rethrows inside an ExecutionException.
 */
package futures

class FailureValue(val cause: Throwable)
