/*
 * Checks ChannelHandler in roles where each one forwards a single call. The roles are: registering
 * a window layout listener through a reflective Consumer, passing an upload response on, logging a
 * pending record, running the overlay build task, toggling payment requests in web settings,
 * keeping a measurement SDK, and classifying dial characters. Every fake appends what it receives
 * to calls, and each test compares that list with the expected sequence.
 */
package app.channel

import android.app.Activity
import androidx.window.extensions.layout.WindowLayoutComponent
import com.google.android.gms.measurement.api.AppMeasurementSdk
import layoutinfo.LayoutConsumer
import measurement.UploadManager
import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import overlays.OverlayRenderer
import reflection.ClassInfo
import tasks.LogRecord
import telemetry.EventSink
import telemetry.Reporter

@RunWith(RobolectricTestRunner::class)
class SingleCallsTest {
    private val calls = ArrayList<Any?>()

    @Test
    fun layoutListenerReachesTheConsumerUntilUnsubscribed() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val component = WindowLayoutComponent()
        val handler = ChannelHandler(1, javaClass.classLoader)
        val subscription = handler.registerLayoutListener(component, ClassInfo(String::class.java), activity,
            object : LayoutConsumer {
                override fun accept(info: Any?) {
                    calls.add(info)
                }
            })
        // The component's listener map is expected to hold the activity as its single value.
        assertSame(activity, component.listeners.values.single())
        component.report("folded")
        subscription.unsubscribe()
        // This report comes after unsubscribe, so "flat" must not reach the consumer, and the
        // listener map must be empty.
        component.report("flat")
        assertEquals(listOf("folded"), calls)
        assertTrue(component.listeners.isEmpty())
        // The proxied listener type is expected to be java.util.function.Consumer.
        assertSame(java.util.function.Consumer::class.java, handler.getConsumerClass())
    }

    @Test
    fun responseReachesTheUploadManager() {
        val error = RuntimeException()
        val manager = object : UploadManager {
            override fun handleResponse(url: String?, status: Int, error: Throwable?, body: ByteArray?, headers: Map<*, *>?) {
                calls.addAll(listOf(url, status, error, body, headers))
            }
        }
        val body = byteArrayOf(1)
        // Every argument is expected to reach the manager unchanged and in order.
        ChannelHandler(1, manager).onResponse("https://upload", 204, error, body, mapOf("a" to "b"))
        assertEquals(listOf("https://upload", 204, error, body, mapOf("a" to "b")), calls)
    }

    @Test
    fun onMessageLogsThePendingRecord() {
        val reporter = Reporter(object : EventSink {
            override fun log(record: LogRecord, code: Int) {
                calls.addAll(listOf(record, code))
            }
        })
        val handler = ChannelHandler(1, reporter)
        // With no record flagged as pending, onMessage logs nothing.
        handler.onMessage(null)
        assertEquals(emptyList<Any?>(), calls)
        val record = LogRecord()
        // Setting the flag and filling the slot makes onMessage log that record with code 2441 and
        // then clear the flag.
        reporter.scope.flag = true
        (reporter.scope.data as records.Slot).value = record
        handler.onMessage(null)
        assertFalse(reporter.scope.flag)
        assertEquals(listOf(record, 2441), calls)
    }

    @Test
    fun runBuildsTheOverlaysThroughTheRenderer() {
        val renderer = object : OverlayRenderer {
            override fun runTask(name: String, task: Runnable) {
                calls.add(name)
                task.run()
            }

            override fun buildOverlays() {
                calls.add("built")
            }
        }
        // run is expected to hand the renderer a task named "build overlays" that calls
        // buildOverlays.
        ChannelHandler(1, renderer).run()
        assertEquals(listOf("build overlays", "built"), calls)
    }

    @Test
    fun setPaymentRequestReachesTheSettings() {
        val settings = object : WebSettingsBoundaryInterface {
            override fun setPaymentRequestEnabled(enabled: Boolean) {
                calls.add(enabled)
            }
        }
        ChannelHandler(1, settings).setPaymentRequest(true)
        ChannelHandler(1, settings).setPaymentRequest(false)
        assertEquals(listOf(true, false), calls)
    }

    @Test
    fun measurementSdkIsKeptAndNullRefused() {
        val sdk = AppMeasurementSdk()
        // The SDK is kept as the target, and a null SDK throws NullPointerException.
        assertSame(sdk, ChannelHandler(sdk).target)
        assertThrows(NullPointerException::class.java) { ChannelHandler(null as AppMeasurementSdk?) }
    }

    @Test
    fun dialCharacters() {
        // Digits, # and * are expected to be dial characters, while +, a letter and a space are
        // not.
        assertTrue("0123456789#*".all { ChannelHandler.isDialChar(it.code) })
        assertFalse("+a ".any { ChannelHandler.isDialChar(it.code) })
    }
}
