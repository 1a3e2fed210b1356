/*
 * Loads a map image and its saved calibration for one project, shows the image in a zoomable view
 * with two numbered pins, and lets the user drag the pins and type a latitude/longitude for each.
 * onCreate must run first: it loads the calibration, decodes the image with downsampling, inserts
 * the view and places default pins. The view is built with this activity as its overlay, so draw
 * paints the pins and a scale bar over the image, and onTouch turns finger drags into new pin
 * pixels. saveFixPoints is a static helper that takes the activity, copies the typed coordinates
 * into the same calibration object, recalibrates and saves it.
 */
package se.branefen.mapnotes;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity lets the user calibrate a map image for use in the MapNotes app.
 * Calibration is done by pointing out two points in the map image where the
 * user says what the Latitude/Longitude coordinate is.
 */
public class CalibrateMapActivity extends AppCompatActivity implements Overlay {

    /**
     * Which item a drag moves: 0 means none, 1 pin one, 2 pin two, 3 the selected geo point. It is
     * set on ACTION_DOWN in onTouch and reset to 0 on ACTION_UP.
     */
    private int dragState = 0;
    private LinearLayout fixPointsLayout = null;
    private Button saveButton = null;
    EditText lat1Field = null;
    EditText lon1Field = null;
    EditText lat2Field = null;
    EditText lon2Field = null;
    ZoomImageView mapView = null;
    private Bitmap mapBitmap = null;
    /**
     * Shared with the scale bar and the drawing code; onTouch and saveFixPoints change its pin
     * pixels and geo points in place.
     */
    MapCalibration calibration = null;
    String mapName;
    String fileName;
    private ScaleBar scaleBar = null;
    private Bitmap pinBitmap = null;

    /**
     * After a save that leaves the map calibrated, holds the geo position of the image centre.
     */
    GeoPoint selectedPoint = null;
    private String projectId;

    /**
     * Built while the activity object is being constructed, before onCreate has found any views,
     * so the listeners get only the activity reference.
     */
    View.OnClickListener saveClickListener = new CalibrateButtonListener(this);
    DialogInterface.OnClickListener cancelClickListener = new FinishClickListener(this);
    private MapLinkListener mapLinkListener = new MapLinkListener(this);

