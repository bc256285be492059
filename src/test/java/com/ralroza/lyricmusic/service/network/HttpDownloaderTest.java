/*
 * Runs HttpDownloader.downFile against a MockWebServer on loopback, collecting every progress
 * callback. On success the body must land in the target file over an older, larger file, with a
 * return of 0 and progress climbing strictly to 100. A 404 must give a non-zero return and leave
 * no file. setUp starts the server and wires the callback, and tearDown disconnects the downloader
 * before shutting the server down.
 */
package com.ralroza.lyricmusic.service.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update download the update dialogs run, from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    private final List<Integer> progress = new ArrayList<>();
    private HttpDownloader downloader;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port on the loopback address.
        server.start(java.net.InetAddress.getLoopbackAddress(), 0);
        downloader = new HttpDownloader(RuntimeEnvironment.getApplication());
        downloader.setOnCallBack(progress::add);
    }

    @After
    public void tearDown() throws Exception {
        downloader.disConnect();
        server.shutdown();
    }

    @Test
    public void downloadsIntoNewFolderOverOldFileWithProgressTo100() throws Exception {
        // The (byte) cast wraps the values, so 255 is followed by 0 and the bytes cycle through 0
        // to 255. A chunk written to the wrong place would therefore change the content.
        byte[] body = new byte[300_000];
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        File dir = new File(tmp.getRoot(), "cache/backup");
        // The old file of 400,000 bytes is longer than the 300,000-byte body. The byte comparison
        // below would fail if the old file's last 100,000 bytes survived.
        assertEquals(true, dir.mkdirs());
        Files.write(new File(dir, "update.apk").toPath(), new byte[400_000]);

        int ret = downloader.downFile(server.url("/app/update.apk").toString(), dir.getPath(), "update.apk");

        assertEquals(0, ret);
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "update.apk").toPath()));
        // The last progress value must be exactly 100. The loop below then requires each value to
        // be greater than the one before, so no percentage repeats.
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        for (int i = 1; i < progress.size(); i++) {
            assertEquals(true, progress.get(i) > progress.get(i - 1));
        }
        assertEquals("/app/update.apk", server.takeRequest().getPath());
    }

    @Test
    public void notFoundGivesNonZeroAndNoFile() {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        // This directory is never created. The test only checks that nothing appears in it after
        // the 404.
        File dir = new File(tmp.getRoot(), "files");

        int ret = downloader.downFile(server.url("/app/update.apk").toString(), dir.getPath(), "update.apk");

        assertNotEquals(0, ret);
        assertFalse(new File(dir, "update.apk").exists());
    }
}
