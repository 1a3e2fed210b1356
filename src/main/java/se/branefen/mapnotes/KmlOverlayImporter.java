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
 * Reads the first usable GroundOverlay from temp/<number>.kml and turns it into a two-fixpoint
 * calibration. The calibration is loaded from <number>.xml in the same temp folder, filled in and
 * saved.
 */
public class KmlOverlayImporter {
	MapCalibration overlay = null;
	int imageHeight = 0;
	int imageWidth = 0;
	

	/*
	 * Extract size of image for calibration
	 */
	private void readImageSize(String imageFileName, Context context) {
		File filesDir = context.getFilesDir();
		File imageFile = new File(filesDir, "/temp/" + imageFileName);

		// If the image cannot be read, the size from the previous call is kept (0 on first use),
		// and the calibration is still built from it. The overlay methods take imageWidth as the
		// image's height and imageHeight as its width, so the sizes are stored in that sense.
		try {
			ImageSizeReader imageReader = new ImageSizeReader(imageFile);
			this.imageHeight = imageReader.getWidth();
			this.imageWidth = imageReader.getHeight();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Create calibration from LatLonQuad data assuming no rotation or skew
	 */
	private void addLatLonQuadOverlay(Context context, NodeList latLonQuadList, String number, String jpg) {

		// All four values start at 0 so the check below can tell that nothing was parsed. A quad
		// whose first and third corners are both exactly 0,0 gets the same format-error message.
		double punkt1Lat = 0;
		double punkt1Lon = 0;
		double punkt3Lat = 0;
		double punkt3Lon = 0;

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
						String unSplit = ((Node) textFNList.item(0)).getNodeValue().trim();
						// Remove space separations
						String[] coords = unSplit.split(" ");
						// Remove comma separations, each corner is given as longitude,latitude
						String[] coord1Sep = coords[0].split(",");
						// A corner without a comma, or a list with fewer than three corners,
						// throws here. importKml reports that as a file format error.
						punkt1Lon = Double.parseDouble(coord1Sep[0].trim());
						punkt1Lat = Double.parseDouble(coord1Sep[1].trim());

						// KML lists quad corners counter-clockwise from the lower left, so the
						// third corner lies diagonally opposite the first. Only these two are
						// used, which is why rotation and skew are ignored.
						String[] coord3Sep = coords[2].split(",");
						punkt3Lon = Double.parseDouble(coord3Sep[0].trim());
						punkt3Lat = Double.parseDouble(coord3Sep[1].trim());
					}
				}
			}
		}

		if (punkt1Lon == 0 && punkt1Lat == 0 && punkt3Lon == 0 && punkt3Lat == 0) {
			Toast.makeText(context, context.getString(R.string.msg_kml_latlonbox_format_error), Toast.LENGTH_LONG).show();
			return;
		}

		// Longitude 180 itself is refused, the same half-open range UtmConverter.checkRange uses.
		if ((punkt1Lat < -90.0) || (punkt1Lat > 90.0) || (punkt3Lat < -90.0) || (punkt3Lat > 90.0) || (punkt1Lon < -180.0) || (punkt1Lon >= 180.0) || (punkt3Lon < -180.0) || (punkt3Lon >= 180.0)) {
			Toast.makeText(context, context.getString(R.string.msg_fixpoints_out_of_range), Toast.LENGTH_LONG).show();
			return;
		}
		/*
		 * Start building calibration file with tempImageFile
		 */
		readImageSize(jpg, context);

		/*
		 * Set up calibration with the first and third quad corners as fixpoints
		 */
		overlay = new MapCalibration(context, "/temp");
		overlay.load(number + ".xml");
		// The first corner is pinned to the lower left map point (0, imageWidth) and the third to
		// the upper right (imageHeight, 0), imageWidth holding the height as readImageSize stores it.
		overlay.setMapPoint1(0.0F, imageWidth);
		overlay.mapSet1 = true;
		overlay.geoPoint1.latitude = punkt1Lat;
		overlay.geoPoint1.longitude = punkt1Lon;
		overlay.coordSet1 = true;
		overlay.setMapPoint2(imageHeight, 0.0F);
		overlay.mapSet2 = true;
		overlay.geoPoint2.latitude = punkt3Lat;
		overlay.geoPoint2.longitude = punkt3Lon;
		overlay.coordSet2 = true;
		overlay.setViewSize(imageHeight, imageWidth);
		/*
		 * Finalize and save calibration
		 */
		overlay.calibrate();
		// Save happens only after calibrate(), once both fixpoints and the view size are set.
		overlay.save();
	}

	/*
	 * Create calibration from LatLonBox data that allows for rotation but not skew
	 */
	private void addLatLonBoxOverlay(Context context, NodeList latLonBoxList, String number, String jpg) {
		double winkel = 0;

		double niord = 0;
		double oester = 0;
		double syd = 0;
		double vaester = 0;

		// Called only when the list is non-empty. Each of north, east, south and west must exist:
		// otherwise item(0) is null, the call below throws, and importKml shows a file format
		// error. Rotation is optional and 0 when absent.
		if (latLonBoxList.item(0).getNodeType() == Node.ELEMENT_NODE) {
			Element firstElement = (Element) latLonBoxList.item(0);

			NodeList nordList = firstElement.getElementsByTagName("north");
			if (latLonBoxList.getLength() > 0) {
				Element ele = (Element) nordList.item(0);
				NodeList textFNList = ele.getChildNodes();
				if (textFNList.getLength() > 0) niord = Double.parseDouble(((Node) textFNList.item(0)).getNodeValue().trim());
			}
			NodeList eastList = firstElement.getElementsByTagName("east");
			if (latLonBoxList.getLength() > 0) {
				Element ele = (Element) eastList.item(0);
				NodeList textFNList = ele.getChildNodes();
				if (textFNList.getLength() > 0) oester = Double.parseDouble(((Node) textFNList.item(0)).getNodeValue().trim());
			}
			NodeList southList = firstElement.getElementsByTagName("south");
			if (latLonBoxList.getLength() > 0) {
				Element ele = (Element) southList.item(0);
				NodeList textFNList = ele.getChildNodes();
				if (textFNList.getLength() > 0) syd = Double.parseDouble(((Node) textFNList.item(0)).getNodeValue().trim());
			}
			NodeList westList = firstElement.getElementsByTagName("west");
			if (latLonBoxList.getLength() > 0) {
				Element ele = (Element) westList.item(0);
				NodeList textFNList = ele.getChildNodes();
				if (textFNList.getLength() > 0) vaester = Double.parseDouble(((Node) textFNList.item(0)).getNodeValue().trim());
			}
			// Rotation
			NodeList rotList = firstElement.getElementsByTagName("rotation");
			if (rotList.getLength() > 0) {
				Element ele = (Element) rotList.item(0);
				NodeList textFNList = ele.getChildNodes();
				if (textFNList.getLength() > 0) winkel = Double.parseDouble(((Node) textFNList.item(0)).getNodeValue().trim());
				else winkel = 0;
			} else winkel = 0;

		} else {
			winkel = 0;
			niord = 0;
			oester = 0;
			syd = 0;
			vaester = 0;
		}

		if (oester == 0 && vaester == 0 && niord == 0 && syd == 0) {
			Toast.makeText(context, context.getString(R.string.msg_kml_latlonbox_format_error), Toast.LENGTH_LONG).show();
			return;
		}

		if ((niord < -90.0) || (niord > 90.0) || (syd < -90.0) || (syd > 90.0) || (oester < -180.0) || (oester >= 180.0) || (vaester < -180.0) || (vaester >= 180.0)) {
			Toast.makeText(context, context.getString(R.string.msg_fixpoints_out_of_range), Toast.LENGTH_LONG).show();
			return;
		}

		/*
		 * Start building calibration file with tempImageFile
		 */
		readImageSize(jpg, context);
		// Centre of the box
		double diaLat = (niord + syd) / 2;
		// Example: north 60, south 58 gives centre latitude 59 and half-extent sLat 1.
		double diaLon = (oester + vaester) / 2;
		// Calculate relative to center Latitude and Longitude extensions
		double sLat = (niord - syd) / 2;
		double sLon = (oester - vaester) / 2;
		// Rotation angle in radians
		double a = -winkel * Math.PI / 180;
		// imageWidth / 2 is integer division, so 1001 gives 500. pPixelImage ends up as half the
		// shorter side.
		double pPixelImage = imageWidth / 2;
		// The extent on the longer side is scaled down to match the shorter one. Example: an image
		// 1200 wide and 800 high, sLon 0.3 becomes 0.2.
		if (imageWidth < imageHeight) {
			// Compensate for differences, expect pixels to be square in the center and shall remain square on corner
			sLon = sLon * imageWidth / imageHeight;
		} else {
			pPixelImage = imageHeight / 2;
			// Compensate for differences, expect pixels to be square in the center and shall remain square on corner
			sLat = sLat * imageHeight / imageWidth;
		}
		// Rotate the fixpoints about the image centre
		double p1ImageY = imageWidth / 2 - Math.cos(a) * pPixelImage;
		// Fixpoints sit pPixelImage from the centre in perpendicular directions. With rotation 0,
		// p1 = (imageHeight/2, imageWidth/2 - pPixelImage) and p2 = (imageHeight/2 - pPixelImage,
		// imageWidth/2).
		double p1ImageX = imageHeight / 2 - Math.sin(a) * pPixelImage;
		double p1Lat = sLat + diaLat;
		double p1Lon = diaLon;

		double p2ImageY = Math.sin(a) * pPixelImage + imageWidth / 2;
		double p2ImageX = imageHeight / 2 - Math.cos(a) * pPixelImage;
		double p2Lat = diaLat;
		double p2Lon = diaLon - sLon;
		/*
		 * Set up calibration
		 */
		overlay = new MapCalibration(context, "/temp");
		overlay.load(number + ".xml");
		// Fixpoints are truncated toward zero to whole pixels.
		overlay.setMapPoint1((float) (int) p1ImageX, (float) (int) p1ImageY);
		overlay.mapSet1 = true;
		overlay.geoPoint1.latitude = p1Lat;
		overlay.geoPoint1.longitude = p1Lon;
		overlay.coordSet1 = true;
		overlay.setMapPoint2((int) p2ImageX, (int) p2ImageY);
		overlay.mapSet2 = true;
		overlay.geoPoint2.latitude = p2Lat;
		overlay.geoPoint2.longitude = p2Lon;
		overlay.coordSet2 = true;
		overlay.setViewSize(imageHeight, imageWidth);
		/*
		 * Finalize and save calibration
		 */
		overlay.calibrate();
		overlay.save();
	}

	/**
	 * Only the first GroundOverlay whose href ends in .jpg, .gif or .png is used, and LatLonBox
	 * wins over gx:LatLonQuad. The image is read from the jpg argument, not from the href. Any
	 * exception ends in a single format-error message.
	 */
	public void importKml(Context context, String number, String jpg) {
		File filesDir = context.getFilesDir();
		File kmlFile = new File(filesDir + "/temp");
		kmlFile = new File(kmlFile, number + ".kml");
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
						String hrefCheck = ((Node) ((Element) hrefList.item(0)).getChildNodes().item(0)).getNodeValue();
						// The extension match is case-insensitive. An href shorter than four
						// characters throws and is reported as a format error.
						String extension = (hrefCheck.substring(hrefCheck.length() - 4)).toLowerCase();
						if (extension.equals(".jpg") || extension.equals(".gif") || extension.equals(".png")) {
							NodeList latLonBoxList = groundOverlayElement.getElementsByTagName("LatLonBox");
							if (latLonBoxList.getLength() > 0) {
								this.addLatLonBoxOverlay(context, latLonBoxList, number, jpg);
							} else {
								// The factory is not namespace-aware, so the tag is matched with
								// its gx: prefix as written.
								NodeList latLonQuadList = groundOverlayElement.getElementsByTagName("gx:LatLonQuad");
								if (latLonQuadList.getLength() > 0) {
									this.addLatLonQuadOverlay(context, latLonQuadList, number, jpg);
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
