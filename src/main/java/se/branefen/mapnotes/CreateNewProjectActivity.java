package se.branefen.mapnotes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Lets the user pick a map image or a KMZ archive, copies it into the "temp" directory under the
 * files directory, and then offers to pick a calibration file. Request code 6 is the map pick, 7
 * the calibration pick and 8 the world file import.
 */
public class CreateNewProjectActivity extends AppCompatActivity {
	
	private Spinner languageSpinner = null;

	private TextView mapLabel = null;

	private Button createButton = null;

	EditText nameField = null;

	int language = 0;

    String mapName = "";
    private String mapFileName = "";


	AdapterView.OnItemSelectedListener languageListener = new LanguageSelectListener(this);

	{
		new NewProjectHelper(this);
	}

	View.OnClickListener createClickListener = new CreateProjectListener(this);

	/**
	 * Copies a file retrieved from an intent to the "temp" directory under the
	 * app files directory.
	 *
	 * @param uri
	 *            The uri of the source file.
	 * @param tempFileName
	 *            The name of the resulting temp file.
	 */
	private void copyUriToTemp(Uri uri, String tempFileName) {
		// The "temp" directory must already exist, because FileOutputStream does not create it.
		// Any exception is only printed, so the caller gets no sign of a missing or partial copy.
		try {
			File files_dir = getFilesDir();

			InputStream is = getContentResolver().openInputStream(uri);

			OutputStream os = new FileOutputStream(files_dir + "/temp/"
					+ tempFileName);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) != -1) {
				os.write(buf, 0, len);
			}
			is.close();

			os.flush();
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private DialogInterface.OnClickListener selectFileClickListener = new SelectFileClickListener(this);

