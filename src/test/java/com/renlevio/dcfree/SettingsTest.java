/*
 * Opens the DreamCruiseSettings activity under Robolectric and checks its preferences. The six
 * switches must start checked, and the keyfolders list must be filled from the SD card's top-level
 * entries. Each entry value is a name on the card and each shown entry is its full path. When the
 * card is unmounted or empty, the list holds one message with the value "error". Each test sets
 * the storage state before open(), because the list is filled when the activity is set up.
 */
package com.renlevio.dcfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The settings screen that the wallpaper's metadata names. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static DreamCruiseSettings open() {
        // setup takes the activity through create, start and resume, so the list is already filled
        // when it is returned.
        return Robolectric.buildActivity(DreamCruiseSettings.class).setup().get();
    }

    @Test
    public void showsSixSwitchesAndTheCardsTopLevelEntries() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File card = Environment.getExternalStorageDirectory();
        // Three top-level folders; the list's order is not asserted, so the values are compared as
        // a set.
        for (String name : new String[] {"DCIM", "Music", "Holiday"}) {
            new File(card, name).mkdirs();
        }
        DreamCruiseSettings settings = open();
        for (String key : new String[] {"keybillboards", "keydolphin", "keydrinks", "keyspeed",
                "keyfireworks", "keyzoom"}) {
            assertTrue(key, ((CheckBoxPreference) settings.findPreference(key)).isChecked());
        }
        ListPreference folders = (ListPreference) settings.findPreference("keyfolders");
        CharSequence[] values = folders.getEntryValues();
        assertEquals(new HashSet<>(Arrays.asList("DCIM", "Music", "Holiday")), strings(values));
        for (int i = 0; i < values.length; i++) {
            // Entries and values line up by index: the value "Music" must sit beside the entry
            // that is the card's path plus "/Music".
            assertEquals(new File(card, values[i].toString()).getPath(), folders.getEntries()[i]);
        }
    }

    @Test
    public void unmountedCardAndEmptyCardGiveOneMessageEntry() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertSingleEntry("SD card not accessible.");

        // Mounted this time, but this test has created nothing on the card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertSingleEntry("No folders found.");
    }

    private static void assertSingleEntry(String message) {
        ListPreference folders = (ListPreference) open().findPreference("keyfolders");
        assertArrayEquals(new CharSequence[] {message}, folders.getEntries());
        assertArrayEquals(new CharSequence[] {"error"}, folders.getEntryValues());
    }

    /**
     * Converts to String because a CharSequence need not equal a String with the same text.
     */
    private static Set<String> strings(CharSequence[] values) {
        Set<String> set = new HashSet<>();
        for (CharSequence value : values) {
            set.add(value.toString());
        }
        return set;
    }
}
