/*
 * Tests the firmware update screen. Its dialog shows the version and description from the intent
 * extras, and OK downloads the file named by file_path into /cache/backup/update.zip. The file is
 * served by a MockWebServer on loopback. The download runs on a real background thread while
 * Robolectric's main looper is paused, so the test polls in real time and drains the looper
 * between polls. Whatever the test created under /cache is removed afterwards.
 */
package com.ralroza.lyricmusic.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ralroza.lyricmusic.R;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The firmware update screen the system starts with the update's extras. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    @Test
    public void showsVersionAndDescriptionAndOkDownloadsTheFirmware() throws Exception {
        byte[] firmware = "firmware image".getBytes(StandardCharsets.UTF_8);
        File cache = new File("/cache");
        // Remembered so cleanup removes only what this test created.
        boolean hadCache = cache.exists();
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody(new okio.Buffer().write(firmware)));
            // Port 0 lets the OS pick a free port; server.url() then builds the extra from it.
            server.start(InetAddress.getLoopbackAddress(), 0);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class)
                    .putExtra("file_path", server.url("/fw/update.zip").toString()).putExtra("version", "V2.0")
                    .putExtra("description", "Faster start").putExtra("force_upgrade", "false");
            Robolectric.buildActivity(UpdateActivity.class, intent).setup();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("V2.0", ((TextView) dialog.findViewById(R.id.dialog_message_version_info)).getText().toString());
            assertEquals("Faster start", ((TextView) dialog.findViewById(R.id.dialog_message_text)).getText().toString());

            TextView ok = dialog.findViewById(R.id.dialog_exit_ok);
            ok.performClick();
            // The download runs on its own thread and gives the button back when it ends.
            for (int i = 0; i < 100 && !ok.isEnabled(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(ok.isEnabled());
            // takeRequest returns the first recorded request, showing the app fetched exactly the
            // path it was given.
            assertEquals("/fw/update.zip", server.takeRequest().getPath());
            assertArrayEquals(firmware, Files.readAllBytes(new File("/cache/backup/update.zip").toPath()));
        } finally {
            // The device's cache partition, made here (CI runs as root) when this machine has none.
            File made = hadCache ? new File("/cache/backup/update.zip") : cache;
            // Reverse order deletes children before their directories, because File.delete fails
            // on a directory that is not empty.
            if (made.exists()) Files.walk(made.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