    // Reads the fix point coordinates from the edit fields and applies them to the calibration
    static void saveFixPoints(CalibrateMapActivity activity)
    {
        // All four fields must hold numbers. If any is empty or, like "-" or ".", no number,
        // nothing changes and only the out-of-range toast is shown.
        String lat1 = activity.lat1Field.getText().toString();
        String lon1 = activity.lon1Field.getText().toString();
        String lat2 = activity.lat2Field.getText().toString();
        String lon2 = activity.lon2Field.getText().toString();
        if (!lat1.equals("") && !lon1.equals("") && !lat2.equals("") && !lon2.equals(""))
        {
            double latitude1, longitude1, latitude2, longitude2;
            try
            {
                latitude1 = Double.parseDouble(lat1);
                longitude1 = Double.parseDouble(lon1);
                latitude2 = Double.parseDouble(lat2);
                longitude2 = Double.parseDouble(lon2);
            }
            catch (NumberFormatException e)
            {
                Toast.makeText(activity.getApplicationContext(),
                        activity.getString(R.string.msg_fixpoints_out_of_range), Toast.LENGTH_LONG).show();
                return;
            }
            // Latitude must lie in -90..90 inclusive, and longitude from -180 up to but not
            // including 180, so 180.0 is refused while -180.0 is kept.
            if (!(latitude1 < -90.0) && !(latitude1 > 90.0) && !(latitude2 < -90.0) && !(latitude2 > 90.0)
                    && !(longitude1 < -180.0) && !(longitude1 >= 180.0)
                    && !(longitude2 < -180.0) && !(longitude2 >= 180.0))
            {
                // The geo points are updated in place, so the scale bar sharing this calibration
                // sees the new values at its next draw.
                activity.calibration.geoPoint1.latitude = latitude1;
                activity.calibration.geoPoint1.longitude = longitude1;
                activity.calibration.geoPoint2.latitude = latitude2;
                activity.calibration.geoPoint2.longitude = longitude2;
                // A fix point at 0,0 counts as not set
                activity.calibration.coordSet1 = (latitude1 != 0.0) || (longitude1 != 0.0);
                activity.calibration.coordSet2 = (latitude2 != 0.0) || (longitude2 != 0.0);
                // calibrate runs before save, and isCalibrated is read after both, so the centre
                // point below uses the freshly computed mapping; invalidate makes the view call
                // draw again.
                activity.calibration.calibrate();
                activity.calibration.save();
                activity.mapView.invalidate();
                if (activity.calibration.isCalibrated())
                {
                    // For example, a 4000 x 3000 image gives the centre pixel (2000, 1500), which
                    // is converted to latitude/longitude.
                    activity.selectedPoint = activity.calibration.pixelToGeo(
                            new PointF(activity.mapView.getImageWidth() / 2.0f,
                                    activity.mapView.getImageHeight() / 2.0f));
                }
                return;
            }
        }
        Toast.makeText(activity.getApplicationContext(),
                activity.getString(R.string.msg_fixpoints_out_of_range), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Content view with two fix point entries
        setContentView(R.layout.map_calib_with_map);

        // Get references to the active objects
        Bundle extras = getIntent().getExtras();
        mapName = extras.getString("mapname");
        fileName = extras.getString("filename");
        projectId = extras.getString("projectID");

        // Load calibration file
        calibration = new MapCalibration(this,"/mapnotes/" + projectId);
        calibration.load(mapName + ".xml");

        // Set up the layout
        fixPointsLayout = findViewById(R.id.edit_fix_points);
        // Hidden while the map is decoded and the view is built, then shown again near the end of
        // onCreate.
        fixPointsLayout.setVisibility(View.GONE);

        lat1Field = findViewById(R.id.coordCalib1Lat);
        lon1Field = findViewById(R.id.coordCalib1Lon);
        lat2Field = findViewById(R.id.coordCalib2Lat);
        lon2Field = findViewById(R.id.coordCalib2Lon);

        lat1Field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        lon1Field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        lat2Field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        lon2Field.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Coordinates are cut to 11 characters, not rounded: 59.329323499999996 becomes
        // 59.32932349.
        lat1Field.setText(truncate(Double.toString(calibration.geoPoint1.latitude), 11));
        lon1Field.setText(truncate(Double.toString(calibration.geoPoint1.longitude), 11));
        lat2Field.setText(truncate(Double.toString(calibration.geoPoint2.latitude), 11));
        lon2Field.setText(truncate(Double.toString(calibration.geoPoint2.longitude), 11));

        saveButton = findViewById(R.id.save_calib);
        saveButton.setOnClickListener(saveClickListener);



        // Load the map bitmap
        String mapFilePath = "/mapnotes/" + projectId + "/" + fileName;
        String mapPath = getFilesDir().toString() + "/" + mapFilePath;
        System.gc();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        boolean success = false;
        // zoom and inSampleSize move together through 1, 2, 4, 8 and so on. An image of 40000 x
        // 20000 pixels is too large at 1 and at 2 (20000 x 10000), and is accepted at 4 as 10000 x
        // 5000.
        int zoom = 1;
        // Downsample until the image fits within 16000 pixels
        while (!success)
        {
            try
            {
                mapBitmap = BitmapFactory.decodeFile(mapPath, options);
                // A null result ends the loop with success false, so no zoom is stored and the
                // check below finishes the activity.
                if (mapBitmap == null)
                    break;
                if ((mapBitmap.getHeight() > 16000) || (mapBitmap.getWidth() > 16000))
                {
                    zoom *= 2;
                    options.inSampleSize = zoom;
                }
                else
                    success = true;
            }
            catch (OutOfMemoryError e)
            {
                // Running out of memory also doubles the factor, halving each dimension, so a
                // large image is retried at the next power of two instead of aborting.
                zoom *= 2;
                options.inSampleSize = zoom;
            }
        }
        // Only a successful decode stores the factor; otherwise the calibration keeps the zoom it
        // already had.
        if (success)
            calibration.setZoom(zoom);

        if (mapBitmap == null)
        {
            // No image decoder available
            Toast.makeText(getApplicationContext(), getString(R.string.msg_map_load_failed),
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Create the map view
        mapView = new ZoomImageView(this, this);
        mapView.setImageBitmap(mapBitmap);

        mapView.setBackgroundColor(0xffe0e0e0);
        // Pass the load zoom to the view so that the scaling is correct
        mapView.onStateChanged(calibration.getZoom());

        // Add the map view as the top widget in the dialog
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.75f);
        // Zero height with weight 0.75 lets the linear layout size the map from its weight against
        // the other children's weights.
        mapView.setLayoutParams(layoutParams);

        ViewGroup layoutInsert = findViewById(R.id.layoutInsert);
        TextView divider = findViewById(R.id.divider2);
        // The divider's index within its own parent becomes the insert position in layoutInsert,
        // which places the map just ahead of the divider when that parent is layoutInsert.
        int dividerPos = ((ViewGroup) divider.getParent()).indexOfChild(divider);
        layoutInsert.addView(mapView, dividerPos);

        // Initialize the action bar
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.icon_action_bar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // The scale bar takes both the view and the calibration, so it is created only after both
        // exist.
        scaleBar = new ScaleBar(mapView, calibration);
        pinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin_blob);

        // Set up the edit dialog widget
        fixPointsLayout.setVisibility(View.VISIBLE);

        // Set some default points far apart if they are both at 0,0
        if ((calibration.getPixelX1() == 0.0f) && (calibration.getPixelY1() == 0.0f))
        {
            // Defaults sit at 15% and 85% of the image size: a 2000 x 1000 image gets pins at
            // (300, 150) and (1700, 850). The set flags make draw show them.
            calibration.setMapPoint1(mapView.getImageWidth() * 0.15f,
                    mapView.getImageHeight() * 0.15f);
            calibration.mapSet1 = true;
        }
        if ((calibration.getPixelX2() == 0.0f) && (calibration.getPixelY2() == 0.0f))
        {
            calibration.setMapPoint2(mapView.getImageWidth() * 0.85f,
                    mapView.getImageHeight() * 0.85f);
            calibration.mapSet2 = true;
        }
    }

    /**
     * Returns the first chars characters, or the string unchanged when it is no longer than that.
     */
    private String truncate(String in, int chars)
    {
        if (in.length() > chars)
        {
            return in.substring(0, chars);
        }
        return in;
    }

    /**
     * Passes only the project ID on to the notes screen and then finishes, so Back from there does
     * not return to calibration.
     */
    final void openMapNotes()
    {
        Intent i = new Intent(this, MapNotesActivity.class);
        Bundle b = new Bundle();
        b.putString("projectID", projectId);
        i.putExtras(b);
        startActivityForResult(i, 3);
        finish();
    }

    /**
     * Runs as the view's overlay, drawing over the bitmap in view coordinates. Image pixels are
     * converted with imageToView on every call, so the pins follow pan and zoom.
     */
    @Override
    public void draw(Canvas canvas)
    {


        Paint paint;
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mapView.scaleForScreen(4));
        paint.setAntiAlias(true);

        if (calibration.isCalibrated())
        // Compute the rotation needed to get a compass in map files that are rotated
        {
            double rotation = 0.0;
            // Take rotation at the point furthest to the south of the maps scale
            GeoPoint compassPoint = calibration.geoPoint1;
            if (calibration.geoPoint2.latitude < calibration.geoPoint1.latitude)
                compassPoint = calibration.geoPoint2;

            try
            {
                PointF px1 = calibration.geoToPixel(compassPoint.latitude, compassPoint.longitude);
                PointF px2 = calibration.geoToPixel(compassPoint.latitude + 0.001,
                        compassPoint.longitude);
                // atan2(dx, -dy) measures how far the northward step turns from screen-up, in
                // degrees. If the step moves straight up, dx is 0 and px1.y - px2.y is positive,
                // giving 0.
                rotation = (Math.atan2(px2.x - px1.x, px1.y - px2.y) * 180 / Math.PI);

                Matrix matrix = new Matrix();
                matrix.postRotate((float) rotation);
            }
            catch (Exception e)
            {

            }
        }

        // Show the two calibration points as pins with numbers on them
        if (calibration.mapSet1)
        {
            paint.setColor(0xffff00ff);
            PointF imagePoint = new PointF(calibration.getPixelX1(), calibration.getPixelY1());
            PointF p1 = mapView.imageToView(imagePoint);
            int px1 = (int) p1.x;
            int py1 = (int) p1.y;


            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(mapView.scaleForScreen(2));
            // The pin is centred horizontally on the point with its bottom edge 2 pixels below it,
            // so the tip marks the pixel. The digit is drawn 12 pixels left of centre, at half the
            // pin's height.
            canvas.drawBitmap(pinBitmap, px1 - pinBitmap.getWidth() / 2,
                    py1 - pinBitmap.getHeight() + 2, null);

            paint.setTextSize(mapView.scaleForScreen(pinBitmap.getWidth() / 2));
            paint.setColor(0xffffffff);
            canvas.drawText("1", px1 - 12, py1 - pinBitmap.getHeight() / 2.0f, paint);
        }

        // Draw second calibration point
        if (calibration.mapSet2)
        {
            paint.setColor(0xffff00ff);
            PointF imagePoint = new PointF(calibration.getPixelX2(), calibration.getPixelY2());
            PointF p2 = mapView.imageToView(imagePoint);
            int px2 = (int) p2.x;
            int py2 = (int) p2.y;

            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(mapView.scaleForScreen(2));
            canvas.drawBitmap(pinBitmap, px2 - pinBitmap.getWidth() / 2,
                    py2 - pinBitmap.getHeight() + 2, null);

            paint.setTextSize(mapView.scaleForScreen(pinBitmap.getWidth() / 2));
            paint.setColor(0xffffffff);
            canvas.drawText("2", px2 - 12, py2 - pinBitmap.getHeight() / 2.0f, paint);
        }

        // Draw the scale bar
        if (calibration.isCalibrated() && (scaleBar != null))
        {
            // Recomputed on every draw so the bar matches the current view before its ends are
            // read.
            scaleBar.computeScale();

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xa0ffffff);

            // The translucent backing extends 10 past each end of the bar, 30 above and 45 below
            // it, which leaves room for the length label.
            canvas.drawRoundRect(
                    new RectF(scaleBar.getBarStartX() - mapView.scaleForScreen(10),
                            scaleBar.getBarY() - mapView.scaleForScreen(30),
                            scaleBar.getBarEndX() + mapView.scaleForScreen(10),
                            scaleBar.getBarY() + mapView.scaleForScreen(45)),
                    mapView.scaleForScreen(10), mapView.scaleForScreen(10), paint);

            paint.setColor(0xff000000);
            paint.setStrokeWidth(mapView.scaleForScreen(4));
            // Draws two vertical end ticks reaching 20 above and below the bar, then the bar
            // itself.
            canvas.drawLine(scaleBar.getBarStartX(), scaleBar.getBarY() - mapView.scaleForScreen(20),
                    scaleBar.getBarStartX(), scaleBar.getBarY() + mapView.scaleForScreen(20), paint);
            canvas.drawLine(scaleBar.getBarEndX(), scaleBar.getBarY() - mapView.scaleForScreen(20),
                    scaleBar.getBarEndX(), scaleBar.getBarY() + mapView.scaleForScreen(20), paint);
            canvas.drawLine(scaleBar.getBarStartX(), scaleBar.getBarY(), scaleBar.getBarEndX(), scaleBar.getBarY(), paint);

            paint.setStrokeWidth(mapView.scaleForScreen(2));
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(mapView.scaleForScreen(35));
            String length = Integer.toString(scaleBar.getScaleLength()) + " m";
            // The label is placed roughly right-aligned by allowing 20 per character: "500 m" has
            // 5 characters, so it starts 100 scaled units left of the bar end.
            canvas.drawText(length, scaleBar.getBarEndX() - mapView.scaleForScreen(length.length() * 20),
                    scaleBar.getBarY() + mapView.scaleForScreen(35), paint);
        }

    }

    // Touch listener for the map view widget
    @Override
    public boolean onTouch(View v, MotionEvent motion)
    {
        // Touches are mapped from view to image pixels, so pin positions and hit distances are
        // compared in image pixels.
        PointF screenPos = new PointF(motion.getX(), motion.getY());
        PointF imagePoint = mapView.viewToImage(screenPos);
        float x = imagePoint.x;
        float y = imagePoint.y;

        if (dragState != 0)
        // Handle dragging of calibration points
        {
            switch (motion.getAction() & MotionEvent.ACTION_MASK)
            {
                // Lifting the finger ends any drag and switches the view back to calibrated input
                // mode. Moves update the dragged item, and other actions are left unconsumed.
                case MotionEvent.ACTION_UP:
                    mapView.setInputMode(ZoomImageView.MODE_CALIBRATED);
                    dragState = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Each move stores the finger's image pixel as the new pin position; calibrate
                    // is not called here.
                    if (dragState == 1)
                        {
                        calibration.setMapPoint1(x, y);
                        calibration.mapSet1 = true;
                    }
                    else if (dragState == 2)
                    {
                        calibration.setMapPoint2(x, y);
                        calibration.mapSet2 = true;
                    }
                    else if (dragState == 3)
                    {
                        selectedPoint = calibration.pixelToGeo(new PointF(x, y));
                    }
                    break;
                default:
                    return false;
            }
            return true;
        }

        // Does the pointer hit a calibration point?
        switch (motion.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                boolean hit = false;
                // A 60-unit screen radius is divided by the view scale to get an image-pixel
                // radius, so the hit area keeps its size on screen at any zoom. If scaleForScreen
                // gives 60 and the scale is 2, the radius is 30 image pixels.
                double limit = mapView.scaleForScreen(60) / mapView.getScale();
                float dx1 = x - calibration.getPixelX1();
                float dy1 = y - calibration.getPixelY1();
                double dist1 = Math.sqrt(dy1 * dy1 + dx1 * dx1);
                if (dist1 < limit)
                {
                    dragState = 1;
                    hit = true;
                }
                // The second point wins if it is closer
                float dx2 = x - calibration.getPixelX2();
                float dy2 = y - calibration.getPixelY2();
                double dist2 = Math.sqrt(dy2 * dy2 + dx2 * dx2);
                // With limit 30, dist1 20 and dist2 10, point two is dragged; on a tie, point one
                // keeps the drag.
                if ((dist2 < limit) && (dist2 < dist1))
                {
                    dragState = 2;
                    return true;
                }
                // True only when point one was hit; a miss leaves dragState at 0 and the touch
                // unconsumed.
                return hit;
            default:
                break;
        }
        // Outside a drag, only ACTION_DOWN can be consumed.
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The decoded map can be very large, so its memory is released as the activity is
        // destroyed. The call is skipped when decoding failed and mapBitmap stayed null.
        if (mapBitmap != null)
        {
            mapBitmap.recycle();
        }
    }
}
