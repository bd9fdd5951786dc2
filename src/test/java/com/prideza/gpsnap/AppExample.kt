package com.prideza.gpsnap

import android.os.Looper
import com.prideza.sdk2.Printer
import com.prideza.sdk2.PrinterContentProvider
import com.prideza.standin.StandInPrinter
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.StandardMessageCodec
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.PORT

/**
 * The app's start: MainActivity under Robolectric with the stand-in printer on 127.0.0.1, and this
 * class playing the Flutter side over the engine's channels. It prints every answer and callback
 * and asserts nothing. Run: mvn test -Dtest=AppExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    private val codec = StandardMessageCodec()
    private val callbacks = CopyOnWriteArrayList<List<Any?>>()

    /**
     * Byte arrays print as hex in angle brackets, so 0x12, 0xAB shows as "<12ab>". Lists print
     * element by element, recursing.
     */
    private fun show(value: Any?): String = when (value) {
        is ByteArray -> value.joinToString("", "<", ">") { "%02x".format(it) }
        is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
        else -> "$value"
    }

    /** Runs the main looper (and its clock) until a callback of that name arrives, for up to 20 s. */
    private fun awaitCallback(name: String): List<Any?>? {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            // idleFor advances the looper's clock by 50 ms, so delayed posts run as well as queued
            // ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Returns the first stored callback of that name, even when it arrived before this
            // wait began.
            callbacks.firstOrNull { it[0] == name }?.let { return it }
            Thread.sleep(20)
        }
        // Reports the missing callback and returns null instead of failing, since the example
        // asserts nothing.
        println("   (no $name)")
        return null
    }

    @Test
    fun run() {
        // The Wi-Fi search goes to the stand-in printer only.
        Printer.setBroadcastAddress("127.0.0.1")
        val standIn = StandInPrinter().apply { start() }
        Robolectric.setupContentProvider(PrinterContentProvider::class.java)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger

        val flutterApis = mapOf(
            "FlutterScanApi" to listOf("onPreScan", "onScan", "onScanComplete"),
            "FlutterConnectApi" to listOf("onConnecting", "onConnected", "onConnectFail", "onDisconnect", "onReceive"),
            "FlutterOtaApi" to listOf("onOtaReady", "onOtaProgress", "onOtaAllFinish", "onOtaError")
        )
        for ((api, methods) in flutterApis) for (method in methods) {
            BasicMessageChannel(messenger, "dev.flutter.pigeon.$api.$method", codec).setMessageHandler { message, reply ->
                println("<- $api.$method ${show(message)}")
                // A null message, as from a callback without parameters, stores just the method
                // name.
                callbacks.add(listOf(method) + ((message as List<*>?) ?: emptyList<Any?>()))
                // A one-element reply is success for the host's sendToFlutter.
                reply.reply(listOf<Any?>(null))
            }
        }
        // Returns null when no reply arrives within 5 s, so the walk-through carries on.
        fun call(api: String, method: String, vararg args: Any?): List<*>? {
            val replies = LinkedBlockingQueue<List<*>>()
            BasicMessageChannel(messenger, "dev.flutter.pigeon.$api.$method", codec)
                .send(args.toList()) { replies.add(it as List<*>) }
            val end = System.currentTimeMillis() + 5000
            var reply = replies.poll()
            while (reply == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
                reply = replies.poll()
            }
            // Brackets become parentheses so the arguments print like a call.
            println("-> $api.$method${show(args.toList()).replace('[', '(').replace(']', ')')} = ${show(reply)}")
            return reply
        }

        call("PrinterHostApi", "initialize")
        call("PrinterHostApi", "startScan", PORT.ETHERNET.raw)
        awaitCallback("onScanComplete")
        val id = callbacks.firstOrNull { it[0] == "onScan" }?.get(1) as String? ?: "127.0.0.1@${StandInPrinter.TCP_PORT}"
        call("PrinterHostApi", "connect", id)
        awaitCallback("onConnected")
        call("PrinterHostApi", "transmit", id, "SIZE 40 mm,30 mm\r\n".toByteArray())
        call("PrinterHostApi", "print", id, "TEXT 10,10,\"3\",0,1,1,\"Hello\"\r\nPRINT 1\r\n".toByteArray(), 384L, 1L, false)
        standIn.send(byteArrayOf(0x00, 0x12, 0xAB.toByte()))
        awaitCallback("onReceive")

        call("PlatformHostApi", "getLanguage")
        call("PlatformHostApi", "getAppVersion")
        val apk = File(activity.filesDir, "update.apk").apply { writeText("not really an apk") }
        call("PlatformHostApi", "openFile", apk.path)
        val started = shadowOf(activity).nextStartedActivity
        println("   started: ${started?.action} ${started?.data} ${started?.type}")
        val firmware = File(activity.filesDir, "firmware.bin").apply { writeBytes(ByteArray(1300) { it.toByte() }) }
        call("PlatformHostApi", "ota", firmware.path)
        awaitCallback("onOtaAllFinish")

        call("PrinterHostApi", "disconnect", id)
        awaitCallback("onDisconnect")
        controller.pause().stop().destroy()
        println("   activity destroyed; stand-in printer received ${standIn.received().size} bytes")
        standIn.stop()
    }
}
