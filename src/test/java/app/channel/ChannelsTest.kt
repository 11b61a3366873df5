/*
 * Drives channel handlers through a MessengerHost the way the engine would: a call is encoded with
 * a codec, sent on a named channel, and the reply envelope is decoded. The mouse cursor channel is
 * checked before and after a CursorChannel is attached, and two channels are expected to answer
 * notImplemented. Key events travel as JSON text, and each codec must round-trip values, method
 * calls and envelopes.
 */
package app.channel

import android.view.PointerIcon
import engine.MessengerHost
import messages.MessageChannelLink
import methodcalls.ChannelCall
import methodcalls.CursorChannel
import methodcalls.JsonCallCodec
import methodcalls.JsonPayloadCodec
import methodcalls.MethodCodec
import methodcalls.StandardCallCodec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ui.HostView

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private val host = MessengerHost()

    // Sends a call as the engine does; the decoded envelope, null for notImplemented.
    private fun call(channel: String, codec: MethodCodec, method: String, arguments: Any?): Any? {
        // This sentinel survives only if the callback never runs; the result relies on the host
        // answering before send returns.
        var answer: Any? = "no reply"
        host.send(channel, codec.encodeMethodCall(ChannelCall(method, arguments))) { answer = it?.let(codec::decodeEnvelope) }
        return answer
    }

    private fun cursor(kind: String) =
        call("flutter/mousecursor", StandardCallCodec.INSTANCE, "activateSystemCursor", mapOf("kind" to kind))

    @Test
    fun mouseCursorSetsTheSystemPointerIcon() {
        // No CursorChannel exists yet, so the first activateSystemCursor is expected to come back
        // as an error envelope.
        val handler = ChannelHandler(host, 0)
        assertEquals("error", (cursor("click") as List<*>)[0])
        val view = HostView(RuntimeEnvironment.getApplication())
        CursorChannel(view, handler)
        assertEquals(listOf(true), cursor("click"))
        assertEquals(PointerIcon.TYPE_HAND, view.pointerIcon.type)
        // An unknown cursor kind is expected to fall back to the arrow icon rather than fail.
        cursor("noSuchCursor")
        assertEquals(PointerIcon.TYPE_ARROW, view.pointerIcon.type)
    }

    @Test
    fun scribeAndSpellcheckAnswerNotImplemented() {
        // Both are created only for their registration on the host; the objects themselves are not
        // kept.
        ChannelHandler(host, 12)
        ChannelHandler(host, 13)
        assertNull(call("flutter/scribe", JsonCallCodec.INSTANCE, "Scribe.isFeatureAvailable", null))
        assertNull(call("flutter/spellcheck", StandardCallCodec.INSTANCE, "SpellCheck.initiateSpellCheck", listOf("en", "tset")))
    }

    @Test
    fun keyEventsTravelAsJsonText() {
        host.setMessageHandler("flutter/keyevent") { message, reply ->
            assertEquals("{\"type\":\"keydown\",\"keyCode\":29}", Charsets.UTF_8.decode(message!!).toString())
            reply(JsonPayloadCodec.INSTANCE.encodeMessage(mapOf("handled" to true)))
        }
        // Set by the reply callback; the assertion relies on the handler registered above replying
        // synchronously.
        var answer: Any? = null
        (ChannelHandler(host).target as MessageChannelLink).send(mapOf("type" to "keydown", "keyCode" to 29)) { answer = it }
        assertEquals(mapOf("handled" to true), answer)
    }

    @Test
    fun codecsRoundTripEachValueType() {
        val standard = StandardCallCodec.INSTANCE
        val json = JsonPayloadCodec.INSTANCE
        // Covers null, both booleans, an Int, a Long past 32 bits (1 shl 40 = 1099511627776), a
        // Double, a String, a list, and a map holding a null.
        for (value in listOf(null, true, false, 7, 1L shl 40, 2.5, "text", listOf(1, "a"), mapOf("k" to listOf(null)))) {
            assertEquals(value, standard.decodeMessage(standard.encodeMessage(value)))
            assertEquals(value, json.decodeMessage(json.encodeMessage(value)))
        }
        // Byte arrays go through the standard codec only and are compared by content, since
        // ByteArray equality is by identity.
        assertArrayEquals(byteArrayOf(1, 2), standard.decodeMessage(standard.encodeMessage(byteArrayOf(1, 2))) as ByteArray)
        for (codec in listOf(standard, JsonCallCodec.INSTANCE)) {
            val call = codec.decodeMethodCall(codec.encodeMethodCall(ChannelCall("m", mapOf("a" to 1))))
            assertEquals("m" to mapOf("a" to 1), call.method to call.arguments)
            // Envelopes decode to lists: [result] for success and [code, message, details] for
            // errors.
            assertEquals(listOf(5), codec.decodeEnvelope(codec.encodeSuccessEnvelope(5)))
            assertEquals(listOf("c", "message", null), codec.decodeEnvelope(codec.encodeErrorEnvelope("c", "message", null)))
        }
    }
}
