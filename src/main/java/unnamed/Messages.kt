// In the form the Flutter channel generator writes for Kotlin: the host APIs Dart calls and the
// Flutter APIs the host calls, one BasicMessageChannel per method, named
// "dev.flutter.pigeon.<Api>.<method>". Arguments travel as a list; a reply is listOf(result) on
// success and listOf(code, message, details) on error.
package unnamed

import android.util.Log
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec

/**
 * Builds the one-element success reply. sync passes it what call returned, and async passes it
 * result.getOrNull(). For example, disconnect answering false goes out as listOf(false).
 */
private fun wrapResult(result: Any?): List<Any?> {
    // A Unit result travels as null, as a void reply does.
    return listOf(if (result is Unit) null else result)
}

/**
 * Builds the three-element error reply. Dart tells it apart from success only by its length, and
 * sendToFlutter applies the same rule when Dart replies.
 */
private fun wrapError(exception: Throwable): List<Any?> {
    // A FlutterError keeps its own code, message and details unchanged.
    if (exception is FlutterError) {
        return listOf(exception.code, exception.message, exception.details)
    }
    // Any other throwable uses its class's simple name as the code. A bad connect id, for example,
    // replies with "IllegalArgumentException" first, then its toString and a details string
    // holding the cause and the stack trace.
    return listOf(
        exception.javaClass.simpleName,
        exception.toString(),
        "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
    )
}

/**
 * Carries the channel name so the caller can see which event found no Dart handler. Its details is
 * an empty string.
 */
private fun createConnectionError(channelName: String): FlutterError {
    return FlutterError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")
}

/** An error with a code, a message and details, as the Dart side sees it. */
class FlutterError(
    val code: String,
    override val message: String? = null,
    val details: Any? = null
) : Throwable()

/**
 * raw is the integer Dart sends as startScan's argument. For example, ETHERNET travels as 5.
 */
enum class PORT(val raw: Int) {
    BLE_BLUETOOTH(0),
    BLUETOOTH(1),
    USB(2),
    USB_ACCESSORY(3),
    SERIAL(4),
    ETHERNET(5),
    UDP(6),
    ALL(7);

    companion object {
        fun ofRaw(raw: Int): PORT? {
            // Searches every entry for a matching raw value and returns null when none matches.
            return values().firstOrNull { it.raw == raw }
        }
    }
}

/** Handles one decoded argument list and replies with a wrapped result or error. */
private typealias Handler = (args: List<Any?>, reply: (List<Any?>) -> Unit) -> Unit

/**
 * Runs call on the thread that delivers the message and replies before returning. Any Throwable
 * call throws becomes an error reply instead of leaving the handler.
 */
private fun sync(call: (List<Any?>) -> Any?): Handler = { args, reply ->
    val wrapped = try {
        wrapResult(call(args))
    } catch (exception: Throwable) {
        wrapError(exception)
    }
    reply(wrapped)
}

/**
 * Hands the API a completion callback, so the reply goes out whenever the implementation invokes
 * it, possibly later and from another thread.
 */
private fun <T> async(call: (List<Any?>, (Result<T>) -> Unit) -> Unit): Handler = { args, reply ->
    call(args) { result ->
        val error = result.exceptionOrNull()
        // For a Result<Unit>, getOrNull on success yields Unit, which wrapResult turns into a null
        // reply.
        reply(if (error != null) wrapError(error) else wrapResult(result.getOrNull()))
    }
}

/** Sets (or with a null api clears) the handler of each method's channel. */
private fun setUpChannels(
    binaryMessenger: BinaryMessenger,
    apiName: String,
    codec: MessageCodec<Any?>,
    enabled: Boolean,
    handlers: Map<String, Handler>
) {
    // Each map entry gets its own channel. Enabling and disabling therefore both touch exactly the
    // methods listed by the caller.
    for ((method, handler) in handlers) {
        // The full name, for example "dev.flutter.pigeon.PrinterHostApi.connect", must match the
        // name Dart sends on, or the call finds no handler.
        val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.$apiName.$method", codec)
        if (enabled) {
            // A null message, as sent for a call with no arguments, is handed on as an empty list,
            // so handlers such as initialize still run.
            channel.setMessageHandler { message, reply ->
                @Suppress("UNCHECKED_CAST")
                handler((message as List<Any?>?) ?: emptyList()) { reply.reply(it) }
            }
        } else {
            // Removing the handler leaves messages on this channel unanswered by this host.
            channel.setMessageHandler(null)
        }
    }
}

