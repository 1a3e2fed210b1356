/*
 * Dialog button handler on the create-project screen that starts the system document picker for a
 * map image or a KMZ archive.
 */
package se.branefen.mapnotes;

import android.content.DialogInterface;
import android.content.Intent;

class SelectFileClickListener implements DialogInterface.OnClickListener {

    final CreateNewProjectActivity activity;
	
	SelectFileClickListener(CreateNewProjectActivity act) {
		activity = act;
	}
	
    @Override
	public void onClick(DialogInterface dialog, int which){
		// The picked map image or KMZ archive comes back to onActivityResult with request code 6.
		Intent k = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		// CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream.
		k.addCategory(Intent.CATEGORY_OPENABLE);
		String[] mimeTypes =
				{"image/jpeg", "image/png", "image/gif", "application/vnd.google-earth.kmz", "application/octet-stream"};
		// The type is left open and EXTRA_MIME_TYPES narrows it. The octet-stream entry lets
		// through files whose provider reports no specific type.
		k.setType("*/*");
		k.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
	    activity.startActivityForResult(k, 6);
    }
}
