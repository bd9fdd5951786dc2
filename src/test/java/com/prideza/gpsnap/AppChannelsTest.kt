package com.prideza.gpsnap

import android.app.ActivityManager.TaskDescription
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import com.prideza.sdk2.Printer
import com.prideza.sdk2.PrinterContentProvider
import com.prideza.standin.StandInPrinter
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import java.io.File
import java.net.ServerSocket
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import unnamed.PORT

/** Plays the Dart side over MainActivity's engine messenger, as the Flutter app calls it. */
@RunWith(RobolectricTestRunner::class)
class AppChannelsTest {
    /**
     * Must match the host's StandardMessageCodec so that argument and reply lists decode.
     */
    private val codec = StandardMessageCodec()
    private val events = CopyOnWriteArrayList<String>()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var messenger: BinaryMessenger

    @Before
    fun setUp() {
        // Registered before the activity is built, so it is in place when MainActivity's setup
        // runs.
        Robolectric.setupContentProvider(PrinterContentProvider::class.java)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        messenger = controller.get().flutterEngine.dartExecutor.binaryMessenger
        // FlutterOtaApi is left unregistered, because no test here triggers OTA events.
        for (name in listOf(
            "FlutterScanApi.onPreScan", "FlutterScanApi.onScan", "FlutterScanApi.onScanComplete", "FlutterConnectApi.onConnecting", "FlutterConnectApi.onConnected",
            "FlutterConnectApi.onConnectFail", "FlutterConnectApi.onDisconnect", "FlutterConnectApi.onReceive"
        )) {
            BasicMessageChannel(messenger, "dev.flutter.pigeon.$name", codec).setMessageHandler { message, reply ->
                events.add("${name.substringAfter('.')} $message")
                // A one-element reply counts as success in sendToFlutter. Without it, the host
                // would see a channel-error.
                reply.reply(listOf<Any?>(null))
            }
        }
    }

    @After
    fun tearDown() {
        // connectedStandInPrinterExchangesBytesThenDisconnects destroys the activity itself, and
        // destroying it twice would fail.
        if (!controller.get().isDestroyed) controller.pause().stop().destroy()
    }

    private fun call(api: String, method: String, vararg args: Any?): List<*> {
        // Async methods may reply from another thread, so the reply goes into a thread-safe queue
        // that waitFor polls.
        val replies = LinkedBlockingQueue<List<*>>()
        BasicMessageChannel(messenger, "dev.flutter.pigeon.$api.$method", codec)
            .send(args.toList()) { replies.add(it as List<*>) }
        return waitFor { replies.poll() }
    }

    private fun printer(method: String, vararg args: Any?) = call("PrinterHostApi", method, *args)