/**
 * Accepts whichever Number the codec decoded, since small integers arrive as Int and larger ones
 * as Long, and widens it to Long. A null or non-numeric argument throws.
 */
private fun Any?.toLongArg(): Long = (this as Number).toLong()

/**
 * Answers the calls Dart makes to the printer layer. Methods taking a callback reply whenever the
 * implementation completes it, and the others reply as soon as they return.
 */
interface PrinterHostApi {
    fun initialize()
    fun startScan(type: PORT, callback: (Result<Boolean>) -> Unit)
    fun stopScan(callback: (Result<Boolean>) -> Unit)
    fun connect(id: String, callback: (Result<Long>) -> Unit)
    fun transmit(id: String, data: ByteArray, callback: (Result<Unit>) -> Unit)
    fun transmitWithParam(id: String, data: ByteArray, param: Any, callback: (Result<Unit>) -> Unit)
    fun print(
        id: String,
        data: ByteArray,
        maxWidth: Long,
        count: Long,
        dither: Boolean,
        callback: (Result<Unit>) -> Unit
    )
    // Replies synchronously. The channel tests see false for an id that is not connected.
    fun disconnect(id: String): Boolean

    companion object {
        /**
         * StandardMessageCodec carries the strings, numbers, booleans, byte arrays and lists these
         * calls use. It is created on first use.
         */
        val codec: MessageCodec<Any?> by lazy { StandardMessageCodec() }

        /**
         * Pass an implementation to register a handler for every method, or null to remove them
         * all. The api!! in each lambda only runs while handlers are registered, which happens
         * only when api is non-null.
         */
        fun setUp(binaryMessenger: BinaryMessenger, api: PrinterHostApi?) {
            setUpChannels(
                binaryMessenger, "PrinterHostApi", codec, api != null, mapOf(
                    "initialize" to sync { api!!.initialize() },
                    "startScan" to async<Boolean> { args, callback ->
                        api!!.startScan(PORT.ofRaw((args[0] as Number).toInt())!!, callback)
                    },
                    "stopScan" to async<Boolean> { _, callback -> api!!.stopScan(callback) },
                    "connect" to async<Long> { args, callback -> api!!.connect(args[0] as String, callback) },
                    "transmit" to async<Unit> { args, callback ->
                        api!!.transmit(args[0] as String, args[1] as ByteArray, callback)
                    },
                    "transmitWithParam" to async<Unit> { args, callback ->
                        api!!.transmitWithParam(args[0] as String, args[1] as ByteArray, args[2] as Any, callback)
                    },
                    "print" to async<Unit> { args, callback ->
                        api!!.print(
                            args[0] as String, args[1] as ByteArray, args[2].toLongArg(),
                            args[3].toLongArg(), args[4] as Boolean, callback
                        )
                    },
                    "disconnect" to sync { args -> api!!.disconnect(args[0] as String) }
                )
            )
        }
    }
}

/**
 * Every platform call replies synchronously. openFile and ota reply with null, and the two getters
 * reply with a string.
 */
interface PlatformHostApi {
    fun openFile(path: String)
    fun getLanguage(): String
    fun getAppVersion(): String
    fun ota(file: String)

    companion object {
        val codec: MessageCodec<Any?> by lazy { StandardMessageCodec() }

        // Registers or removes handlers the same way as PrinterHostApi.setUp.
        fun setUp(binaryMessenger: BinaryMessenger, api: PlatformHostApi?) {
            setUpChannels(
                binaryMessenger, "PlatformHostApi", codec, api != null, mapOf(
                    "openFile" to sync { args -> api!!.openFile(args[0] as String) },
                    "getLanguage" to sync { api!!.getLanguage() },
                    "getAppVersion" to sync { api!!.getAppVersion() },
                    "ota" to sync { args -> api!!.ota(args[0] as String) }
                )
            )
        }
    }
}

/** Sends one call to Dart and reports its reply: success, Dart's error, or no listener. */
private fun sendToFlutter(
    binaryMessenger: BinaryMessenger,
    codec: MessageCodec<Any?>,
    name: String,
    args: List<Any?>?,
    callback: (Result<Unit>) -> Unit
) {
    // The name must match the one Dart registered its handler under, or the reply is not a list.
    val channelName = "dev.flutter.pigeon.$name"
    // args is null for events without parameters, which the Dart side receives as a null message.
    BasicMessageChannel(binaryMessenger, channelName, codec).send(args) {
        // Only a Dart handler answers with a list. Anything else, including the null delivered
        // when nothing listens, becomes a channel-error failure.
        if (it is List<*>) {
            // More than one element is the error form of code, message and details.
            if (it.size > 1) {
                callback(Result.failure(FlutterError(it[0] as String, it[1] as String?, it[2])))
            } else {
                // A one-element reply is success. Its value is dropped because every event here
                // returns nothing.
                callback(Result.success(Unit))
            }
        } else {
            callback(Result.failure(createConnectionError(channelName)))
        }
    }
}

