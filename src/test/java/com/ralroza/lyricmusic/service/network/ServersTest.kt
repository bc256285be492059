/*
 * Two end-to-end checks under Robolectric. The first starts NginxService on a free port and
 * fetches files over HttpURLConnection: files under webRoot answer 200 with their content, while a
 * missing file or a path climbing above the root answers 404. The second points RetrofitManager at
 * a MockWebServer and plants FileLoggingTree. It then drives the running app's settings dialog to
 * the about page and triggers the log upload twice. The test checks the multipart body of the
 * accepted upload and the toast shown for each answer.
 */
package com.ralroza.lyricmusic.service.network

import android.content.Intent
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.TestDevice
import com.ralroza.lyricmusic.testutil.RunningApp
import com.ralroza.lyricmusic.ui.dialog.setting.DialogSettings
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowToast
import timber.log.Timber
import utils.log.FileLoggingTree
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue

/** The upload web root served over HTTP, and the log upload to the log server the app's setting names. */
@RunWith(RobolectricTestRunner::class)
class ServersTest {
    companion object {
        /** The update and report servers the running app asks on Wi-Fi: nobody listens there. */
        @BeforeClass
        @JvmStatic
        fun serversOnThisMachine() {
            ShadowSystemProperties.override("lyric.url.update", "http://127.0.0.1:9")
            ShadowSystemProperties.override("lyric.url.report", "http://127.0.0.1:9/report")
        }
    }

    /**
     * Returns the status code, paired with the body only when the code is 200; any other code
     * pairs with an empty string. For error codes, HttpURLConnection throws from getInputStream,
     * so the body is not read then.
     */
    private fun get(url: String): Pair<Int, String> {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            val code = conn.responseCode
            code to (if (code == 200) conn.inputStream.bufferedReader().readText() else "")
        } finally {
            conn.disconnect()
        }
    }

    @Test
    fun nginxServesUploadedFilesUnderTheWebRootOnly() {
        // ServerSocket(0) picks a free port, and use closes the socket again so the service can
        // bind that port.
        val port = ServerSocket(0).use { it.localPort }
        ShadowSystemProperties.override(NginxService.PORT_PROPERTY, port.toString())
        val clock = File(NginxService.webRoot(), "upload/clock").apply { mkdirs() }
        File(clock, "202405011000_a.png").writeText("picture")
        File(NginxService.webRoot(), "index.html").writeText("home")
        // secret.txt sits one level above the web root, so it must stay unreachable.
        File(NginxService.webRoot().parentFile, "secret.txt").writeText("no")
        val intent = Intent(RuntimeEnvironment.getApplication(), NginxService::class.java).setAction(NginxService.ACTION_START_NGINX)
        // create runs onCreate, and startCommand(0, 1) delivers the ACTION_START_NGINX intent with
        // flags 0 and start id 1.
        val service = Robolectric.buildService(NginxService::class.java, intent).create().startCommand(0, 1)
        try {
            val base = "http://127.0.0.1:$port"
            assertEquals(200 to "picture", get("$base/upload/clock/202405011000_a.png"))
            assertEquals(200 to "home", get("$base/"))
            assertEquals(404, get("$base/upload/clock/none.png").first)
            // A path reaching above the root must answer 404 rather than serve secret.txt.
            assertEquals(404, get("$base/../secret.txt").first)
        } finally {
            // The service is destroyed even if an assertion fails, which frees the port.
            service.destroy()
        }
    }

    /** Eleven quick clicks on the HUAXV about page post the Timber log zip; a refusal is reported. */
    @Test
    fun logZipIsPostedWithTheMacFromTheAboutPageAndARefusalIsReported() {
        // The log server takes the first upload, as stubs/Servers.java does, and fails the second.
        val answers = ArrayDeque(listOf(MockResponse().setBody("""{"code":200,"msg":"","data":"saved"}"""), MockResponse().setResponseCode(500)))
        val uploads = LinkedBlockingQueue<RecordedRequest>()
        val server = MockWebServer()
        // Only the log upload path takes an answer from the deque, first the accepted one and then
        // the 500; any other path gets 404 and leaves the deque untouched. Each upload request is
        // queued for inspection.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path != "/smart_amusement/file/uploadLyricMusicLog") MockResponse().setResponseCode(404)
                else answers.removeFirst().also { uploads.add(request) }
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        // The app reads its base URL from this property, so its log upload goes to the mock
        // server's root.
        ShadowSystemProperties.override(RetrofitManager.BASE_URL_PROPERTY, server.url("/").toString())
        // Robolectric starts with external storage removed; a device has it mounted when App plants its file log.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Other trees are removed, so log lines go to FileLoggingTree's files, which the upload
        // zips.
        Timber.uprootAll()
        Timber.plant(FileLoggingTree(RuntimeEnvironment.getApplication()))
        RunningApp.start(TestDevice.HUAXV_A1).use { app ->
            app.key(KeyEvent.KEYCODE_ENTER)
            // ENTER opens the settings dialog, taken as the most recent dialog.
            val settings = ShadowDialog.getLatestDialog() as DialogSettings<*>
            settings.findViewById<View>(R.id.id_huaxv_setting_about)!!.performClick()
            // Clicks eleven times, then pumps the app in 100-ms steps up to 100 times, about ten
            // seconds. It returns the first toast whose text starts with the expected prefix and
            // resets the toasts so the next call cannot see it again. It returns "" if no such
            // toast shows.
            fun upload(): String {
                repeat(11) { settings.findViewById<View>(R.id.id_huaxv_about_fun2)!!.performClick() }
                for (i in 0 until 100) {
                    app.pump(100)
                    val toast = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.message)?.text
                    if (toast != null && toast.startsWith("文件上传")) return toast.toString().also { ShadowToast.reset() }
                }
                return ""
            }

            assertEquals("文件上传成功", upload())
            // ISO-8859-1 maps every byte to one character, so the binary zip data decodes without
            // error and the ASCII multipart headers stay searchable.
            val body = uploads.take().body.readString(Charsets.ISO_8859_1)
            val mac = settings.findViewById<TextView>(R.id.id_huaxv_about_mac)!!.text.toString()
            assertTrue(body.contains("name=\"mac\""))
            // In a multipart part, the value follows the blank line after the headers. The MAC
            // shown on the about page must appear there, with or without quotes, ending in CRLF.
            assertTrue(Regex("\r\n\r\n\"?${Regex.escape(mac)}\"?\r\n").containsMatchIn(body))
            assertTrue(Regex("name=\"file\"; filename=\"[-_0-9]+\\.zip\"").containsMatchIn(body))
            // Zip entries store their names as plain bytes, so the log directory name is visible
            // in the raw body.
            assertTrue(body.contains("timber_logs/"))

            // The second answer in the deque is the 500, so this upload must produce the other
            // toast.
            assertEquals("文件上传失败", upload())
        }
        server.shutdown()
    }
}
