/*
 * Hosts the Flutter UI and wires its native channels: once the engine is configured, Flutter-side
 * callback APIs for scanning, connecting and OTA are built on the engine's binary messenger. They
 * are handed to the printer and platform implementations, and those implementations are then
 * registered as host APIs. Separately, one second after creation a timer sets the recents-screen
 * label, icon and red primary color, choosing the TaskDescription form the running Android version
 * supports. On destroy the printer implementation is told to tear down.
 */
package com.prideza.gpsnap

import android.app.ActivityManager.TaskDescription
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.prideza.gpsnap.flutter.impl.PlatformApiImplementation
import com.prideza.gpsnap.flutter.impl.PrinterApiImplementation
import com.prideza.sdk2.model.PrinterDevice
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import unnamed.FlutterConnectApi
import unnamed.FlutterOtaApi
import unnamed.FlutterScanApi
import unnamed.PlatformHostApi
import unnamed.PrinterHostApi

class MainActivity : FlutterActivity() {
    private lateinit var flutterScanApi: FlutterScanApi
    private lateinit var flutterConnApi: FlutterConnectApi
    private lateinit var flutterOtaApi: FlutterOtaApi
    val devices: MutableMap<String, PrinterDevice> = HashMap()

    private val printerApi = PrinterApiImplementation(this)
    private val platformApi = PlatformApiImplementation(this)

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterScanApi = FlutterScanApi(flutterEngine.dartExecutor.binaryMessenger)
        flutterConnApi = FlutterConnectApi(flutterEngine.dartExecutor.binaryMessenger)
        flutterOtaApi = FlutterOtaApi(flutterEngine.dartExecutor.binaryMessenger)
        // Callbacks are assigned before setUp, so the implementations can already reach Flutter
        // when host calls start arriving.
        printerApi.flutterScanApi = flutterScanApi
        printerApi.flutterConnApi = flutterConnApi
        platformApi.flutterOtaApi = flutterOtaApi

        PrinterHostApi.setUp(flutterEngine.dartExecutor.binaryMessenger, printerApi)
        PlatformHostApi.setUp(flutterEngine.dartExecutor.binaryMessenger, platformApi)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs once, 1000 ms later, on the timer's own thread rather than the main thread; the
        // false argument makes that thread non-daemon.
        Timer("ChangingTaskDescriptionColor", false).schedule(object : TimerTask() {
            override fun run() {
                val td: TaskDescription

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    td = setTaskDescriptionP()
                } else {
                    td = setTaskDescriptionBeforeP()
                }

                //set taskDescriptionColor and recent app Icon
                this@MainActivity.setTaskDescription(td)
            }
        }, 1000)
    }

    private fun setTaskDescriptionBeforeP(): TaskDescription {

        // Before API 28 the constructor takes a decoded Bitmap rather than a resource id.
        val icon = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)

        return TaskDescription(getString(R.string.app_name), icon, Color.RED)
    }

    private fun setTaskDescriptionP(): TaskDescription {
        val taskDescription: TaskDescription

        // API 33 and up use the Builder; API 28 to 32 use the constructor that takes the icon's
        // resource id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            taskDescription =
                TaskDescription.Builder().setLabel(getString(R.string.app_name))
                    .setIcon(R.mipmap.ic_launcher).setPrimaryColor(Color.RED).build()
        } else {
            taskDescription = TaskDescription(
                getString(R.string.app_name), // label
                R.mipmap.ic_launcher, //:drawable:icon
                Color.RED
            )
        }

        return taskDescription
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("HostApi", "> MainActivity onDestroy")
        // printerApi is the only implementation notified of destruction.
        printerApi.onDestroy()
    }
}
