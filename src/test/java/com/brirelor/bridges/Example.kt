// The start: the React Native runtime can't run here, so this example plays its part on Robolectric's Android.
//   mvn -B -ntp test -Dtest=Example -Dmethod=share -Durl=http://127.0.0.1:8000/report.pdf
package com.brirelor.bridges

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import java.lang.reflect.Proxy
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Calls [method] as the runtime does; returns what the promise got. */
fun callModule(method: String, url: String, activity: Activity?): String {
    val context = BridgeReactContext(RuntimeEnvironment.getApplication())
    // single throws unless exactly one module has this name.
    val module = CustomFileSharePackage().createNativeModules(context).single { it.name == "CustomFileShare" }
    // Makes the given activity, or null, the context's current activity before the call.
    context.onHostResume(activity)
    // Stays "nothing" if the method never touches the promise.
    var got = "nothing"
    // A dynamic proxy records any Promise call as its name and comma-joined arguments, such as
    // resolve(true); a later call overwrites an earlier one.
    val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, m, args ->
        got = "${m.name}(${args?.joinToString()})"
        null
    } as Promise
    // The bridge method is looked up by name with a (String, Promise) signature and forced
    // accessible before the reflective call.
    module.javaClass.getDeclaredMethod(method, String::class.java, Promise::class.java)
        .apply { isAccessible = true }.invoke(module, url, promise)
    return got
}

/**
 * setup takes the activity through create, start and resume.
 */
fun newActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val activity = newActivity()
        // The method name and URL come from the -Dmethod and -Durl system properties.
        println("promise: " + callModule(System.getProperty("method"), System.getProperty("url"), activity))
        // A started activity is only recorded after share; its inner SEND intent carries the
        // stream URI.
        shadowOf(activity).nextStartedActivity?.let {
            val send = it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            println("started ${it.action}, EXTRA_STREAM ${send?.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)}")
        }
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // Only the first queued request is printed.
        if (downloads.requestCount > 0) shadowOf(downloads.getRequest(0)).let { println("download ${it.uri} to ${it.destination}") }
    }
}
