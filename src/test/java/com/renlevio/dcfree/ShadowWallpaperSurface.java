package com.renlevio.dcfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the phone's wallpaper surface, the host's part: Robolectric attaches no window, so
 * the engine's SurfaceHolder would hand out no Canvas. Here lockCanvas hands out a Canvas on one
 * 480x800 Bitmap, and unlockCanvasAndPost keeps that frame and counts it.
 */
@Implements(className = "com.android.internal.view.BaseSurfaceHolder", isInAndroidSdk = false)
public class ShadowWallpaperSurface {
    final Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    int posted;

    @Implementation
    protected Canvas lockCanvas() {
        return new Canvas(frame);
    }

    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
        posted++;
    }
}
