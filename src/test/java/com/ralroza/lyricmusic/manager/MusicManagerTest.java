/*
 * Tests MusicManager's album-cover lookup in the catalogue and MusicCacheManager's size-limited
 * cache. setUp initialises the singleton with the application and registers covers::add, so each
 * lookup result lands in the queue. tearDown clears the catalogue property and destroys the
 * manager so the next test starts fresh. request parses the album text with handleAlbum and then
 * asks for the image. next waits up to 10 s and requires code 200.
 */
package com.ralroza.lyricmusic.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Album art looked up in the catalogue (stubs/catalogue) the way MainActivity asks for it. */
@RunWith(RobolectricTestRunner.class)
public class MusicManagerTest {
    /**
     * The system property that names the catalogue file; a test points it at a file that isn't
     * there to force the cache path.
     */
    private static final String CATALOGUE = "lyricmusic.catalogue";
    private final LinkedBlockingQueue<MusicManager.MusicResult<Bitmap>> covers = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        MusicManager.INSTANCE.initial(RuntimeEnvironment.getApplication());
        MusicManager.INSTANCE.addCallback(covers::add);
    }

    @After
    public void tearDown() {
        System.clearProperty(CATALOGUE);
        MusicManager.INSTANCE.destroy();
    }

    /** As MainActivity.handleAlbumMessage + switchAlbumImg: "album:artist - song", then "songpic:". */
    private void request(String album, String picStr) {
        MusicManager.AlbumAnalysis analysis = MusicManager.INSTANCE.handleAlbum(album);
        MusicManager.INSTANCE.getSongDisplayImg(null, analysis.getSongName(), analysis.getArtist(), picStr, false);
    }

    private static MusicManager.MusicResult<Bitmap> next(LinkedBlockingQueue<MusicManager.MusicResult<Bitmap>> q)
            throws InterruptedException {
        // poll returns null after 10 s, which fails with "no result".
        MusicManager.MusicResult<Bitmap> result = q.poll(10, TimeUnit.SECONDS);
        assertNotNull("no result", result);
        assertEquals(200, result.getCode());
        return result;
    }

    @Test
    public void aCoverFoundOnceIsServedFromTheCache() throws Exception {
        request("Harbor Lights - Silver Morning", "Tidewater");
        next(covers);

        // With no catalogue to search, the same request gets the cover found before (64 px) from the cache.
        System.setProperty(CATALOGUE, "missing.json");
        request("Harbor Lights - Silver Morning", "Tidewater");
        // Without a catalogue, the 64 px width can only come from the cover found by the first
        // request.
        assertEquals(64, next(covers).getData().getWidth());
    }

    @Test
    public void songNotInCatalogueGivesNoBitmap() throws Exception {
        request("Nobody Known - Lost Tune", "Nowhere");
        // An unknown song still gives code 200, but with no bitmap.
        assertNull(next(covers).getData());
    }

    @Test
    public void cacheEvictsLeastUsedPastHundred() {
        MusicCacheManager cache = new MusicCacheManager();
        // Fills the cache exactly to MAX_CACHE_COUNT with keys k0 to k99.
        for (int i = 0; i < MusicCacheManager.MAX_CACHE_COUNT; i++) {
            cache.addToCache("k" + i, null, null, null, "u" + i);
        }
        for (int i = 0; i < MusicCacheManager.MAX_CACHE_COUNT; i++) {
            // Reading every key except k42 leaves k42 as the least used.
            if (i != 42) cache.getImageUrlFromCache("k" + i, null, null, null);
        }
        // One entry past the limit evicts k42 alone, while k0 and the new k100 both stay.
        cache.addToCache("k100", null, null, null, "u100");
        assertNull(cache.getImageUrlFromCache("k42", null, null, null));
        assertEquals("u0", cache.getImageUrlFromCache("k0", null, null, null));
        assertEquals("u100", cache.getImageUrlFromCache("k100", null, null, null));
    }
}
