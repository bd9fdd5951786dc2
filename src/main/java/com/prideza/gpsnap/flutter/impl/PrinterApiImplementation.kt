/*
 * Connects a Flutter host API to a printer SDK: it scans for printers, connects to them, sends raw
 * bytes, and reports connection events and incoming data back to Flutter. Each scan result is
 * stored in context.devices under the id that getPrinterJson computes. connect then looks a device
 * up by that id, or rebuilds one from a JSON description. A connected printer is found again by
 * recomputing its JSON id and comparing it with the one given. initialize registers this object
 * for SDK connection events, and onDestroy unregisters it and disconnects every printer. The
 * isScanning flag is shared by startScan, stopScan, the scan timeout, onSearchCompleted and
 * onDestroy.
 */
package com.prideza.gpsnap.flutter.impl

import android.bluetooth.BluetoothDevice
import android.text.TextUtils
import android.util.Log
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.prideza.gpsnap.MainActivity
import com.prideza.gpsnap.flutter.PrintUtil
import com.prideza.gpsnap.flutter.pool.ThreadPool
import com.prideza.sdk2.ConnectType
import com.prideza.sdk2.ConnectionListener
import com.prideza.sdk2.Printer
import com.prideza.sdk2.PrinterFinder
import com.prideza.sdk2.PrinterReadDataListener
import com.prideza.sdk2.model.BluetoothPrinterDevice
import com.prideza.sdk2.model.MacBluetoothPrinterDevice
import com.prideza.sdk2.model.PrinterDevice
import com.prideza.sdk2.model.SerialPortPrinterDevice
import com.prideza.sdk2.model.UsbAccessoryPrinterDevice
import com.prideza.sdk2.model.UsbPrinterDevice
import com.prideza.sdk2.model.WifiPrinterDevice
import unnamed.FlutterConnectApi
import unnamed.FlutterScanApi
import unnamed.PORT
import unnamed.PrinterHostApi

/**
 * Acts both as the host API that Flutter calls and as the SDK connection listener, so connect
 * requests and their outcomes pass through the same object.
 */
