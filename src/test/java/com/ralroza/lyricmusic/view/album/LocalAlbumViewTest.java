/*
 * Builds the view on the application context, runs init before each test, and works out which
 * bundled picture is on screen by following Robolectric's record of the masked bitmap back to its
 * source bitmap and resource id.
 */
package com.ralroza.lyricmusic.view.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import com.ralroza.lyricmusic.R;
import com.ralroza.lyricmusic.common.AlbumType;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** "bg:salbumN": 0 plays a random bundled picture renewed per song, 1..20 fix picture N. */
@RunWith(RobolectricTestRunner.class)
public class LocalAlbumViewTest {
    private final LocalAlbumView view = new LocalAlbumView(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        view.init();
    }

    /** The bundled picture (1..20) the view shows, behind its mask. */
    private int shown() {
        Bitmap masked = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.v_bg_album)).getDrawable()).getBitmap();
        int resId = shadowOf(shadowOf(masked).getCreatedFromBitmap()).getCreatedFromResId();
        // Position in the resource list plus one, matching the mode numbers; a resource not in the
        // list gives 0.
        return Arrays.asList(AlbumType.Companion.getALBUM_RESOURCE_ID()).indexOf(resId) + 1;
    }

    @Test
    public void fixedPictureStaysAcrossSongs() {
        view.setAlbumPlayMode(5);
        assertEquals(5, shown());
        view.switchSongs();
        assertEquals(5, shown());
        view.setAlbumPlayMode(20);
        assertEquals(20, shown());
    }

    @Test
    public void randomModeShowsANewPictureEverySong() {
        // Fixed picture 7 first, so the random mode is seen to replace it.
        view.setAlbumPlayMode(7);
        view.setAlbumPlayMode(0);
        int previous = shown();
        assertNotEquals(7, previous);
        // Ten song changes, each checked against the picture just before it.
        for (int song = 0; song < 10; song++) {
            view.switchSongs();
            int current = shown();
            assertNotEquals(previous, current);
            previous = current;
        }
    }
}
