/*
 * Checks the project name typed in the create-project screen, builds the project folder with a GPX
 * metadata file, copies the chosen map image and its calibration XML out of the temp folder, and
 * then opens the map notes screen for the project. The checks run in this order: a map must be
 * chosen, the trimmed name must be non-blank, it must hold none of the listed characters, and no
 * readable, unhidden folder under mapnotes may already have that name. The first failing check
 * shows a toast and returns. The language is stored after the notes screen starts, and this screen
 * finishes last.
 */
package se.branefen.mapnotes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

class CreateProjectListener implements View.OnClickListener {

    final CreateNewProjectActivity activity;
	
	CreateProjectListener(CreateNewProjectActivity act) {
		activity = act;
	}
	
	private void copyStream(InputStream input, OutputStream output)
	        throws IOException {
	        byte[] buffer = new byte[1024]; 
	        int bytesRead; 
	        while ((bytesRead = input.read(buffer)) != -1) {
	            output.write(buffer, 0, bytesRead);
	        }
	        input.close();
	        output.flush();
	        output.close();
	    }
	
    @Override
	public void onClick(View v) {
		if(activity.mapName.equals("")) {
			Toast msg = Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.msg_no_map), Toast.LENGTH_SHORT);
			msg.show();
			return;
		}
		// The name is trimmed before every check, so " Lake " and "Lake" name the same project.
		String courseName = activity.nameField.getText().toString().trim();
		if (courseName.equals("")) {
			Toast msg2 = Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.msg_course_name_missing), Toast.LENGTH_LONG);
			msg2.show();
			return;
		}
		// The name becomes a folder name and part of file names below, so path and wildcard
		// characters are rejected.
		if (courseName.contains("/") ||
				courseName.contains("\\") ||
				courseName.contains("?") ||
				courseName.contains("%") ||
				courseName.contains("*") ||
				courseName.contains(":") ||
				courseName.contains("|") ||
				courseName.contains("\"") ||
				courseName.contains("<") ||
				courseName.contains(">"))
		{
			Toast msg2 = Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.msg_course_name_invalid_chars) +":\n / \\ ? % * : | \" < >", Toast.LENGTH_SHORT);
			msg2.show();
			return;
		}

		File dataPath = activity.getFilesDir();
		File mgFolder = new File(dataPath+"/mapnotes");
		File[] files = mgFolder.listFiles();
		Arrays.sort(files);
		for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isHidden() || !file.canRead()) 
            	continue;
            if (file.isDirectory()) {
            	String name = file.getName();
            	// The comparison uses equals, so "lake" and "Lake" count as different projects.
            	if (courseName.equals(name)) {
            		Toast msg2 = Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.msg_course_name_used), Toast.LENGTH_SHORT);
            		msg2.show();
            		return;
            	}
			}
		}
		
		// Without its gpx file and map image the project can't open, so it is not opened. Without a
		// calibration it opens, and the map is georeferenced first.
		boolean mapCopied = false;
		try {
			dataPath = activity.getFilesDir();
			File newProjectFolder = new File(dataPath+"/mapnotes/"+courseName);
			newProjectFolder.mkdirs();
			
			// Skapa gpx-fil med metadata om banan.
			File gpxFile = new File(newProjectFolder, courseName+".gpx");
			// The gpx file records only the creation time, the chosen map name and the language
			// index under metadata extensions. The three endTag calls close extensions, metadata
			// and gpx in that order.
			XmlWriter fileWriter = new XmlWriter(gpxFile);
			fileWriter.startTagWithAttribute("gpx", "xmlns=\"http://www.topografix.com/GPX/1/1\" " +
					"creator=\"GPS_Orienteering\" " +
					"version=\"1.1\" " +
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
					"xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"");
			fileWriter.startTag("metadata");
			fileWriter.writeTextElement("time", common.util.time.format.TimeFormatter.currentTime());
			fileWriter.startTag("extensions");
			fileWriter.writeTextElement("map", activity.mapName);
			fileWriter.writeTextElement("language", Integer.toString(activity.language));
			fileWriter.endTag(); //extensions
			fileWriter.endTag(); //metadata
			fileWriter.endTag(); //gpx
			fileWriter.close();
			
			// Kopiera kartbilden från temp-mappen till projektmappen.
			File sourceDir = new File(dataPath + "/temp");
			MapImageFilter filter = new MapImageFilter("/temp", activity.mapName);
			// findMapImage returns a jpg, gif or png in temp whose base name equals the map name.
			// If there is none it returns the map name plus ".xxx", the FileInputStream throws,
			// and the project is not created.
			File sourceFile = new File(sourceDir, filter.findMapImage(activity));
			String fromFileName = sourceFile.toString();
			InputStream in = new FileInputStream(fromFileName);
			// The copy keeps the source's last four characters as its extension, so
			// temp/Forest.png becomes mapnotes/<course>/Forest.png.
			OutputStream out = new FileOutputStream(dataPath + "/mapnotes/" + courseName + "/" + activity.mapName + fromFileName.substring(fromFileName.length()-4));
			copyStream(in, out);
			// This is set between the two copies. The xml path swaps the image's last four
			// characters for ".xml", for example Forest.png becomes Forest.xml.
			mapCopied = true;

			// Kopiera kartinformationen från xml-filen.
			fromFileName = fromFileName.substring(0, fromFileName.length() - 4) + ".xml";
			in = new FileInputStream(fromFileName);
			out = new FileOutputStream(dataPath + "/mapnotes/" + courseName + "/" + activity.mapName + ".xml");
			copyStream(in, out);
		}
		catch(Exception e){
			e.getMessage();
			if (!mapCopied) {
				Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.msg_project_not_created), Toast.LENGTH_LONG).show();
				return;
			}
		}
		
		Intent intent = new Intent(activity, MapNotesActivity.class);
		Bundle bundle = new Bundle();
		// The notes screen reads the course name from the "projectID" extra.
		bundle.putString("projectID", courseName);
		intent.putExtras(bundle);
		activity.startActivityForResult(intent, 3);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences (activity);
		SharedPreferences.Editor editor = preferences.edit();

		// The language is only saved once the project is created, so a rejected name leaves the
		// stored value unchanged.
		editor.putInt("language", activity.language);
		editor.commit();
	
		activity.finish();
	}
}
