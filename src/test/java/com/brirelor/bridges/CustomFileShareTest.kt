/*
 * Tests the CustomFileShare native module against a local HTTP server on a free port that answers
 * every path with the five bytes "hello". Each test drives the module through callModule with a
 * fresh activity, then reads what Robolectric's shadows recorded: the chooser intent started by
 * share, or the DownloadManager request queued by saveToDownloads. JUnit builds a new instance per
 * test, so each test starts its own server, and stop shuts it down afterwards.
 */
package com.brirelor.bridges

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.BridgeReactContext
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomFileShareTest {
    private val activity = newActivity()
    /**
     * Port 0 lets the system pick a free port; the declared length 5 matches the "hello" bytes
     * written.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { it.sendResponseHeaders(200, 5); it.responseBody.use { body -> body.write("hello".toByteArray()) } }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/files/report.txt"

    @After
    fun stop() = server.stop(0)

    @Test
    fun registersOneModuleAndNoViewManagers() {
        val context = BridgeReactContext(RuntimeEnvironment.getApplication())
        assertEquals(listOf("CustomFileShare"), CustomFileSharePackage().createNativeModules(context).map { it.name })
        assertEquals(0, CustomFileSharePackage().createViewManagers(context).size)
    }

    @Test
    fun shareOffersTheDownloadedFileInAChooser() {
        assertEquals("resolve(true)", callModule("share", url, activity))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Expects the file provider authority, any path, then digits prefixed to the served file
        // name report.txt.
        assertTrue(uri.toString().matches(Regex("content://com.brirelor.bridges.fileprovider/.*/\\d+report.txt")))
        // Reading back through the content resolver shows the bytes were fetched, not only that a
        // URI was built.
        assertEquals("hello", activity.contentResolver.openInputStream(uri)!!.reader().readText())
        // A non-URL, a port the server is not on, and a null activity each resolve false rather
        // than reject.
        listOf("x" to activity, "http://127.0.0.1:1/x" to activity, url to null).forEach { assertEquals("resolve(false)", callModule("share", it.first, it.second)) }
    }

    @Test
    fun saveToDownloadsEnqueuesTheUrl() {
        assertEquals("resolve(true)", callModule("saveToDownloads", url, activity))
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(url, request.uri.toString())
        assertTrue(request.destination.path!!.matches(Regex(".*/Download/\\d+report.txt")))
        assertEquals("resolve(false)", callModule("saveToDownloads", "httpx://x", activity))
        assertEquals("resolve(false)", callModule("saveToDownloads", "x", activity))
        // Only the first call queued a request; both malformed URLs resolved false without
        // enqueuing.
        assertEquals(1, downloads.requestCount)
    }
}
