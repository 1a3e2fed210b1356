/*
 * A dialog button handler that writes false to the "show_add_segment_atgps" preference, so the
 * prompt for adding a segment at the GPS position can be skipped later. The activity serves only
 * as the context for the default shared preferences.
 */
package se.branefen.mapnotes;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class SegmentGpsHelpDismissListener implements DialogInterface.OnClickListener {
    final MapNotesActivity activity;

    SegmentGpsHelpDismissListener(MapNotesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putBoolean("show_add_segment_atgps", false);
        // commit writes synchronously and returns whether it succeeded; that result is ignored
        // here.
        prefEditor.commit();
    }
}
