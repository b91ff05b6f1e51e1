package com.renlevio.dcfree;

import android.graphics.Camera;
import android.graphics.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stands in for the phone's native part of android.graphics.Camera, which Robolectric leaves
 * empty: there getMatrix would leave the billboards' matrices as they were, where the phone
 * overwrites them. Only what the wallpaper calls is here: a turn about Z that save and restore
 * keep, and getMatrix, which writes that turn into the matrix.
 */
@Implements(Camera.class)
public class ShadowCamera {
    private float degrees;
    private final Deque<Float> saved = new ArrayDeque<>();

    @Implementation
    protected void save() {
        saved.push(degrees);
    }

    @Implementation
    protected void restore() {
        degrees = saved.pop();
    }

    @Implementation
    protected void rotateZ(float deg) {
        degrees += deg;
    }

    /** The camera's y axis points up, so its turn shows on the screen the other way round. */
    @Implementation
    protected void getMatrix(Matrix matrix) {
        matrix.setRotate(-degrees);
    }
}