/**
 * Sends scan events to Dart. In the channel tests, a search shows as onPreScan, then one onScan
 * per printer found, then onScanComplete.
 */
class FlutterScanApi(private val binaryMessenger: BinaryMessenger) {
    companion object {
        /**
         * Each Flutter API class builds its own codec lazily. All of them are
         * StandardMessageCodec, matching the host APIs.
         */
        val codec: MessageCodec<Any?> by lazy { StandardMessageCodec() }
    }

    fun onPreScan(callback: (Result<Unit>) -> Unit) {
        sendToFlutter(binaryMessenger, codec, "FlutterScanApi.onPreScan", null, callback)
    }

    /**
     * The tests see id as "ip@port", port as a name such as "ethernet", and json as the device
     * description.
     */
    fun onScan(id: String, port: String, json: String, callback: (Result<Unit>) -> Unit) {
        sendToFlutter(binaryMessenger, codec, "FlutterScanApi.onScan", listOf(id, port, json), callback)
    }

    fun onScanComplete(callback: (Result<Unit>) -> Unit) {
        sendToFlutter(binaryMessenger, codec, "FlutterScanApi.onScanComplete", null, callback)
    }
}

class FlutterConnectApi(private val binaryMessenger: BinaryMessenger) {
    companion object {
        val codec: MessageCodec<Any?> by lazy { StandardMessageCodec() }
    }

    fun onConnecting(id: String, port: String, json: String, callback: (Result<Unit>) -> Unit) {
        sendToFlutter(binaryMessenger, codec, "FlutterConnectApi.onConnecting", listOf(id, port, json), callback)
    }

    fun onConnected(id: String, port: String, json: String, callback: (Result<Unit>) -> Unit) {
        sendToFlutter(binaryMessenger, codec, "FlutterConnectApi.onConnected", listOf(id, port, json), callback)
    }

    fun onConnectFail(id: String, port: String, json: String, callback: (Result<Unit>) -> Unit) {
        sendToFlutter(binaryMessenger, codec, "FlutterConnectApi.onConnectFail", listOf(id, port, json), callback)
    }

    fun onDisconnect(id: String, port: String, json: String, callback: (Result<Unit>) -> Unit) {
        sendToFlutter(binaryMessenger, codec, "FlutterConnectApi.onDisconnect", listOf(id, port, json), callback)
    }

    /**
     * hex is the received bytes in lowercase hex. Bytes 0x12 and 0xAB arrive as "12ab".
     */
    fun onReceive(id: String, port: String, json: String, hex: String, callback: (Result<Unit>) -> Unit) {
        sendToFlutter(
            binaryMessenger, codec, "FlutterConnectApi.onReceive", listOf(id, port, json, hex), callback
        )
    }
}

class FlutterOtaApi(private val binaryMessenger: BinaryMessenger) {
    companion object {
        val codec: MessageCodec<Any?> by lazy { StandardMessageCodec() }
    }

    fun onOtaReady(callback: (Result<Unit>) -> Unit) {
        sendToFlutter(binaryMessenger, codec, "FlutterOtaApi.onOtaReady", null, callback)
    }

    /**
     * The OTA tests see progress as a rounded-down percentage that ends at 100.
     */
    fun onOtaProgress(progress: Long, callback: (Result<Unit>) -> Unit) {
        sendToFlutter(binaryMessenger, codec, "FlutterOtaApi.onOtaProgress", listOf(progress), callback)
    }

    fun onOtaAllFinish(callback: (Result<Unit>) -> Unit) {
        sendToFlutter(binaryMessenger, codec, "FlutterOtaApi.onOtaAllFinish", null, callback)
    }

    /**
     * The tests match code and description against the fields of an OtaError.
     */
    fun onOtaError(code: Long, description: String, callback: (Result<Unit>) -> Unit) {
        sendToFlutter(binaryMessenger, codec, "FlutterOtaApi.onOtaError", listOf(code, description), callback)
    }
}
