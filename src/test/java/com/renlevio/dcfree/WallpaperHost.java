package com.renlevio.dcfree;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The start: does under Robolectric what the phone's wallpaper host does, and no more. It mounts
 * the SD card (copying the pictures of -Dpictures=DIR into DCIM/Camera first), creates the
 * service and an engine, gives the engine its surface (ShadowWallpaperSurface) and makes it
 * visible, lets the service's own loop draw -Dframes frames (600 by default), then opens the
 * settings screen. Both are saved as PNGs under target/.
 *
 * <pre>mvn -B test -Dtest=WallpaperHost [-Dpictures=DIR] [-Dframes=N]</pre>
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class WallpaperHost {

    /** Creates an engine of the service and calls on it what the host calls to show it. */
    static DreamCruise.CubeEngine showWallpaper(DreamCruise service) {
        DreamCruise.CubeEngine engine = (DreamCruise.CubeEngine) service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
        engine.onVisibilityChanged(true);
        return engine;
    }

    static ShadowWallpaperSurface surface(WallpaperService.Engine engine) {
        return Shadow.extract(engine.getSurfaceHolder());
    }

    /** The loop posts one frame a millisecond on the main looper. */
    static void frames(int count) {
        ShadowLooper.idleMainLooper(count, TimeUnit.MILLISECONDS);
    }

    static void tap(WallpaperService.Engine engine, float x, float y) {
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void run() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String pictures = System.getProperty("pictures");
        if (pictures != null) {
            File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
            camera.mkdirs();
            for (File picture : new File(pictures).listFiles(File::isFile)) {
                Files.copy(picture.toPath(), new File(camera, picture.getName()).toPath());
            }
        }
        DreamCruise.CubeEngine engine = showWallpaper(Robolectric.setupService(DreamCruise.class));
        frames(Integer.getInteger("frames", 600));
        File scene = save(surface(engine).frame, "wallpaper.png");

        Activity settings = Robolectric.buildActivity(DreamCruiseSettings.class).setup().get();
        View screen = settings.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File settingsScreen = save(shot, "settings.png");

        System.out.println("Wallpaper frame: " + scene.getAbsolutePath());
        System.out.println("Settings screen: " + settingsScreen.getAbsolutePath());
    }

    private static File save(Bitmap bitmap, String name) throws IOException {
        File file = new File("target", name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
