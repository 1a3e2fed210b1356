/*
 * Georeferences a map image from two calibration points and converts positions between pixels and
 * latitude/longitude in both directions. Each point pairs a pixel with a latitude/longitude.
 * calibrate works in UTM and uses point 1 as the origin. It compares the angle and length of the
 * pixel vector from point 1 to point 2 with those of the matching UTM vector, which gives a scale
 * in UTM units per stored pixel and a rotation. Pixel positions are stored at zoom 1 and divided
 * by the current zoom on output. load reads the map info and both points from an XML file and then
 * calibrates, and save writes the same layout back.
 */
package se.branefen.mapnotes;

import android.content.Context;
import android.graphics.PointF;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MapCalibration {
	/**
	 * Each flag marks one half of a calibration point as set. All four must be true before any
	 * conversion produces a result.
	 */
	public boolean mapSet1 = false;
	public boolean mapSet2 = false;
	public boolean coordSet1 = false;
	public boolean coordSet2 = false;
	public GeoPoint geoPoint1;
	public GeoPoint geoPoint2;
	/**
	 * Calibration pixels, stored multiplied by the zoom at the time they were set, so they stay
	 * fixed when the zoom changes.
	 */
	private PointF mapPoint1, mapPoint2;
	/**
	 * UTM position of geoPoint1. It stays null until calibrate runs with all four flags set.
	 */
	private UtmPoint origin;
	private GeoPoint mapCoord2;
	UtmConverter converter;
	private String fileName;
	/**
	 * Stays 1 until calibrated.
	 */
	private double scale;		// verklighet/karta
	/**
	 * Radians added to a pixel-vector angle to give the matching UTM-vector angle.
	 */
	private double rotation;
	/**
	 * Divisor between stored pixels and the pixels callers pass in and get back. A zoom of 2
	 * halves every returned coordinate.
	 */
	private int zoom;
	private String country, owner, year, mapScale, mapId; // Kartinfo.
	private String projectName;
	private Context context;
	
	/**
	 * Starts uncalibrated, with unit scale, no rotation and "-" placeholders for the map info.
	 * projectID is appended directly to the files directory path, so it must begin with a
	 * separator.
	 */
	public MapCalibration(Context c, String projectID)
	{
		fileName = "";
		projectName = "";
		scale = 1;
		rotation = 0;
		zoom = 1;
		country = "-";
		owner = "-";
		year = "-";
		mapScale = "-";
		mapId = "";
		mapPoint1 = new PointF();
		mapPoint2 = new PointF();
		geoPoint1 = new GeoPoint(0, 0);
		geoPoint2 = new GeoPoint(0, 0);
		context = null;
		projectName = projectID;
		converter = new UtmConverter();
		context = c;
	}

	/**
	 * Returns the UTM easting and northing packed into a GeoPoint, with easting as latitude and
	 * northing as longitude. A point in the origin's zone uses its own UTM values. Callers must
	 * ensure isCalibrated, since calibrate leaves origin null otherwise.
	 */
	private GeoPoint geoToMap(double lat1, double lon1) {
		String result = converter.toUtm(lat1, lon1);
		String[] tokens = result.split(" ");
		int id = Integer.parseInt(tokens[0]);
		double east = Double.parseDouble(tokens[2]);
		double north = Double.parseDouble(tokens[3]);
		if (origin == null)
			calibrate(); 
		if(id == origin.zone)
		{
			return new GeoPoint(east, north);
		}
		else {
			// For a point in another zone, its longitude is mirrored across geoPoint1's longitude
			// (2*lon0 - lon1), which puts it on the origin's side.
			double geoPointLon1 = geoPoint1.longitude - (lon1 - geoPoint1.longitude);
			// Wraps the mirrored longitude into [-180, 180]. For example, origin 179 and point
			// -179 give 537, which becomes 177.
			while (geoPointLon1 < -180.0)
				geoPointLon1 += 360.0;
			while (geoPointLon1 > 180.0)
				geoPointLon1 -= 360.0;
			result = converter.toUtm(lat1, geoPointLon1);
			tokens = result.split(" ");
			double east2 = Double.parseDouble(tokens[2]);
			double north2 = Double.parseDouble(tokens[3]);

			result = converter.toUtm(lat1, geoPoint1.longitude);
			tokens = result.split(" ");
			double eastO = Double.parseDouble(tokens[2]);
			double northO = Double.parseDouble(tokens[3]);
			// 2*eastO - east2, and the same for northing, reflects the mirrored point's UTM
			// position back across the position at lat1 and the origin's longitude. This expresses
			// the other-zone point approximately in the origin's zone.
			return new GeoPoint(east2 + (eastO - east2) * 2, north2 + (northO - north2) * 2);
			}
	}

	/**
	 * Does nothing unless all four flags are set. origin must be assigned before geoToMap runs,
	 * otherwise geoToMap would call back into this method. Pixel y is negated because image y
	 * grows downward while northing grows upward. Example: pixels (100,100) and (200,100) with a
	 * UTM vector 500 east and 0 north give scalar 100, both angles 0, scale 5 and rotation 0.
	 */
	public void calibrate() {
		if (isCalibrated() == false)
			return;
		String eastNorth = converter.toUtm(geoPoint1.latitude, geoPoint1.longitude);
		origin = new UtmPoint(eastNorth);
		mapCoord2 = geoToMap(geoPoint2.latitude, geoPoint2.longitude);
		double idx = mapPoint2.x - mapPoint1.x;
		double idy = -(mapPoint2.y - mapPoint1.y);
		double scalar = Math.sqrt(idx * idx + idy * idy);
		double alpha1 = Math.atan2(idy, idx);
		// mapCoord2 holds the easting as latitude and the northing as longitude.
		idx = mapCoord2.latitude-origin.easting;
		idy = mapCoord2.longitude-origin.northing;
		double alpha2 = Math.atan2(idy, idx);
		scale = Math.sqrt(idx * idx + idy * idy)/scalar;
		rotation = alpha2-alpha1;
	}

	/**
	 * Returns (0,0) when uncalibrated. It rotates the UTM offset from the origin by -rotation,
	 * divides by scale, negates y, adds point 1's stored pixel and divides by zoom. With the
	 * calibrate example, a point 250 east of the origin maps to (150,100) at zoom 1, or to (75,50)
	 * at zoom 2.
	 */
	public PointF geoToPixel(double lat1, double lon1) {
		PointF result = new PointF();
		if (isCalibrated() == false)
			return result;
		GeoPoint mapCoordinate = geoToMap(lat1, lon1);

		double idx = mapCoordinate.latitude - origin.easting;
		double idy = mapCoordinate.longitude - origin.northing;
		result.x = (float)(((Math.cos(-rotation) * idx - Math.sin(-rotation) * idy)/scale+mapPoint1.x)/zoom);
		result.y = (float)(((Math.sin(-rotation) * idx + Math.cos(-rotation) * idy)/-scale+mapPoint1.y)/zoom);
		return result;
	}

	/**
	 * Inverse of geoToPixel and (0,0) when uncalibrated. The result is always converted using
	 * origin.code, so positions far outside the origin's zone are still computed from that zone.
	 * With the calibrate example, pixel (150,100) at zoom 1 gives an offset of 250 east of the
	 * origin.
	 */
	public GeoPoint pixelToGeo(PointF point) {
		GeoPoint result = new GeoPoint(0,0);
		if (this.isCalibrated() == false)
			return result;
		if (origin == null)
			calibrate();
		double idx = point.x*zoom - mapPoint1.x;
		double idy = -(point.y*zoom - mapPoint1.y);
		double idx1 = (Math.cos(rotation) * idx - Math.sin(rotation) * idy) * scale;
		double idy1 = (Math.cos(rotation) * idy + Math.sin(rotation) * idx) * scale;
		double east0 = origin.easting + idx1;
		double north0 = origin.northing + idy1;
		double[] latLong = converter.fromUtm(origin.code + " " + east0 + " " + north0);
		result.longitude = latLong[1];
		result.latitude = latLong[0];
		return result;
	}

	/**
	 * Turns a ground distance in UTM units into pixels at the current zoom. With scale 5 and zoom
	 * 2, 100 becomes 10.
	 */
	public double scaleDistance(double distance) {
		return distance/scale/zoom;
	}

	/**
	 * The zoom in effect at the time of the call scales the input. For example, (50,40) at zoom 2
	 * is stored as (100,80).
	 */
	public void setMapPoint1(float px, float py) {
		mapPoint1.set(px*zoom, py*zoom);
	}

	public void setMapPoint2(float px, float py) {
		mapPoint2.set(px*zoom, py*zoom);
	}

	public void setViewSize(int width, int height) {
	}

	/**
	 * Stored points, scale and rotation are unchanged here. Only the getters and conversions see
	 * the new zoom.
	 */
	public void setZoom(int newZoom) {
		zoom = newZoom;
	}

	/**
	 * Point 1's pixel position at the current zoom, like the three getters below.
	 */
	public float getPixelX1() {
		return mapPoint1.x/zoom;
	}

	public float getPixelY1() {
		return mapPoint1.y/zoom;
	}

	public float getPixelX2() {
		return mapPoint2.x/zoom;
	}

	public float getPixelY2() {
		return mapPoint2.y/zoom;
	}
	
	public int getZoom() {
		return zoom;
	}

	public boolean isCalibrated() {
		if (mapSet1 == true  && mapSet2 == true && coordSet1 == true && coordSet2 == true)
			return true;
		return false;
	}
	
	/**
	 * Reads the file from the project folder without expanding entity references. A missing
	 * mapinfo element keeps the placeholders. A missing calibration point element or any
	 * unparsable value throws, so load returns false and any fields already read keep their new
	 * values.
	 */
	public boolean load(String projectFileName) {
		fileName = projectFileName;
		if(fileName.equals(""))
			return false;
		try
		{
			Document doc;
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			File dataPath = context.getFilesDir();
			File mgFolder = new File(dataPath + projectName);
			File mapFile = new File(mgFolder, fileName);
			doc = dBuilder.parse(mapFile);
			doc.getDocumentElement().normalize();

			NodeList nList = doc.getElementsByTagName("mapinfo");
			if (nList.getLength() > 0) {
				Node nNode = nList.item(0);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement2 = (Element) nNode;
					year = eElement2.getAttribute("year");	
					owner = eElement2.getAttribute("owner");	
					country = eElement2.getAttribute("country");
					mapScale = eElement2.getAttribute("scale");	
					mapId = eElement2.getAttribute("mapid");	
				}
			}
			
			Node nNode = doc.getElementsByTagName("calibrationpoint1").item(0);
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) nNode;
				Element eCoordSet = (Element) eElement.getElementsByTagName("coordset").item(0);
				NodeList nl = eCoordSet.getChildNodes();
				coordSet1 = Boolean.parseBoolean(nl.item(0).getNodeValue().trim());
				Element eLat= (Element) eElement.getElementsByTagName("lat").item(0);
				nl = eLat.getChildNodes();
				geoPoint1.latitude = Double.parseDouble(nl.item(0).getNodeValue().trim());
				Element eLon= (Element) eElement.getElementsByTagName("lon").item(0);
				nl = eLon.getChildNodes();
				geoPoint1.longitude = Double.parseDouble(nl.item(0).getNodeValue().trim());
				Element eMapSet = (Element) eElement.getElementsByTagName("mapset").item(0);
				nl = eMapSet.getChildNodes();
				mapSet1 = Boolean.parseBoolean(nl.item(0).getNodeValue().trim());
				Element eMapX = (Element) eElement.getElementsByTagName("mapx").item(0);
				nl = eMapX.getChildNodes();
				mapPoint1.x = Float.parseFloat(nl.item(0).getNodeValue().trim());
				Element eMapY = (Element) eElement.getElementsByTagName("mapy").item(0);
				nl = eMapY.getChildNodes();
				mapPoint1.y = Float.parseFloat(nl.item(0).getNodeValue().trim());	

				// A latitude outside [-90, 90] or a longitude outside [-180, 180) is reset to 0
				// and clears coordSet1, so the point must be set again. Point 2 follows the same
				// rules below.
				if(geoPoint1.latitude < -90 || geoPoint1.latitude > 90) { 
					geoPoint1.latitude = 0;
					coordSet1 = false;
				}
				
				if(geoPoint1.longitude < -180 || geoPoint1.longitude >= 180) {
					geoPoint1.longitude = 0;
					coordSet1 = false;
				}
			}
			
			nNode = doc.getElementsByTagName("calibrationpoint2").item(0);
			if (nNode.getNodeType() == Node.ELEMENT_NODE) 
			{
				Element eElement = (Element) nNode;
				Element eCoordSet = (Element) eElement.getElementsByTagName("coordset").item(0);
				NodeList nl = eCoordSet.getChildNodes();
				coordSet2 = Boolean.parseBoolean(nl.item(0).getNodeValue().trim());
				Element eLat= (Element) eElement.getElementsByTagName("lat").item(0);
				nl = eLat.getChildNodes();
				geoPoint2.latitude = Double.parseDouble(nl.item(0).getNodeValue().trim());	
				Element eLon= (Element) eElement.getElementsByTagName("lon").item(0);
				nl = eLon.getChildNodes();
				geoPoint2.longitude = Double.parseDouble(nl.item(0).getNodeValue().trim());	
				Element eMapSet = (Element) eElement.getElementsByTagName("mapset").item(0);
				nl = eMapSet.getChildNodes();
				mapSet2 = Boolean.parseBoolean(nl.item(0).getNodeValue().trim());
				Element eMapX = (Element) eElement.getElementsByTagName("mapx").item(0);
				nl = eMapX.getChildNodes();
				mapPoint2.x = Float.parseFloat(nl.item(0).getNodeValue().trim());	
				Element eMapY = (Element) eElement.getElementsByTagName("mapy").item(0);
				nl = eMapY.getChildNodes();
				mapPoint2.y = Float.parseFloat(nl.item(0).getNodeValue().trim());	

				if(geoPoint2.latitude < -90 || geoPoint2.latitude > 90) { 
					geoPoint2.latitude = 0;
					coordSet2 = false;
				}
				
				if(geoPoint2.longitude < -180 || geoPoint2.longitude >= 180) {
					geoPoint2.longitude = 0;
					coordSet2 = false;
				}
			}
		}
		catch(Exception e){
			e.getMessage();
			return false;
		}
		// Reached only after both points parse. If any flag is false, nothing is calibrated and
		// the conversions return zeros.
		calibrate();
		return true;
	}
	
	/**
	 * Needs fileName from an earlier load and returns false without writing when it is empty. It
	 * writes the same layout that load reads, and the toString values parse back to the same
	 * numbers.
	 */
	public boolean save() {
		if(fileName.equals(""))
			return false;
		try
		{
			File dataPath = context.getFilesDir();
			File mgFolder = new File(dataPath + projectName);
			File mapFile = new File(mgFolder, fileName);
			XmlWriter fileWriter = new XmlWriter(mapFile);
			fileWriter.startTag("calibration");
			fileWriter.writeEmptyElement("mapinfo", "year=\"" + year + "\" owner=\""+owner+"\" country=\""+country+"\" scale=\""+mapScale+"\" mapid=\""+mapId+"\"");
			fileWriter.startTag("calibrationpoint1");
			fileWriter.writeTextElement("coordset", Boolean.toString(coordSet1));
			fileWriter.writeTextElement("lat", Double.toString(geoPoint1.latitude));
			fileWriter.writeTextElement("lon", Double.toString(geoPoint1.longitude));
			fileWriter.writeTextElement("mapset", Boolean.toString(mapSet1));
			fileWriter.writeTextElement("mapx", Float.toString(mapPoint1.x));
			fileWriter.writeTextElement("mapy", Float.toString(mapPoint1.y));
			fileWriter.endTag(); // calibrationpoint1
			fileWriter.startTag("calibrationpoint2");
			fileWriter.writeTextElement("coordset", Boolean.toString(coordSet2));
			fileWriter.writeTextElement("lat", Double.toString(geoPoint2.latitude));
			fileWriter.writeTextElement("lon", Double.toString(geoPoint2.longitude));
			fileWriter.writeTextElement("mapset", Boolean.toString(mapSet2));
			fileWriter.writeTextElement("mapx", Float.toString(mapPoint2.x));
			fileWriter.writeTextElement("mapy", Float.toString(mapPoint2.y));
			fileWriter.endTag(); // calibrationpoint2
			fileWriter.endTag(); // calibration
			fileWriter.close();
		}
		catch(Exception e){
			// The file could not be written, so the calibration is not stored.
			e.getMessage();
			return false;
		}
		return true;
	}
}
