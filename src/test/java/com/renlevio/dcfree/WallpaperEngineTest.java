/*
 * Drives DreamCruise's CubeEngine the way WallpaperHost's host calls do, using visibility and
 * surface callbacks, taps and main-looper frames. Each test then checks the frame held by
 * ShadowWallpaperSurface or private service fields read by reflection. Taps land on fixed screen
 * points: the picture near (240, 350), the water near (200, 500), the sky near (240, 100), and the
 * speed and drink buttons at y 770, x 60 and 300. Settings are changed by committing to the
 * service's shared preferences.
 */
package com.renlevio.dcfree;

import static com.renlevio.dcfree.WallpaperHost.frames;
import static com.renlevio.dcfree.WallpaperHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

/** The engine driven as the host drives it, with taps and looper frames. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperEngineTest {
    private DreamCruise service;
    private DreamCruise.CubeEngine engine;
    private ShadowWallpaperSurface surface;

    @Before
    public void showWallpaper() {
        // A card with an empty camera folder: no message box over the scene.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").mkdirs();
        service = Robolectric.setupService(DreamCruise.class);
        engine = WallpaperHost.showWallpaper(service);
        surface = WallpaperHost.surface(engine);
    }

    /**
     * The caller's expected type fixes T, so a field of another type fails with a
     * ClassCastException where the value is used.
     */
    private <T> T field(String name) {
        return ReflectionHelpers.getField(service, name);
    }

    private Bitmap drawable(int id) {
        return BitmapFactory.decodeResource(service.getResources(), id);
    }

    private void setting(String key, boolean value) {
        service.getSharedPreferences(DreamCruise.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    @Test
    public void loopDrawsTheSceneByItself() {
        int posted = surface.posted;
        frames(50);
        assertEquals(posted + 50, surface.posted);
        // At speed 1 the skyline position advances one step a frame, reaching 50 after 50 frames.
        assertEquals(50, (int) field("bgPosition1"));
        // The top-left corner shows the first banner background.
        assertEquals(drawable(R.drawable.bannerbgbw1).getPixel(0, 0), surface.frame.getPixel(5, 5));
    }

    @Test
    public void loopStopsWhenHiddenOrDestroyedAndStartsWhenShown() {
        engine.onVisibilityChanged(false);
        int posted = surface.posted;
        frames(20);
        assertEquals(posted, surface.posted);

        engine.onVisibilityChanged(true);
        frames(20);
        // 21, not 20: becoming visible draws one frame at once, and the loop adds 20.
        assertEquals(posted + 21, surface.posted);

        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        posted = surface.posted;
        frames(20);
        assertEquals(posted, surface.posted);

        // An offset change draws exactly one frame but does not restart the loop, so 20 looper
        // frames bring a single post.
        engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -240, 0);
        frames(20);
        assertEquals(posted + 1, surface.posted);

        // Even when visible, onDestroy stops the loop.
        engine.onVisibilityChanged(true);
        engine.onDestroy();
        posted = surface.posted;
        frames(20);
        assertEquals(posted, surface.posted);
    }

    @Test
    public void zoomTapShowsThePictureEnlargedUntilTheNextTap() {
        // A pixel of the loaded picture; after the zoom tap it must appear enlarged at (240, 300)
        // of the frame.
        int picture = ((Bitmap) field("mBitmap")).getPixel(160, 120);
        tap(engine, 240, 350);
        frames(1);
        assertEquals(picture, surface.frame.getPixel(240, 300));

        // The next tap ends the zoom, so that point shows something else.
        tap(engine, 240, 430);
        frames(1);
        assertNotEquals(picture, surface.frame.getPixel(240, 300));
    }

    @Test
    public void dolphinJumpsThroughFiveImagesWithRipplesAndEnds() {
        tap(engine, 200, 500);
        frames(1);
        // The first frame after the water tap draws dolphin0 and the first ripple at these points.
        assertEquals(drawable(R.drawable.dolphin0).getPixel(75, 110), surface.frame.getPixel(200, 525));
        assertEquals(drawable(R.drawable.wave0).getPixel(130, 30), surface.frame.getPixel(200, 550));

        Set<Integer> images = new TreeSet<>();
        // Sampling the image index for 40 frames while the jump runs must cover images 0 to 4, and
        // the jump must be over by the end.
        for (int i = 0; i < 40; i++) {
            if ((boolean) field("dolphinRequested")) {
                images.add(engine.dolphinPosition);
            }
            frames(1);
        }
        assertEquals(Set.of(0, 1, 2, 3, 4), images);
        assertFalse(field("dolphinRequested"));
    }

    @Test
    public void dolphinSwitchedOffMidJumpAndBackOnKeepsDrawing() {
        tap(engine, 200, 500);
        frames(10);
        // Switched off ten frames into the jump; after switching back on, all 60 frames must still
        // post, so the loop does not stall.
        setting("keydolphin", false);
        frames(200);
        setting("keydolphin", true);
        int posted = surface.posted;
        frames(60);
        assertEquals(posted + 60, surface.posted);
    }

    @Test
    public void skyTapStartsFireworksAndASecondRestoresTheScene() {
        tap(engine, 240, 100);
        frames(1);
        int stopped = field("bgPosition1");
        frames(10);
        // Fireworks stop the skyline, and the scene swaps to the dim drawables.
        assertEquals(stopped, (int) field("bgPosition1"));
        assertTrue(((Bitmap) field("bground")).sameAs(drawable(R.drawable.bannerbgbwdim)));
        assertTrue(((Bitmap) field("fence")).sameAs(drawable(R.drawable.fencedim)));
        assertTrue(((Bitmap) field("table")).sameAs(drawable(R.drawable.tabledim)));
        assertTrue(((Bitmap) field("glass")).sameAs(drawable(R.drawable.glass1dim)));
        assertEquals(drawable(R.drawable.sky).getPixel(0, 0), surface.frame.getPixel(240, 5));

        tap(engine, 240, 100);
        frames(1);
        // The second sky tap restores speed 1, and the skyline moves again by one step in one
        // frame.
        assertEquals(1, (int) field("mVelocityX"));
        assertEquals(stopped + 1, (int) field("bgPosition1"));
        assertTrue(((Bitmap) field("bground")).sameAs(drawable(R.drawable.bannerbgbw1)));
        assertTrue(((Bitmap) field("glass")).sameAs(drawable(R.drawable.glass1)));
    }

    @Test
    public void speedTapsStepOneToFourAndRound() {
        for (int speed : new int[] {2, 3, 4, 1}) {
            tap(engine, 60, 770);
            // Ten frames give the new speed time to take effect, since it waits for a suitable
            // skyline position.
            frames(10);
            assertEquals(speed, (int) field("mVelocityX"));
        }
    }

    @Test
    public void newSpeedWaitsForASkylinePositionThatIsItsMultiple() {
        // After one frame the position is 1, which is odd, so speed 2 is not taken on the next
        // frame but only on the one after.
        frames(1);
        tap(engine, 60, 770);
        frames(1);
        assertEquals(1, (int) field("mVelocityX"));
        frames(1);
        assertEquals(2, (int) field("mVelocityX"));
    }

    @Test
    public void speedTapIsIgnoredInFireworksMode() {
        tap(engine, 240, 100);
        tap(engine, 60, 770);
        frames(10);
        // In fireworks mode the tap queues no change at all, and the speed stays 0.
        assertEquals(0, (int) field("mVelocityXChange"));
        assertEquals(0, (int) field("mVelocityX"));
    }

    @Test
    public void drinkTapsStepOneToFiveAndRoundDimDuringFireworks() {
        int[] glasses = {R.drawable.glass2, R.drawable.glass3, R.drawable.glass4, R.drawable.glass5,
                R.drawable.glass1};
        for (int i = 0; i < glasses.length; i++) {
            tap(engine, 300, 770);
            // chosenDrink goes 2, 3, 4, 5 and back to 1; for example, i = 4 gives (5 % 5) + 1 = 1,
            // and the glass changes at the tap without a frame.
            assertEquals((i + 1) % 5 + 1, (int) field("chosenDrink"));
            assertTrue(((Bitmap) field("glass")).sameAs(drawable(glasses[i])));
        }
        tap(engine, 240, 100);
        tap(engine, 300, 770);
        // During fireworks the next drink, 2, is shown in its dim version.
        assertTrue(((Bitmap) field("glass")).sameAs(drawable(R.drawable.glass2dim)));
    }

    @Test
    public void tapsDoNothingWithTheirSettingOff() {
        // With all four settings off, the same taps draw no zoom or dolphin, start no fireworks
        // and queue no speed change, so mVelocityXChange stays at 1.
        for (String key : new String[] {"keyzoom", "keydolphin", "keyfireworks", "keyspeed"}) {
            setting(key, false);
        }
        int picture = ((Bitmap) field("mBitmap")).getPixel(160, 120);
        tap(engine, 240, 350);
        tap(engine, 200, 500);
        tap(engine, 240, 100);
        tap(engine, 60, 770);
        frames(1);
        assertNotEquals(picture, surface.frame.getPixel(240, 300));
        assertNotEquals(drawable(R.drawable.dolphin0).getPixel(75, 110), surface.frame.getPixel(200, 525));
        assertFalse(field("fireworksRequested"));
        assertEquals(1, (int) field("mVelocityXChange"));
    }
}