	/**
	 * Handles intent return.
	 *
	 * @param requestCode
	 *            The request code of the intent.
	 * @param resultCode
	 *            The result code from the activity.
	 * @param intent
	 *            The intent with returned data.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		//Check which request we're responding to
        AlertDialog.Builder b = null;
        excReturnFromDialog:
        {
            if (requestCode == 6) {
                //Make sure the request was successful
                if (resultCode == RESULT_OK) {
                    // The document selected by the user won't be returned in the intent.
                    // Instead, a URI to that document will be contained in the return intent provided to this method as a parameter.
                    // Retrieve the URI from the intent:
                    Uri uri = intent.getData();

                    // Returns null for schemes other than content and file, and then nothing is taken.
                    String fileName = resolveDisplayName(uri);
                    if (fileName == null)
                        break excReturnFromDialog;
                    // Strips characters that cannot be used in a file name before the name becomes
                    // a temp file name, e.g. "my:map?.kmz" becomes "mymap.kmz".
                    fileName = fileName.replaceAll("[/*?%:|\"<>&]", "").replace("\\", "");

                    if (fileName.toLowerCase().endsWith(".kmz")) {                        // File is a KMZ archive containing georef info and map image (image can be jpeg, gif or png)
                        copyUriToTemp(uri, fileName);

                        File files_dir = getFilesDir();
                        File kmzFile = new File(files_dir + "/temp/"
                                + fileName);


                        KmlOverlayImporter importer = new KmlOverlayImporter();

                        // Drops ".kmz", e.g. "park.kmz" gives "park".
                        mapName = fileName.substring(0, fileName.length() - 4);
                        mapFileName = "";
                        String entryName = "";

                        // Find map image file (kmz may contain several files and folders)

                        boolean foundImage = false;
                        // After this pass, entryName is non-empty only if the archive holds
                        // exactly one jpg, gif or png entry. A second image sets it to "", and
                        // non-image entries put back the previous value.
                        try {
                            FileInputStream fis = new FileInputStream(kmzFile);
                            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
                                    fis));
                            ZipEntry ze;
                            while ((ze = zis.getNextEntry()) != null) {
                                String name = entryName;
                                entryName = ze.getName();
                                if (!ze.isDirectory()) {
                                    // The extension is the last four characters, lower-cased, e.g.
                                    // "files/overlay.PNG" gives ".png"; a shorter name is kept whole.
                                    String extension = entryName.substring(Math.max(0, entryName
                                            .length() - 4)).toLowerCase();

                                    if ((extension.equals(".jpg")) || (extension.equals(".gif")) || (extension.equals(".png"))) {
                                        if (!foundImage) {
                                            foundImage = true;
                                        } else {
                                            entryName = "";
                                        }
                                    } else {
                                        entryName = name;  // Only image entries replace the remembered entry name
                                    }
                                } else {
                                    entryName = name;  // Undo any entry name assignment to an entry that was a directory
                                    continue;
                                }
                                zis.closeEntry();
                            }
                            zis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A read failure counts as no image, so nothing is extracted.
                            entryName = "";
                        }

                        if (!entryName.equals("")) {
                            // We have a single image (jpeg, gif or png) file in the KMZ archive.

                            try {
                                // Unpack all files in the KMZ to the temp dir (if they are of kml, jpeg, gif or png type)
                                File tempdir = new File(getFilesDir() + "/temp");
                                int BUFFER = 1024;


                                FileInputStream fis = new FileInputStream(kmzFile);
                                ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
                                        fis));
                                ZipEntry ze;
                                // Each kml or image entry is written as mapName plus its
                                // extension, e.g. temp/park.kml and temp/park.jpg. Only one image
                                // exists after the first pass, so mapFileName names that image.
                                while ((ze = zis.getNextEntry()) != null) {

                                    entryName = ze.getName();

                                    if (ze.isDirectory()) {
                                        continue;
                                    }

                                    String extension = entryName.substring(Math.max(0, entryName
                                            .length() - 4)).toLowerCase();

                                    if ((extension.equals(".kml")) || (extension.equals(".jpg")) || (extension.equals(".gif")) || (extension.equals(".png"))) {
                                        // Unzip relevant kmz-files to temp dir
                                        FileOutputStream fos = new FileOutputStream(
                                                tempdir + "/" + mapName + extension);

                                        int count;
                                        byte data[] = new byte[BUFFER];

                                        while ((count = zis.read(data, 0, BUFFER)) != -1) {
                                            fos.write(data, 0, count);
                                        }
                                        fos.close();

                                        if (extension.equals(".jpg") || extension.equals(".gif") || extension.equals(".png")) {
                                            // Save name of map file
                                            mapFileName = mapName + extension;
                                        }
                                    }

                                    zis.closeEntry();
                                }

                                zis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            importer.importKml(CreateNewProjectActivity.this,
                                    mapName, mapFileName);
                        }
                        // Only the archive copy is removed. The extracted kml and image stay in
                        // temp.
                        kmzFile.delete();

                        // mapFileName is non-empty only if an image was extracted. Otherwise the
                        // label and name field keep their values. b stays null for KMZ, so no
                        // calibration dialog follows.
                        if (!mapFileName.equals("")) {
                            // Import successful, set map label and feed name field with suggested feed name
                            mapLabel.setText(mapName);
                            // The suggested name is the map name plus today's date as yyyy-MM-dd.
                            nameField.setText(mapName + " "
                                    + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                        }

                        // Import has been done without an opportunity to select a world file.

                    } else // Single map file selected (not KMZ)
                    {
                        // Drops the last four characters, e.g. "trail.png" gives "trail".
                        mapName = fileName.substring(0, fileName.length() - 4);

                        // Convert .jpeg to .jpg in mapFileName
                        if (fileName.toLowerCase().endsWith("jpeg")) {
                            // "Trail.JPEG" is stored as "Trail.jpg", and its map name is "Trail".
                            mapName = fileName.substring(0, fileName.length() - 5);
                            mapFileName = fileName.substring(0, fileName.length() - 4)
                                    + "jpg";
                        } else {
                            // make extension lower case in mapFileName
                            String extension = fileName.substring(fileName.length() - 3);
                            // Only the extension is lower-cased, e.g. "Trail.PNG" becomes
                            // "Trail.png".
                            mapFileName = fileName.substring(0, fileName.length() - 3)
                                    + extension.toLowerCase();
                        }
                        copyUriToTemp(uri, mapFileName);
                        mapLabel.setText(mapName);
                        nameField.setText(mapName + " "
                                + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));

                        // A non-null builder makes the calibration file dialog show at the end.
                        b = new AlertDialog.Builder(this);
                    }
                } else {
                    // Cancelling the map pick closes this activity.
                    finish();
                    break excReturnFromDialog;
                }
            }
            // Only a successful request 7 continues to calibration handling. A finished request 6
            // falls through to the dialog.
            if (b == null && !(requestCode == 7 && resultCode == RESULT_OK))
                break excReturnFromDialog;

            if (requestCode == 7) {
                Uri uri = intent.getData();

                String fileName = resolveDisplayName(uri);
                if (fileName == null)
                    break excReturnFromDialog;

                // The file type is chosen by suffix, and the match is case-sensitive.
                if (fileName.endsWith(".kml")) {
                    // Stored under the map name, the same name a KMZ extraction gives its kml.
                    copyUriToTemp(uri, mapName + ".kml");

                    KmlOverlayImporter importer = new KmlOverlayImporter();

                    importer.importKml(CreateNewProjectActivity.this, mapName,
                            mapFileName);
                }
                else if (fileName.endsWith(".jgw") || fileName.endsWith(".pgw") || fileName.endsWith(".gfw")) { // Worldcalibration file selected (ie not KML)
                    // Each of the .jgw, .pgw and .gfw files is stored under one ".wdf" name.
                    String worldfileName = mapName + ".wdf";
                    copyUriToTemp(uri, worldfileName);

                    // Start worldfile import
                    Intent i = new Intent(this, CalibrationWorldFileImportActivity.class);
                    Bundle bi = new Bundle();
                    bi.putString("mapname", mapName);
                    bi.putString("mapfilename", mapFileName);
                    bi.putString("worldfilename", worldfileName);
                    i.putExtras(bi);
                    startActivityForResult(i, 8);
                }
                else if (fileName.endsWith(".xml")) {
                    // An XML file is accepted only when it is named after the map, e.g.
                    // "trail.xml" for map "trail". Otherwise the dialog is shown again so another
                    // file can be picked.
                    if (!fileName.equals(mapName + ".xml")) {
                        b = new AlertDialog.Builder(this);
                        Toast.makeText(this, getString(R.string.msg_worldfile_import_not_complete), Toast.LENGTH_LONG).show();
                        break excReturnFromDialog;
                    }

                    copyUriToTemp(uri, fileName);
                }
            }
        }

		// The positive button leads to another file pick. Skip just closes the dialog.
		if (b != null) {
			b.setTitle(R.string.calib_file_use)
					.setMessage(R.string.calib_file_msg)
					.setPositiveButton(R.string.select_file,
							calibrationFileListener)
					.setNegativeButton(R.string.skip, null).show();
		}
	}

    /**
     * Returns null when the scheme is neither content nor file, or when the query yields no row.
     */
    private String resolveDisplayName(Uri uri){
        String displayName = null;

        String uriAsString = uri.toString();
        File myFile = new File(uriAsString);

        if (uriAsString.startsWith("content://")) {
            Cursor cursor = null;
            try {
                cursor = this.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    displayName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } else if (uriAsString.startsWith("file://")) {
            displayName = myFile.getName();
        }

        return displayName;
    }
	
	private DialogInterface.OnClickListener calibrationFileListener =new OpenDocumentListener(this);
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set up the action bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.icon_action_bar);
	    actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
	    		    
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // Portrait is the default when the preference is unset.
	    if (prefs.getBoolean("prefer_portrait_orientation", true))
	    	setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
	    else
	    	setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    
	    setContentView(R.layout.new_course);
		
		// Setup create button click handler
		createButton = (Button) this.findViewById(R.id.createNewProject);
		createButton.setOnClickListener(createClickListener);
		
		nameField = (EditText) findViewById(R.id.courseName);
		
		languageSpinner = (Spinner) findViewById(R.id.languageSpinner);
		
		mapLabel = (TextView) findViewById(R.id.courseMap);
		
		// The map file dialog opens as soon as the screen is created.
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.import_map);
		b.setMessage(R.string.import_map_filetypes);
		b.setPositiveButton(this.getString(R.string.select_file),
				selectFileClickListener).show();
	    
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The index matches the order of langs: 0 English, 1 Svenska. A stored value outside 0..1
		// would not fit the spinner.
		language = preferences.getInt("language", 0);
		
		
	    String[] langs = { "English", "Svenska" };
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, langs);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    languageSpinner.setAdapter(adapter);
	    languageSpinner.setOnItemSelectedListener(languageListener);
	    languageSpinner.setSelection(language);
	    
    }

}
