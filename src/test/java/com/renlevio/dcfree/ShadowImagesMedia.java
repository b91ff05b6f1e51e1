package com.renlevio.dcfree;

import android.provider.MediaStore;

import org.robolectric.annotation.Implements;

/**
 * Takes the place of Robolectric's own shadow of MediaStore.Images.Media, whose getBitmap hands
 * back a blank bitmap of its own. With no members here, Android's own getBitmap runs: it opens
 * the Uri through the ContentResolver and decodes the file, as on the phone.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowImagesMedia {
}
