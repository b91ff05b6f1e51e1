/*
 * Checks which picture the wallpaper service puts on its billboards as the files on the emulated
 * SD card change. Each test first writes small single-colour PNGs into card folders with
 * picture(). It then calls start() to create the service and show it through WallpaperHost, and
 * frames() to run the service's loop on the main looper. The picture in use is read from the
 * service's private mBitmap field and identified by its corner pixel or by comparison with a
 * decoded drawable. The drawn scene is read from the ShadowWallpaperSurface bitmap. mountCard runs
 * before every test, so the card is mounted unless a test unmounts it before start().
 */
package com.renlevio.dcfree;

import static com.renlevio.dcfree.WallpaperHost.frames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.preference.ListPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The billboards' pictures from the SD card, its error cases, live settings. */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {
    /**
     * Root of the emulated external storage, set by mountCard; every path given to picture() is
     * relative to it.
     */
    private File card;
    private DreamCruise service;
    /**
     * Shadow of the engine's surface holder: frame holds the last drawn scene and posted counts
     * the frames handed to the screen.
     */
    private ShadowWallpaperSurface surface;

    @Before
    public void mountCard() {
        // Mounted is the state each test starts from; the unmounted-card test overrides it before
        // start().
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        card = Environment.getExternalStorageDirectory();
    }

    /**
     * Tests write their pictures before this call, and the thumbnail test deletes one after it, so
     * the service works from the files present when it is created.
     */
    private void start() {
        service = Robolectric.setupService(DreamCruise.class);
        surface = WallpaperHost.surface(WallpaperHost.showWallpaper(service));
    }

    /**
     * Fills an 8x8 bitmap with one colour, so pixel (0,0) of whatever the service loads tells
     * which file it was; mkdirs also builds nested folders such as Trips/June.
     */
    private void picture(String folder, String name, int colour) throws IOException {
        File file = new File(card, folder + "/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the pixel read back equals the colour exactly, even for a file
            // named c.jpg, because the decoder goes by the content, not the extension.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The picture currently loaded, or null when loading failed, read by reflection from a private
     * field.
     */
    private Bitmap shown() {
        return ReflectionHelpers.getField(service, "mBitmap");
    }

    private Bitmap drawable(int id) {
        return BitmapFactory.decodeResource(service.getResources(), id);
    }

    /**
     * The same preferences file the service reads; committing here changes a setting without going
     * through the settings screen.
     */
    private SharedPreferences settings() {
        return service.getSharedPreferences(DreamCruise.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void cameraPicturesTakeTurnsEvery200FramesAndGoRound() throws IOException {
        picture("DCIM/Camera", "a.png", Color.RED);
        picture("DCIM/Camera", "b.png", Color.GREEN);
        picture("DCIM/Camera", "c.jpg", Color.BLUE);
        start();
        // After 199 frames the first turn has not ended, so the default arnold picture is still
        // shown.
        frames(199);
        assertTrue(shown().sameAs(drawable(R.drawable.arnold)));
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Steps of 1, 200 and 200 land on frames 200, 400 and 600, one picture per turn; the
            // order is free, but three distinct colours must appear.
            frames(i == 0 ? 1 : 200);
            colours.add(shown().getPixel(0, 0));
        }
        assertEquals(Set.of(Color.RED, Color.GREEN, Color.BLUE), new HashSet<>(colours));
        // One more turn, at frame 800, comes back round to the first picture.
        frames(200);
        assertEquals(colours.get(0), (Integer) shown().getPixel(0, 0));
        assertBillboardsShow(colours.get(0));
    }

    /** Each billboard whose middle is on the screen shows the colour in the middle of its window. */
    private void assertBillboardsShow(int colour) {
        // Each billboard's position indexes xArray, which gives its x on the screen.
        int[] positions = ReflectionHelpers.getField(service, "startPosition");
        int[] xs = ReflectionHelpers.getField(service, "xArray");
        Bitmap[] frames = ReflectionHelpers.getField(service, "frame");
        int seen = 0;
        for (int i = 0; i < 4; i++) {
            // A billboard is checked only when its position falls in 0..860 and its x lies inside
            // the 480-pixel-wide frame; y is 293 plus half the frame's height.
            if (positions[i] >= 0 && positions[i] <= 860 && xs[positions[i]] >= 0 && xs[positions[i]] < 480) {
                assertEquals(colour, surface.frame.getPixel(xs[positions[i]], 293 + frames[i].getHeight() / 2));
                seen++;
            }
        }
        // Requires at least one billboard to be checked, so the loop cannot pass without checking
        // any.
        assertTrue(seen > 0);
    }

    @Test
    public void thumbnailsAreAskedOfMediaStoreInTurn() throws IOException {
        picture("DCIM/.thumbnails", "1.jpg", Color.RED);
        picture("DCIM/.thumbnails", "2.jpg", Color.GREEN);
        start();
        // Two turns must show both thumbnails, in either order.
        assertEquals(Set.of(Color.RED, Color.GREEN), shownInTurn(2));
    }

    @Test
    public void thumbnailGoneBeforeItsTurnShowsNoPictureAndDrawingGoesOn() throws IOException {
        picture("DCIM/.thumbnails", "1.jpg", Color.RED);
        start();
        // Deleted after start, so the service's turn comes for a file that no longer exists.
        new File(card, "DCIM/.thumbnails/1.jpg").delete();
        int posted = surface.posted;
        frames(400);
        // Exactly 400 frames posted: a failed load neither stops the loop nor skips a frame, and
        // mBitmap stays null.
        assertEquals(posted + 400, surface.posted);
        assertNull(shown());
    }

    /** The picture shown after each of the next turns of 200 frames. */
    private Set<Integer> shownInTurn(int turns) {
        Set<Integer> colours = new HashSet<>();
        for (int i = 0; i < turns; i++) {
            frames(200);
            colours.add(shown().getPixel(0, 0));
        }
        return colours;
    }

    @Test
    public void unmountedCardShowsItsBoxAndTheDefaultPictures() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        start();
        frames(1);
        // The card's box covers y 580 but not 610, which tells it apart from the no-pictures box
        // checked at 610 in the next test.
        assertTrue(boxAt(580));
        assertFalse(boxAt(610));
        assertDefaultPicturesInTurnAndBoxGone();
    }

    @Test
    public void missingDcimShowsTheNoPicturesBoxAndTheDefaultPictures() {
        // The card is mounted but no DCIM folder is written.
        start();
        frames(1);
        assertTrue(boxAt(610));
        assertDefaultPicturesInTurnAndBoxGone();
    }

    private void assertDefaultPicturesInTurnAndBoxGone() {
        // arnold comes last because it is already on show before the first turn, as the first test
        // checks at frame 199.
        for (int id : new int[] {R.drawable.teens, R.drawable.couple, R.drawable.baby, R.drawable.family,
                R.drawable.arnold}) {
            frames(200);
            assertTrue(shown().sameAs(drawable(id)));
        }
        // By frame 1000 the message box is no longer drawn.
        assertFalse(boxAt(580));
    }

    /** The message boxes are drawn in white from x 20, over the water, which has little red. */
    private boolean boxAt(int y) {
        return Color.red(surface.frame.getPixel(20, y)) > 100;
    }

    @Test
    public void chosenFolderSwitchesTheBillboardsLive() throws IOException {
        picture("DCIM/Camera", "a.png", Color.RED);
        picture("Holiday", "h.png", Color.GREEN);
        picture("Trips/June", "j.png", Color.BLUE);
        // Chosen on the settings screen, which stores it in the wallpaper's preferences.
        ListPreference folders = (ListPreference) Robolectric.buildActivity(DreamCruiseSettings.class)
                .setup().get().findPreference("keyfolders");
        start();
        frames(200);
        // At this point only DCIM/Camera holds a picture, so the first turn shows red.
        assertEquals(Color.RED, shown().getPixel(0, 0));

        // Each folder holds one picture: any 200 frames after the change load it.
        folders.setValue("Holiday");
        frames(400);
        assertEquals(Color.GREEN, shown().getPixel(0, 0));

        // Writing the preference directly acts like the settings screen, and choosing "Trips"
        // finds the picture in its subfolder June.
        settings().edit().putString("keyfolders", "Trips").commit();
        frames(400);
        assertEquals(Color.BLUE, shown().getPixel(0, 0));

        // "error" is the value the settings list holds when it shows only a message; the
        // billboards keep the last folder's picture.
        settings().edit().putString("keyfolders", "error").commit();
        frames(400);
        assertEquals(Color.BLUE, shown().getPixel(0, 0));
    }

    @Test
    public void chosenFolderTakesThePlaceOfTheDefaultPictures() throws IOException {
        // No DCIM folder exists, so the service starts on the default pictures.
        picture("Holiday", "h.png", Color.GREEN);
        picture("Holiday", "i.png", Color.BLUE);
        start();
        frames(1);
        settings().edit().putString("keyfolders", "Holiday").commit();
        int posted = surface.posted;
        // Seven turns, more than the five default pictures, show only green and blue, so no
        // default comes back; 1400 is 7 × 200 frames, with none lost.
        assertEquals(Set.of(Color.GREEN, Color.BLUE), shownInTurn(7));
        assertEquals(posted + 1400, surface.posted);
    }

    @Test
    public void switchesHideTheirPartsAtOnce() {
        start();
        frames(1);
        // Pixel (2,2) of the frame and table drawables stands for each part when counting them on
        // the screen.
        int frameColour = drawable(R.drawable.image1).getPixel(2, 2);
        int tableColour = drawable(R.drawable.table).getPixel(2, 2);
        assertTrue(count(frameColour) > 0);
        assertTrue(count(tableColour) > 0);

        // After a single frame neither colour remains anywhere, so switching off does not wait for
        // a turn.
        settings().edit().putBoolean("keybillboards", false).putBoolean("keydrinks", false).commit();
        frames(1);
        assertEquals(0, count(frameColour));
        assertEquals(0, count(tableColour));
    }

    private int count(int colour) {
        int count = 0;
        // Scans the whole 480x800 surface and compares each pixel exactly.
        for (int y = 0; y < 800; y++) {
            for (int x = 0; x < 480; x++) {
                if (surface.frame.getPixel(x, y) == colour) {
                    count++;
                }
            }
        }
        return count;
    }
}
