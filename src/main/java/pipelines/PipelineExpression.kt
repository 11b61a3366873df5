/*
 * A memberless interface whose instances conversion passes through unchanged.
 */
package pipelines

interface PipelineExpression
