/*
 * Drives ChannelHandler in three separate runs. It turns a merge set and a dotted-path update into
 * data, a field mask and transforms, appends four byte-string pieces and reads back its target
 * deque, then acquires a SharedResource twice before releasing it twice.
 */
package example

import app.channel.ChannelHandler
import com.google.protobuf.ByteString
import documents.DeleteMarker
import documents.FieldPathInput
import documents.ServerTimestampMarker
import grpcsupport.SharedResource
import java.util.ArrayDeque
import model.DatabaseRef
import transforms.FieldSelection

// Uses the library as a caller would, for the jobs that need no Android.
fun main() {
    val reader = ChannelHandler(1, DatabaseRef("demo", "(default)"))
    val data = mapOf("name" to "Ada", "stats" to mapOf("visits" to 3, "seen" to ServerTimestampMarker()), "note" to "x")
    val stats = FieldPathInput.fromDotSeparatedPath("stats").internalPath
    val merge = reader.parseSetData(data, FieldSelection(setOf(stats)))
    println("merge set: ${merge.data.value}")
    println("  mask ${merge.mask!!.fields}, transforms ${merge.fieldTransforms}")
    val update = reader.parseUpdateMap(mapOf("stats.visits" to 4, "note" to DeleteMarker()))
    println("update: ${update.data.value}")
    println("  mask ${update.mask!!.fields}")

    val ropes = ChannelHandler(16)
    for (piece in listOf("rope ", "pieces ", "appended ", "in order")) {
        // Passing piece.length as the byte count works only because these pieces are ASCII, where
        // each character encodes to one byte.
        ropes.appendRope(ByteString.copyFrom(piece.toByteArray(), 0, piece.length))
    }
    val subtrees = (ropes.target as ArrayDeque<*>).reversed().map { String((it as ByteString).toByteArray()) }
    println("ropes: $subtrees")

    val resource = object : SharedResource {
        override fun create() = "connection".also { println("resource: created $it") }

        override fun close(instance: Any?) = println("resource: closed $instance")
    }
    val shared = ChannelHandler(1, resource)
    val instance = shared.acquire()
    println("resource: took $instance, again ${shared.acquire()}")
    shared.release(instance)
    // The second release balances the second acquire, since both acquires returned the same
    // instance.
    shared.release(instance)
    // The close runs a second after the last release.
    Thread.sleep(1500)
}
