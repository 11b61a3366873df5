/*
 * Accepts a LogRecord together with an integer code.
 */
package telemetry

import tasks.LogRecord

interface EventSink {
    fun log(record: LogRecord, code: Int)
}
