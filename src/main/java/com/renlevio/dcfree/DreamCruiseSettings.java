/*
 * Builds the live wallpaper's settings screen and fills its "keyfolders" list with what sits at
 * the top of external storage. onCreate first inflates the preferences into the wallpaper's shared
 * preferences file. It then checks the storage state and lists the storage root. Finally it writes
 * either one list entry per item found, or a single entry holding an error message with the value
 * "error". The activity registers itself as a change listener in onCreate and unregisters in
 * onDestroy, and its callback does nothing.
 */
package com.renlevio.dcfree;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The activity is its own preference listener, so the register in onCreate and the unregister in
 * onDestroy must stay paired, or the listener outlives the activity.
 */
public class DreamCruiseSettings extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before inflating the XML, so these preferences use the wallpaper's
        // SHARED_PREFS_NAME file; anything reading them must use that name too.
        getPreferenceManager().setSharedPreferencesName(DreamCruise.SHARED_PREFS_NAME);
        addPreferencesFromResource(R.xml.dreamcruise_settings);
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        // Only MEDIA_MOUNTED and MEDIA_MOUNTED_READ_ONLY make storage readable; any other state
        // leads to the "SD card not accessible." message.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but
            // all we need to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        String error = "";
        // Replaced by the listing when storage is readable; listFiles returns null if the root
        // cannot be listed, which the null check below catches.
        File[] folders = new File[1];

        if (mExternalStorageAvailable)
        {
            File externalFolder = Environment.getExternalStorageDirectory();
            try{
                folders = externalFolder.listFiles(
                new FilenameFilter()
                {
                    @Override
                    public boolean accept(File dir, String name)
                    {
                        return name.contains("");
                    }
                });
            }
            catch(Exception e){
                error = "Cannot find folders on your SD card. Try unmounting and mounting the SD card again.";
            }
        }
        else{
            error = "SD card not accessible.";
        }
        
        // The key must match the one declared in dreamcruise_settings, since findPreference looks
        // it up in the inflated hierarchy.
        ListPreference folderPref = (ListPreference) findPreference("keyfolders");
        
        if (error.equals("")){
            // A null or empty listing falls back to a single "No folders found." entry.
            if (folders != null && folders.length > 0)
            {
                String[] entries = new String[folders.length];
                String[] entryValues = new String[folders.length];

                // Users see full paths but the stored value is the bare name, e.g. choosing
                // /mnt/sdcard/Music saves "Music".
                for (int i = 0; i < folders.length; i++)
                {
                	entryValues[i] = folders[i].getName();
                	entries[i] = folders[i].getPath();
                }
                folderPref.setEntries(entries);
                folderPref.setEntryValues(entryValues);
            }
            else
            {       
            	String[] entries = new String[1];
                // Picking this placeholder saves the string "error" under the key, so readers of
                // this preference see that value instead of a folder name.
                String[] entryValues = {"error"};
                entries[0] = "No folders found.";

                folderPref.setEntries(entries);
                folderPref.setEntryValues(entryValues);
            }
        }
        else{    	
        	String[] entries = new String[1];
            String[] entryValues = {"error"};
            entries[0] = error;

            folderPref.setEntries(entries);
            folderPref.setEntryValues(entryValues);
        }
    }    

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no change reaches the listener after the activity
        // is torn down.
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Called on every change while registered, but reacts to none.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    }

}
