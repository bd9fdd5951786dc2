/*
 * Answers Flutter's platform host calls and drives firmware OTA updates. ota() builds an
 * SppOtaManager with this object as its event listener, and a background thread feeds it the
 * file's bytes. The manager's ready, progress, finish and error events come back through the
 * listener methods and are forwarded to Flutter through flutterOtaApi. flutterOtaApi is assigned
 * from outside after construction; while it is null, events are dropped without error.
 */
package com.prideza.gpsnap.flutter.impl

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import com.prideza.gpsnap.MainActivity
import com.prideza.gpsnap.flutter.fota.bluetooth.OtaError
import com.prideza.gpsnap.flutter.fota.bluetooth.OtaManager
import com.prideza.gpsnap.flutter.fota.bluetooth.SppOtaManager
import com.prideza.gpsnap.flutter.fota.utils.FileUtils
import java.io.File
import java.io.IOException
import java.util.Locale
import unnamed.FlutterOtaApi
import unnamed.PlatformHostApi

class PlatformApiImplementation(private val context: MainActivity) : PlatformHostApi, OtaManager.EventListener {
    private var otaManager: OtaManager? = null

    var flutterOtaApi: FlutterOtaApi? = null

    override fun openFile(path: String) {
        // Only .apk paths act; any other path returns without effect.
        if (path.endsWith(".apk")) {
            Log.d("openFile", "> apk")
            val intent = Intent(Intent.ACTION_VIEW)
            intent.putExtra("ISSILENT", 1)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val uri: Uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判读版本是否在7.0以上
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                // The authority is the package name plus ".fileprovider", which has to match a
                // provider declared for the app.
                uri = FileProvider.getUriForFile(
                    context,
                    context.packageName + ".fileprovider",
                    File(path)
                )
            } else {
                uri = Uri.parse("file://$path")
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            context.startActivity(intent)
        }
    }

    override fun getLanguage(): String {
        // Returns the language's display name, such as "English", not its code.
        return Locale.getDefault().getDisplayLanguage()
    }

    override fun getAppVersion(): String {
        var version = "1.0"
        try {
            val packageManager: PackageManager = context.getPackageManager()
            val packInfo: PackageInfo = packageManager.getPackageInfo(context.getPackageName(), 0)
            // "1.0" is kept when versionName is null or the package lookup fails.
            version = packInfo.versionName ?: version
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return version
    }

    override fun ota(file: String) {
        // Each call replaces any earlier manager with a new one.
        otaManager = SppOtaManager(context, null, this)
        otaManager!!.init()
        // The OTA file is read off the calling thread. A read failure is logged, reported to
        // Flutter as an OTA error and returns false.
        Thread { readOtaFile(file) }.start()
    }

    private fun readOtaFile(filePath: String): Boolean {
        return try {
            val data: ByteArray = FileUtils.readFile(filePath)
            otaManager!!.setOtaData(data)
            true
        } catch (e: IOException) {
            Log.e("HostApi", "升级文件读取出错", e)
            // The error is posted to the main thread because this runs on the background reader
            // thread.
            context.runOnUiThread { onOtaError(OtaError.READ_FAILED) }
            false
        }
    }

    override fun onOtaReady() {
        flutterOtaApi?.onOtaReady {
        }

        // Flutter is told first; the update starts only if the manager reports it is ready.
        val manager = otaManager
        if (manager != null) {
            if (manager.isReadyToUpdate) {
                manager.startOTA()
            }
        }
    }

    override fun onOtaProgress(progress: Int) {
        flutterOtaApi?.onOtaProgress(progress.toLong()) {
        }
    }

    override fun onOtaAllFinish() {
        flutterOtaApi?.onOtaAllFinish {
        }
    }

    override fun onOtaError(error: OtaError?) {
        // A null error is not forwarded.
        error?.let {
            flutterOtaApi?.onOtaError(it.errorCode, it.description) {
            }
        }
    }

}
