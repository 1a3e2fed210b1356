/*
 * Shows a map image from the app's temp folder, reads the six-number world file stored beside it,
 * and lets the user pick a UTM zone before applying or cancelling. onCreate loads a temporary
 * calibration, fills the zone spinner, measures and decodes the image, and inserts the zoom view.
 * It then parses the world file, keeping its pixel size, rotation and upper-left position in
 * fields only when the scale and skew checks pass; otherwise the status line turns red. The view
 * is built with this activity as its overlay, so draw and onTouch show and drag a pin for
 * selectedPoint, and both do nothing until the calibration reports itself calibrated. The static
 * helpers applyFixPoints and deleteWorldFile act on a passed-in activity.
 */
package se.branefen.mapnotes;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Activity lets the user import a world file, that is a map calibration file
 * (jpw, .wld) from another file.
 */
public class CalibrationWorldFileImportActivity extends AppCompatActivity
        implements Overlay {


    // Model
    MapCalibration calibration = null;
    UtmConverter utmConverter = new UtmConverter();
    private String mapName = "";
    private String mapFileName = "";
    /**
     * Name of the world file inside <files>/temp; deleteWorldFile removes that file.
     */
    String worldFileName = "";

    // View
    Spinner zoneSpinner = null;
    private TextView statusText = null;
    Button googleMapsButton = null;
    private Button applyButton = null;
    private Button cancelButton = null;

    ZoomImageView mapView = null;
    private Bitmap mapBitmap = null;
    private ArrayAdapter zoneAdapter = null;

    // World file platform variables
    double lat1 = 0.0;
    /**
     * These fix point coordinates, together with lat1 above, are checked by applyFixPoints. They
     * start at 0.0, which passes its range check.
     */
    double lon1 = 0.0;
    double lat2 = 0.0;
    double lon2 = 0.0;
    /**
     * Filled from the world file only after it passes both checks in onCreate; a rejected or
     * unreadable file leaves them at 0.0.
     */
    double pixelSize = 0.0;
    double upperLeftEasting = 0.0;
    double rotationTerm = 0.0;
    double upperLeftNorthing = 0.0;
    String selectedZone = "";

    // Map generated scale and pin variables
    int imageWidth = 0;
    int imageHeight = 0;
    private Bitmap pinBitmap = null;
    GeoPoint selectedPoint = null;
    ScaleBar scaleBar = null;
    /**
     * 0 when idle and 3 while the pin is being dragged; no other value is set in this class.
     */
    private int dragState = 0;

    // Event listeners
    View.OnClickListener applyClickListener = new ConfirmClickListener(this);
    View.OnClickListener cancelClickListener = new CancelClickListener(this);
    View.OnClickListener googleMapsClickListener = new MapLinkClickListener(this);
    AdapterView.OnItemSelectedListener zoneSelectedListener = new ZoneSelectedListener(this);

    // Checks the fix point ranges and recomputes the calibration if they are valid
    static boolean applyFixPoints(CalibrationWorldFileImportActivity activity)
    {
        // Uses the same limits as the calibration screen: latitude -90..90, longitude from -180 up
        // to but not including 180. Returns true after calibrate, or false after showing a toast.
        if (!(activity.lat1 < -90.0) && !(activity.lat1 > 90.0)
                && !(activity.lat2 < -90.0) && !(activity.lat2 > 90.0)
                && !(activity.lon1 < -180.0) && !(activity.lon1 >= 180.0)
                && !(activity.lon2 < -180.0) && !(activity.lon2 >= 180.0))
        {
            activity.calibration.calibrate();
            return true;
        }
        Toast.makeText(activity.getApplicationContext(),
                activity.getString(R.string.msg_fixpoints_out_of_range), Toast.LENGTH_LONG).show();
        return false;
    }

    // Removes the imported world file from the temp folder
    static void deleteWorldFile(CalibrationWorldFileImportActivity activity)
    {
        // File.delete reports failure by returning false, which is ignored here, so a missing file
        // raises no error.
        File home = activity.getFilesDir();
        File tempDir = new File(home + "/temp");
        new File(tempDir, activity.worldFileName).delete();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Content view with the UTM-zone selector and a button to start google maps
        setContentView(R.layout.world_file_import);

        // Initialize the action bar
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.icon_action_bar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        // Get reference to the shared active objects
        Bundle extras = getIntent().getExtras();
        mapName = extras.getString("mapname");
        mapFileName = extras.getString("mapfilename");
        worldFileName = extras.getString("worldfilename");

        setTitle(mapName);

        // Load calibration file
        calibration = new MapCalibration(this,"/temp");
        // Loads <mapname>.xml from the temp folder rather than from a project folder.
        calibration.load(mapName + ".xml");

        // Set up the layout
        zoneSpinner = (Spinner) findViewById(R.id.select_zone);
        zoneAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
        zoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zoneSpinner.setAdapter(zoneAdapter);

        // Create the UTM-zone adapter
        zoneAdapter.add("-");
        // Spinner position 0 is "-", positions 1..60 are zones 1..60 North, and positions 61..120
        // are zones 1..60 South; for example, position 93 is "33 South".
        for (int zone = 1; zone <= 60; zone++)
        {
            zoneAdapter.add(Integer.toString(zone) + " North");
        }
        for (int zone = 1; zone <= 60; zone++)
        {
            zoneAdapter.add(Integer.toString(zone) + " South");
        }
        zoneSpinner.setOnItemSelectedListener(zoneSelectedListener);

        googleMapsButton = (Button) findViewById(R.id.open_google_maps);
        googleMapsButton.setOnClickListener(googleMapsClickListener);
        googleMapsButton.setVisibility(View.GONE);

        applyButton = (Button) findViewById(R.id.apply);
        applyButton.setOnClickListener(applyClickListener);

        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(cancelClickListener);

        statusText = (TextView) findViewById(R.id.worldfile_status);


        // Load the map bitmap
        mapView = new ZoomImageView(this, this);
        {
            // Read the image dimensions without loading the entire image
            String mapFilePath = "/temp/" + mapFileName;
            File home = getFilesDir();
            File mapFile = new File(home, mapFilePath);

            try{
                ImageSizeReader imgDim = new ImageSizeReader(mapFile);
                imageWidth = imgDim.getWidth();
                imageHeight = imgDim.getHeight();
            }
            catch(IOException e){
                // A failure is only logged, leaving imageWidth and imageHeight at 0.
                e.printStackTrace();
            }
        }

        // Pin marker bitmap
        pinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin_blob);
        String mapFilePath = "/temp/" + this.mapFileName;

        // Build the path to the image and read it
        String mapPath = getFilesDir().toString() + "/" + mapFilePath;
        boolean success = false;
        // This is the same sampling loop as the calibration screen. The factor doubles on each
        // oversize or out-of-memory decode, so a 20000-pixel-wide image is accepted at 2 as 10000
        // wide.
        int zoom = 1;
        System.gc();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Downsample until the image fits within 16000 pixels
        while (!success)
        {
            try
            {
                mapBitmap = BitmapFactory.decodeFile(mapPath, options);
                // A null decode ends the loop with success false, so the calibration keeps its
                // loaded zoom.
                if (mapBitmap == null)
                    break;
                if ((mapBitmap.getHeight() > 16000) ||
                        (mapBitmap.getWidth() > 16000))
                {
                    zoom *= 2;
                    options.inSampleSize = zoom;
                }
                else
                    success = true;
            }
            catch (OutOfMemoryError e)
            {
                zoom *= 2;
                options.inSampleSize = zoom;
            }
        }
        if (success)
            calibration.setZoom(zoom);

        mapView.setImageBitmap(mapBitmap);
        mapView.setBackgroundColor(0xffe0e0e0);
        // Pass original zoom to view so that the scaling is correct
        mapView.onStateChanged(calibration.getZoom());

        // Add the map view as the top widget in the dialog
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.75f);
        mapView.setLayoutParams(layoutParams);

        // The map is inserted at the divider's index, as on the calibration screen, ahead of the
        // divider when both share that parent.
        ViewGroup layoutInsert = findViewById(R.id.layoutInsert);
        TextView divider = findViewById(R.id.divider2);
        int dividerPos = ((ViewGroup) divider.getParent()).indexOfChild(divider);
        layoutInsert.addView(mapView, dividerPos);

        // Read a jpw/wld world file

        File home = getFilesDir();
        File worldFile = new File(home + "/temp", worldFileName);

        try
        {
            FileReader freader = new FileReader(worldFile);
            BufferedReader breader = new BufferedReader(freader);

            String line;

            // Lines are read in world file order: x pixel size, the two rotation terms, y pixel
            // size, then the x and y of the upper-left pixel.
            line = breader.readLine();
            double pixelSizeX = Double.parseDouble(line);
            line = breader.readLine();
            double rotationTermY = Double.parseDouble(line);
            line = breader.readLine();
            double rotationTermX = Double.parseDouble(line);
            line = breader.readLine();
            double pixelSizeY = Double.parseDouble(line);
            line = breader.readLine();
            double upperLeftX = Double.parseDouble(line);
            line = breader.readLine();
            double upperLeftY = Double.parseDouble(line);

            breader.close();
            freader.close();

            // Check that the scale is the same in both directions and that the file is not skewed
            if ((Math.abs(pixelSizeY + pixelSizeX) > 0.01))
            {
                // Rejected for unequal scale. The y pixel size is normally negative because image
                // rows run southward, so square pixels sum to zero: 2.0 and -2.0 pass, while 2.0
                // and -1.5 sum to 0.5 and fail.
                new AlertDialog.Builder(this).setTitle(R.string.worldfile_error).setMessage(
                        R.string.worldfile_scale_error).setPositiveButton(R.string.ok, null).show();
            }
            else if (Math.abs(rotationTermX - rotationTermY) > 0.0001)
            {
                // Rejected when the two rotation terms differ by more than 0.0001; equal terms
                // describe a pure rotation, while unequal ones would shear the image.
                new AlertDialog.Builder(this).setTitle(R.string.worldfile_error).setMessage(
                        R.string.worldfile_skew_error).setPositiveButton(R.string.ok, null).show();
            }
            else
            {
                // Only the x pixel size and the x rotation term are kept, since the checks tie the
                // y values to them.
                pixelSize = pixelSizeX;
                upperLeftEasting = upperLeftX;
                rotationTerm = rotationTermX;
                upperLeftNorthing = upperLeftY;
                // Returning here skips the red status line that marks rejected files.
                return;
            }
            // Both rejection dialogs fall through to this red status line.
            statusText.setText(R.string.worldfile_error);
            statusText.setBackgroundColor(0xffff0000);




        }
        catch (Exception e)
        {
            // A missing, short or non-numeric world file is marked as rejected in the same way.
            statusText.setText(R.string.worldfile_error);
            statusText.setBackgroundColor(0xffff0000);
        }


    }


    /**
     * Draws nothing until the calibration is calibrated; after that it draws a labelled pin for
     * selectedPoint when one exists, and the scale bar.
     */
    @Override
    public void draw(Canvas canvas)
    {
        if (calibration.isCalibrated())
        {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);


            if (selectedPoint != null)
            // Show a pin if a geo point is selected
            {

                // The pin is recomputed from geo coordinates on each draw, so it follows the
                // calibration and the current pan and zoom; its bottom centre sits on the point.
                PointF pinPos = calibration.geoToPixel(selectedPoint.latitude,
                        selectedPoint.longitude);
                PointF p = mapView.imageToView(pinPos);
                float pX = p.x;
                float pY = p.y;
                canvas.drawBitmap(pinBitmap, pX - pinBitmap.getWidth() / 2,
                        pY - pinBitmap.getHeight(), null);

                // Draw pin label
                paint.setColor(0x80ffffff);
                // A translucent box 300 units wide, centred under the pin and running from 5 to 55
                // below it, holds the text.
                canvas.drawRoundRect(
                        new RectF(pX - mapView.scaleForScreen(150), pY + mapView.scaleForScreen(5),
                                pX + mapView.scaleForScreen(150), pY + mapView.scaleForScreen(55)),
                        mapView.scaleForScreen(10), mapView.scaleForScreen(10), paint);
                // Shows up to five decimals with rounding, using the locale's decimal separator:
                // with a point as separator, 59.123456 and 18.5 give [59.12346; 18.5].
                NumberFormat formatter = new DecimalFormat("#.#####");
                String label = "[" + formatter.format(selectedPoint.latitude) + "; " +
                        formatter.format(selectedPoint.longitude) + "]";
                paint.setColor(0xffff00ff);
                paint.setTextSize(mapView.scaleForScreen(30));
                canvas.drawText(label, pX - mapView.scaleForScreen(140), pY + mapView.scaleForScreen(40),
                        paint);
            }

            // Draw a scale bar
            if (scaleBar != null)
            {
                // Same layout as the calibration screen: a backing box 10 past each end, 30 above
                // and 45 below, end ticks 20 each way, and a label shifted left by 20 per
                // character.
                scaleBar.computeScale();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xa0ffffff);

                // The light background
                canvas.drawRoundRect(
                        new RectF(scaleBar.getBarStartX() - mapView.scaleForScreen(10),
                                scaleBar.getBarY() - mapView.scaleForScreen(30),
                                scaleBar.getBarEndX() + mapView.scaleForScreen(10),
                                scaleBar.getBarY() + mapView.scaleForScreen(45)),
                        mapView.scaleForScreen(10), mapView.scaleForScreen(10), paint);

                // The bar and its end ticks
                paint.setColor(0xff000000);
                paint.setStrokeWidth(mapView.scaleForScreen(4));
                canvas.drawLine(scaleBar.getBarEndX(), scaleBar.getBarY() - mapView.scaleForScreen(20),
                        scaleBar.getBarEndX(), scaleBar.getBarY() + mapView.scaleForScreen(20), paint);
                canvas.drawLine(scaleBar.getBarStartX(), scaleBar.getBarY() - mapView.scaleForScreen(20),
                        scaleBar.getBarStartX(), scaleBar.getBarY() + mapView.scaleForScreen(20), paint);
                canvas.drawLine(scaleBar.getBarStartX(), scaleBar.getBarY(), scaleBar.getBarEndX(), scaleBar.getBarY(), paint);


                paint.setStrokeWidth(mapView.scaleForScreen(2));
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(mapView.scaleForScreen(35));
                String length = Integer.toString(scaleBar.getScaleLength()) + " m";
                canvas.drawText(length, scaleBar.getBarEndX() - mapView.scaleForScreen(length.length() * 20),
                        scaleBar.getBarY() + mapView.scaleForScreen(35), paint);
            }
        }
    }

    // Touch listener for the map view widget
    @Override
    public boolean onTouch(View v, MotionEvent motion)
    {
        // Without a calibration there is no geo mapping, so touches are left unconsumed.
        if (!calibration.isCalibrated()) return false;

        PointF screenPos = new PointF(motion.getX(), motion.getY());
        PointF imagePos = mapView.viewToImage(screenPos);
        float touchX = imagePos.x;
        float touchY = imagePos.y;

        if (dragState != 0)
        // Handle dragging of the current pin point
        {
            switch (motion.getAction() & MotionEvent.ACTION_MASK)
            {
                // Lifting ends the drag and restores calibrated input mode. Every move during a
                // drag is consumed, and only dragState 3 updates selectedPoint.
                case MotionEvent.ACTION_UP:
                    mapView.setInputMode(ZoomImageView.MODE_CALIBRATED);
                    dragState = 0;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (dragState == 3)
                    {
                        PointF imagePoint = new PointF(touchX, touchY);
                        // The pin follows the finger because draw converts selectedPoint back to
                        // pixels.
                        selectedPoint = calibration.pixelToGeo(imagePoint);
                    }
                    return true;
                default:
                    return false;
            }
        }

        // Does the pointer hit the selected point on the map?
        switch (motion.getAction() & MotionEvent.ACTION_MASK)
        {
            // A press can start a drag only near the pin of an existing selected point, using a
            // radius of 60 scaled units converted to image pixels.
            case MotionEvent.ACTION_DOWN:
                if (!calibration.isCalibrated())
                {
                    return false;
                }

                // Is there currently a point selected?
                if (selectedPoint == null)
                {
                    return false;
                }

                // How close is it possible to hit?
                double limit = mapView.scaleForScreen(60) / mapView.getScale();

                // Get the map point reading
                PointF pinPos = calibration.geoToPixel(selectedPoint.latitude,
                        selectedPoint.longitude);

                // Distance between the touch point and the pin
                float dx = touchX - pinPos.x;
                float dy = touchY - pinPos.y;

                // Motion is close enough to hit the point
                if (Math.sqrt(dy * dy + dx * dx) < limit)
                {
                    dragState = 3; // Point selected for dragging
                    return true; // The touch is consumed
                }
                return false;
            default:
                return false;
        }
    }
}
