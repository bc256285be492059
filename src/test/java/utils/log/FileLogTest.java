/*
 * Checks that, once App starts with external storage mounted, a Timber info line reaches a file
 * under timber_logs/app_logs in the app's external Documents folder. It also checks that FileUtils
 * can zip the timber_logs folder with that log inside. The folder is polled because the line
 * appears in the file some time after the Timber call.
 */
package utils.log;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.ralroza.lyricmusic.application.App;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class FileLogTest {

    @Test
    public void timberLinesLandInTheLogFileAndTheFolderZips() throws Exception {
        // Robolectric starts with external storage removed; a device has it mounted when App starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // onCreate runs again here because the run Robolectric made before the test saw storage
        // removed.
        App.getInstance().onCreate();
        Timber.i("file-log-marker %d", 42);
        File logDir = new File(App.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "timber_logs/app_logs");
        String text = "";
        // Up to 100 tries of 20 ms, about 2 s; only the first file listed is read.
        for (int i = 0; i < 100 && !text.contains("file-log-marker 42"); i++) {
            Thread.sleep(20);
            File[] files = logDir.listFiles();
            text = files == null || files.length == 0 ? "" : new String(Files.readAllBytes(files[0].toPath()));
        }
        // "[I]" is checked as the mark the file gives an info-level line.
        assertTrue(text, text.contains("[I]") && text.contains("file-log-marker 42"));

        File zip = FileUtils.INSTANCE.compressFolder("timber_logs", "logs.zip");
        assertNotNull(zip);
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : java.util.Collections.list(z.entries())) names.add(e.getName());
        }
        // Entry names keep the folder path, so the log must sit under timber_logs/app_logs/ inside
        // the zip.
        assertTrue(names.toString(), names.stream().anyMatch(n -> n.startsWith("timber_logs/app_logs/") && n.endsWith(".log")));
    }
}
