/*
 * A dialog button handler that writes false to the "show_add_segment_help" preference, so the help
 * for adding a segment can be skipped later. The stored activity serves only as the context for
 * the default shared preferences.
 */
package se.branefen.mapnotes;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class SegmentHelpDismissListener implements DialogInterface.OnClickListener {
    final MapNotesActivity activity;

    SegmentHelpDismissListener(MapNotesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putBoolean("show_add_segment_help", false);
        // commit blocks until the value is written; a failed write is not reported.
        prefEditor.commit();
    }
}