    /**
     * Returns the first non-null value. Fails through check once 5 s have passed, listing the
     * recorded events. Callers use takeIf to turn a false or unset value into null so the wait
     * continues.
     */
    private fun <T> waitFor(value: () -> T?): T {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out, events: $events" }
            Thread.sleep(20)
        }
    }

    private fun event(prefix: String) = waitFor { events.firstOrNull { it.startsWith(prefix) } }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun wifiJson(port: Int) = """{"port":"ethernet","ip":"127.0.0.1","portNumber":$port,"id":"127.0.0.1@$port"}"""

    @Test
    fun launchAnswersBothApisThenSetsTaskDescription() {
        val activity = controller.get()
        // getLanguage answers with the default locale's language name in that language, hence
        // "français".
        Locale.setDefault(Locale.FRANCE)
        assertEquals(listOf("français"), call("PlatformHostApi", "getLanguage"))
        assertEquals(listOf("1.0.0"), call("PlatformHostApi", "getAppVersion"))
        assertEquals(listOf(false), printer("disconnect", "127.0.0.1@9100"))
        // The Timer sets it a second after onCreate, on its own thread.
        val td = waitFor {
            // The label stays null until the timer has run, so takeIf keeps waitFor polling.
            ReflectionHelpers.getField<TaskDescription>(activity, "mTaskDescription").takeIf { it.label != null }
        }
        assertEquals(activity.getString(R.string.app_name), td.label)
        assertEquals(Color.RED, td.primaryColor)
    }

    @Test
    fun initializeTwiceReportsEachConnectionEventOnce() {
        // Calling initialize twice must not register listeners twice, so each connection event is
        // expected only once.
        printer("initialize")
        printer("initialize")
        val port = freePort()
        // connect replies 0 before the outcome is known. With nothing listening on the port, the
        // failure arrives later as an event.
        assertEquals(listOf(0L), printer("connect", wifiJson(port)))
        event("onConnectFail [127.0.0.1@$port")
        // Leaves time for any duplicate event to arrive before counting.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, events.count { it.startsWith("onConnectFail") })
        assertEquals(1, events.count { it.startsWith("onConnecting") })

        // An address the SDK refuses at once still reports onConnecting first.
        events.clear()
        // 256 is not a valid octet, yet onConnecting must still come before onConnectFail.
        printer("connect", """{"port":"wifi","ip":"256.0.0.1","id":"256.0.0.1@9100"}""")
        event("onConnectFail")
        assertEquals(listOf("onConnecting", "onConnectFail"), events.map { it.substringBefore(' ') })
    }

    @Test
    fun openFileStartsInstallerOnlyForApk() {
        val activity = controller.get()
        val apk = File(activity.filesDir, "update.apk").apply { writeText("apk") }
        assertEquals(listOf(null), call("PlatformHostApi", "openFile", apk.path))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The file under filesDir is exposed as a content URI of the app's file provider.
        assertEquals("content://com.prideza.gpsnap.fileprovider/files/update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)

        call("PlatformHostApi", "openFile", File(activity.filesDir, "notes.txt").path)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun startScanReportsTheStandInOnceAndStopScanEndsWithoutCompletion() {
        Printer.setBroadcastAddress("127.0.0.1")
        val standIn = StandInPrinter().apply { start() }
        try {
            assertEquals(listOf(true), printer("startScan", PORT.ETHERNET.raw))
            // A second startScan while a search is running answers false.
            assertEquals(listOf(false), printer("startScan", PORT.ETHERNET.raw))
            assertTrue(event("onScan [127.0.0.1@9100, ethernet").contains(StandInPrinter.MAC))
            event("onScanComplete")
            assertEquals(1, events.count { it.startsWith("onPreScan") })

            // Once the first search has completed, startScan is accepted again.
            assertEquals(listOf(true), printer("startScan", PORT.ETHERNET.raw))
            assertEquals(listOf(true), printer("stopScan"))
            // Three seconds gives a stopped search time to report completion. The count must stay
            // at the single completion from before.
            Thread.sleep(3000)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(1, events.count { it.startsWith("onScanComplete") })
        } finally {
            standIn.stop()
        }
    }

    @Test
    fun failuresAnswerErrors() {
        val id = "127.0.0.1@9100"
        // The error code is the exception's simple name, as wrapError builds it.
        assertEquals("IllegalArgumentException", printer("connect", "no-such-id")[0])
        // A three-element reply is the error form.
        assertEquals(3, printer("connect", "{not json").size)
        assertTrue("${printer("connect", """{"port":"usb","id":"x"}""")[1]}".contains("unsupported_or_invalid_device"))
        assertTrue("${printer("transmit", id, byteArrayOf(1))[1]}".contains("printer_not_connected"))
        assertEquals(3, printer("print", id, byteArrayOf(1), 384L, 1L, false).size)
        assertEquals(listOf(false), printer("disconnect", id))
    }

    @Test
    fun connectedStandInPrinterExchangesBytesThenDisconnects() {
        val port = freePort()
        val standIn = StandInPrinter(port).apply { start() }
        try {
            val id = "127.0.0.1@$port"
            printer("initialize")
            assertEquals(listOf(0L), printer("connect", wifiJson(port)))
            event("onConnected [$id, ethernet")
            assertEquals(listOf(null), printer("transmit", id, "AB".toByteArray()))
            assertEquals(listOf(null), printer("print", id, "CD".toByteArray(), 384L, 1L, false))
            // "AB" from transmit and "CD" from print, which is 4 bytes, must arrive in that order.
            assertTrue(standIn.awaitReceived(4, 3000))
            assertArrayEquals("ABCD".toByteArray(), standIn.received())
            standIn.send(byteArrayOf(0x12, 0xAB.toByte()))
            // The last argument of onReceive is the hex of 0x12, 0xAB.
            assertTrue(event("onReceive [$id").endsWith(", 12ab]"))
            assertEquals(listOf(true), printer("disconnect", id))
            event("onDisconnect [$id")

            // Destroying the activity disconnects what is connected without telling Flutter.
            printer("connect", wifiJson(port))
            waitFor { Printer.getConnectedPrinters().firstOrNull() }
            val disconnects = events.count { it.startsWith("onDisconnect") }
            controller.pause().stop().destroy()
            // Waits until destroying the activity has emptied the connection list.
            waitFor { Printer.getConnectedPrinters().isEmpty().takeIf { it } }
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idle()
            // No onDisconnect is expected beyond those counted before destroy.
            assertEquals(disconnects, events.count { it.startsWith("onDisconnect") })
        } finally {
            standIn.stop()
        }
    }
}
