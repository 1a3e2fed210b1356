/*
 * Shares the whole project as a zip of four files from its folder: the gpx file, the map image,
 * the map's calibration xml and the txt file. Each name comes from the project id, the map file
 * name or the map name.
 */
package se.branefen.mapnotes;

import android.content.DialogInterface;

import java.io.File;

class ExportZipListener implements DialogInterface.OnClickListener {

    final MapNotesActivity activity;
	
	ExportZipListener(MapNotesActivity act) {
		activity = act;
	}
	
    @Override
	public void onClick(DialogInterface dialog, int which) {
		File dataPath = activity.getFilesDir();
		String exportPath = dataPath.toString()+"/mapnotes/"+activity.projectId+"/";

		String[] zipList = new String[4];
		zipList[0] = exportPath+activity.projectId+".gpx";
		zipList[1] = exportPath+activity.mapFileName;
		zipList[2] = exportPath+activity.projectData.getMapName()+".xml";
		zipList[3] = exportPath+activity.projectId+".txt";
		activity.zipFiles(zipList, activity.projectId+".zip");
		activity.shareFile(activity.projectId+".zip", 0);
		return;
	}
}
