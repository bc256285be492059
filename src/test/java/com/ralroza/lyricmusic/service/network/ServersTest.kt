package com.ralroza.lyricmusic.service.network

import android.content.Intent
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemProperties
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL

/** The upload web root served over HTTP, and the log server the app's setting names. */
@RunWith(RobolectricTestRunner::class)
class ServersTest {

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
        val port = ServerSocket(0).use { it.localPort }
        ShadowSystemProperties.override(NginxService.PORT_PROPERTY, port.toString())
        val clock = File(NginxService.webRoot(), "upload/clock").apply { mkdirs() }
        File(clock, "202405011000_a.png").writeText("picture")
        File(NginxService.webRoot(), "index.html").writeText("home")
        File(NginxService.webRoot().parentFile, "secret.txt").writeText("no")
        val intent = Intent(RuntimeEnvironment.getApplication(), NginxService::class.java).setAction("START_NGINX")
        val service = Robolectric.buildService(NginxService::class.java, intent).create().startCommand(0, 1)
        try {
            val base = "http://127.0.0.1:$port"
            assertEquals(200 to "picture", get("$base/upload/clock/202405011000_a.png"))
            assertEquals(200 to "home", get("$base/"))
            assertEquals(404, get("$base/upload/clock/none.png").first)
            assertEquals(404, get("$base/../secret.txt").first)
        } finally {
            service.destroy()
        }
    }

    @Test
    fun logUploadGoesToTheServerTheSettingNames() = runBlocking {
        val server = MockWebServer()
        server.start(InetAddress.getLoopbackAddress(), 0)
        server.enqueue(MockResponse().setBody("""{"code":200,"msg":"ok","data":"saved"}"""))
        ShadowSystemProperties.override(RetrofitManager.BASE_URL_PROPERTY, server.url("/").toString())

        val part = MultipartBody.Part.createFormData("file", "log.zip", "zip".toByteArray().toRequestBody())
        val response = RetrofitManager.createService(ApiService::class.java).uploadLogFile("00:11:22", part)

        assertEquals(200, response.body()!!.code)
        val request = server.takeRequest()
        assertEquals("/smart_amusement/file/uploadLyricMusicLog", request.path)
        assertTrue(request.body.readUtf8().contains("00:11:22"))
        server.shutdown()
    }
}
