package se.branefen.mapnotes;

import java.util.Vector;

/** Holds one feature described by one or more coordinate points. Its type is given by the value of the kind attribute.<br>
 *  <code>points</code> is a vector of <code>GeoPoint</code> elements.
 *  */

public class PointList {

	/** Indicates the kind of point-list. */
	public int kind;

	/** Title of point-list. */	
	public String title = "";

	/** Optional description of point-list. */	
	public String description = "";
	
	/** Optional path to image attached to point. */	
	public String imagePath = "";

    /** An ordered list of coordinate points. */
    private Vector points = new Vector();
	
	/**
	 * The given vector is kept as is, so later changes by the caller show here.
	 */
	public PointList(int kind, Vector points) {
		super();
		
		this.kind = kind;

		this.points = points;
	}
	
    /**
     * Starts the list with this single point.
     */
    public PointList(int kind, GeoPoint point) {
            super();
            
            this.kind = kind;

            points.add(point);
    }    	   

	public Vector getPoints() {
		return points;
	}

}
