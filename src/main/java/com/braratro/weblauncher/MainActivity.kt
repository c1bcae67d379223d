/*
 * Hosts one WebView that loads a configured startup URL, reveals it when the first page commits or
 * after 1500 ms, and exposes this activity to page scripts as "app". When a load fails, the
 * WebView client stores the failing URL, shows a bundled error page with the details in its
 * fragment, and registers a connectivity receiver. A later connectivity change or a resume
 * navigates back to the stored URL and unregisters the receiver. File inputs open a chooser
 * offering the gallery and, when a photo file can be prepared, the camera. Barcode scans go
 * through the ZXing integrator, and both flows return through onActivityResult.
 */
package com.braratro.weblauncher

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.integration.android.IntentIntegrator
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Tracks whether networkReceiver is registered, so it is registered at most once and
     * unregistered only when registered.
     */
    var listening: Boolean = false;
    /**
     * URL of the last failed load; non-null means a retry is pending. Set in onReceivedError and
     * cleared by maybeReload before it navigates.
     */
    var failedUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Allow remote WebView debugging in debuggable builds
        if (0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val startupUrl = getString(R.string.startup_url)

        val webSettings = findViewById<WebView>(R.id.webview).settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true

        webSettings.allowFileAccess = false
        webSettings.allowContentAccess = false

        webSettings.mediaPlaybackRequiresUserGesture = false

        // Every request from this WebView carries the package name at the end of its User-Agent
        // header.
        webSettings.userAgentString += " com.braratro.weblauncher";

        this.findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
            // Reveals the WebView on the first commit of visible content; the delayed post at the
            // end of onCreate also reveals it after 1500 ms if this never fires.
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                Log.d("WebLauncher", "got onPageCommitVisible");
                view?.visibility = View.VISIBLE
                super.onPageCommitVisible(view, url)
            }

            // Builds a JSON object with the app name, the error description and the failing URL,
            // and URL-encodes it into the fragment of the bundled error page. It then starts
            // listening for connectivity so the stored URL can be retried.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                this@MainActivity.failedUrl = failingUrl;
                Log.d("WebLauncher", this@MainActivity.failedUrl);

                val map = mapOf(
                    "brand" to getString(R.string.app_name),
                    "debug" to (description ?: "(unknown error B)"),
                    "url" to failingUrl
                )
                val obj = JSONObject(map)
                // URLEncoder escapes reserved characters and turns spaces into '+', so {"url":"a
                // b"} becomes %7B%22url%22%3A%22a+b%22%7D.
                val errorPageUrl = "file:///android_asset/error.html#" + URLEncoder.encode(obj.toString(), "utf-8")

                view?.loadUrl(errorPageUrl);
                listenForNetwork();
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Keep the default handling, which cancels the load.
                super.onReceivedSslError(view, handler, error)
            }
        }

        this.findViewById<WebView>(R.id.webview).webChromeClient = object : WebChromeClient() {
            // Logs the source location, when known, and then the message text; returning true
            // suppresses WebView's own console logging.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // No need for `consoleMessage?.message()?.let {` but in order to quote line
                // numbers and file names with the console message, we do need multiple
                // statements and need to put everything in a scope.

                if (consoleMessage != null) {
                    if (consoleMessage.sourceId().isNotEmpty()) {
                        Log.d(
                            "WebLauncher",
                            "in " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId()
                        );
                    }
                    Log.d("WebLauncher", consoleMessage.message());
                }

                // Return true to indicate we handled it and don't need to do anything else.
                return true;
            }

            // Only one file request can be pending: an older callback is completed with null
            // before the new one is stored. Returning true commits to delivering a result, which
            // onActivityResult does.
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Double check that we don't have any existing callback
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback

                startPictureChooser()

                return true
            }
        }

        // Page scripts reach this activity as window.app, but only its @JavascriptInterface
        // methods, here scanBarcode, are callable.
        this.findViewById<WebView>(R.id.webview).addJavascriptInterface(this, "app")
        this.findViewById<WebView>(R.id.webview).loadUrl(startupUrl);
        // Fallback reveal in case onPageCommitVisible does not fire within 1500 ms.
        Handler().postDelayed({
            Log.d("WebLauncher", "1500ms elapsed");
            this@MainActivity.findViewById<WebView>(R.id.webview).visibility = View.VISIBLE
        }, 1500)

    }

    /**
     * Any connectivity broadcast after registration triggers one retry of failedUrl through
     * maybeReload.
     */
    val networkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!isInitialStickyBroadcast) maybeReload(); // Skip the old sticky broadcast that registering hands over
        }
    }

    private fun listenForNetwork() {
        if (listening) return; // Already listening
        listening = true;
        // Registering for this sticky action delivers the last broadcast at once; onReceive skips
        // that one, so only later changes trigger a retry.
        registerReceiver(
            networkReceiver,
            IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        );
    }

    private fun unlistenNetwork() {
        if (!listening) return; // Not listening
        listening = false;
        unregisterReceiver(networkReceiver);
    }

    /**
     * Does nothing while failedUrl is null. It clears the URL and unregisters before navigating,
     * so a second broadcast or onResume cannot retry twice, and a new failure can store a fresh
     * URL.
     */
    private fun maybeReload() {
        failedUrl?.let {
            failedUrl = null;
            unlistenNetwork();

            findViewById<WebView>(R.id.webview).evaluateJavascript(
                "location.replace(decodeURIComponent('" + URLEncoder.encode(it, "utf-8") + "'))",
                null
            )
        }
    }

    /**
     * onPause unregisters the receiver, so a pending failure re-registers here and is also retried
     * once immediately.
     */
    override fun onResume() {
        if (failedUrl != null) {
            listenForNetwork();
            maybeReload();
        }
        super.onResume()
    }

    override fun onPause() {
        unlistenNetwork();
        super.onPause()
    }

    /**
     * Back walks the WebView history first and closes the activity only when nothing is left.
     */
    override fun onBackPressed() {
        if (findViewById<WebView>(R.id.webview).canGoBack()) {
            findViewById<WebView>(R.id.webview).goBack();
        } else {
            // We're at the start of the history, so close the app.
            finish();
        }
    }


    /**
     * File URI the camera app was asked to write; onActivityResult falls back to it when the
     * result has no data string.
     */
    var photoFileUri: Uri? = null
    /**
     * Only builds a File path under the app's external Pictures directory, named tmp_ plus a
     * yyyyMMdd_HHmmss timestamp plus .jpg; nothing is created on disk here.
     */
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "tmp_" + timeStamp + ".jpg"
        val storageDir = applicationContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File(storageDir?.absolutePath + File.separator + imageFileName)
    }


    /**
     * Pending WebView file callback, stored by onShowFileChooser and completed, then cleared, by
     * onActivityResult.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    val INPUT_FILE_REQUEST = 1

    fun startPictureChooser() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Set to null when a camera app exists but no photo file could be prepared, which drops
        // the camera option from the chooser.
        var intentCamera: Intent? = takePictureIntent

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null

            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
                Log.e("MainActivity", "Unable to create Image File", ex)
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                photoFileUri = Uri.fromFile(photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoFileUri)
            } else {
                intentCamera = null
            }
        }

        // Create File Chooser Intent
        val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
        contentSelectionIntent.type = "image/*"

        // Create Chooser Intents Array
        val intentArray: Array<Intent> = (
                if (intentCamera != null) arrayOf(intentCamera)
                else arrayOf()
                )

        // The chooser shows the image picker as its main target and the camera intent, if any, as
        // an extra initial choice.
        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

        // Launch Chooser Intent
        startActivityForResult(chooserIntent, INPUT_FILE_REQUEST)
    }

    /**
     * Called from page scripts as app.scanBarcode(); it starts a scan for one-dimensional codes
     * plus QR, with orientation unlocked and the barcode image kept. The result arrives in
     * onActivityResult under SCAN_BARCODE_REQUEST.
     */
    @JavascriptInterface
    fun scanBarcode() {
        IntentIntegrator(this).setRequestCode(SCAN_BARCODE_REQUEST)
            .setOrientationLocked(false) // Allows the system to flip the phone sensor-based orientation
            .setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES + "QR_CODE")
            .setBarcodeImageEnabled(true)
            .initiateScan();
    }

    val SCAN_BARCODE_REQUEST = 2

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The file branch runs for its own request code or whenever a file callback is pending;
        // scan results are handled only when neither holds.
        if (requestCode == INPUT_FILE_REQUEST || filePathCallback != null) {
            var results: Array<Uri>? = null

            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                // A successful result with no data string is taken as the camera path, so the
                // prepared photo URI is returned.
                if (data?.dataString == null) {
                    // If there is not data, then we may have taken a photo
                    if (photoFileUri != null) {
                        results = arrayOf(photoFileUri!!)
                    }
                } else {
                    val dataString = data.dataString

                    if (dataString != null) {
                        results = arrayOf(Uri.parse(dataString))
                    }
                }
            }

            // results stays null on cancel or when nothing usable came back, which completes the
            // page's request with no files.
            filePathCallback?.onReceiveValue(results)
            filePathCallback = null
        } else if (requestCode == SCAN_BARCODE_REQUEST) {
            val scanResponse = IntentIntegrator.parseActivityResult(resultCode, data)
            // JSONObject.quote turns the scanned text into a quoted, escaped string literal before
            // window.receiveScannedBarcode is called with it.
            if (scanResponse != null && scanResponse.contents != null) {
                // Pass the scanned text as a properly quoted string literal
                this.findViewById<WebView>(R.id.webview).evaluateJavascript(
                    "window.receiveScannedBarcode(" + JSONObject.quote(scanResponse.contents) + ")",
                    null
                )
            }
        } else {
            // Request codes this activity does not handle go to the superclass.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