class PrinterApiImplementation(private val context: MainActivity) :
    PrinterHostApi, ConnectionListener {

    /**
     * Makes sure the connection listener is registered only once. It is never reset, so calling
     * initialize after onDestroy does not register the listener again.
     */
    private var initialized: Boolean = false

    val tag = "HostApi"
    /**
     * While true, startScan refuses to start another scan. It is cleared by stopScan,
     * onSearchCompleted, the 12-second timeout and onDestroy.
     */
    var isScanning: Boolean = false

    /**
     * Every call on this is null-safe, so scan events are dropped silently until the Flutter side
     * assigns it.
     */
    var flutterScanApi: FlutterScanApi? = null

    var flutterConnApi: FlutterConnectApi? = null

    override fun initialize() {
        if (!initialized) {
            initialized = true
            Printer.addConnectionListener(this)
        }
    }

    /**
     * Always reports true, even when no scan was running. It does not call onScanComplete itself.
     */
    override fun stopScan(callback: (Result<Boolean>) -> Unit) {
        isScanning = false
        finder.stopSearchDevice()
        callback(Result.success(true))
    }

    override fun startScan(type: PORT, callback: (Result<Boolean>) -> Unit) {
        Log.d(tag, ">startScan,port:$type")
        // A second startScan during a scan reports false and leaves the running scan and its
        // results untouched.
        if (isScanning) {
            callback(Result.success(false))
            return
        }

        isScanning = true

        // Drops results from the previous scan, so a plain id from that scan no longer resolves in
        // connect. The JSON form still works.
        context.devices.clear()

        flutterScanApi?.onPreScan { }

        val listener = object : PrinterFinder.SearchPrinterResultListener {
            override fun onSearchBluetoothPrinter(device: BluetoothPrinterDevice?) {
                device?.run {
                    // A device without an address cannot be given an id, so it is skipped.
                    if (TextUtils.isEmpty(bluetoothDevice.address)) {
                        return;
                    }
                    val mac: String = bluetoothDevice.address
                    val name = bluetoothDevice.name
                    val type = bluetoothDevice.type

                    Log.e("onSearchBluetoothPrinter", "$mac, $name: $type")

                    val dev = getPrinterJson(ConnectType.BLUETOOTH, device)
                    val id = "${dev["id"]}"
                    // The id is the MAC address. If the same device is found again, its entry is
                    // replaced, so the map keeps one entry per id, but onScan still fires each
                    // time.
                    context.devices.put(id, device)

                    // The third argument is the full JSON text, which connect accepts back as its
                    // id when it starts with "{".
                    flutterScanApi?.onScan(
                        id, "${dev["port"]}", "$dev"
                    ) { }
                }
            }

            override fun onSearchUsbPrinter(device: UsbPrinterDevice?) {
                device?.run {
                    if (TextUtils.isEmpty(usbDevice.deviceName)) {
                        return;
                    }

                    val dev = getPrinterJson(ConnectType.USB_DEVICE, device)
                    val id = "${dev["id"]}"
                    context.devices.put(id, device)

                    flutterScanApi?.onScan(id, "${dev["port"]}", "$dev") { }
                }
            }

            override fun onSearchUsbPrinter(device: UsbAccessoryPrinterDevice?) {
                device?.run {
                    // The accessory model is used as the id, so two accessories with the same
                    // model share one map entry and the later one replaces the earlier.
                    if (TextUtils.isEmpty(usbAccessory.model)) {
                        return;
                    }
                    val dev = getPrinterJson(ConnectType.USB_ACCESSORY, device)
                    val id = "${dev["id"]}"
                    context.devices.put(id, device)
                    flutterScanApi?.onScan(id, "${dev["port"]}", "$dev") { }
                }
            }

            override fun onSearchNetworkPrinter(device: WifiPrinterDevice?) {
                device?.run {
                    if (TextUtils.isEmpty(ip)) {
                        return;
                    }
                    val dev = getPrinterJson(ConnectType.WIFI, device)
                    val id = "${dev["id"]}"
                    context.devices.put(id, device)
                    flutterScanApi?.onScan(id, "${dev["port"]}", "$dev") { }
                }
            }

            override fun onSearchSerialPortPrinter(device: SerialPortPrinterDevice?) {
                device?.run {
                    if (TextUtils.isEmpty(path)) {
                        return;
                    }

                    val dev = getPrinterJson(ConnectType.SERIAL_PORT, device)
                    val id = "${dev["id"]}"
                    context.devices.put(id, device)
                    flutterScanApi?.onScan(id, "${dev["port"]}", "$dev") { }
                }
            }

            override fun onSearchCompleted() {
                Log.d(tag, ">onSearchCompleted")
                // This clears the flag, so the pending timeout sees isScanning false and returns
                // without acting.
                isScanning = false
                flutterScanApi?.onScanComplete { }
            }
        }
        // Clears callbacks already queued on ThreadPool, so a timeout posted by an earlier scan is
        // not left to fire during this one.
        ThreadPool.removeAllCallbacksAndMessages()
        // Ends a scan that is still running after 12 seconds
        ThreadPool.postDelay({ ->
            if (!isScanning) return@postDelay
            // If the SDK never reports completion, the timeout stops the finder and calls
            // onSearchCompleted directly, so Flutter still receives onScanComplete.
            isScanning = false
            finder.stopSearchDevice()
            listener.onSearchCompleted()
        }, 12_000)

        // A PORT that getSearchType does not map gives null, and then every printer type is
        // searched.
        when (val searchType = getSearchType(type)) {
            null -> finder.searchPrinters(listener)
            else -> finder.searchPrinters(searchType, listener)
        }
        // Success only means the search started. Results and completion arrive later through
        // flutterScanApi.
        callback(Result.success(true))
    }

    /**
     * The id is either a JSON device description (text starting with "{") or a key from the last
     * scan. The 0 result only means the connection attempt started; the outcome arrives through
     * onPrinterConnected or onPrinterConnectFail. Any exception, including a JSON parse error, is
     * returned as a failure.
     */
    override fun connect(id: String, callback: (Result<Long>) -> Unit) {
        try {
            if (id.startsWith("{")) {
                Log.d(tag, ">connect :$id")
                val dev = JSON.parseObject(id)
                val device = deviceFromJson(dev)
                if (device == null) {
                    callback(Result.failure(IllegalArgumentException("unsupported_or_invalid_device:$id")))
                    return
                }
                // The id is recomputed from the rebuilt device, so it can differ from the id in
                // the input JSON. For Wi-Fi it is always ip@port.
                val deviceJson = getPrinterJson(null, device)
                val connectedId = "${deviceJson["id"]}"
                Log.d(tag, ">connect $connectedId")
                flutterConnApi?.onConnecting(
                    connectedId,
                    "${deviceJson["port"]}",
                    "$deviceJson"
                ) { }
                Printer.connect(device)
                callback(Result.success(0))
            } else {
                Log.d(tag, ">connect,id:$id")
                val device = context.devices[id]
                if (device == null) {
                    callback(Result.failure(IllegalArgumentException("device_not_found:$id")))
                    return;
                }
                val deviceJson = getPrinterJson(null, device)
                flutterConnApi?.onConnecting(
                    id,
                    "${deviceJson["port"]}",
                    "$deviceJson"
                ) { }
                Printer.connect(device)
                callback(Result.success(0))
            }
        } catch (throwable: Throwable) {
            Log.e(tag, ">connect failed,id:$id", throwable)
            callback(Result.failure(throwable))
        }
    }

    /**
     * Created on first use. onDestroy calls stopSearchDevice, so it creates the finder there if no
     * scan ever ran.
     */
    private val finder: PrinterFinder by lazy {
        PrinterFinder()
    }

    /**
     * BLE and classic Bluetooth map to the same search type, and so do ETHERNET and UDP.
     */
    private fun getSearchType(type: PORT): ConnectType? {
        return when (type) {
            PORT.BLE_BLUETOOTH -> ConnectType.BLUETOOTH
            PORT.BLUETOOTH -> ConnectType.BLUETOOTH
            PORT.USB -> ConnectType.USB_DEVICE
            PORT.USB_ACCESSORY -> ConnectType.USB_ACCESSORY
            PORT.SERIAL -> ConnectType.SERIAL_PORT
            PORT.ETHERNET -> ConnectType.WIFI
            PORT.UDP -> ConnectType.WIFI
            else -> null
        }
    }

    /**
     * Rebuilds a device from JSON for connect. The port value is compared in lower case. Only
     * Wi-Fi, Bluetooth and serial entries are supported; any other value, such as "usb", or a
     * missing required field returns null.
     */
    private fun deviceFromJson(obj: JSONObject): PrinterDevice? {
        val portType = obj["port"]
            ?.toString()
            ?.lowercase()
            ?: return null

        return when (portType) {
            "ethernet", "wifi" -> {
                val id = obj["id"]?.toString() ?: return null
                // substringBefore with a default of "" gives an empty ip when the id has no "@".
                // With no ip field either, the ip is blank and the method returns null.
                val ip = obj["ip"]?.toString()
                    ?: id.substringBefore("@", "")
                if (ip.isBlank()) return null
                val port = (obj["portNumber"] as? Number)?.toInt()
                    ?: id.substringAfter("@", "9100").toIntOrNull()
                    ?: 9100

                WifiPrinterDevice().apply {
                    setId(id)
                    setIp(ip)
                    setPort(port)
                    setName(obj["name"]?.toString() ?: ip)
                    setMac(obj["mac"]?.toString())
                }
            }

            "ble", "bluetooth" -> {
                val mac = obj["mac"]?.toString()
                    ?: obj["id"]?.toString()
                    ?: return null
                val rssi = (obj["rssi"] as? Number)?.toInt() ?: 0
                val name = obj["name"]?.toString() ?: mac

                // portType ("ble" or "bluetooth") is passed in as the device type, which
                // getPrinterJson later writes back as "port".
                MacBluetoothPrinterDevice(mac, rssi, name, portType)
            }

            "serial" -> {
                val path = obj["path"]?.toString()
                    ?: obj["id"]?.toString()
                    ?: return null
                val baudRate = (obj["baudRate"] as? Number)?.toInt() ?: PrinterFinder.DEFAULT_BAUD_RATE

                SerialPortPrinterDevice(path, baudRate)
            }

            else -> null
        }
    }

    /**
     * Sends data to the first connected printer whose id matches. The print runs on ThreadPool, so
     * the callback is invoked from that thread, not the caller's.
     */
    override fun transmit(id: String, data: ByteArray, callback: (Result<Unit>) -> Unit) {
        val printer = Printer.getConnectedPrinters()
            .firstOrNull { "${getPrinterJson(it)["id"]}" == id }
        if (printer?.isConnected == true) {
            ThreadPool.submit {
                try {
                    printer.print(data)
                    callback(Result.success(Unit))
                } catch (throwable: Throwable) {
                    callback(Result.failure(throwable))
                }
            }
            return
        }
        callback(Result.failure(IllegalStateException("printer_not_connected:$id")))
    }

    override fun transmitWithParam(
        id: String,
        data: ByteArray,
        param: Any,
        callback: (Result<Unit>) -> Unit,
    ) {
        // param is ignored, so this behaves exactly like transmit.
        transmit(id, data, callback)
    }

    /**
     * maxWidth, count and dither are not used. The raw bytes go to the last connected printer
     * whose id matches, whereas transmit takes the first.
     */
    override fun print(
        id: String,
        data: ByteArray,
        maxWidth: Long,
        count: Long,
        dither: Boolean,
        callback: (Result<Unit>) -> Unit
    ) {
        val printer: Printer? =
            Printer.getConnectedPrinters()
                .lastOrNull { "${getPrinterJson(it)["id"]}" == id }
        if (printer != null && printer.isConnected) {
            ThreadPool.submit {
                try {
                    printer.print(data)
                    callback(Result.success(Unit))
                } catch (e: Throwable) {
                    e.printStackTrace()
                    callback(Result.failure(e))
                }
            }
        } else {
            Log.d(tag, "当前没有打印机连接")
            callback(Result.failure(Exception("当前没有打印机连接")))
        }
    }

    /**
     * Returns true as soon as disconnect has been requested on a matching printer. Flutter is told
     * through onPrinterDisconnect.
     */
    override fun disconnect(id: String): Boolean {
        Log.d(tag, ">disconnect,id:$id")
        val printer =
            Printer.getConnectedPrinters().firstOrNull() { "${getPrinterJson(it)["id"]}" == id }
        when (printer) {
            null -> return false
            else -> {
                Log.d(tag, ">do disconnect")
                printer.disconnect()
                return true
            }
        }
    }

    fun onDestroy() {
        Log.d(tag, ">onDestroy")
        // The listener is removed before disconnecting, so the disconnects below are no longer
        // reported to this object. The list is copied, so the loop does not depend on disconnect
        // changing the SDK's own list.
        Printer.removeConnectionListener(this)
        Printer.getConnectedPrinters().toList().forEach {
            it.disconnect()
        }
        finder.stopSearchDevice()
        isScanning = false
    }

    override fun onPrinterConnected(printer: Printer?) {
        printer?.run {
            // The read listener is attached only while connected and is removed again in
            // onPrinterDisconnect.
            printer.setPrinterReadDataListener(readDataListener)

            val dev = getPrinterJson(this)
            Log.d(tag, ">onPrinterConnected,dev:$dev")
            flutterConnApi?.onConnected(
                "${dev["id"]}",
                "${dev["port"]}",
                "$dev"
            ) { }
        }
    }

    override fun onPrinterConnectFail(printer: Printer?) {
        printer?.run {
            val dev = getPrinterJson(this)
            Log.d(tag, ">onPrinterConnectFail,dev:$dev")
            flutterConnApi?.onConnectFail(
                "${dev["id"]}",
                "${dev["port"]}",
                "$dev"
            ) { }
        }
    }

    override fun onPrinterDisconnect(printer: Printer?) {
        printer?.run {
            printer.setPrinterReadDataListener(null)
            val dev = getPrinterJson(this)
            Log.d(tag, ">onPrinterDisconnect,dev:$dev")
            flutterConnApi?.onDisconnect(
                "${dev["id"]}",
                "${dev["port"]}",
                "$dev"
            ) { }
        }
    }

    /**
     * Maps a connected printer to the same JSON that scanning produced, so the ids match.
     * MacBluetoothPrinterDevice is checked first. A null printer or an unknown device gives an
     * empty object, and then "${dev["id"]}" is the text "null".
     */
    private fun getPrinterJson(printer: Printer?): JSONObject {
        val device: PrinterDevice? = printer?.printerDevice
        if (device is MacBluetoothPrinterDevice) {
            return getPrinterJson(
                ConnectType.BLUETOOTH,
                device
            )
        }

        if (device is BluetoothPrinterDevice) {
            return getPrinterJson(
                ConnectType.BLUETOOTH,
                device
            )
        }

        if (device is UsbPrinterDevice) {
            return getPrinterJson(
                ConnectType.USB_DEVICE,
                device
            )
        }

        if (device is UsbAccessoryPrinterDevice) {
            return getPrinterJson(
                ConnectType.USB_ACCESSORY,
                device
            )
        }

        if (device is WifiPrinterDevice) {
            return getPrinterJson(
                ConnectType.WIFI,
                device
            )
        }

        if (device is SerialPortPrinterDevice) {
            return getPrinterJson(
                ConnectType.SERIAL_PORT,
                device
            )
        }

        return JSONObject()
    }

    /**
     * When type is given, it chooses the branch and the device is cast to match; a device of
     * another class makes the cast throw. When type is null, the device's class decides.
     * MacBluetoothPrinterDevice is handled before either case. Port values: "ble", "bluetooth",
     * "usb", "usbaccessory", "ethernet" or "serial".
     */
    fun getPrinterJson(
        type: ConnectType?,
        device: PrinterDevice
    ): JSONObject {
        val json = JSONObject()

        if (device is MacBluetoothPrinterDevice) {
            json["mac"] = device.mac
            json["rssi"] = device.rssi
            json["id"] = device.mac
            json["name"] = device.printerName
            json["port"] = device.type
            return json
        }

        if (type == ConnectType.BLUETOOTH || (type == null && device is BluetoothPrinterDevice)) {
            val _device = device as BluetoothPrinterDevice
            json["mac"] = _device.bluetoothDevice.address
            json["rssi"] = _device.rssi
            json["id"] = _device.bluetoothDevice.address
            json["name"] = _device.printerName
            // Only a device of type DEVICE_TYPE_LE is reported as "ble". Classic, dual-mode and
            // unknown types are all reported as "bluetooth".
            json["port"] = if (_device.bluetoothDevice.type == BluetoothDevice.DEVICE_TYPE_LE) "ble" else "bluetooth"
        } else if (type == ConnectType.USB_DEVICE || (type == null && device is UsbPrinterDevice)) {
            val _device = device as UsbPrinterDevice
            json["name"] = _device.usbDevice.deviceName
            json["id"] = _device.usbDevice.deviceName
            json["path"] = _device.usbDevice.deviceName
            json["productName"] = _device.usbDevice.productName
            json["vendorId"] = _device.usbDevice.vendorId
            json["productId"] = _device.usbDevice.productId
            json["port"] = "usb"
        } else if (type == ConnectType.USB_ACCESSORY || (type == null && device is UsbAccessoryPrinterDevice)) {
            val _device = device as UsbAccessoryPrinterDevice
            json["name"] = _device.usbAccessory.model
            json["id"] = _device.usbAccessory.model
            json["path"] = _device.usbAccessory.model
            json["port"] = "usbaccessory"
        } else if (type == ConnectType.WIFI || (type == null && device is WifiPrinterDevice)) {
            val _device = device as WifiPrinterDevice
            json["id"] = _device.ip + "@" + _device.port
            json["name"] = _device.ip
            json["ip"] = _device.ip
            json["port"] = _device.port
            json["netmask"] = _device.netmask
            json["dhcp"] = _device.isDhcp
            json["mac"] = _device.mac
            json["version"] = _device.version
            json["sn"] = _device.sn
            json["mfc"] = _device.mfc
            json["dhcpTimeout"] = _device.dhcpTimeout
            // This replaces the numeric port written above, so the port number survives only
            // inside the id ("ip@port"). deviceFromJson reads it back from there.
            json["port"] = "ethernet"
        } else if (type == ConnectType.SERIAL_PORT || (type == null && device is SerialPortPrinterDevice)) {
            val _device = device as SerialPortPrinterDevice
            json["id"] = _device.path
            json["name"] = _device.path
            json["baudRate"] = _device.baudRate
            json["path"] = _device.path
            json["port"] = "serial"
        }

        return json
    }

    /**
     * Turns bytes received from a printer into a hex string and sends it to Flutter through
     * onReceive on the main scheduler. The printer's JSON is built on the thread that delivered
     * the data, and null data is ignored.
     */
    private val readDataListener = PrinterReadDataListener { printer, data ->
        if (data == null) return@PrinterReadDataListener
        val hex = PrintUtil.byteArr2HexStr(data)
        val dev = getPrinterJson(printer);
        ThreadPool.onMainScheduler({
            flutterConnApi?.onReceive(
                "${dev["id"]}",
                "${dev["port"]}",
                "$dev",
                hex
            ) { }
        })
    }
}
