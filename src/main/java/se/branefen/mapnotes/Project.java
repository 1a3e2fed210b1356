/*
 * Holds one project's notes in memory and moves them to and from the project's folder under the
 * app's files dir. load parses the gpx file with DOM: it reads the map name and language, turns
 * each wpt into a one-point note and each rte into a multi-point note in items, and then builds
 * legend from the language. save writes every item back as an rte with rtept children, then writes
 * a plain-text summary whose titles come from legend. Only load sets legend, so the text part of
 * save needs a prior successful load.
 */
package se.branefen.mapnotes;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Project {
	//----------------------------------------------------------------
	
	private String mapName = "";
	/**
	 * Raw Vector of PointList, with waypoints first and then routes, each group in document order.
	 */
	private Vector items = new Vector();
	/**
	 * Left null until load succeeds far enough to reach its last step.
	 */
	NoteStrings legend = null;
	/**
	 * Language index, 0 until a language element is read; it picks the NoteStrings titles.
	 */
	private int language = 0;
	/**
	 * Takes the last item's number plus one, not the maximum: items numbered 1, 2, 5 give 6, and
	 * 5, 2 give 3. It is correct only while the items stay in ascending number order; an empty
	 * list gives 1.
	 */
	public  int nextId() {
		if ( items.size() == 0 )
			return 1;
		// Returnera sista id + 1
		PointList lastItem = (PointList) items.lastElement();
		return lastItem.number + 1;
	}
	
	/**
	 * Names both the folder and the file stem, e.g. "park" gives files/mapnotes/park/park.gpx.
	 */
	private String projectId = null;

	public Project( String projectName ) {
		projectId = projectName;
	}
	
	public int getLanguage() {
		return language;
	}
	
	/**
	 * Returns false on any exception, such as a missing file, a missing map element or a
	 * non-numeric number. Fields set before the failure keep their new values: mapName may change,
	 * and items may be cleared or only partly filled.
	 */
	public boolean load( Context context ) {
		try {
			File sd = context.getFilesDir();
			File dir = new File (  sd + "/mapnotes/" + projectId );
			File file = new File ( dir, projectId + ".gpx" );
					
			//Create a new instance of DocumentBuilderFactory
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			//Use the factory to create a DocumentBuilder
			DocumentBuilder builder = factory.newDocumentBuilder();
		
			//Use the builder to parse the GPX xml file and get a Document object
			Document doc = builder.parse(file);
			// Merges adjacent text nodes so item(0) below holds an element's whole text.
			doc.getDocumentElement ().normalize ();
			
			//-----------------------------------------
			// Läs in karta
			//-----------------------------------------
			Element mapElement = (Element)doc.getElementsByTagName("map").item(0);
			// mapElement is null when there is no map element, which throws here and makes load
			// return false.
			NodeList mapWrapper = mapElement.getChildNodes();
			int length = mapWrapper.getLength();
			// An empty map element leaves mapName unchanged.
			if (length > 0) {
				// nodeName is "#text" and nodeValue is the text
				mapName = mapWrapper.item(0).getNodeValue().trim();
			}
			
			//-----------------------------------------
			// Läs in språk
			//-----------------------------------------
			NodeList langNodeList = doc.getElementsByTagName("language");
			// The language element is optional; a non-numeric value throws and fails the load.
			if (langNodeList.getLength() > 0 ) {
				Element langElem = (Element) doc.getElementsByTagName("language").item(0);
				NodeList langWrapper = langElem.getChildNodes();
				length = langWrapper.getLength();
				if (length > 0) {
					// nodeName is "#text" and nodeValue is the text
					String langStr = langWrapper.item(0).getNodeValue().trim();
					language = Integer.parseInt(langStr);
				}
			}
			//-----------------------------------------
			// Läs in punkter
			//-----------------------------------------
			items.clear();
			// Searches the whole document, so wpt elements are found at any depth.
			NodeList wpList = doc.getElementsByTagName("wpt");
			for (int i = 0; i < wpList.getLength(); i++) {

				Node node = wpList.item(i);

				if (node.getNodeType() == Node.ELEMENT_NODE) {

					Element elem = (Element) node;
					String slat = elem.getAttribute("lat");
					String slon = elem.getAttribute("lon");
					// A missing attribute reads as "", which parseDouble rejects, so both
					// coordinates are required.
					double lat = Double.parseDouble( slat );
					double lon = Double.parseDouble( slon );
					
					// The first name element must exist and hold an integer; it becomes the note's
					// number.
					Element element = (Element) elem.getElementsByTagName("name").item(0);
					NodeList nameWrapper = element.getChildNodes();
					String name = nameWrapper.item(0).getNodeValue();
					int number = Integer.parseInt( name );
					// Läs in text
					NodeList verbList = elem.getElementsByTagName("note_verb");
					// name is reused from here on to hold the verb text.
					name = "";
					// note_verb, note_object and note_extra are optional; absent or empty ones
					// give "". Unlike the map name, these are not trimmed.
					if ( verbList.getLength() > 0 ) {
						Element element2 = (Element) elem.getElementsByTagName("note_verb").item(0);
						NodeList verbWrapper = element2.getChildNodes();
						
						if ( verbWrapper.getLength() > 0 ) {
							name = verbWrapper.item(0).getNodeValue();
						}
					}
					// Läs in objekt
					String object = "";
					NodeList objectWrapper = elem.getElementsByTagName("note_object");
					if ( objectWrapper.getLength() > 0 ) {
						element = (Element) elem.getElementsByTagName("note_object").item(0);
						objectWrapper = element.getChildNodes();
						
						if ( objectWrapper.getLength() > 0 ) {
							object = objectWrapper.item(0).getNodeValue();
						}
					}
					//-- noteExtra
					String extra;
					NodeList extraList = elem.getElementsByTagName("note_extra");
					extra = "";
					if ( extraList.getLength() > 0 ) {
						Element element2 = (Element) elem.getElementsByTagName("note_extra").item(0);
						NodeList extraWrapper = element2.getChildNodes();
						if ( extraWrapper.getLength() > 0 ) {
							extra = extraWrapper.item(0).getNodeValue();
						}
					}
					
					// A waypoint becomes a note with a single point.
					PointList pt = new PointList( number, new GeoPoint(lat,lon) );
					pt.verb = name;
					pt.object = object;
					pt.extra = extra;
					items.add( pt );
				}
			}

			//-----------------------------------------
			// Läs in flerhörningar
			//-----------------------------------------
			NodeList rtList = doc.getElementsByTagName("rte");
			// Routes are appended after all waypoints, wherever they sit in the file. Since save
			// writes every item as an rte, a reloaded file yields only routes.
			for (int i = 0; i < rtList.getLength(); i++) {

				Node node = rtList.item(i);

				if (node.getNodeType() == Node.ELEMENT_NODE) {

					Element elem = (Element) node;
					
					Element element = (Element) elem.getElementsByTagName("name").item(0);
					NodeList nameWrapper = element.getChildNodes();
					String name = nameWrapper.item(0).getNodeValue();
					int number = Integer.parseInt( name );
					
					// Läs in text
					NodeList verbList = elem.getElementsByTagName("note_verb");
					name = "";
					if ( verbList.getLength() > 0 ) {
						Element element2 = (Element) elem.getElementsByTagName("note_verb").item(0);
						NodeList verbWrapper = element2.getChildNodes();
						
						if ( verbWrapper.getLength() > 0 ) {
							name = verbWrapper.item(0).getNodeValue();
						}
					}
					// Läs in objekt
					String object = "";
					NodeList objectWrapper = elem.getElementsByTagName("note_object");
					if ( objectWrapper.getLength() > 0 ) {
						element = (Element) elem.getElementsByTagName("note_object").item(0);
						objectWrapper = element.getChildNodes();
						
						if ( objectWrapper.getLength() > 0 ) {
							object = objectWrapper.item(0).getNodeValue();
						}
					}
					//-- noteExtra
					String extra = "";
					NodeList extraList = elem.getElementsByTagName("note_extra");
					if ( extraList.getLength() > 0 ) {
						Element element2 = (Element) elem.getElementsByTagName("note_extra").item(0);
						NodeList extraWrapper = element2.getChildNodes();
						if ( extraWrapper.getLength() > 0 ) {
							extra = extraWrapper.item(0).getNodeValue();
						}
					}
					
					// Looks only under this route, so each route keeps its own rtept points in
					// file order.
					NodeList pointList = ((Element)node).getElementsByTagName("rtept");
					Vector points = new Vector();
					
					// A route with no rtept gives a note with an empty point list.
					for (int z = 0; z < pointList.getLength(); z++) {
						Element element3 = (Element)pointList.item(z);
						String slat = element3.getAttribute("lat");
						String slon = element3.getAttribute("lon");

						double lat = Double.parseDouble( slat );
						double lon = Double.parseDouble( slon );
						points.add( new GeoPoint( lat, lon ));
					}
					
					PointList pt = new PointList( number, points );
					pt.verb = name;
					pt.object = object;
					pt.extra = extra;
					
					items.add( pt );
				}
			}
			
			// Reached only after every element parsed, so a failed load keeps the previous legend.
			legend = new NoteStrings( language );
			
			return true;
		}
		catch (Exception e) {
			// The message is discarded; callers learn only that load returned false.
			e.getMessage();
			
			return false;
		}
	}
	
	public String getMapName() {
		return mapName;
	}
	/**
	 * Writes into the existing project folder without creating it. Any failure is printed. The gpx
	 * is finished before the text file starts, so a failure in the text part leaves the gpx saved.
	 */
	public void save( Context context ) {
		
		// Create XML document
		File sd = context.getFilesDir();
		File dir = new File (  sd  + "/mapnotes/" + projectId );
		File file = new File ( dir, projectId + ".gpx" );
		
		// A failure to write either file is printed; the notes in memory stay as they are.
		try {
		XmlWriter xmlFile = new XmlWriter( file );
		
		// Root attributes are passed as one preformatted string.
		xmlFile.startTagWithAttribute("gpx", 
				"xmlns=\"http://www.topografix.com/GPX/1/1\" "+
				       "creator=\"GPS_Orienteering\" version=\"1.1\" " +
			           "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
			           "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"" );
		
		xmlFile.startTag("metadata");
			// map and language sit inside metadata/extensions; load finds them by tag name at any
			// depth, so this nesting reads back fine.
			xmlFile.writeTextElement("time", common.util.time.format.TimeFormatter.currentTime());
			xmlFile.startTag("extensions");
				xmlFile.writeTextElement("map", mapName);
				xmlFile.writeTextElement("language", Integer.toString(language));
			xmlFile.endTag();
		xmlFile.endTag();
	
		Iterator iter = items.iterator();
		
		while ( iter.hasNext() ) {
			PointList pt = (PointList)iter.next();
			
			// Every item is written as an rte, single-point notes included, with its number as the
			// name.
			xmlFile.startTag("rte");	
			xmlFile.writeTextElement("name", Integer.toString(pt.number));
			xmlFile.writeTextElement("note_verb", pt.verb);
			xmlFile.writeTextElement("note_object", pt.object);
			xmlFile.writeTextElement("note_extra", pt.extra);
			
			
		
			Iterator iterMark = pt.getPoints().iterator();
			while ( iterMark.hasNext() ) {
				GeoPoint point = (GeoPoint)iterMark.next();
				
				// The attribute order does not matter, because load reads lat and lon by name.
				xmlFile.writeEmptyElement("rtept","lon=\"" + Double.toString(point.longitude) + "\" lat=\"" + Double.toString(point.latitude) + "\"" );
			}
			xmlFile.endTag();	
		}
	
		// Closes the gpx root opened above.
		xmlFile.endTag();
		xmlFile.close();
		
		// Create a text document at the same time
					String path = dir.toString() + File.separator + projectId+".txt";
					// The summary goes next to the gpx, e.g. files/mapnotes/park/park.txt.
					FileOutputStream fOut = new FileOutputStream(path);
					OutputStreamWriter osw = new OutputStreamWriter(fOut, "UTF-8");
		            
		            // Titles 0 and 1 of legend label the project line and the map line.
		            osw.write(legend.getTitle(0) + " "+ projectId +"\n");
		            osw.write(legend.getTitle(1) + ": "+ mapName + "\n");
		            osw.write("\n");
		            
		            Iterator iter2 = items.iterator();
		            while ( iter2.hasNext() ) {
		            	PointList pt = (PointList)iter2.next();
		            	
		            	// Text
		            	String text = pt.verb + " " + pt.object + " " + pt.extra;
		            	// trim removes only the ends: verb "Cross", object "", extra "" writes "3.
		            	// Cross", but an empty object between verb "Cross" and extra "bridge"
		            	// leaves "Cross  bridge" with two spaces.
		            	osw.write( Integer.toString(pt.number) + ". " + text.trim() + "\n" );
		            }
		            
		            osw.close();
		         
		        } 
				catch ( Exception e) {
		            e.printStackTrace();
		        } 
	}

	/**
	 * Returns the live Vector, so the caller's changes affect nextId and what save writes.
	 */
	public Vector getItems() {
		return items;
	}

}
