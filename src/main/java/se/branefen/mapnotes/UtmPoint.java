/*
 * Parses one text line into a UTM zone, a code made of zone and band, and metric easting and
 * northing, taken from the tokens in that order.
 */
package se.branefen.mapnotes;

public class UtmPoint
{
    int zone;
    String code;
    double easting, northing;

    /**
     * Expects space-separated "zone band easting northing". Fewer than four tokens throws. Double
     * spaces yield empty tokens and break parsing.
     */
    public UtmPoint(String line)
    {
        String[] tokens = line.split(" ");
        // For example, "33 V 650000 6543210" gives zone 33, code "33 V", easting 650000.0 and
        // northing 6543210.0. A non-numeric zone throws NumberFormatException.
        zone = Integer.parseInt(tokens[0]);
        // The code keeps the zone together with the band.
        code = tokens[0]+" "+tokens[1];
        easting = Double.parseDouble(tokens[2]);
        northing = Double.parseDouble(tokens[3]);
    }
}
