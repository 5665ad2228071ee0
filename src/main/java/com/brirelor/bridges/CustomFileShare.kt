/*
 * Native module that lets React Native code share or download a remote file by URL. share copies
 * the URL into a timestamped file in the app's external documents folder. It then wraps that file
 * in a FileProvider content URI and opens an Android share chooser. saveToDownloads hands the URL
 * to the system DownloadManager, targeting the public Downloads folder. Both report their outcome
 * through the promise as a boolean instead of rejecting.
 */
package com.brirelor.bridges

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL

class CustomFileShare internal constructor(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    @ReactMethod
    fun share(url: String, promise: Promise) {
        // Only strings starting with "http" (so https too) are fetched; anything else resolves
        // false without touching storage.
        if (!url.startsWith("http")) {
            promise.resolve(false)
            return
        }

        val fileName = System.currentTimeMillis().toString() + url.split('/').last()
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), fileName)

        try {
            // The whole download finishes inside this call, before any share UI appears; use
            // closes both streams even when copying throws.
            DataInputStream(URL(url).openStream()).use { input ->
                DataOutputStream(FileOutputStream(file)).use { fos ->
                    input.copyTo(fos)
                    fos.flush()
                }
            }
        } catch (e: Exception) {
            // Any failure to open, read or write the URL ends in false rather than a rejected
            // promise.
            promise.resolve(false)
            return
        }


        Log.d("CalendarModule", "Create event called with name:")
        // The authority string has to match a FileProvider declared in the app manifest, and the
        // file must lie under one of its configured paths, or this call throws.
        var uri = FileProvider.getUriForFile(
            context.applicationContext,
            "com.brirelor.bridges.fileprovider",
            file
        )
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.path)) ?: "*/*"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        val chooser = Intent.createChooser(intent, "Share File")

        // Grant every app that can receive the share access to the file
        val resInfoList: List<ResolveInfo> =
            context.applicationContext
                .getPackageManager()
                .queryIntentActivities(intent, 0)
        // The flags sit on the inner intent, not the chooser, so each app able to receive the
        // share gets an explicit grant for the URI.
        for (resolveInfo in resInfoList) {
            val packageName = resolveInfo.activityInfo.packageName
            context.applicationContext.grantUriPermission(
                packageName,
                uri,
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }

        // With no foreground activity the file stays downloaded and granted, but the promise
        // resolves false.
        val currentActivity: Activity = context.currentActivity ?: return promise.resolve(false)

        currentActivity.startActivity(chooser)
        // True only means the chooser was launched, not that the user picked a target.
        promise.resolve(true)

    }

    /**
     * Resolving true here means the request was queued; the actual download happens later in the
     * system service.
     */
    @ReactMethod
    private fun saveToDownloads(url: String, promise: Promise) {
        if (!url.startsWith("http")) {
            promise.resolve(false)
            return
        }

        val fileName = System.currentTimeMillis().toString() + url.split('/').last()
        try {
            // A null external files directory makes the non-null assertion throw, which the catch
            // turns into false.
            val pathToExternalFolder =
                context.applicationContext.getExternalFilesDir(null)!!.absolutePath + "/Downloads"
            val filePath = File(pathToExternalFolder).absolutePath + File.separator + fileName;
            val file = File(filePath);

            val manager: DownloadManager? =
                context.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
            val uri: Uri = Uri.parse(url)
            val request = DownloadManager.Request(uri)
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                fileName
            )
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            // If the download service is unavailable, nothing is queued, yet the method still
            // resolves true.
            manager?.enqueue(request)

            // The scan targets the path built under the app's own files directory, and its
            // completion callback ignores the result.
            MediaScannerConnection.scanFile(
                context.applicationContext, arrayOf(
                    file.toString()
                ), null
            ) { path, uri -> }

        } catch (e: Exception) {
            Log.e(">>>>>", e.toString())
            promise.resolve(false)
            return
        }
        promise.resolve(true)
    }

    /**
     * JavaScript looks the module up by this name.
     */
    override fun getName(): String {
        return "CustomFileShare";
    }
}
