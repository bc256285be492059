package com.ralroza.lyricmusic.service.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralroza.lyricmusic.manager.ClockImageListener;
import com.ralroza.lyricmusic.manager.ImageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone's side of the image server: one request a connection on 127.0.0.1:1234. */
@RunWith(RobolectricTestRunner.class)
public class ImageSocketServerTest {

    /**
     * Retries up to 50 times, 100 ms apart, but only on ConnectException; any other exception
     * propagates at once. After 50 refused connections it throws the last one.
     */
    private static JsonObject request(String head, byte[] body) throws Exception {
        Exception last = null;
        for (int i = 0; i < 50; i++) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 1234)) {
                OutputStream out = s.getOutputStream();
                out.write((head + "\n").getBytes(StandardCharsets.UTF_8));
                if (body != null) out.write(body);
                // Half-closing the output marks the end of the body, while the socket stays open
                // to read the reply.
                s.shutdownOutput();
                String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                return JsonParser.parseString(line).getAsJsonObject();
            } catch (java.net.ConnectException e) {
                last = e; // the server starts on a background thread with the app
                Thread.sleep(100);
            }
        }
        throw last;
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void groupsImagesSettingsAndClockImages() throws Exception {
        // The app creates the default group once its store is open.
        for (int i = 0; i < 50 && !request("group_get", null).toString().contains(ImageManager.DEFAULT_GROUP_NAME); i++) {
            Thread.sleep(100);
        }
        // The body's first line is the new group's name. The reply's data holds the group id,
        // which the later commands append after a colon.
        JsonObject created = request("group_new", text("Trip\n"));
        assertEquals(200, created.get("code").getAsInt());
        String gid = created.get("data").getAsString();
        JsonArray groups = request("group_get", null).getAsJsonArray("data");
        assertTrue(groups.toString(), groups.toString().contains("Trip"));
        assertEquals(200, request("group_rename:" + gid, text("Holiday\n")).get("code").getAsInt());
        assertTrue(request("group_get", null).toString().contains("Holiday"));

        // The body is a first line, png, followed by the content bytes.
        JsonObject uploaded = request("image_file:" + gid, text("png\n\u0089PNG-bytes"));
        assertEquals(200, uploaded.get("code").getAsInt());
        JsonArray images = request("image_get:" + gid, null).getAsJsonArray("data");
        assertEquals(1, images.size());
        JsonObject image = images.get(0).getAsJsonObject();
        // imagePath names a real file on disk, so the delete below can be seen removing it.
        File file = new File(image.get("imagePath").getAsString());
        assertTrue(file.exists());
        assertEquals(200, request("image_delete:" + image.get("id").getAsInt(), null).get("code").getAsInt());
        assertFalse(file.exists());
        assertEquals(0, request("image_get:" + gid, null).getAsJsonArray("data").size());

        // A size of 10 is accepted with 200, and 1001 is refused with 301, so the limit lies
        // between them.
        assertEquals(200, request("image_size:10", null).get("code").getAsInt());
        assertEquals(301, request("image_size:1001", null).get("code").getAsInt());

        // Deleting every group but the last works; the last one answers 400 and keeps a default name.
        for (com.google.gson.JsonElement g : request("group_get", null).getAsJsonArray("data")) {
            int id = g.getAsJsonObject().get("id").getAsInt();
            JsonObject deleted = request("group_delete:" + id, null);
            if (deleted.get("code").getAsInt() == 400) {
                assertEquals(ImageManager.DEFAULT_GROUP_NAME, deleted.get("data").getAsString());
            }
        }
        // Exactly one group survives the loop.
        assertEquals(1, request("group_get", null).getAsJsonArray("data").size());
        // An unknown command gets code 500.
        assertEquals(500, request("no_such_command", null).get("code").getAsInt());

        assertEquals(200, request("image_setting",
                text("{\"isPhotoFill\":true,\"isAnniversary\":false,\"carouselTime\":9,\"carouselTemp\":1}\n")).get("code").getAsInt());
        JsonObject setting = request("get_image_setting", null).getAsJsonObject("data");
        assertEquals(9, setting.get("carouselTime").getAsInt());
        assertTrue(setting.get("isPhotoFill").getAsBoolean());

        // Counts onClockImageChange calls made by ImageManager.
        AtomicInteger changes = new AtomicInteger();
        ImageManager.INSTANCE.setClockImageListener(new ClockImageListener() {
            @Override public void onClockImageChange(boolean isNext) { changes.incrementAndGet(); }
        });
        JsonObject clock = request("clock_image_file", text("jpg\nclock-bytes"));
        assertEquals(200, clock.get("code").getAsInt());
        int id = clock.getAsJsonObject("data").get("id").getAsInt();
        assertEquals(1, request("clock_image_get", null).getAsJsonArray("data").size());
        assertEquals(200, request("clock_image_set:" + id, null).get("code").getAsInt());
        // Only checks that at least one change was reported, not how many.
        assertTrue(changes.get() > 0);
        // After the set, the path ImageManager reports must point to an existing file.
        assertTrue(new File(ImageManager.INSTANCE.getClockImagePath()).exists());
    }

    @Test
    public void unknownIdsFailAndAClearedClockImageIsNotKept() throws Exception {
        for (int i = 0; i < 50 && !request("group_get", null).toString().contains(ImageManager.DEFAULT_GROUP_NAME); i++) {
            Thread.sleep(100);
        }
        // Nothing is deleted for a group that is not there, so the phone hears a failure.
        assertEquals(300, request("group_delete:9999", null).get("code").getAsInt());

        // Setting a clock image that is gone clears the selection, in the stored settings too, so it does not come back on restart.
        int id = request("clock_image_file", text("jpg\nclock-bytes")).getAsJsonObject("data").get("id").getAsInt();
        assertEquals(200, request("clock_image_set:" + id, null).get("code").getAsInt());
        // id + 1 is expected not to name a clock image. The failed set answers 300 and must remove
        // clockImageData from the "imageManage" preferences.
        assertEquals(300, request("clock_image_set:" + (id + 1), null).get("code").getAsInt());
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("imageManage", Context.MODE_PRIVATE)
                .getString("clockImageData", null));
    }
}
