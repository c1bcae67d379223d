/*
 * Robolectric tests drive MainActivity through the shadow of its WebView. Each test gets a freshly
 * set-up activity and calls the WebViewClient or WebChromeClient callbacks, key events or activity
 * results directly. It then checks what the activity loaded, evaluated or logged. The fields are
 * read in order because each one depends on the one before it. The offline test's helpers raise an
 * error page, count registered receivers and build the expected reload script.
 */
package com.braratro.weblauncher

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.journeyapps.barcodescanner.CaptureActivity
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() takes the activity through creation to resumed, so the startup URL has already been
     * loaded when the tests start. JUnit builds a new instance for each test, so no state carries
     * over between tests.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.webview)
    /**
     * The shadow records the last loaded URL, the last evaluated script, the history and the
     * goBack calls that the tests assert on.
     */
    private val page = shadowOf(webView)

    @Test
    fun startOpensStartupUrlBridgedAndShowsAfterCommitOrDelay() {
        assertEquals(activity.getString(R.string.startup_url), page.lastLoadedUrl)
        assertSame(activity, page.getJavascriptInterface("app"))
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && databaseEnabled)
            assertFalse(allowFileAccess || allowContentAccess)
            assertTrue(userAgentString.endsWith(" com.braratro.weblauncher"))
        }
        assertEquals(View.INVISIBLE, webView.visibility)
        // The page shows as soon as its first frame commits.
        page.webViewClient.onPageCommitVisible(webView, null)
        assertEquals(View.VISIBLE, webView.visibility)
        // The view is hidden again, so only the delayed fallback can make it visible within 1500
        // ms of main-looper time.
        webView.visibility = View.INVISIBLE
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(View.VISIBLE, webView.visibility)
    }

    /**
     * The error is reported as a host lookup failure. The activity loads error.html with
     * URL-encoded JSON in the fragment, so the prefix is stripped and the rest is decoded back
     * into JSON.
     */
    private fun errorPage(description: String?, url: String): JSONObject {
        page.webViewClient.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, description, url)
        return JSONObject(URLDecoder.decode(page.lastLoadedUrl.removePrefix("file:///android_asset/error.html#"), "utf-8"))
    }

    /**
     * This counts receivers on the application, which shows whether the connectivity listener is
     * armed.
     */
    private fun listening() = shadowOf(activity.application).registeredReceivers.size

    /**
     * The expected reload script carries the URL encoded, so characters such as ':' '?' '=' become
     * %3A %3F %3D, and the page decodes it again.
     */
    private fun replace(url: String) = "location.replace(decodeURIComponent('" + URLEncoder.encode(url, "utf-8") + "'))"

    @Test
    fun offlinePageReloadsOnceOnNetworkChangeOrResume() {
        val url = "http://localhost:8080/a?b=c"
        // This broadcast is sticky and sent before any error. The count of 1 below shows that the
        // listener is still armed after it registers.
        activity.sendStickyBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        val json = errorPage("net::ERR_FAILED", url)
        assertEquals(listOf(activity.getString(R.string.app_name), "net::ERR_FAILED", url), listOf("brand", "debug", "url").map(json::getString))
        // A null description falls back to a fixed debug text. A second error for the same URL
        // still leaves just one receiver.
        assertEquals("(unknown error B)", errorPage(null, url).getString("debug"))
        // This throws if the error page asset is not packaged.
        activity.assets.open("error.html").close()
        assertEquals(1, listening())
        activity.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        shadowOf(Looper.getMainLooper()).idle()
        // One change reloads the failed URL and unregisters the listener.
        assertEquals(replace(url), page.lastEvaluatedJavascript)
        assertEquals(0, listening())
        // The sentinel script proves that resuming after a completed reload evaluates nothing new.
        webView.evaluateJavascript("0", null)
        controller.pause().resume()
        assertEquals("0", page.lastEvaluatedJavascript)

        errorPage(null, "http://localhost:8080/b")
        // Pausing while offline drops the listener, and resuming reloads the failed URL once.
        controller.pause()
        assertEquals(0, listening())
        controller.resume()
        assertEquals(replace("http://localhost:8080/b"), page.lastEvaluatedJavascript)
    }

    @Test
    fun backGoesBackInHistoryThenClosesApp() {
        page.pushEntryToHistory(page.lastLoadedUrl)
        page.pushEntryToHistory("http://localhost:8080/next")
        // On the first press an earlier entry exists, so goBack runs and the activity stays. On
        // the second press goBack is not called again and the activity finishes.
        for (finishing in listOf(false, true)) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            assertEquals(1, page.goBackInvocations)
            assertEquals(finishing, activity.isFinishing)
        }
    }

    @Test
    fun photoUploadHandsPickedUriTakenPhotoOrNullToPage() {
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        // A fake camera activity lets the chooser offer an image-capture intent.
        shadowOf(activity.packageManager).addActivityIfNotPresent(camera)
        shadowOf(activity.packageManager).addIntentFilterForActivity(
            camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        val picked = Uri.parse("content://media/external/images/1")
        val received = mutableListOf<List<Uri>?>()
        // The three rounds are a picked Uri, OK with no data (which means the photo was taken) and
        // a cancel, and they expect the picked Uri, photoFileUri and null.
        for ((resultCode, data) in listOf(Activity.RESULT_OK to Intent().setData(picked), Activity.RESULT_OK to Intent(), Activity.RESULT_CANCELED to null)) {
            page.webChromeClient.onShowFileChooser(webView, { received += it?.toList() }, params)
            val chooser = shadowOf(activity).nextStartedActivityForResult
            // The file chooser uses request code 1, and the barcode scan uses 2.
            assertEquals(1, chooser.requestCode)
            assertEquals("image/*", chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
            val photo = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
            assertEquals(activity.photoFileUri, photo.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT))
            shadowOf(activity).receiveResult(chooser.intent, resultCode, data)
        }
        assertTrue(activity.photoFileUri!!.path!!.startsWith(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.path))
        assertEquals(listOf(listOf(picked), listOf(activity.photoFileUri!!), null), received)
    }

    @Test
    fun scanBarcodeSendsQuotedTextToPageAndNothingOnCancel() {
        (page.getJavascriptInterface("app") as MainActivity).scanBarcode()
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(2, scan.requestCode)
        assertEquals(CaptureActivity::class.java.name, scan.intent.component?.className)
        assertTrue(scan.intent.getStringExtra("SCAN_FORMATS")!!.endsWith("QR_CODE"))
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null)
        // A cancelled scan sends nothing to the page.
        assertNull(page.lastEvaluatedJavascript)
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "say \"hi\"\n"))
        // The text is passed as a quoted string literal, so the quotes and the newline arrive
        // escaped.
        assertEquals("window.receiveScannedBarcode(\"say \\\"hi\\\"\\n\")", page.lastEvaluatedJavascript)
    }

    @Test
    fun consoleMessagesAreLoggedWithLineAndSource() {
        val chrome = page.webChromeClient
        assertTrue(chrome.onConsoleMessage(ConsoleMessage("hello", "http://localhost:8080/app.js", 12, ConsoleMessage.MessageLevel.LOG)))
        chrome.onConsoleMessage(ConsoleMessage("no source", "", 0, ConsoleMessage.MessageLevel.LOG))
        val logged = ShadowLog.getLogsForTag("WebLauncher").map { it.msg }.takeLast(3)
        assertEquals(listOf("in 12 of http://localhost:8080/app.js", "hello", "no source"), logged)
    }
}
