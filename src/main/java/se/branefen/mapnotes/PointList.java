package se.branefen.mapnotes;

import java.util.Vector;

/** Holds one note described by one or more coordinate points. It is identified by its number.<br>
 *  <code>points</code> is a vector of <code>GeoPoint</code> elements.
 *  */

public class PointList {

	/** Number of the note. */
	public int number;

	/** Free text of the note. */	
	public String extra = "";

	/** Action of the note, such as "Add". */	
	public String verb = "";
	
	/** Map symbol that the note is about. */	
	public String object = "";

    /** An ordered list of coordinate points. */
    private Vector points = new Vector();
	
	/**
	 * The given vector is kept as is, so later changes by the caller show here.
	 */
	public PointList(int number, Vector points) {
		super();
		
		this.number = number;

		this.points = points;
	}
	
    /**
     * Starts the list with this single point.
     */
    public PointList(int number, GeoPoint point) {
            super();
            
            this.number = number;

            points.add(point);
    }    	   

	public Vector getPoints() {
		return points;
	}

}
