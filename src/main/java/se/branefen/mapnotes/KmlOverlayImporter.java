package se.branefen.mapnotes;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the first usable GroundOverlay from temp/<mapName>.kml and turns it into a two-fixpoint
 * calibration. The calibration is loaded from <mapName>.xml in the same temp folder, filled in and
 * saved.
 */
public class KmlOverlayImporter {
	MapCalibration calibration = null;
	int imageHeight = 0;
	int imageWidth = 0;
	

	/*
	 * Extract size of image for calibration
	 */
	private void readImageSize(String imageFileName, Context context) {
		File filesDir = context.getFilesDir();
		File imageFile = new File(filesDir, "/temp/" + imageFileName);

		// If the image cannot be read, the size from the previous call is kept (0 on first use),
		// and the calibration is still built from it.
		try {
			ImageSizeReader imageReader = new ImageSizeReader(imageFile);
			this.imageWidth = imageReader.getWidth();
			this.imageHeight = imageReader.getHeight();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Create calibration from LatLonQuad data assuming no rotation or skew
	 */
	private void addLatLonQuadOverlay(Context context, NodeList latLonQuadList, String mapName, String imageFileName) {

		// All four values start at 0 so the check below can tell that nothing was parsed. A quad
		// whose first and third corners are both exactly 0,0 gets the same format-error message.
		double corner1Lat = 0;
		double corner1Lon = 0;
		double corner3Lat = 0;
		double corner3Lon = 0;

		if (latLonQuadList.getLength() > 0) {
			Node firstNode = latLonQuadList.item(0);
			if (firstNode.getNodeType() == Node.ELEMENT_NODE) {
				Element firstElement = (Element) firstNode;

				NodeList coordinatesList = firstElement.getElementsByTagName("coordinates");
				if (latLonQuadList.getLength() > 0) {
					Element ele = (Element) coordinatesList.item(0);
					NodeList textFNList = ele.getChildNodes();
					if (textFNList.getLength() > 0) {
						// Data is still with space and comma separators...
						String unSplit = textFNList.item(0).getNodeValue().trim();
						// Remove space separations
						String[] coords = unSplit.split(" ");
						// Remove comma separations, each corner is given as longitude,latitude
						String[] coord1Sep = coords[0].split(",");
						// A corner without a comma, or a list with fewer than three corners,
						// throws here. importKml reports that as a file format error.
						corner1Lon = Double.parseDouble(coord1Sep[0].trim());
						corner1Lat = Double.parseDouble(coord1Sep[1].trim());

						// KML lists quad corners counter-clockwise from the lower left, so the
						// third corner lies diagonally opposite the first. Only these two are
						// used, which is why rotation and skew are ignored.
						String[] coord3Sep = coords[2].split(",");
						corner3Lon = Double.parseDouble(coord3Sep[0].trim());
						corner3Lat = Double.parseDouble(coord3Sep[1].trim());
					}
				}
			}
		}

		if (corner1Lon == 0 && corner1Lat == 0 && corner3Lon == 0 && corner3Lat == 0) {
			Toast.makeText(context, context.getString(R.string.msg_kml_latlonbox_format_error), Toast.LENGTH_LONG).show();
			return;
		}

		// Longitude 180 itself is refused, the same half-open range UtmConverter.checkRange uses.
		if ((corner1Lat < -90.0) || (corner1Lat > 90.0) || (corner3Lat < -90.0) || (corner3Lat > 90.0) || (corner1Lon < -180.0) || (corner1Lon >= 180.0) || (corner3Lon < -180.0) || (corner3Lon >= 180.0)) {
			Toast.makeText(context, context.getString(R.string.msg_fixpoints_out_of_range), Toast.LENGTH_LONG).show();
			return;
		}
		/*
		 * Start building calibration file with tempImageFile
		 */
		readImageSize(imageFileName, context);

		/*
		 * Set up calibration with the first and third quad corners as fixpoints
		 */
		calibration = new MapCalibration(context, "/temp");
		calibration.load(mapName + ".xml");
		// The first corner is pinned to the lower left map point (0, imageHeight) and the third to
		// the upper right (imageWidth, 0).
		calibration.setMapPoint1(0.0F, imageHeight);
		calibration.mapSet1 = true;
		calibration.geoPoint1.latitude = corner1Lat;
		calibration.geoPoint1.longitude = corner1Lon;
		calibration.coordSet1 = true;
		calibration.setMapPoint2(imageWidth, 0.0F);
		calibration.mapSet2 = true;
		calibration.geoPoint2.latitude = corner3Lat;
		calibration.geoPoint2.longitude = corner3Lon;
		calibration.coordSet2 = true;
		calibration.setViewSize(imageWidth, imageHeight);
		/*
		 * Finalize and save calibration
		 */
		calibration.calibrate();
		// Save happens only after calibrate(), once both fixpoints and the view size are set.
		calibration.save();
	}

	/*
	 * Create calibration from LatLonBox data that allows for rotation but not skew
	 */
	private void addLatLonBoxOverlay(Context context, NodeList latLonBoxList, String mapName, String imageFileName) {
		double rotation = 0;

		double north = 0;
		double east = 0;
		double south = 0;
		double west = 0;

		// Called only when the list is non-empty. Each of north, east, south and west must exist:
		// otherwise item(0) is null, the call below throws, and importKml shows a file format
		// error. Rotation is optional and 0 when absent.
		if (latLonBoxList.item(0).getNodeType() == Node.ELEMENT_NODE) {
			Element firstElement = (Element) latLonBoxList.item(0);

			NodeList northList = firstElement.getElementsByTagName("north");
			if (latLonBoxList.getLength() > 0) {
				Element ele = (Element) northList.item(0);
				NodeList textFNList = ele.getChildNodes();
				if (textFNList.getLength() > 0) north = Double.parseDouble(textFNList.item(0).getNodeValue().trim());
			}
			NodeList eastList = firstElement.getElementsByTagName("east");
			if (latLonBoxList.getLength() > 0) {
				Element ele = (Element) eastList.item(0);
				NodeList textFNList = ele.getChildNodes();
				if (textFNList.getLength() > 0) east = Double.parseDouble(textFNList.item(0).getNodeValue().trim());
			}
			NodeList southList = firstElement.getElementsByTagName("south");
			if (latLonBoxList.getLength() > 0) {
				Element ele = (Element) southList.item(0);
				NodeList textFNList = ele.getChildNodes();
				if (textFNList.getLength() > 0) south = Double.parseDouble(textFNList.item(0).getNodeValue().trim());
			}
			NodeList westList = firstElement.getElementsByTagName("west");
			if (latLonBoxList.getLength() > 0) {
				Element ele = (Element) westList.item(0);
				NodeList textFNList = ele.getChildNodes();
				if (textFNList.getLength() > 0) west = Double.parseDouble(textFNList.item(0).getNodeValue().trim());
			}
			// Rotation
			NodeList rotList = firstElement.getElementsByTagName("rotation");
			if (rotList.getLength() > 0) {
				Element ele = (Element) rotList.item(0);
				NodeList textFNList = ele.getChildNodes();
				if (textFNList.getLength() > 0) rotation = Double.parseDouble(textFNList.item(0).getNodeValue().trim());
				else rotation = 0;
			} else rotation = 0;

		} else {
			rotation = 0;
			north = 0;
			east = 0;
			south = 0;
			west = 0;
		}

		if (east == 0 && west == 0 && north == 0 && south == 0) {
			Toast.makeText(context, context.getString(R.string.msg_kml_latlonbox_format_error), Toast.LENGTH_LONG).show();
			return;
		}

		if ((north < -90.0) || (north > 90.0) || (south < -90.0) || (south > 90.0) || (east < -180.0) || (east >= 180.0) || (west < -180.0) || (west >= 180.0)) {
			Toast.makeText(context, context.getString(R.string.msg_fixpoints_out_of_range), Toast.LENGTH_LONG).show();
			return;
		}

		/*
		 * Start building calibration file with tempImageFile
		 */
		readImageSize(imageFileName, context);
		// Centre of the box
		double centreLat = (north + south) / 2;
		// Example: north 60, south 58 gives centre latitude 59 and half-extent sLat 1.
		double centreLon = (east + west) / 2;
		// Calculate relative to center Latitude and Longitude extensions
		double sLat = (north - south) / 2;
		double sLon = (east - west) / 2;
		// Rotation angle in radians
		double a = -rotation * Math.PI / 180;
		// imageHeight / 2 is integer division, so 1001 gives 500. pPixelImage ends up as half the
		// shorter side.
		double pPixelImage = imageHeight / 2;
		// The extent on the longer side is scaled down to match the shorter one. Example: an image
		// 1200 wide and 800 high, sLon 0.3 becomes 0.2.
		if (imageHeight < imageWidth) {
			// Compensate for differences, expect pixels to be square in the center and shall remain square on corner
			sLon = sLon * imageHeight / imageWidth;
		} else {
			pPixelImage = imageWidth / 2;
			// Compensate for differences, expect pixels to be square in the center and shall remain square on corner
			sLat = sLat * imageWidth / imageHeight;
		}
		// Rotate the fixpoints about the image centre
		double p1ImageY = imageHeight / 2 - Math.cos(a) * pPixelImage;
		// Fixpoints sit pPixelImage from the centre in perpendicular directions. With rotation 0,
		// p1 = (imageWidth/2, imageHeight/2 - pPixelImage) and p2 = (imageWidth/2 - pPixelImage,
		// imageHeight/2).
		double p1ImageX = imageWidth / 2 - Math.sin(a) * pPixelImage;
		double p1Lat = sLat + centreLat;
		double p1Lon = centreLon;

		double p2ImageY = Math.sin(a) * pPixelImage + imageHeight / 2;
		double p2ImageX = imageWidth / 2 - Math.cos(a) * pPixelImage;
		double p2Lat = centreLat;
		double p2Lon = centreLon - sLon;
		/*
		 * Set up calibration
		 */
		calibration = new MapCalibration(context, "/temp");
		calibration.load(mapName + ".xml");
		// Fixpoints are truncated toward zero to whole pixels.
		calibration.setMapPoint1((int) p1ImageX, (int) p1ImageY);
		calibration.mapSet1 = true;
		calibration.geoPoint1.latitude = p1Lat;
		calibration.geoPoint1.longitude = p1Lon;
		calibration.coordSet1 = true;
		calibration.setMapPoint2((int) p2ImageX, (int) p2ImageY);
		calibration.mapSet2 = true;
		calibration.geoPoint2.latitude = p2Lat;
		calibration.geoPoint2.longitude = p2Lon;
		calibration.coordSet2 = true;
		calibration.setViewSize(imageWidth, imageHeight);
		/*
		 * Finalize and save calibration
		 */
		calibration.calibrate();
		calibration.save();
	}

	/**
	 * Only the first GroundOverlay whose href ends in .jpg, .gif or .png is used, and LatLonBox
	 * wins over gx:LatLonQuad. The image is read from the imageFileName argument, not from the
	 * href. Any exception ends in a single format-error message.
	 */
	public void importKml(Context context, String mapName, String imageFileName) {
		File filesDir = context.getFilesDir();
		File kmlFile = new File(filesDir + "/temp");
		kmlFile = new File(kmlFile, mapName + ".kml");
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Refuse external entities where the parser supports it
			try {
				// If a feature is unsupported, parsing continues without it.
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// Parser does not support these features
			}
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(kmlFile);
			// Merges adjacent text nodes so getChildNodes().item(0) holds the whole value of each
			// element.
			doc.getDocumentElement().normalize();

			NodeList groundOverlayList = doc.getElementsByTagName("GroundOverlay");

			for (int checkIndex = 0; checkIndex < groundOverlayList.getLength(); checkIndex++) {
				Node thisNode = groundOverlayList.item(checkIndex);
				if (thisNode.getNodeType() == Node.ELEMENT_NODE) {
					Element groundOverlayElement = (Element) thisNode;
					NodeList hrefList = groundOverlayElement.getElementsByTagName("href");
					if (hrefList.getLength() > 0) {
						String hrefCheck = hrefList.item(0).getChildNodes().item(0).getNodeValue();
						// The extension match is case-insensitive. An href shorter than four
						// characters throws and is reported as a format error.
						String extension = (hrefCheck.substring(hrefCheck.length() - 4)).toLowerCase();
						if (extension.equals(".jpg") || extension.equals(".gif") || extension.equals(".png")) {
							NodeList latLonBoxList = groundOverlayElement.getElementsByTagName("LatLonBox");
							if (latLonBoxList.getLength() > 0) {
								this.addLatLonBoxOverlay(context, latLonBoxList, mapName, imageFileName);
							} else {
								// The factory is not namespace-aware, so the tag is matched with
								// its gx: prefix as written.
								NodeList latLonQuadList = groundOverlayElement.getElementsByTagName("gx:LatLonQuad");
								if (latLonQuadList.getLength() > 0) {
									this.addLatLonQuadOverlay(context, latLonQuadList, mapName, imageFileName);
								} else {
									Toast.makeText(context, context.getString(R.string.msg_kml_file_format_not_supported), Toast.LENGTH_LONG).show();
								}
							}
							// The search stops at the first supported image, even if it produced
							// an error message.
							break; // checkIndex search for "GroundOverlay" with "href" to a supported image format
						}
					}
				}
			}
		} catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.msg_kml_file_format_error), Toast.LENGTH_LONG).show();
		}
	}
}
