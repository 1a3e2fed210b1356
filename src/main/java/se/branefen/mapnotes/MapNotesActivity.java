package se.branefen.mapnotes;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MapNotesActivity extends AppCompatActivity implements LocationListener, Overlay  {

    String projectId;
    Project projectData;
    String mapFilePath;			// Full path to the map bitmap file.
    boolean firstDraw = true;	// True as long as draw has not been called.
    ZoomImageView mapView = null;
    private ListView notesList = null;
    SimpleAdapter notesAdapter = null;
    ArrayList noteRows = new ArrayList();
    Bitmap mapBitmap = null;
    MapCalibration mapTransform = null;
    String mapFileName = "";	// File name, no path.
    PointList selectedSegment = null;
    private GeoPoint selectedPoint = null;
    private boolean buttonSizeKnown = false;
    private Bitmap gpsButtonBitmap = null;
    private Bitmap addButtonBitmap = null;
    private Bitmap addSegmentBitmap = null;
    private Bitmap editButtonBitmap = null;
    private Bitmap moveButtonBitmap = null;
    private Bitmap deleteButtonBitmap = null;
    private Bitmap atGpsBitmap = null;
    private Bitmap pinBitmap = null; // For drawing control points.
    private int buttonWidth = 0;
    private int buttonHeight = 0;
    private PointF addNoteButtonPos;
    private PointF addSegmentButtonPos;
    private PointF editButtonPos;
    private PointF moveButtonPos;
    private PointF deleteButtonPos;
    private PointF gpsButtonPos;
    private PointF atGpsButtonPos = null;
    int editMode = 0;
    // Edit modes.  Value 0 means that no edit-mode button is pressed in.
    // 1: Add note.  A new note is placed where the map is touched and can be dragged before its text is edited.
    // 2: Move points by dragging.
    // 3: Delete points by touching them.  A note with a single point is deleted after confirmation.
    // 4: Edit note text by touching its pin.
    // 5: Add segment. Allows drawing new segments.
    private ScaleBar scaleGauge = null;
    private LocationManager locationManager = null;
    double latitude = 0.0;
    double longitude = 0.0;
    int accuracy = 0;
    int gpsState = 0; // 0 means gps off.  1 means gps on but no fix yet.  2 means gps is on and we have a location.
    private boolean portraitMode = false;
    private Menu optionsMenu = null;
    private boolean locationUpdating = false;
    private DialogInterface.OnClickListener exportMapListener = new ExportMapListener(this);
    private DialogInterface.OnClickListener exportProjectListener = new ExportZipListener(this);
	DialogInterface.OnClickListener deleteCancelListener = new MapActionListener(this);
	DialogInterface.OnClickListener deleteConfirmListener = new RemoveNoteListener(this);
 	AdapterView.OnItemClickListener itemClickListener = new ItemClickListener(this);
	AdapterView.OnItemLongClickListener itemLongClickListener = new ItemLongClickListener(this);
	private DialogInterface.OnClickListener gpsAlertListener = new GpsAlertListener(this);
	private DialogInterface.OnClickListener segmentHelpListener = new SegmentHelpDismissListener(this);
	private DialogInterface.OnClickListener segmentAtGpsListener = new SegmentGpsHelpDismissListener(this);
	private DialogInterface.OnClickListener noteAtGpsListener = new DisableAddNoteListener(this);

    @Override
	public void onCreate( Bundle savedInstanceState ) {
    	super.onCreate( savedInstanceState );
    	ActionBar aBar = getSupportActionBar();
		aBar.setIcon(R.drawable.icon_action_bar);
        aBar.setDisplayHomeAsUpEnabled(true);
        aBar.setDisplayShowHomeEnabled(true);

    	// Get name of the project.
    	Bundle extras = getIntent().getExtras();
    	// The caller must put "projectID" in the intent. It names both the project folder and its
    	// data files.
    	projectId = extras.getString( "projectID" );
    	setTitle( projectId );

		File base = this.getFilesDir();
		File projectDir = new File( base + "/mapnotes/" + projectId );
		File gpxFile = new File( projectDir, projectId + ".gpx" );
		boolean ok = true;
		if( !gpxFile.exists() ) {
			// Project files have been imported from external source.  Rename the data file to the
			// required name.
			ok = false;
			// The file can be renamed only when exactly one file matches. With none or several, ok
			// stays false and the activity closes.
			String[] list = projectDir.list( new ExtensionFilter( this, "gpx" ) );
			if( list.length == 1 ) {
				File oldFile = new File( projectDir, list[0] );
				if( oldFile.renameTo( gpxFile ) ) {
					ok = true;
					// Also rename the notes file.
					File notesFile = new File( projectDir, projectId + ".txt" );
					String oldName = list[0];
					int len = oldName.length();
					// The notes file is expected to share the data file's base name. For example,
					// "course.gpx" gives "course.txt". The rename result is ignored, so a missing
					// notes file does not stop the project from opening.
					oldName = oldName.substring( 0, len-3 ) + "txt";
					File oldNotesFile = new File( projectDir, oldName );
					oldNotesFile.renameTo( notesFile );
				}
			}
		}
		if( !ok ) {
			Toast toast = Toast.makeText( getApplicationContext(), getString(R.string.msg_course_file_missing), Toast.LENGTH_SHORT );
			toast.show();
			finish();
			return;
		}

        mapTransform = new MapCalibration( this,
                  "/mapnotes/" + projectId );
        projectData = new Project( projectId );
        projectData.load( this );
        mapView = new ZoomImageView( this, this );

		// Verify that the jpg file with the map is present.
		ok = true;
		File base1 = this.getFilesDir();
		File mapFolder1 = new File( base1 + "/mapnotes/" + projectId );
		MapImageFilter mapFilter = new MapImageFilter( "/mapnotes/" + projectId, projectData.getMapName() );
		mapFileName = mapFilter.findMapImage( this );
		File mapFile = new File( mapFolder1.toString() + "/" + mapFileName );
		if( !mapFile.exists() ) {
			// The .jpg file may have any name.  Rename to required name.
			// Also rename .xml file if exists.
			ok = false;
			File base2 = this.getFilesDir();
			File mapFolder2 = new File( base2 + "/mapnotes/" + projectId );
			File mapFile2 = new File( mapFolder2, projectData.getMapName() + ".jpg" );
			String[] list = mapFolder2.list( new ExtensionFilter( this, "jpg" ) );
			if( list.length == 1 ) {
				File oldFile = new File( mapFolder2, list[0] );
				if( oldFile.renameTo( mapFile2 ) ) {
					ok = true;
					// The map is loaded from its new name.
					mapFile = mapFile2;
					mapFileName = mapFile2.getName();
					// Also rename .xml.
					String[] xmlList = mapFolder2.list( new ExtensionFilter( this, "xml" ) );
					// The .xml file is renamed only when exactly one exists. Otherwise the
					// calibration load below fails and the calibration activity is started.
					if( xmlList.length == 1 ) {
						File xmlFile = new File( mapFolder2, projectData.getMapName() + ".xml" );
						String oldName = xmlList[0];
						int len = oldName.length();
						oldName = oldName.substring( 0, len-3 ) + "xml";
						File oldXmlFile = new File( mapFolder2, oldName );
						oldXmlFile.renameTo( xmlFile );
					}
				}
			}
			if( !ok ) {
				Toast toast = Toast.makeText( getApplicationContext(), getString(R.string.msg_map_missing), Toast.LENGTH_SHORT );
				toast.show();
				finish();
				return;
			}
		}

		// Create intent that will be used to run correct calibration activity if needed.
    	Intent calibrateMapIntent = new Intent(this, CalibrateMapActivity.class);
    	Bundle extras2 = new Bundle();
    	extras2.putString("mapname", projectData.getMapName() );
		extras2.putString("filename", mapFileName );
    	extras2.putString("projectID", projectId );
    	calibrateMapIntent.putExtras(extras2);

		// If the .xml file is missing: start activity to calibrate the map, then exit this one.
		// User should try to open the project again now that the map has been calibrated.
        if( !mapTransform.load( projectData.getMapName() + ".xml" )) {
            startActivityForResult( calibrateMapIntent, 9 );
			finish();
			return;
        }
        if( !mapTransform.isCalibrated() ) {
        	startActivityForResult( calibrateMapIntent, 9 );
			finish();
			return;
        }

		// Load map image.
		// Resample if the image is larger than 16000 pixels in any direction, or if memory runs out.
		mapFilePath = mapFile.toString();
		String imageFilePath = mapFilePath;
	    boolean fileOk = false;
	    int scale = 1;
	    Bitmap scaledMap = null;
	    boolean isTooLarge = false;
	    System.gc();
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    // This loop ends only on a successful decode or an unreadable file. Each too-large result
	    // or OutOfMemoryError doubles inSampleSize. For example, a 20000 x 12000 image is rejected
	    // at scale 1 and accepted at scale 2 as 10000 x 6000.
	    while( !fileOk ) {
	    	try {
	    		scaledMap = BitmapFactory.decodeFile( imageFilePath, options );
	    		if( scaledMap == null )
	    			break;	// Unreadable file, reported below.
		    	isTooLarge = false;
		    	if((scaledMap.getHeight() > 16000) || (scaledMap.getWidth() > 16000 ))
		    		isTooLarge = true;
		    	if( !isTooLarge )
		    		fileOk = true;
		    	else {
		    		// Image too large.
		    		scale *= 2;
		    		options.inSampleSize = scale;
		    	}
	    	}
	    	catch( OutOfMemoryError err ) {
	    		// Not enough memory.  Increase subsampling and retry.
	    		scale *= 2;
	    		options.inSampleSize = scale;
	    	}
	    }
	    // This runs after the loop, so the zoom given to mapTransform is the final subsampling
	    // factor of the decoded bitmap.
	    mapTransform.setZoom( scale );
		mapBitmap = scaledMap;

    	if( mapBitmap == null ) {
			Toast toast = Toast.makeText( getApplicationContext(), getString(R.string.msg_map_missing), Toast.LENGTH_SHORT );
			toast.show();
			finish();
			return;
    	}

		// Load pin image.
		pinBitmap = BitmapFactory.decodeResource( this.getResources(), R.drawable.pin_blob );

        // Make buttons
        updateButtons();

    	mapView.setImageBitmap( mapBitmap );
    	mapView.onStateChanged( mapTransform.getZoom() );

    	// Create list of notes and connect to view
    	portraitMode = PreferenceManager.getDefaultSharedPreferences( this ).getBoolean( "prefer_portrait_orientation", true );
    	if( portraitMode ) {
    		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
    		LinearLayout mainGroup = new LinearLayout( this );
    		mainGroup.setOrientation( LinearLayout.VERTICAL );
    		mainGroup.setLayoutParams( new ViewGroup.LayoutParams(
    				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
    		notesList = new ListView( this );
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
    				android.view.ViewGroup.LayoutParams.FILL_PARENT, 0, 0.25f );
    		notesList.setLayoutParams( params );
    		// The adapter below wraps noteRows itself. Later refreshes refill the same list and
    		// must be followed by notifyDataSetChanged.
    		refreshNoteList();
    		// Create an adapter for the note rows in the list.
    		notesAdapter = new SimpleAdapter(this,
    		        noteRows,
    		        R.layout.notes_row,
    		        new String[] { "number", "text" },
    		        new int[] { R.id.NUMBER, R.id.TEXT } );
    		notesList.setAdapter( notesAdapter );
			notesList.setOnItemLongClickListener( itemLongClickListener );
			notesList.setOnItemClickListener( itemClickListener );
    		mainGroup.addView( notesList );

    		// Draw line to separate list of notes from map view.
    		TextView separator = new TextView( this );
    		separator.setLayoutParams( new LinearLayout.LayoutParams(
    				android.view.ViewGroup.LayoutParams.FILL_PARENT, 2 ) );
    		separator.setBackgroundColor( Color.BLACK );
    		mainGroup.addView( separator );

    		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
    				android.view.ViewGroup.LayoutParams.FILL_PARENT, 0, 0.75f );
    		mapView.setLayoutParams( params2 );
    		mainGroup.addView( mapView );
    		setContentView( mainGroup );
    	}
    	else {
    		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
    		LinearLayout mainGroup = new LinearLayout( this );
    		mainGroup.setOrientation( LinearLayout.HORIZONTAL );
    		mainGroup.setLayoutParams( new ViewGroup.LayoutParams(
    				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
    		notesList = new ListView( this );
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
    				0, android.view.ViewGroup.LayoutParams.FILL_PARENT, 0.25f );
    		notesList.setLayoutParams( params );
    		refreshNoteList();
    		// Create an adapter for the note rows in the list.
    		notesAdapter = new SimpleAdapter(this,
    		        noteRows,
    		        R.layout.notes_row,
    		        new String[] { "number", "text" },
    		        new int[] { R.id.NUMBER, R.id.TEXT } );
    		notesList.setAdapter( notesAdapter );
			notesList.setOnItemLongClickListener( itemLongClickListener );
			notesList.setOnItemClickListener( itemClickListener );
    		mainGroup.addView( notesList );

    		// Draw line to separate list of notes from map view.
    		TextView separator = new TextView( this );
    		separator.setLayoutParams( new LinearLayout.LayoutParams(
    				2, android.view.ViewGroup.LayoutParams.FILL_PARENT ) );
    		separator.setBackgroundColor( Color.BLACK );
    		mainGroup.addView( separator );

    		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
    				0, android.view.ViewGroup.LayoutParams.FILL_PARENT, 0.75f );
    		mapView.setLayoutParams( params2 );
    		mainGroup.addView( mapView );
    		setContentView( mainGroup );
    	}

    	scaleGauge = new ScaleBar( mapView, mapTransform );

		// Start location updates, asking for permission if needed.
		requestLocation();
	}

    /** Read location information */
    @TargetApi(Build.VERSION_CODES.M)
	private void requestLocation() {
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
					1);
			// After permission is granted, onRequestPermissionsResult is called, which calls this method again.
			return;
		}
		locationManager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
		// A minimum time of 0 and a minimum distance of 0 ask for every GPS update. Request code 1
		// here must match the case in onRequestPermissionsResult.
		locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, this );
		locationUpdating = true;
		// State 1 shows the waiting GPS button until the first fix arrives in onLocationChanged.
		gpsState = 1;
		updateButtons();
	}

	/**
     * Remove pointer to selected point and selected segment.
     */
    final void clearSelection() {
        selectedSegment = null;
        selectedPoint = null;
    }

    /**
     * Create the list of notes that is displayed next to the map.
     */
    final void refreshNoteList() {
    	HashMap map = new HashMap();
    	noteRows.clear();
    	Vector courseItems = projectData.getItems();
        for( Enumeration en = courseItems.elements(); en.hasMoreElements(); ) {
			PointList node = (PointList) en.nextElement();
			map = new HashMap();
			// The keys "number" and "text" must match the from-array given to the SimpleAdapter in
			// onCreate.
			map.put( "number", Integer.toString(node.number) );
			String text = node.verb + " " + node.object + " " + node.extra;
			// Empty fields at either end are trimmed away, but an empty middle field leaves two
			// spaces. A null field appears as the word "null".
			text = text.trim();
			map.put( "text", text );
			noteRows.add( map );
        }
    }

    private void setEditMode( int newMode ) {
    	// Remove selected point.
    	clearSelection();

		// Pressing the active mode's button again turns edit mode off. The selection is cleared
		// first, so a point chosen in one mode is not used by the next.
		if( editMode == newMode )
			editMode = 0;	// User has pressed the same edit mode button again. Cancel edit mode.
		else
			editMode = newMode;	// User has pressed a new edit mode button.
    	this.updateButtons();
    }

    /**
     * Callback that is called if the user selects a menu item.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
		AlertDialog.Builder b;
		DialogInterface.OnClickListener cL;
		switch( item.getItemId() ) {
    	case 1:
    		// Export project
    		b = new AlertDialog.Builder( this ).setTitle( R.string.export_project ).setMessage( R.string.export_project_description );
    		cL = exportProjectListener;
    		b.setPositiveButton( R.string.ok, cL )
    		.setNegativeButton( R.string.cancel, null )
    		.show();
    		return true;

    	case 2:
    		// Export map
    		b = new AlertDialog.Builder( this ).setTitle( R.string.export_map ).setMessage( R.string.export_map_description );
    		cL = exportMapListener;
    		b.setPositiveButton( R.string.ok, cL )
    		.setNegativeButton( R.string.cancel, null )
    		.show();
    		return true;
    		
    	case 3:
    		// Enter landscape mode.
    		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
			portraitMode = false;
			// optionsMenu is null if the menu was never created; onPrepareOptionsMenu skips a null
			// menu.
			this.onPrepareOptionsMenu( optionsMenu );
    		break;
    		
    	case 4:
    		// Enter portrait mode.
    		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
			portraitMode = true;
			this.onPrepareOptionsMenu( optionsMenu );
    		break;

    	case 5:
    		// Create new .xml file with calibration data.
        	Intent calibrateMapIntent = new Intent( this, CalibrateMapActivity.class );
        	Bundle extras = new Bundle();
        	extras.putString( "mapname", projectData.getMapName() );
    		extras.putString( "filename", mapFileName );
        	extras.putString( "projectID", projectId );
        	calibrateMapIntent.putExtras( extras );
            startActivityForResult( calibrateMapIntent, 9 );
    		break;
    	
    	default:
    		break;
    	}

    	// Only ids 3 and 4 reach this point with a changed portraitMode, which is saved so
    	// onCreate uses it next time.
    	if(( item.getItemId() == 3 ) || ( item.getItemId() == 4 ) ) {
			// User has selected new orientation.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean( "prefer_portrait_orientation", portraitMode );
			edit.commit();
		}

		return super.onOptionsItemSelected( item );
	}

    /**
     * Callback method that is called when menu is displayed.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
    	super.onCreateOptionsMenu( menu );
    	menu.add( 0, 2, 0, R.string.export_map );
    	menu.add( 0, 1, 0, R.string.export_project );
    	menu.add( 0, 5, 0, R.string.georeference_map );
    	// Each orientation item has its own group, 4 or 5, so onPrepareOptionsMenu can show one
    	// and hide the other.
    	menu.add( 4, 3, 0, R.string.orientation_landscape );
    	menu.add( 5, 4, 0, R.string.orientation_portrait );
    	optionsMenu = menu;
    	return true;
	}

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
		if( null != menu ) {
			super.onPrepareOptionsMenu(menu);
			
	    	// In portrait the item offered is the switch to landscape, and the reverse in
	    	// landscape.
	    	if( portraitMode ) {
	    		menu.setGroupVisible( 4, true );
	    		menu.setGroupVisible( 5, false );
	    	}
	    	else {
	    		menu.setGroupVisible( 4, false );
	    		menu.setGroupVisible( 5, true );
	    	}
		}
		
    	return( true );
    }

    /**
     * Run whenever it is time to draw any part of the screen.
     * After locating objects to draw, adjust their position to view coordinates so that they are drawn in the 
     * correct scale and direction.
     */
    @Override
    public void draw( Canvas canvas ) {
    	// Magenta paint for markers and text.
    	Paint paint = new Paint();
    	paint.setStyle( Paint.Style.STROKE );
    	paint.setStrokeWidth( mapView.scaleForScreen( 4 ) );
    	paint.setAntiAlias( true );
    	paint.setColor( Color.MAGENTA ); // Color used to draw markers on screen.

    	// Semi-transparent magenta paint for note lines.
    	Paint selPaint = new Paint();
    	selPaint.setStyle( Paint.Style.STROKE );
    	selPaint.setStrokeWidth( mapView.scaleForScreen( 6 ) );
    	selPaint.setAntiAlias( true );
    	selPaint.setColor( 0xAFFF00FF );

		// Dashed magenta line for new segments.
		float dashLength = (float) mapTransform.scaleDistance( 2 );
		// Dash and gap lengths follow the zoom, so each dash covers the same map distance at every
		// zoom level.
		float dashLengthOnScreen = dashLength * mapView.getScale();
    	Paint newPaint = new Paint();
    	newPaint.setStyle( Paint.Style.STROKE );
    	newPaint.setStrokeWidth( mapView.scaleForScreen( 6 ) );
    	newPaint.setAntiAlias( true );
    	newPaint.setColor( Color.MAGENTA );
    	newPaint.setPathEffect( new DashPathEffect( new float[] { dashLengthOnScreen, dashLengthOnScreen }, 0 ) );

    	// The GPS button position uses mapView.getWidth(), which is 0 until the view has been laid
    	// out, so the buttons made in onCreate are placed again on the first draw.
    	if( firstDraw ) {
    		updateButtons();
    		firstDraw = false;
    	}

    	// Display course markers on map bitmap.
    	Vector courseItems = projectData.getItems();
    	for( Enumeration en = courseItems.elements(); en.hasMoreElements(); ) {
    		// Draw one object.
    		PointList node = (PointList) en.nextElement();
    		Vector points = node.getPoints();
    		// Draw markers.
    		PointF previousImagePos;
    		PointF currentImagePos;
    		PointF currentImagePos2;
    		// Every note must hold at least one point; elementAt(0) throws on an empty point list.
    		// The same holds in drawProjectInfo, selectNearestSegment and selectNearestPoint.
    		GeoPoint geoPos = (GeoPoint) points.elementAt( 0 );
    		currentImagePos = mapTransform.geoToPixel( geoPos.latitude, geoPos.longitude );
    		currentImagePos2 = mapView.imageToView( currentImagePos );
			PointF firstPointOfLine = currentImagePos;
    		for( Enumeration enumPos = points.elements(); enumPos.hasMoreElements(); ) {
    			GeoPoint geoPointRef = (GeoPoint) enumPos.nextElement();
    			// On the first pass previousImagePos equals the first point's view position, so
    			// the first line drawn has zero length.
    			previousImagePos = currentImagePos2;
    			currentImagePos = mapTransform.geoToPixel( geoPointRef.latitude, geoPointRef.longitude );
    			currentImagePos2 = mapView.imageToView( currentImagePos );

				// If this is margin point that is selected for drawing a new segment:
				// Display circle at margin point.
				// Display dashed new segment line.
				// Display cross-marker at end of segment and at every margin point.
				selPaint.setStyle( Paint.Style.FILL_AND_STROKE );
				if( editMode == 5 || editMode == 2 || editMode == 3 ) // Add segment, move and delete edit modes.
					canvas.drawCircle( currentImagePos2.x, currentImagePos2.y, mapView.scaleForScreen( 8 ), selPaint );

				canvas.drawLine( previousImagePos.x, previousImagePos.y, currentImagePos2.x, currentImagePos2.y, selPaint );
				if( editMode == 5 && selectedSegment == node ) {
					float newPartLength = (float) mapTransform.scaleDistance( 30 );
					PointF midPoint = new PointF( ( previousImagePos.x + currentImagePos2.x ) / 2,
							( previousImagePos.y + currentImagePos2.y ) / 2 );
					selPaint.setStyle( Paint.Style.STROKE );
					// A cross marker is drawn at the midpoint between each point and its
					// predecessor, which is why the first point gets none. onTouch case 5 inserts
					// a new point when one of these midpoints is touched.
					if( ! geoPointRef.equals( points.firstElement() ) ) {
						drawCrossMarker( canvas, midPoint.x, midPoint.y );
					}
					if( geoPointRef.equals( points.lastElement() ) ) {
						// The current point is the last point in the segment.  Display a dotted line for the
						// next segment that will be identical to the last segment, unless it has zero length,
						// in which case we draw a segment in horizontal direction on the screen.
						float dx = currentImagePos2.x - previousImagePos.x;
						float dy = currentImagePos2.y - previousImagePos.y;
						// A single-point note has no direction, so the proposed next segment
						// points right on the screen.
						if( node.getPoints().size() == 1 ) {
							dx = newPartLength;
							dy = 0;
						}
						float length = (float) Math.sqrt( dx*dx + dy*dy );
						dx = dx / length * newPartLength;
						dy = dy / length * newPartLength;
						float newEndX = currentImagePos2.x + mapView.getScale() * dx;
						float newEndY = currentImagePos2.y + mapView.getScale() * dy;
						canvas.drawLine( currentImagePos2.x, currentImagePos2.y, newEndX, newEndY, newPaint );
						drawCrossMarker( canvas, newEndX, newEndY );
					}
				}
    		}
			// Display pin image to identify start and beginning of line.
			PointF imagePos = mapView.imageToView( firstPointOfLine );
			paint.setStyle( Paint.Style.FILL );
			String text = Integer.toString( node.number );
			// Text size follows the pin width. For a 52-pixel pin it is 20 for up to two digits
			// and about 17 for three.
			float size = pinBitmap.getWidth() / 2.6f; // <= 2 characters
			if( text.length() > 2 )
				size = pinBitmap.getWidth() / 3.0f; // 3 characters
			paint.setTextSize( mapView.scaleForScreen( (int) size ) );
			paint.setColor( Color.MAGENTA );
			// The pin is anchored with its bottom center on the note's first point.
			canvas.drawBitmap( pinBitmap, imagePos.x - pinBitmap.getWidth()/2, imagePos.y - pinBitmap.getHeight(), null );

			// Display number at top of the pin image.
			paint.setColor( Color.WHITE );
			// Each character is assumed to be about 12 scaled pixels wide, so the x offset of
			// length times 6 roughly centers the number.
			canvas.drawText( text, imagePos.x - mapView.scaleForScreen( text.length() * 6 ), imagePos.y - pinBitmap.getHeight()/1.75f, paint );
    	}

    	// Draw circle at current GPS position and display accuracy as text.
    	if( locationUpdating && (gpsState == 2) && (accuracy > 0)  ) {
    		// Convert accuracy value in meters to radius in the pixel coordinate system
    		// of the map.
    		PointF imagePos = mapTransform.geoToPixel( latitude, longitude );
    		PointF screenPos = mapView.imageToView( imagePos );
    		paint.setStyle( Paint.Style.FILL );
    		// Accuracy in meters is converted to image pixels by scaleDistance, then to view
    		// pixels by the view scale.
    		int radius = (int)( mapTransform.scaleDistance(accuracy) * mapView.getScale() );
    		paint.setColor( 0x600040C0 );
    		canvas.drawCircle( screenPos.x, screenPos.y, radius, paint );
        	paint.setColor( Color.BLUE );
    		canvas.drawCircle( screenPos.x, screenPos.y, mapView.scaleForScreen( 8 ), paint );
    		paint.setTextSize(mapView.scaleForScreen( 25 ));
    		canvas.drawText( Integer.toString( accuracy ) + " m",
    				screenPos.x - mapView.scaleForScreen( 30 ), screenPos.y + mapView.scaleForScreen( 40 ), paint );
    	}
    	
    	// Display edit-mode buttons and the GPS button.
    	canvas.drawBitmap( addButtonBitmap, addNoteButtonPos.x, addNoteButtonPos.y, null );
    	canvas.drawBitmap( addSegmentBitmap, addSegmentButtonPos.x, addSegmentButtonPos.y, null );
    	canvas.drawBitmap( editButtonBitmap, editButtonPos.x, editButtonPos.y, null );
    	canvas.drawBitmap( moveButtonBitmap, moveButtonPos.x, moveButtonPos.y, null );
    	canvas.drawBitmap( deleteButtonBitmap, deleteButtonPos.x, deleteButtonPos.y, null );
    	canvas.drawBitmap( gpsButtonBitmap, gpsButtonPos.x, gpsButtonPos.y, null );
    	if( atGpsButtonPos != null )
    		canvas.drawBitmap( atGpsBitmap, atGpsButtonPos.x, atGpsButtonPos.y, null );

    	// Draw semi-transparent rectangle as background for scale bar.
    	if( scaleGauge != null ) {
    		scaleGauge.computeScale(); // Compute bar length and label.
        	paint.setStyle( Paint.Style.FILL );
        	paint.setColor( 0xA0FFFFFF );
    		canvas.drawRoundRect( new RectF(
    				scaleGauge.getBarStartX() - mapView.scaleForScreen( 10 ),
    				scaleGauge.getBarY() - mapView.scaleForScreen( 30 ),
    				scaleGauge.getBarEndX() + mapView.scaleForScreen( 10 ),
    				scaleGauge.getBarY() + mapView.scaleForScreen( 45 ) ),
    				mapView.scaleForScreen( 10 ), mapView.scaleForScreen( 10 ), paint );

    		// Draw scale bar outside the zoomed image, with black paint.
    		paint.setColor( Color.BLACK );
    		paint.setStrokeWidth( mapView.scaleForScreen( 4 ) );
    		// Draw small vertical lines at each end of the scale bar.
    		canvas.drawLine( scaleGauge.getBarStartX(), scaleGauge.getBarY() - mapView.scaleForScreen( 20 ),
    				scaleGauge.getBarStartX(), scaleGauge.getBarY() + mapView.scaleForScreen( 20 ), paint );
    		canvas.drawLine( scaleGauge.getBarEndX(), scaleGauge.getBarY() - mapView.scaleForScreen( 20 ),
    				scaleGauge.getBarEndX(), scaleGauge.getBarY() + mapView.scaleForScreen( 20 ), paint );
    		canvas.drawLine( scaleGauge.getBarStartX(), scaleGauge.getBarY(),
    				scaleGauge.getBarEndX(), scaleGauge.getBarY(), paint );
    		paint.setStrokeWidth( mapView.scaleForScreen( 2 ) );
    		paint.setStyle( Paint.Style.FILL );
    		paint.setTextSize( mapView.scaleForScreen( 35 ) );
    		String text = Integer.toString( scaleGauge.getScaleLength() ) + " m";
    		canvas.drawText( text, scaleGauge.getBarEndX() - mapView.scaleForScreen( text.length() * 20 ), scaleGauge.getBarY() + mapView.scaleForScreen( 35 ), paint );
    	}
	}

    @Override
    public void onDestroy() {
		super.onDestroy();
		// The map bitmap may be very large, so its memory is released here instead of waiting for
		// garbage collection.
		if( mapBitmap != null )
			mapBitmap.recycle();
		// locationManager is set only after permission was granted, so it may be null.
		if( locationManager != null )
			locationManager.removeUpdates( this );
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// Start location updates once the location permission is granted.
		switch (requestCode) {
			case 1: {
				// If request is canceled, the result arrays are empty.
				if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED )) {
					// Now we have permission.
					requestLocation();
				}
			}
		}
	}

	@Override
	public void onLocationChanged( Location location ) {
		// Buttons are rebuilt only on the change to state 2, because updateButtons decodes every
		// button bitmap.
		if( gpsState != 2 ) {
			gpsState = 2;
			updateButtons();
		}
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		// The cast drops the fraction, so an accuracy under 1 m becomes 0 and the GPS circle is
		// not drawn.
		accuracy = (int) location.getAccuracy(); // Given in meters.
		mapView.invalidate();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onProviderDisabled( String provider ) {
		gpsState = 0;
		updateButtons();
		mapView.invalidate();
		// Display dialog box
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
		// The alert is shown only once per installation. The flag is set when the dialog is shown,
		// whatever the user answers.
		boolean alertDone = prefs.getBoolean( "gps_alert_done", false );
		if( !alertDone ) {
			new AlertDialog.Builder( this )
			.setMessage( getString( R.string.msg_enable_gps ) )
			.setPositiveButton( getString( R.string.ok ), gpsAlertListener )
			.setNegativeButton( getString( R.string.cancel ), null )
			.show();
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean( "gps_alert_done", true );
            edit.commit();
		}
	}
	
	@Override
	public void onProviderEnabled( String provider ) {
		// Resetting accuracy to 0 hides the accuracy circle until a new fix arrives.
		accuracy = 0;
		gpsState = 1;
		updateButtons();
	}
	
	@Override
	public void onStatusChanged( String provider, int status, Bundle extras ) {
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        if( requestCode == 9 ) {
        	// Back from georeferencing: notes and position are drawn with the calibration saved there.
        	mapTransform.load( projectData.getMapName() + ".xml" );
        	mapView.invalidate();
        }
        if( resultCode == RESULT_OK ) {
        	switch( requestCode ) {
        	case 4:
        	case 5:
        		Bundle extras = data.getExtras();
            	// selectedSegment must still be the note whose editor was opened with request code
            	// 4 or 5.
            	selectedSegment.verb = extras.getString( "note_verb" );
            	selectedSegment.object = extras.getString( "note_object" );
            	selectedSegment.extra = extras.getString( "note_extra" );
        		refreshNoteList();
        		notesAdapter.notifyDataSetChanged();
        		projectData.save( this );
        		if( requestCode == 5 ) {
        			setEditMode( 0 );
        			mapView.invalidate();
        		}
        		break;
        	}
        	
        	return;
		}

        if( resultCode == RESULT_CANCELED ) {
        	switch( requestCode ) {
        	case 5:
        		// New course created, but attribute editing was canceled.
        		projectData.getItems().remove( selectedSegment );
        		setEditMode( 0 );
        		mapView.invalidate();
        		break;
        	}
       }

        // Result code 1 is returned by the note editor when the user asks to delete the note. It
        // is checked after the two result codes above.
        if( resultCode == 1 ) {
    		// User has requested that the current course to be deleted.
    		projectData.getItems().remove( selectedSegment );
    		setEditMode( 0 );
    		mapView.invalidate();
    		refreshNoteList();
    		notesAdapter.notifyDataSetChanged();
    		projectData.save( this );
        }
	}
	
	void drawProjectInfo( Canvas canvas ) {
        Paint whitePaint = new Paint();
        whitePaint.setStyle( Paint.Style.STROKE );
        whitePaint.setStrokeWidth( 4 );
        whitePaint.setAntiAlias( true );
        
        Paint selPaint = new Paint();
        selPaint.setStyle( Paint.Style.STROKE );
        selPaint.setStrokeWidth( 6 );
        selPaint.setAntiAlias( true );
        selPaint.setColor( 0xAFFF00FF );

    	NoteStrings strings = new NoteStrings( projectData.getLanguage() );
    	
    	// Display project name in pink color
    	whitePaint.setColor( Color.MAGENTA );
    	String projName = strings.getTitle( 2 ) + ": " + projectId;
    	String mapName = strings.getTitle( 1 ) + ": " + projectData.getMapName();

    	// Make the text clearly readable by drawing a rounded semi-transparent white rectangle behind the text.
    	whitePaint.setStyle( Paint.Style.FILL );
    	float width = canvas.getWidth();
    	float textWidth = 1f * width;
    	// The text size is chosen so the longer of the two strings fits the canvas width, with a
    	// minimum size of 10.
    	float textSize1 = textWidth / projName.length();
    	float textSize2 = textWidth / mapName.length();
    	textSize1 = Math.min( textSize1, textSize2 );
    	textSize1 = Math.max( textSize1, 10 );// Set reasonable minimum.
    	whitePaint.setTextSize( textSize1 );
    	whitePaint.setStrokeWidth( 8 );
    	whitePaint.setColor( 0xA0FFFFFF );
    	RectF rect = new RectF( width * 0.25f - 10, 5,
    			width * 0.75f + 10, 2*textSize1 + 20 );
    	canvas.drawRoundRect( rect, 10, 10, whitePaint );
    	whitePaint.setColor( Color.MAGENTA ); // Project name is displayed in pink.
    	canvas.drawText( projName, width * 0.25f, textSize1, whitePaint );
    	canvas.drawText( mapName, width * 0.25f, textSize1*2+10, whitePaint );
    	
    	// Draw web site address at bottom of map.
    	float height = canvas.getHeight();
    	whitePaint.setStyle( Paint.Style.FILL );
    	float textSize2b = Math.max( width/70, 10 );
		int iconSize = (int) (textSize2b * 3);
    	whitePaint.setTextSize( textSize2b );
    	whitePaint.setColor( Color.BLACK );
        whitePaint.setStrokeWidth( 6 );
    	canvas.drawText( "www.notes-app.example", 10, height-10, whitePaint );
		Bitmap icon = BitmapFactory.decodeResource( getResources(), R.drawable.icon );
		canvas.drawBitmap( Bitmap.createScaledBitmap( icon, iconSize, iconSize, false ), 20, height - textSize2b - 10 - iconSize, null );

		// Scale factor for control points.
		float scale = 2200;
		// The scale is 2200 divided by the longer canvas side. For example, a 4400-pixel-wide
		// canvas gives 0.5, and the pin is drawn at twice its size.
		if( height > width )
			scale = 2200 / height;
		else
			scale = 2200 / width;

		// Scaled pin image.
		Bitmap scaledPinBitmap = Bitmap.createScaledBitmap(
				pinBitmap,
				(int) ( pinBitmap.getWidth() / scale ),
				(int) ( pinBitmap.getHeight() / scale ),
				true );

		// Draw courses and control points in pink.
    	Vector courseItems = projectData.getItems();
    	for( Enumeration en = courseItems.elements(); en.hasMoreElements(); ) {
    		// Draw one object.
    		PointList node = (PointList) en.nextElement();
    		Vector points = node.getPoints();
    		// Draw markers.
    		PointF previousImagePos;
    		PointF currentImagePos;
    		GeoPoint geoPos = (GeoPoint) points.elementAt( 0 );
    		currentImagePos = mapTransform.geoToPixel( geoPos.latitude, geoPos.longitude );
    		PointF firstPointOfLine = currentImagePos;
    		previousImagePos = firstPointOfLine;
    		for( Enumeration enumPos = points.elements(); enumPos.hasMoreElements(); ) {
    			GeoPoint geoPointRef = (GeoPoint) enumPos.nextElement();
    			// These positions stay in image pixels with no imageToView step, so this canvas
    			// must use the map image's coordinates.
    			currentImagePos = mapTransform.geoToPixel( geoPointRef.latitude, geoPointRef.longitude );
				selPaint.setStyle( Paint.Style.FILL_AND_STROKE );
				canvas.drawLine( previousImagePos.x, previousImagePos.y, currentImagePos.x, currentImagePos.y, selPaint );
				previousImagePos = currentImagePos;
    		}
			// Display pin image to identify start and beginning of line.
			PointF imagePos = firstPointOfLine;
			whitePaint.setStyle( Paint.Style.FILL );
			whitePaint.setColor( Color.MAGENTA );
			canvas.drawBitmap( scaledPinBitmap, imagePos.x - scaledPinBitmap.getWidth()/2, imagePos.y - scaledPinBitmap.getHeight(), null );

			// Display number at top of the pin image.
			String text = Integer.toString( node.number );
			float size = scaledPinBitmap.getWidth() / 2.6f; // <= 2 characters
			if( text.length() > 2 )
				size = scaledPinBitmap.getWidth() / 3.0f; // 3 characters
			whitePaint.setTextSize( mapView.scaleForScreen( (int) size ) );
			whitePaint.setColor( Color.WHITE );
			canvas.drawText( text, imagePos.x - mapView.scaleForScreen( (int) ( text.length() * 6 / scale ) ), imagePos.y - scaledPinBitmap.getHeight()/1.75f, whitePaint );
    	}
	}

	void shareFile( String fileName, int purpose ) {
		// Opens an email app chooser with the file attached.
		try {
			Intent emailIntent = new Intent( Intent.ACTION_SEND );
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra( Intent.EXTRA_EMAIL, new String[]{""} );
			// The file must lie in the temp folder under the files directory, and the authority
			// must match the declared FileProvider. The read grant lets the receiving app open the
			// content URI.
			Uri uri = FileProvider.getUriForFile( this, getPackageName() + ".MyFileProvider", new File( this.getFilesDir() + "/temp/" + fileName ));
			emailIntent.putExtra( Intent.EXTRA_STREAM, uri );
			emailIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
			emailIntent.putExtra( Intent.EXTRA_SUBJECT, getString( R.string.revision_project_text ) + " " + projectId );
			String mess = "";
			// Purpose 0 is a project export and 1 a notes export. Any other value sends no message
			// body.
			if( purpose == 0 ) {
				// Include course geometry and map, and course notes.
				mess = getString( R.string.revision_project_text ) + " " + projectId + " " + getString( R.string.is_attached );
				emailIntent.putExtra( Intent.EXTRA_TEXT, mess );
			}
			else if( purpose == 1 ) {
				mess = getString( R.string.revision_notes_text ) + " " + projectId + " " + getString( R.string.is_attached );
				emailIntent.putExtra( Intent.EXTRA_TEXT, mess );
			}
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		}
		catch( ActivityNotFoundException ex ) {
			Toast.makeText( this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a .zip file.
	 * 
	 * @param files	An array of path/filename pointing to the file(s) that should be included in the zip file.
	 * @param zipName	Name of the file that will be created.
	 */
	void zipFiles( String[] files, String zipName ) {
		try {
			// The zip file is written to the temp folder that shareFile attaches from.
			File zipTargetFile = new File( this.getFilesDir() + "/temp/" + zipName );
			FileOutputStream dest = new FileOutputStream( zipTargetFile );
			ZipOutputStream out = new ZipOutputStream( new BufferedOutputStream( dest ) );
			byte data[] = new byte[1024];
			// Loop through array of files to be included in the file; a listed file that is not
			// there, such as the notes file of a project without notes yet, is left out.
			for( int i = 0; i < files.length; i++ ) {
				if( !new File( files[i] ).exists() )
					continue;
				FileInputStream if2;
				if2 = new FileInputStream( files[i] );
				BufferedInputStream buffi = new BufferedInputStream( if2, 1024 );
				// Create entry and write data to output stream.
				ZipEntry entry = new ZipEntry( files[i].substring( files[i].lastIndexOf("/") + 1 ) );
				out.putNextEntry( entry );
				int count;
				while( ( count = buffi.read( data, 0, 1024 ) ) != -1 ) {
					out.write( data, 0, count );
				}
				buffi.close();
			}
			out.close();
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks if user selection can hit one of the view-coordinate rectangles
	 * directly above the map image.
	 * 
	 * @param touchPoint	Touch position in view coordinates.
	 * @param position		Position in view coordinates of the button that is being
	 * 						checked for whether or not it was touched.
	 * @return				True if touch position is inside button, false otherwise.
	 */
	private boolean hitTest( PointF touchPoint, PointF position ) {
		if (position == null)
			return false;
		// The rectangle is half-open: a touch exactly at x plus buttonWidth is outside.
		if( (touchPoint.x < position.x) || (touchPoint.x >= position.x + buttonWidth) )
			return false;
		if( (touchPoint.y < position.y) || (touchPoint.y >= position.y + buttonHeight) )
			return false;
		return true;
	}

	/**
	 * Checks if the pin of a course is near a selected position.  If it is, make the
	 * course the selected course.
	 * Distances are computed in image coordinates, taking image zoom scale into account.
	 * 
	 * @param x	X coordinate in image coordinates.
	 * @param y	Y coordinate in image coordinates.
	 */
	private void selectNearestSegment( float x, float y ) {
		clearSelection();
		// Compute distance from touch point to all course markers.
		double bestDistance = 10000; // Larger distance than current map image.

    	Vector courseItems = projectData.getItems();
    	for( Enumeration enumPos = courseItems.elements(); enumPos.hasMoreElements(); ) {
    		PointList node = (PointList) enumPos.nextElement();
    		GeoPoint geoPoint = (GeoPoint) node.getPoints().elementAt( 0 );
    		PointF currentImagePos = mapTransform.geoToPixel( geoPoint.latitude, geoPoint.longitude );
    		float dx = x - currentImagePos.x;
    		// Distance is measured from the pin head, not its tip. The pin's height in view pixels
    		// is converted to image pixels by dividing by the scale.
    		float dy = y - currentImagePos.y + pinBitmap.getHeight()/mapView.getScale();
    		double distance = Math.sqrt( dx*dx + dy*dy );
    		// The 100-pixel limit is in view pixels, converted to image pixels. At scale 2 a note
    		// is selected only within 50 image pixels. A strict "<" keeps the earlier note on a
    		// tie.
    		if( (distance < bestDistance) && (distance < 100/mapView.getScale()) ) {
    			selectedSegment = node;
    			bestDistance = distance;
    		}
    	}
	}

	private void selectNearestPoint( float x, float y ) {
		clearSelection();
		// Compute distance from touch point to all course markers.
		double bestDistance = 10000; // Larger distance than current map image.

    	Vector courseItems = projectData.getItems();
    	for( Enumeration enumPos = courseItems.elements(); enumPos.hasMoreElements(); ) {
    		PointList node = (PointList) enumPos.nextElement();
    		
    		// Check distance from the first point.
    		GeoPoint geoPoint = (GeoPoint) node.getPoints().elementAt( 0 );
    		PointF currentImagePos = mapTransform.geoToPixel( geoPoint.latitude, geoPoint.longitude );
    		float dx = x - currentImagePos.x;
    		float dy = y - currentImagePos.y;
    		double distance = Math.sqrt( dx*dx + dy*dy );
    		if( (distance < bestDistance) && (distance < 100/mapView.getScale()) ) {
    			selectedSegment = node;
    			selectedPoint = geoPoint;
    			bestDistance = distance;
    		}

    		// This loop includes the first point again. Since the comparison is strict, that
    		// repeat never replaces the match found above.
    		for( Enumeration enumPos2 = node.getPoints().elements(); enumPos2.hasMoreElements(); ) {
    			GeoPoint geoPointRef = (GeoPoint) enumPos2.nextElement();
    			currentImagePos = mapTransform.geoToPixel( geoPointRef.latitude, geoPointRef.longitude );
        		dx = x - currentImagePos.x;
        		dy = y - currentImagePos.y;
        		distance = Math.sqrt( dx*dx + dy*dy );
        		if( (distance < bestDistance) && (distance < 100/mapView.getScale()) ) {
        			selectedSegment = node;
        			selectedPoint = geoPointRef;
        			bestDistance = distance;
        		}
    		}
    	}
	}

	/**
	 * Draws a white square with a cross at center.
	 * 
	 * @param canvas	Painter device.
	 * @param x	X coordinate of marker center.
	 * @param y	Y coordinate of marker center.
	 */
	private void drawCrossMarker( Canvas canvas, float x, float y ) {
		// The marker is a square 24 scaled pixels wide, with cross arms 8 pixels from the center.
		float markerHalfSize = mapView.scaleForScreen( 12 );
		float markerLegSize = mapView.scaleForScreen( 8 );
		Paint paint = new Paint();
    	paint.setStyle( Paint.Style.FILL_AND_STROKE );
    	paint.setStrokeWidth( mapView.scaleForScreen( 4 ) );
    	paint.setAntiAlias( true );
    	paint.setColor( Color.WHITE ); // Color used to draw markers on screen.
    	canvas.drawRect( x - markerHalfSize, y - markerHalfSize, x + markerHalfSize, y + markerHalfSize, paint );
    	paint.setStyle( Paint.Style.STROKE );
    	paint.setColor( Color.MAGENTA );
    	canvas.drawRect( x - markerHalfSize, y - markerHalfSize, x + markerHalfSize, y + markerHalfSize, paint );
    	canvas.drawLine( x - markerLegSize, y, x + markerLegSize, y, paint );
    	canvas.drawLine( x, y - markerLegSize, x, y + markerLegSize, paint );
	}

	/**
	 * Display different select/deselect buttons depending on current mode, and set
	 * the button positions.
	 */
	private void updateButtons() {
		// AddCourse button.
		addButtonBitmap = BitmapFactory.decodeResource( this.getResources(), R.drawable.add_grey_button );
		// All buttons are assumed to be the size of the add-note bitmap. The size is read once and
		// used by hitTest and for the layout.
		if( !buttonSizeKnown ) {
			buttonWidth = addButtonBitmap.getWidth();
			buttonHeight = addButtonBitmap.getHeight();
			buttonSizeKnown = true;
		}

		// Add Segment button.
		addSegmentBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.add_segment_grey_button );

		// Edit button.
		editButtonBitmap = BitmapFactory.decodeResource( this.getResources(), R.drawable.edit_grey_button );

		// Move button.
		moveButtonBitmap = BitmapFactory.decodeResource( this.getResources(), R.drawable.move_grey_button );

		// Delete button.
		deleteButtonBitmap = BitmapFactory.decodeResource( this.getResources(), R.drawable.delete_grey_button );

		// At-GPS button
		atGpsBitmap = BitmapFactory.decodeResource( this.getResources(), R.drawable.at_gps_button );

		switch( editMode ) {
		case 0: // No edit buttons are selected.
			break;
			
		case 1:
			addButtonBitmap = BitmapFactory.decodeResource( this.getResources(), R.drawable.add_button );
			break;
			
		case 2:
			moveButtonBitmap = BitmapFactory.decodeResource( this.getResources(), R.drawable.move_button );
			break;
			
		case 3:
			deleteButtonBitmap = BitmapFactory.decodeResource( this.getResources(), R.drawable.delete_button );
			break;
			
		case 4:
			editButtonBitmap = BitmapFactory.decodeResource( this.getResources(), R.drawable.edit_button );
			break;
			
		case 5:
			addSegmentBitmap = BitmapFactory.decodeResource( this.getResources(), R.drawable.add_segment_button );
			break;

		default:
			break;
		}

		// Load gps icon based on if we have an acceptable location or not.
		switch( gpsState ) {
		case 1:
			// GPS is enabled but location is not currently valid.
			gpsButtonBitmap = BitmapFactory.decodeResource( this.getResources(), R.drawable.gps_wait_button );
			break;

		case 2:
			// GPS is enabled and location is valid.
			gpsButtonBitmap = BitmapFactory.decodeResource( this.getResources(), R.drawable.gps_on_button );
			break;

		case 0:
		default:
			// GPS is not enabled.
			gpsButtonBitmap = BitmapFactory.decodeResource( this.getResources(), R.drawable.gps_off_button );
			break;
		}
		
		// Set button locations.
		addNoteButtonPos = new PointF( 5, 5 );
		// The buttons are spaced 10 pixels apart. For example, 80-pixel buttons start at x = 5,
		// 95, 185, 275 and 365, in the order add note, edit, add segment, move, delete. This order
		// differs from the editMode numbers.
		editButtonPos = new PointF( addNoteButtonPos.x + buttonWidth + 10, 5 );
		addSegmentButtonPos = new PointF( editButtonPos.x + buttonWidth + 10, 5 );
		moveButtonPos = new PointF( addSegmentButtonPos.x + buttonWidth + 10, 5 );
		deleteButtonPos = new PointF( moveButtonPos.x + buttonWidth + 10, 5 );
		gpsButtonPos = new PointF( mapView.getWidth() - buttonWidth - 5, 5 );
		
		if( editMode == 1 && gpsState == 2 ) {
			// The at-GPS button sits just below the button of the mode it belongs to.
			atGpsButtonPos = new PointF( addNoteButtonPos.x, buttonHeight + 10 );
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
			boolean showHelp = prefs.getBoolean( "show_add_note_atgps", true );
			// The help dialog appears on every call to this method in this state until the user
			// picks "don't show again".
			if( showHelp ) {
				new AlertDialog.Builder( this )
				.setMessage( getString( R.string.msg_add_note_atgps ) )
				.setPositiveButton( getString( R.string.dont_show_again ), noteAtGpsListener )
				.setNegativeButton( getString( R.string.ok ), null )
				.show();
			}
		}
		else {
			if( editMode == 5 && gpsState == 2 && selectedSegment != null ) {
				atGpsButtonPos = new PointF( addSegmentButtonPos.x, buttonHeight + 10 );
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
				boolean showHelp = prefs.getBoolean( "show_add_segment_atgps", true );
				if( showHelp ) {
					new AlertDialog.Builder( this )
					.setMessage( getString( R.string.msg_add_segment_atgps ) )
					.setPositiveButton( getString( R.string.dont_show_again ), segmentAtGpsListener )
					.setNegativeButton( getString( R.string.ok ), null )
					.show();
				}
			}
			else {
				// A null position hides the button: draw skips it and hitTest rejects it.
				atGpsButtonPos= null;
			}
		}
	}

	/**
     * Callback method that is called when the map image or any of the spots over it are touched.
     */
    @Override
    public boolean onTouch( View view, MotionEvent event ) {
    	// Determine most recently touched position.
    	PointF screenPoint = new PointF( event.getX(), event.getY() );
    	PointF imagePoint = mapView.viewToImage( screenPoint );
    	float mapX = imagePoint.x;
    	float mapY = imagePoint.y;
    	boolean eventProcessed = false;

    	// Check if down event is located in one of the buttons at upper left corner of map image.
    	if( ( event.getAction() & MotionEvent.ACTION_MASK ) == MotionEvent.ACTION_DOWN ) {
    	   	if( hitTest( screenPoint, addNoteButtonPos ) ) {
    	    	setEditMode( 1 );
    	    	eventProcessed = true;
			}
    	   	// Add segment button
			else if( hitTest( screenPoint, addSegmentButtonPos ) ) {
				setEditMode( 5 );
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
				boolean showHelp = prefs.getBoolean( "show_add_segment_help", true );
				if( ( editMode == 5 ) && showHelp ) {
					new AlertDialog.Builder( this )
					.setMessage( getString( R.string.msg_add_segment_help ) )
					.setPositiveButton( getString( R.string.dont_show_again ), segmentHelpListener )
					.setNegativeButton( getString( R.string.ok ), null )
					.show();
				}
				eventProcessed = true;
			}
			// Edit button
			else if( hitTest( screenPoint, editButtonPos ) ) {
    	    	setEditMode( 4 );
    	    	eventProcessed = true;
    		}
	    	// Move button
    		else if( hitTest( screenPoint, moveButtonPos ) ) {
    	    	setEditMode( 2 );
    	    	eventProcessed = true;
    		}
	    	// Delete button
    		else if( hitTest( screenPoint, deleteButtonPos ) ) {
    	    	setEditMode( 3 );
    	    	eventProcessed = true;
    		}
    	    // Check if user has touched the GPS symbol at upper-right corner of map image.
    	    else if( hitTest( screenPoint, gpsButtonPos ) ) {
    			// Switch off GPS display if it is on.
    			if( gpsState != 0 ) {
    				// Switch off GPS display.
    				gpsState = 0;
    				// Updates are stopped only if they were ever started; without permission,
    				// locationManager stays null.
    				if( locationManager != null ) {
    					locationManager.removeUpdates( this );
    					locationUpdating = false;
    				}
    			}
    			else {
    				// Turn on GPS
    				requestLocation();
    			}
    			// The GPS button bitmap must be rebuilt after gpsState changes.
    			updateButtons();
    	    	eventProcessed = true;
    	    }
    	    else if( hitTest( screenPoint, atGpsButtonPos ) ) {
    	    	// User has activated "at GPS" button which became visible because one of the add-note
    	    	// or add-segment buttons was pressed.
    	    	if( editMode == 1 ) {
    	    		// Create a new segment with one point at the GPS position.
    	        	GeoPoint newGeoPoint = new GeoPoint( latitude, longitude );
    	    		// latitude and longitude hold the last fix. This button is only placed when
    	    		// gpsState is 2, so at least one fix has arrived.
    	    		final PointList newSegment = new PointList( projectData.nextId(), newGeoPoint );
    	            projectData.getItems().add( newSegment );
    	    		selectedSegment = newSegment;
    	    		selectedPoint = newGeoPoint;
    	    		Intent editNoteIntent = new Intent(this, EditNoteActivity.class);
    	    		Bundle extras = new Bundle();
    	    		extras.putString( "note_verb", selectedSegment.verb );
    	    		extras.putString( "note_object", selectedSegment.object );
    	    		extras.putString( "note_extra", selectedSegment.extra );
    	    		extras.putString( "note_number", Integer.toString( selectedSegment.number ) );
    	    		extras.putInt( "language", projectData.getLanguage() );
    	    		editNoteIntent.putExtras( extras );
    	            startActivityForResult( editNoteIntent, 5 ); // 5 is used for added segments.
    	            editMode = 0;
    	            eventProcessed = true;
    	    	}
    	    	else {
    	    		// The at-GPS button is placed in mode 5 only while a note is selected, so
    	    		// selectedSegment is set here.
    	    		if( editMode == 5 ) {
    	    			// Add a new point to the segment.
    	            	GeoPoint gpsPoint = new GeoPoint( latitude, longitude );
    	            	selectedSegment.getPoints().add( gpsPoint );
    	            	projectData.save( this );
    	            	eventProcessed = true;
    	    		}
    	    	}
    	    }
    	}

		// Handle events outside the buttons regions.
		if( !eventProcessed ) {
			switch( editMode ) {
			case 1:
				// Add course by selecting position where user wants to insert the new course.
				GeoPoint touchGeoPos = mapTransform.pixelToGeo( new PointF( mapX, mapY ) );
				switch( event.getAction() & MotionEvent.ACTION_MASK ) {
				case MotionEvent.ACTION_DOWN:
					clearSelection();
					// clearSelection has just set selectedSegment to null, so every down event in
					// this mode creates a new note.
					if( selectedSegment == null ) {
						// Create a new segment with one point at selected position.
						GeoPoint touchedGeo = mapTransform.pixelToGeo( new PointF( mapX, mapY ) );
						GeoPoint newGeoPoint = new GeoPoint( touchedGeo.latitude, touchedGeo.longitude );
						final PointList newSegment = new PointList( projectData.nextId(), newGeoPoint );
				        projectData.getItems().add( newSegment );
						selectedSegment = newSegment;
						selectedPoint = newGeoPoint;
					}
					eventProcessed = true;
					break;
					
				case MotionEvent.ACTION_MOVE:
					// User drags segment with one point over map.
					if( selectedSegment != null ) {
						// This drags the point created on ACTION_DOWN. selectedPoint is the same
						// object stored in the new note, so the note moves with it.
						selectedPoint.latitude = touchGeoPos.latitude;
						selectedPoint.longitude = touchGeoPos.longitude;
						eventProcessed = true;
					}
					break;
					
				case MotionEvent.ACTION_UP:
					if( selectedSegment != null ) {
						// Let user enter the note text.
						Intent editNoteIntent = new Intent( this, EditNoteActivity.class );
			    		Bundle extras = new Bundle();
			    		extras.putString( "note_verb", selectedSegment.verb );
			    		extras.putString( "note_object", selectedSegment.object );
			    		extras.putString( "note_extra", selectedSegment.extra );
			    		extras.putString( "note_number", Integer.toString( selectedSegment.number ) );
			    		extras.putInt( "language", projectData.getLanguage() );
			    		editNoteIntent.putExtras( extras );
	    	            // The request code 5 tells onActivityResult to remove the note again if
	    	            // editing is cancelled.
	    	            startActivityForResult( editNoteIntent, 5 ); // 5 is used for add course.

						eventProcessed = true;
					}
					break;
				
				default:
					break;
				}
				break;
				
			case 2:
				switch( event.getAction() & MotionEvent.ACTION_MASK ) {
				case MotionEvent.ACTION_DOWN:
					selectNearestPoint( mapX, mapY );
					if( selectedSegment != null ) {
						eventProcessed = true;
					}
					break;
					
				case MotionEvent.ACTION_MOVE:
					if( selectedSegment != null ) {
						GeoPoint movedGeoPos = mapTransform.pixelToGeo( new PointF( mapX, mapY) );
						selectedPoint.latitude = movedGeoPos.latitude;
						selectedPoint.longitude = movedGeoPos.longitude;
						eventProcessed = true;
					}
					break;
					
				case MotionEvent.ACTION_UP:
					if( selectedSegment != null ) {
						clearSelection();
						eventProcessed = true;
						// Points are saved only when the finger is lifted, not on every move.
						projectData.save( this );
						mapView.invalidate();
					}
					break;
				}
				break;

			case 3:
				// Delete the touched point, or the whole course after confirmation.
				if( ( event.getAction() & MotionEvent.ACTION_MASK ) == MotionEvent.ACTION_DOWN ) {
					selectNearestPoint( mapX, mapY );
					if( selectedSegment != null ) {
						// A note keeps at least one point. Its last point is only removed by
						// deleting the whole note, after the dialog confirms it.
						if( selectedSegment.getPoints().size() > 1 ) {
							// Delete selected point.
							selectedSegment.getPoints().remove( selectedPoint );
							projectData.save( this );
							clearSelection();
						}
						else {
							// Delete entire segment, after confirming with user.
							AlertDialog.Builder alert = new AlertDialog.Builder( this );
							alert.setMessage( getString( R.string.delete_control_point ) + " " + Integer.toString( selectedSegment.number ) + "?" );
							alert.setNegativeButton( getString( R.string.no ), deleteCancelListener );
							alert.setPositiveButton( getString( R.string.yes ), deleteConfirmListener );
							alert.show();
						}
						eventProcessed = true;
					}
				}
				break;
				
			case 4:
				// Display edit menu for one course.
				if( ( event.getAction() & MotionEvent.ACTION_MASK ) == MotionEvent.ACTION_DOWN ) {
					selectNearestSegment( mapX, mapY );
					if( selectedSegment != null ) {
						// The selected course will be changed if course properties are updated.
						Intent editNoteIntent = new Intent(this, EditNoteActivity.class );
			    		Bundle extras = new Bundle();
			    		extras.putString( "note_verb", selectedSegment.verb );
			    		extras.putString( "note_object", selectedSegment.object );
			    		extras.putString( "note_extra", selectedSegment.extra );
			    		extras.putString( "note_number", Integer.toString( selectedSegment.number ) );
			    		extras.putInt( "language", projectData.getLanguage() );
			    		editNoteIntent.putExtras( extras );
	    	            startActivityForResult( editNoteIntent, 4 );
						eventProcessed = true;
					}
				}
				break;

			case 5: // Add segment.
				// Select a course, then add points at the cross markers and drag them.
				GeoPoint newPoint = mapTransform.pixelToGeo( new PointF( mapX, mapY ) );
				switch( event.getAction() & MotionEvent.ACTION_MASK ) {
				case MotionEvent.ACTION_DOWN:
					// Select the nearest course if none is selected.
					if( selectedSegment == null ) {
						// Touching the map first only selects a note. selectedPoint stays null, so
						// the event is not consumed. updateButtons then shows the at-GPS button,
						// which needs a selected note.
						selectNearestSegment( mapX, mapY );
						updateButtons();
					}
					else {
						// Detect if pointer is close to the center-point of the segment.
						// If it is: add a new point at that position.
						float distance = (float) mapTransform.scaleDistance( 30 );
						// The touch radius is 12 image pixels and is not divided by the zoom
						// scale, so the target shrinks on screen when zoomed out. At scale 0.5 it
						// covers 6 view pixels.
						float maxTouchDistance = 12;
						float prevX = 0;
						float prevY = 0;
						int index = 0;
						for( Enumeration en2 = selectedSegment.getPoints().elements(); en2.hasMoreElements(); ) {
							GeoPoint coPoint = (GeoPoint) en2.nextElement();
							PointF tp = mapTransform.geoToPixel( coPoint.latitude, coPoint.longitude );
							if( index >= 1 ) {
								float midPointX = ( tp.x + prevX ) / 2;
								float midPointY = ( tp.y + prevY ) / 2;
								float dx = mapX - midPointX;
								float dy = mapY - midPointY;
								float touchDistance = (float) Math.sqrt( dx*dx + dy*dy );
								if( touchDistance < maxTouchDistance ) {
									GeoPoint p = mapTransform.pixelToGeo( new PointF( midPointX, midPointY ) );
									selectedPoint = p;
									// Add new margin point at that position.
									selectedSegment.getPoints().insertElementAt( selectedPoint, index );
									break;
								}
							}
							if( coPoint.equals( selectedSegment.getPoints().lastElement() ) ) {
								// The current point is the last point in the segment.  Check if the touch is at
								// the end marker of the next segment, which continues the last segment, or points
								// in horizontal direction if the course has a single point.
								float dx = tp.x - prevX;
								float dy = tp.y - prevY;
								if( selectedSegment.getPoints().size() == 1 ) {
									dx = distance;
									dy = 0;
								}
								float length = (float) Math.sqrt( dx*dx + dy*dy );
								// This end point must match the one drawn for the dashed line in
								// draw(): both use scaleDistance(30) in image pixels along the
								// last segment's direction. Here it is kept in image coordinates
								// because the touch position mapX, mapY is in image coordinates.
								dx = dx / length * distance;
								dy = dy / length * distance;
								float newEndX = tp.x + dx;
								float newEndY = tp.y + dy;
								dx = mapX - newEndX;
								dy = mapY - newEndY;
								float touchDistance = (float) Math.sqrt( dx*dx + dy*dy );
								if( touchDistance < maxTouchDistance ) {
									GeoPoint p = mapTransform.pixelToGeo( new PointF( newEndX, newEndY ) );
									selectedPoint = p;
									// Add new segment at that position.
									selectedSegment.getPoints().add( selectedPoint );
									break;
								}
							}
							prevX = tp.x;
							prevY = tp.y;
							index ++;
						}
					}
					// selectedPoint is set only when a midpoint or the end marker was hit, and the
					// loop was left with break.
					if( selectedPoint ==null )
						break;				// No point was added.
					eventProcessed = true;
					break;
					
				case MotionEvent.ACTION_MOVE:
					// Move the selected point.
					if( selectedPoint == null )
						break;
					selectedPoint.latitude = newPoint.latitude;
					selectedPoint.longitude = newPoint.longitude;
					eventProcessed = true;
					break;
				
				case MotionEvent.ACTION_UP:
					// Release the selected point and save.
					if( selectedPoint == null )
						break;
					selectedPoint = null;
					projectData.save( this );
					mapView.invalidate();
					eventProcessed = true;
					break;
				}
				break;
				
			default:
				break;
			}
		}
    	
    	return eventProcessed;
	}

}
