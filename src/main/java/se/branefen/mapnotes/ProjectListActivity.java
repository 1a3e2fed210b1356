/*
 * Lists the project folders under files/mapnotes and serves as the hub for opening, creating,
 * deleting and importing projects. The listeners it builds read and write its package fields
 * hasProjects, projectNames, selectedProject and projectList, so refreshProjectList must keep
 * projectNames aligned with the list rows. An import returns under request code 10. The chosen zip
 * is copied into files/temp, its gpx, xml and image entries are extracted flat into the project
 * folder, and a folder created for an incomplete import is deleted. The orientation preference is
 * applied in onCreate and onResume and stored when the menu switches it.
 */
package se.branefen.mapnotes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ProjectListActivity extends AppCompatActivity {
	
	/**
	 * False means projectNames holds only the placeholder message, which the listeners check
	 * before treating a row as a project.
	 */
	boolean hasProjects = true;
	String projectNames[];
	/**
	 * Set by a long press and read by the delete confirmation.
	 */
	String selectedProject = "";

	// buttons
	private Button newProjectButton = null;
	/**
	 * Package-visible so the long-press listener can read row text from its adapter.
	 */
	ListView projectList = null;
	
	/**
	 * Mirrors prefer_portrait_orientation and decides which orientation menu group is visible.
	 */
	private boolean portraitOrientation = false;
	private Menu optionsMenu = null;
	
	AdapterView.OnItemClickListener itemClickListener = new ProjectClickListener( this );
	AdapterView.OnItemLongClickListener itemLongClickListener = new ProjectLongClickListener( this );
    DialogInterface.OnClickListener deleteClickListener = new DeleteConfirmListener( this );
    View.OnClickListener newProjectClickListener = new NewProjectClickListener( this );
    
    private DialogInterface.OnClickListener selectFileListener = new SelectFileListener( this );
    
    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	// Acts only on a successful result for code 10; the codes used to open this activity's
    	// other screens fall through.
    	if ( requestCode == 10 && resultCode == RESULT_OK) {
    		Uri uri = data.getData();
    		String s = uri.toString();
    		
    		// f is used only for file URIs.
    		File f = new File(s);
    		String filename = null;
    		
    		// For content URIs the name comes from the display-name column; for file URIs it is
    		// the last path segment.
    		if (s.startsWith("content://")) {
    			Cursor cursor = null;
    			try {
    				cursor = getContentResolver().query(uri, null, null, null, null);
    				if (cursor != null && cursor.moveToFirst()) {
    					filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
    				}
    			} finally {
    				if (cursor != null)
    					cursor.close();
    			}
    		} 
    		else if (s.startsWith("file://")) {
    			filename = f.getName();
    		}
    		
    		// Another scheme, or a query without a row, gives no name to import under.
    		if (filename == null)
    			return;
    		// Keeps only the last segment, e.g. a display name "a/b/park.zip" becomes "park.zip".
    		filename = new File(filename).getName();
    		
    		// Case-insensitive, so "Park.ZIP" passes and gives the project id "Park".
    		if (filename.toLowerCase().endsWith(".zip") == false)
    			return;
    		
    		String projectId  = filename.substring( 0, filename.length()-4);
    		
    		// Refuses ".zip" with an empty stem, and the dot names that would resolve to mapnotes
    		// itself or its parent.
    		if (projectId.length() == 0 || projectId.equals(".") || projectId.equals(".."))
    			return;
    		
    		// copy zip file
    		try
    		{
				// A failed copy is only printed; the unzip below still runs on whatever is in
				// temp.
				File sd = getFilesDir();
	    		
	    		InputStream  in = getContentResolver().openInputStream(uri);
	    		// Writes into the temp folder that onCreate prepares.
	    		OutputStream out = new FileOutputStream(sd + "/temp/" + filename);

	    		// Transfer bytes from in to out
	    		byte[] buf = new byte[1024];
	    		int len;
	    		// Copies in 1024-byte chunks until read returns -1.
	    		while ((len = in.read(buf)) != -1) {
	    		    out.write(buf, 0, len);
	    		}
	    		in.close();
	    		out.flush();
	    		out.close();
    		}
    		catch(Exception e){
    		    e.printStackTrace();
    		}
    		
    		// Unzip file into projectId folder
    		File sd = getFilesDir();
			
			File zipFile = new File(sd + "/temp/" + filename);
			
			File destDir = getFilesDir();
    		File dir = new File (  destDir + "/mapnotes/" + projectId );
    		// An existing project of the same name is not removed if the import is refused below.
    		boolean isNewProject = dir.mkdirs();
    		
    		// An import is complete only with at least one gpx and at least one image.
    		boolean hasImage = false;
    		boolean hasGpx = false;
    		
    		// create a ZipInputStream to read the zip file
			try {
				FileInputStream fis = new FileInputStream(zipFile);
				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));

				// Reading the .zip file
				ZipEntry entry = null;

				byte[] buffer = new byte[1024];

				while ((entry = zis.getNextEntry()) != null) {
					String entryName = entry.getName();

					// Directory entries are skipped; files inside them are still extracted below.
					if (entry.isDirectory())
						continue;

					// Flattens paths, e.g. "maps/park.jpg" becomes "park.jpg", so same-named files
					// from different folders overwrite each other and the last one wins.
					if (entryName.contains("/"))
						entryName = entryName.substring(entryName.lastIndexOf("/") + 1);
					
					// A name shorter than four characters is kept whole, and matches no type below.
					String fileType = entryName.substring( Math.max( 0, entryName.length() - 4 ) );

					// Lowercases only the extension to compare it, e.g. "MAP.PNG" matches ".png";
					// the file keeps its original name.
					fileType = fileType.toLowerCase();

					// An xml file is extracted but counts toward neither flag.
					if (fileType.equals(".gpx") || fileType.equals(".xml") || fileType.equals(".jpg")
							|| fileType.equals(".gif") || fileType.equals(".png")) {

						// Overwrites any file of the same name already in the folder.
						FileOutputStream fos = new FileOutputStream(dir + "/" + entryName);

						int count;

						// read returns -1 at the end of the current entry, not of the whole
						// archive.
						while ((count = zis.read(buffer)) != -1) {
							fos.write(buffer, 0, count);
						}

						fos.close();
						
						if (fileType.equals(".gpx"))
							hasGpx = true;
						else if (fileType.equals(".jpg") || fileType.equals(".gif") || fileType.equals(".png") )
							hasImage = true;
					}
					// Entries of other types are skipped without being written.
					zis.closeEntry();
				}
				zis.close();
			} 
			catch (IOException e) {
				// An IO error stops the extraction; the flags reflect only the entries written so
				// far.
				e.printStackTrace();
			}
			
			// e.g. a zip holding only a gpx leaves hasImage false, so the folder is deleted if
			// this import created it and the message is shown. If the folder existed before, the
			// extracted files stay in it.
			if (hasImage == false || hasGpx == false) {
				// If project does not have files delete the project, unless it was there before
				if (isNewProject)
					deleteProject(projectId);

				// Send information to user
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setMessage(getString(R.string.msg_project_not_complete)).setPositiveButton( getString( R.string.ok ),
						null).show();
			}
			
    		// Rebuilt for every named zip that reaches this point, refused imports included.
    		refreshProjectList();
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) { 
    	super.onCreate( savedInstanceState );
    	
    	ActionBar actionBar = getSupportActionBar();
    	
    	actionBar.setIcon(R.drawable.icon_action_bar);
    	actionBar.setDisplayHomeAsUpEnabled( true );
    	actionBar.setDisplayShowHomeEnabled(true);
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
    	// Defaults to portrait when the preference has never been stored.
    	portraitOrientation = prefs.getBoolean( "prefer_portrait_orientation", true);
    	if ( portraitOrientation )
    		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
    	else
    		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
		
    	setContentView(R.layout.project_list);
    	
    	newProjectButton = (Button) findViewById(R.id.new_project);
    	newProjectButton.setOnClickListener( newProjectClickListener );
    	
    	projectList = (ListView) findViewById(R.id.projectlist);
    	projectList.setOnItemLongClickListener( itemLongClickListener );
    	projectList.setOnItemClickListener( itemClickListener );
   
    	File destDir = getFilesDir();
    	
    	// The folders are set up only when the files dir is writable.
    	if (destDir.canWrite())
    	{
    		// Create mapnotes dir if it doesn't exist
    		File mapnotesDir = new File(destDir + "/mapnotes");
    		if (!mapnotesDir.exists())
    			mapnotesDir.mkdirs();
    		
    		// Create a temp directory in case it is not created
    		File tempDir = new File(destDir + "/temp");
    		
    		boolean tempDirExist = tempDir.exists();
    		boolean tempCreated = false;
    		if (tempDirExist == false)
    			tempCreated = tempDir.mkdirs();
    			
    		// Empties temp on every create, which removes zips copied by earlier imports.
    		if (tempDirExist == true || tempCreated) // Clean temp folder if folder exists
    		{
    			File[] tempDirFiles = tempDir.listFiles();
    			
    			for (File f : tempDirFiles)
    				f.delete();   			
    		}
    	}
    	
    	// Needs projectList, which is assigned above.
    	refreshProjectList();
    	
    	// Show first time
    	if (!prefs.getBoolean("moved_to_internal", false))
    	{
    		// Shown once: the flag is stored right after the dialog is shown.
    		AlertDialog.Builder ad = new AlertDialog.Builder( this );
    		ad.setTitle(R.string.app_update);
    		ad.setMessage(R.string.app_update_description);
    		ad.setPositiveButton( R.string.ok, null);
    		ad.show();
    		
    		SharedPreferences.Editor editPrefs = prefs.edit();
    		editPrefs.putBoolean("moved_to_internal", true);
    		editPrefs.commit();
    	}
    }
    
    /**
     * The folder must exist, since listFiles gives null otherwise. Only the folder's direct
     * entries are deleted, so a subfolder with contents keeps the project folder from being
     * removed.
     */
    void deleteProject(String name) {
		File sd = getFilesDir();
		File dir = new File(sd + "/mapnotes/" + name );
		
		// delete files in folder
		File filelist[] = dir.listFiles();
		
		for( int i = 0; i < filelist.length; i++ ) {
			// ta bort filerna
			filelist[i].delete();
		}
		// delete project folder
		dir.delete();
	}
    
    /**
     * Needs files/mapnotes to exist, since listFiles gives null otherwise; onCreate creates it
     * when the files dir is writable.
     */
    final void refreshProjectList() {
    	// get a list of project
    	File sd = getFilesDir();
		File dir = new File(sd + "/mapnotes" );

		File files[] = dir.listFiles();

    	// Sorted by path, so rows appear in name order.
    	Arrays.sort(files);

		// Count number of visible folders in list
    	int count = 0;
    	// Counts first, then fills using the same filter, so the array length matches the number
    	// of visible folders.
    	for( int i = 0; i < files.length; i++ ) {
    		File f = files[i];
			if ( f.isHidden() == false && f.canRead() == true && f.isDirectory() == true) {
				count++;
			}
		}
    	
    	// e.g. an empty mapnotes folder gives one message row with hasProjects false.
    	if ( count == 0 ) {
    		projectNames = new String[] { getString(R.string.msg_no_project) };
    		hasProjects = false;
    	}
    	else {
    		projectNames = new String[count];
    		int no = 0;
    		
    		for( int i = 0; i < files.length; i++ ) {
    			File f = files[i];
    			if ( f.isHidden() == false && f.canRead() == true && f.isDirectory() == true) {
    				projectNames[no++] = f.getName();
    			}
    		}
    		hasProjects = true;
    	}
    	// The rows are projectNames in order, which the click listeners index by position.
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, R.layout.standard_listview, projectNames );
		projectList.setAdapter( adapter );
    }
    
    // Set up menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Setup menu options
		menu.add( 0, 1 /* HELP MAGIC NUMBER*/, 0 /* ORDER */, R.string.help);
		// Item ids 1 to 4 are the cases handled in onOptionsItemSelected.
		menu.add( 0, 4 /* IMPORT PROJECT NUMBER*/, 0, R.string.import_project);

		// Create menu element to change display direction
		menu.add( 4, 2 /* RENDER LANDSCAPE MAGIC NUMBER*/, 0 , R.string.orientation_landscape );
		// Each orientation item has its own group, 4 or 5, so onPrepareOptionsMenu can show just
		// one of them by group visibility.
		menu.add( 5, 3 /* RENDER PORTRAIT MAGIC NUMBER*/, 0 /* ORDER */, R.string.orientation_portrait );
	
		optionsMenu = menu;
	    
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch( item.getItemId()) {
		case 1:
			// Display help screen
			startActivityForResult(new Intent( this, HelpActivity.class), 2);
			return true;
			
		case 2:
			// Render screen landscape
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
			// Called directly so the visible group swaps now; optionsMenu is null if the menu was
			// never created, which onPrepareOptionsMenu allows for.
			portraitOrientation = false;
			// make sure the menu reflects what will happen the next time the user presses the menu
			onPrepareOptionsMenu(optionsMenu);
			// break instead of return so the preference below gets stored.
			break;
		case 3:
			// Render screen portrait
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
			portraitOrientation = true;
			// make sure the menu reflects what will happen the next time the user presses the menu
			onPrepareOptionsMenu(optionsMenu);
			break;

		case 4:
			// Import project
			AlertDialog.Builder ad = new AlertDialog.Builder( this );
			ad.setTitle( R.string.import_project );
			ad.setMessage( R.string.import_project_filetypes );
			// Choosing the file is left to selectFileListener.
			ad.setPositiveButton(getString( R.string.select_file ), selectFileListener ).show();
			return true;
		}

		// Stores the new orientation so onCreate and onResume apply it again later.
		if ( item.getItemId() == 2 || item.getItemId() == 3 ) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editPrefs = prefs.edit();
			editPrefs.putBoolean( "prefer_portrait_orientation", portraitOrientation );
			editPrefs.commit();
		}
		
		return super.onOptionsItemSelected(item);
	}
	@Override
	// This method is called every time the menu is about to be shown
	public boolean onPrepareOptionsMenu( Menu menu ) {
    	// Guards against the null optionsMenu passed from onOptionsItemSelected.
    	if ( menu == null ) 
    		return true;
    	
    	super.onPrepareOptionsMenu( menu );
    	
    	// The visible group is the one that switches away: portrait shows the landscape item in
    	// group 4, and landscape shows group 5.
    	if ( portraitOrientation ) {
    		menu.setGroupVisible( 4, true );
    		menu.setGroupVisible( 5 , false );
    	}
    	else {
    		menu.setGroupVisible( 4 , false );
    		menu.setGroupVisible( 5 , true );
    	}
    	return true;
	}
	
	@Override
	public void onResume() {
		//Check if the orientation has changed
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
		// Reread on every resume, so the stored preference overrides the field's current value.
		portraitOrientation = prefs.getBoolean("prefer_portrait_orientation", true );
		
		// Set the orientation
		if ( portraitOrientation )
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		else
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
		
		// Rebuilt on resume, so folders created or removed while another screen was open are
		// picked up.
		refreshProjectList();
		super.onResume();
	}
}
