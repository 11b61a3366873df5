/*
 * Names the full method that a ClientStream is created for.
 */
package okhttpstream

class StreamMethod(val fullMethodName: String)
