/*
 * Dialog button handler on the project list that starts the system document picker for a project
 * zip archive.
 */
package se.branefen.mapnotes;

import android.content.DialogInterface;
import android.content.Intent;

class SelectFileListener implements DialogInterface.OnClickListener {

	final ProjectListActivity activity;

	SelectFileListener( ProjectListActivity activity ) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The picked project zip comes back to onActivityResult with request code 10.
		Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		// Three types are listed because providers label zip files differently, some only as
		// octet-stream.
		String[] mimeTypes = {"application/zip", "application/x-zip-compressed", "application/octet-stream"};
		i.setType("*/*");
		i.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
		activity.startActivityForResult(i, 10);
	}
}
