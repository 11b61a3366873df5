/*
 * Sends method calls on the flutter/platform_views channel through a MessengerHost and checks each
 * reply envelope and its effect on a Robolectric View. Two factories are set up: one returns the
 * test view and one returns a null view. Both record the creation arguments and disposal in fields
 * the tests read. Successful calls decode to [null] or [value], and failures decode to a list
 * starting with "error".
 */
package app.channel

import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import engine.MessengerHost
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.o_2
import methodcalls.ChannelCall
import methodcalls.StandardCallCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import viewchannel.PlatformViewsChannel
import viewfactories.ViewFactory

@RunWith(RobolectricTestRunner::class)
class PlatformViewsTest {
    private val host = MessengerHost()
    private val controller = o_2(host)
    private val codec = StandardCallCodec.INSTANCE
    /**
     * Being focusable in touch mode lets requestFocus take effect in clearFocusReachesTheView.
     */
    private val view = View(RuntimeEnvironment.getApplication()).apply { isFocusableInTouchMode = true }
    private val touches = ArrayList<MotionEvent>()
    private var disposed = false
    /**
     * This sentinel differs from null, which a create without params is expected to pass to the
     * factory.
     */
    private var createdWith: Any? = "not created"

    init {
        // The listener returns the result of add, which is true, so each dispatched event counts
        // as consumed.
        view.setOnTouchListener { _, event -> touches.add(event) }
        // A view that loses focus hands it to its root, which must be another view to take it.
        FrameLayout(view.context).apply { isFocusableInTouchMode = true }.addView(view)
        controller.p_2["plain"] = factory(view)
        controller.p_2["empty"] = factory(null)
    }

    private fun factory(view: View?) = object : ViewFactory() {
        override fun create(args: Any?): PlatformView {
            createdWith = args
            return object : PlatformView {
                override val view = view

                override fun dispose() {
                    disposed = true
                }
            }
        }
    }

    /**
     * The result stays "no reply" if nothing answers, as the bare host in
     * otherCallsAndMissingHandler shows.
     */
    private fun call(method: String, arguments: Any?, messenger: MessengerHost = host): Any? {
        var answer: Any? = "no reply"
        messenger.send("flutter/platform_views", codec.encodeMethodCall(ChannelCall(method, arguments))) {
            answer = it?.let(codec::decodeEnvelope)
        }
        return answer
    }

    /**
     * Every create uses id 1 and right-to-left direction; extra pairs add keys such as params.
     */
    private fun create(type: String, vararg extra: Pair<String, Any?>) =
        call("create", mapOf("id" to 1, "viewType" to type, "direction" to View.LAYOUT_DIRECTION_RTL, *extra))

    private fun errorText(answer: Any?): String {
        assertEquals("error", (answer as List<*>)[0])
        return answer[1] as String
    }

    @Test
    fun createDecodesParamsAndStoresTheView() {
        // params holds the standard codec's encoded bytes, and the factory is expected to receive
        // them decoded as {a=1}.
        assertEquals(listOf(null), create("plain", "params" to codec.encodeMessage(mapOf("a" to 1)).array()))
        assertEquals(mapOf("a" to 1), createdWith)
        assertEquals(View.LAYOUT_DIRECTION_RTL, view.rawLayoutDirection)
        assertEquals(view, controller.w[1]?.view)
        create("plain")
        assertNull(createdWith)
    }

    @Test
    fun createRefusesAnUnregisteredType() {
        assertTrue(errorText(create("nope")).contains("unregistered type: nope"))
    }

    @Test
    fun createRefusesAFactoryWithoutView() {
        assertTrue(errorText(create("empty")).contains("PlatformView#getView() returned null"))
        assertFalse(controller.w.containsKey(1))
    }

    @Test
    fun clearFocusReachesTheView() {
        create("plain")
        view.requestFocus()
        assertEquals(listOf(null), call("clearFocus", 1))
        assertFalse(view.isFocused)
        // Id 2 was never created, so clearing its focus is expected to fail.
        errorText(call("clearFocus", 2))
    }

    @Test
    fun touchIsDispatchedAsMotionEvent() {
        create("plain")
        // The values follow TouchData order: view 1, down time 10, event time 20, ACTION_DOWN, and
        // one pointer with properties [0, 1] and coords (3.0, 4.0). Meta and button state,
        // precisions, device, edge flags, source and flags follow, and the motion event id is 7.
        val touch = listOf(1, 10, 20L, MotionEvent.ACTION_DOWN, 1, listOf(listOf(0, 1)), listOf(listOf(3.0, 4.0)),
            0, 0, 1.0, 1.0, 0, 0, 4098, 0, 7)
        assertEquals(listOf(null), call("touch", touch))
        val event = touches.single()
        // Only the event time, action and first-pointer coordinates are checked; they come back as
        // 20, ACTION_DOWN, 3 and 4.
        assertEquals(listOf(20L, MotionEvent.ACTION_DOWN, 3f, 4f), listOf(event.eventTime, event.action, event.x, event.y))
    }

    @Test
    fun setDirectionReachesTheView() {
        create("plain")
        assertEquals(listOf(null), call("setDirection", mapOf("id" to 1, "direction" to View.LAYOUT_DIRECTION_LTR)))
        assertEquals(View.LAYOUT_DIRECTION_LTR, view.rawLayoutDirection)
        errorText(call("setDirection", mapOf("id" to 2, "direction" to 0)))
    }

    @Test
    fun disposeForgetsTheView() {
        create("plain")
        assertEquals(listOf(null), call("dispose", mapOf("id" to 1)))
        assertTrue(disposed)
        assertFalse(controller.w.containsKey(1))
        // A second dispose of the same id is expected to fail, since the view was removed.
        errorText(call("dispose", mapOf("id" to 1)))
    }

    @Test
    fun surfaceControlFollowsTheEngine() {
        assertEquals(listOf(false), call("isSurfaceControlEnabled", null))
        // Once FlutterJNI(true) is assigned, the same call is expected to answer true.
        controller.s = FlutterJNI(true)
        assertEquals(listOf(true), call("isSurfaceControlEnabled", null))
    }

    @Test
    fun otherCallsAndMissingHandler() {
        // An unknown method is expected to reply null, which the helper reads as notImplemented.
        assertNull(call("unknown", null))
        val bare = MessengerHost()
        PlatformViewsChannel(bare)
        // This channel's handler field stays null, so the call is expected never to be answered.
        assertEquals("no reply", call("clearFocus", 1, bare))
    }
}
