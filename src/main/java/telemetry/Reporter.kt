package telemetry

import parsing.ParseScope
import records.Slot

// Holds the pending record in a Slot and the sink it goes to; the flag marks a pending report.
class Reporter(sink: EventSink) {
    val scope = ParseScope(Slot(), sink, false, 0)
}
