/*
 * Opens the system document picker for openable files of any type, narrowed by EXTRA_MIME_TYPES to
 * binary, KML and XML documents. The chosen document comes back to the activity under request code
 * 7.
 */
package se.branefen.mapnotes;

import android.content.DialogInterface;
import android.content.Intent;

class OpenDocumentListener implements DialogInterface.OnClickListener {

    final CreateNewProjectActivity activity;
	
	OpenDocumentListener(CreateNewProjectActivity act) {
		activity = act;
	}
	
    @Override
	public void onClick(DialogInterface dialog, int which){
		Intent k = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		k.addCategory(Intent.CATEGORY_OPENABLE);
		String[] mimeTypes =
				{"application/octet-stream", "application/vnd.google-earth.kml+xml", "text/xml"};
		k.setType("*/*");
		k.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
	    activity.startActivityForResult(k, 7);
    }
}
