package se.branefen.mapnotes;

/**
 * Convert latitude and longitude WGS84 into UTM and back
 */
public class UtmConverter {

	/*
	 * Convert latitude and longitude WGS84 into UTM zone, latitude band, easting and northing.
	 * Accept latitude and longitude written as decimal degree numbers
	 */
	public String toUtm (double userLatitude, double userLongitude) {
		// Datum WGS84
		double datumRadiusMax = 6378137.0;
		double datumRadiusMin = 6356752.314;
		// From the two radii, e² is about 0.00669. fromUtm uses fixed values close to this and the
		// ePrimeSquared below.
		double eccentricity = Math.sqrt(1.0 - pow(datumRadiusMin / datumRadiusMax, 2.0));
		double eSquared = eccentricity * eccentricity;
		double ePrimeSquared = eSquared / (1.0 - eSquared);

		// Check range and translate latitude to radians
		checkRange(userLatitude, userLongitude);
		double latitudeRad = toRadians(userLatitude);
		// Radius of curvature in the prime vertical
		double nu = datumRadiusMax / pow(1.0 - pow(eccentricity * sin(latitudeRad), 2.0), 0.5);
		// Example: longitude -0.5 gives zone 30, and longitude 15 gives zone 33. Because 180 is
		// excluded, the zone never exceeds 60.
		double zoneNumber = userLongitude < 0.0 ? (int) ((userLongitude + 180.0) / 6.0) + 1 : (int) (userLongitude / 6.0) + 31;

		// Meridional arc scaled to the central meridian
		double arc = 6367449.146 * latitudeRad - sin(latitudeRad * 2.0) * 16038.42955;
		arc = sin(4.0 * latitudeRad) * 16.83261333 + arc - sin(latitudeRad * 6.0) * 0.021984404;
		double k1 = (sin(8.0 * latitudeRad) * 0.000312705 + arc) * 0.9996;
		double k2 = sin(latitudeRad) * nu * cos(latitudeRad) * pow(4.84814e-06, 2.0) * 0.9996 * 1E08 / 2.0;
		double k3Factor = pow(4.84814e-06, 4.0) * nu * sin(latitudeRad);
		double k3Base = Math.pow(cos(latitudeRad), 3.0) * k3Factor / 24.0;
		double k3Sum = 5.0 - pow(tan(latitudeRad), 2.0);
		// Longitude distance from the central meridian of the zone, in units of 10000 seconds
		double p = (userLongitude - (zoneNumber * 6.0 - 183.0)) * 3600.0 / 10000.0;
		k3Sum = 9.0 * ePrimeSquared * pow(cos(latitudeRad), 2.0) + k3Sum;
		double k3 = (pow(ePrimeSquared, 2.0) * 4.0 * pow(cos(latitudeRad), 4.0) + k3Sum) * k3Base * 0.9996 * 1E16;
		double k4 = cos(latitudeRad) * nu * 4.84814e-06 * 0.9996 * 10000.0;
		double k5Base = nu / 6.0 * pow(cos(latitudeRad) * 4.84814e-06, 3.0);
		double tanSquared = pow(tan(latitudeRad), 2.0);
		double zoneOffset = 1.0;
		double k5 = (ePrimeSquared * pow(cos(latitudeRad), 2.0) + (1.0 - tanSquared)) * k5Base * 0.9996 * 1E12;

		// Prepare zone number string
		double zoneBase;
		if (userLongitude < 0.0) {
			zoneBase = (userLongitude + 180.0) / 6.0;
		} else {
			zoneBase = userLongitude / 6.0;
			zoneOffset = 31.0;
		}
		// Same zone as zoneNumber, padded to two digits: 5 becomes "05".
		String zoneNumberString = String.valueOf((int) (zoneBase + zoneOffset));
		if (zoneNumberString.length() == 1) zoneNumberString = "0" + zoneNumberString;
		String latitudeBand = new LatitudeBandFormatter().getBand(userLatitude);

		// With longitude on the central meridian, p is 0 and easting is exactly 500000. Example:
		// zone 33 has meridian 15, so longitude 16 gives p = 0.36.
		double easting = k5 * pow(p, 3.0) + k4 * p + 500000.0;
		double northing = pow(p, 4.0) * k3 + (k2 * p * p + k1);
		// Northing 1 * 10^7 added for southern hemisphere
		if (userLatitude < 0.0) northing = northing + 1E07;

		// Output is "zone band easting northing" separated by single spaces, the layout fromUtm
		// splits.
		return zoneNumberString + " " + latitudeBand + " " + Double.toString(easting) + " " + Double.toString(northing);
	}
	
	/*
	 * Convert "zone band easting northing" into latitude and longitude in decimal degrees
	 */
	public double[] fromUtm (String utmCoordinate)
	{
		// Expects at least four space-separated fields, otherwise it throws. Returns {latitude,
		// longitude}.
		double[] latLon = {0.0, 0.0};
		String[] inputFields = utmCoordinate.split(" "); // Space between
		int zoneNumber = Integer.parseInt(inputFields[0]);
		String latBand = inputFields[1];
		double easting = Double.parseDouble(inputFields[2]);
		double northing = Double.parseDouble(inputFields[3]);

		// Check if South or North
		String hemisphere;
		// Bands C to M are southern; N and later are northern.
		if ("ACDEFGHJKLM".indexOf(latBand) > -1) {
			hemisphere = "S";
		} else {
			hemisphere = "N";
		}

		// Datum WGS84
		double datumRadiusMax = 6378137.0;
		double eccentricity = 0.081819191;
		double ePrimeSquared = 0.006739497;

		// Southern northings are mirrored about 10000000, and the latitude is negated at the end
		// instead.
		double m = (hemisphere.equals("S") ? 1E07 - northing : northing) / 0.9996;
		double mu = m / ((1.0 - pow(eccentricity, 2.0) / 4.0 - pow(eccentricity, 4.0) * 3.0 / 64.0
				- pow(eccentricity, 6.0) * 5.0 / 256.0) * datumRadiusMax);
		double e1 = (1.0 - pow(1.0 - eccentricity * eccentricity, 0.5)) / (pow(1.0 - eccentricity * eccentricity, 0.5) + 1.0);
		double j1 = e1 * 3.0 / 2.0 - pow(e1, 3.0) * 27.0 / 32.0;
		double j2 = pow(e1, 2.0) * 21.0 / 16.0 - pow(e1, 4.0) * 55.0 / 32.0;
		double j3 = pow(e1, 3.0) * 151.0 / 96.0;
		double j4 = pow(e1, 4.0) * 1097.0 / 512.0;
		// Footprint latitude
		double footprint = j1 * sin(mu * 2.0) + mu;
		footprint = j2 * sin(mu * 4.0) + footprint;
		footprint = j3 * sin(mu * 6.0) + footprint;
		footprint = j4 * sin(mu * 8.0) + footprint;
		double n1 = datumRadiusMax / pow(1.0 - pow(sin(footprint) * eccentricity, 2.0), 0.5);
		double r1 = (1.0 - eccentricity * eccentricity) * datumRadiusMax / pow(1.0 - pow(sin(footprint) * eccentricity, 2.0), 1.5);
		double q1 = tan(footprint) * n1 / r1;
		// The offset is taken as 500000 minus easting, so the longitude below is found by
		// subtracting the delta.
		double eastingOffset = 500000.0 - easting;
		double d = eastingOffset / (n1 * 0.9996);
		double t1 = pow(tan(footprint), 2.0);
		double c1 = pow(cos(footprint), 2.0) * ePrimeSquared;
		double q3 = (10.0 * c1 + (t1 * 3.0 + 5.0) - c1 * 4.0 * c1 - 9.0 * ePrimeSquared) * pow(d, 4.0) / 24.0;
		double q4 = (45.0 * t1 * t1 + (298.0 * c1 + (90.0 * t1 + 61.0)) - 252.0 * ePrimeSquared - c1 * 3.0 * c1)
				* pow(d, 6.0) / 720.0;
		double longitudeOrigin = 3.0;
		double q6 = (t1 * 2.0 + 1.0 + c1) * pow(d, 3.0) / 6.0;
		double q7Sum = 8.0 * ePrimeSquared + (28.0 * t1 + (5.0 - c1 * 2.0) - pow(c1, 2.0) * 3.0);
		double longitudeDelta = (eastingOffset / (n1 * 0.9996) - q6 + (pow(t1, 2.0) * 24.0 + q7Sum) * pow(d, 5.0) / 120.0)
				/ cos(footprint) * 180.0 / Math.PI;
		double latitude = (footprint - (d * d / 2.0 - q3 + q4) * q1) * 180.0 / Math.PI;
		// A zone of 0 or less keeps origin 3, the meridian of zone 31. Example: zone 33 gives 15.
		if (zoneNumber > 0) {
			longitudeOrigin = zoneNumber * 6 - 183.0;
		}
		double longitude = longitudeOrigin - longitudeDelta;

		// Returns latitude in decimal degrees, South is negative
		latLon[0] = hemisphere.equals("S") ? -latitude : latitude;
		latLon[1] = longitude;
		return latLon;
	}

	private double cos(double i) {
		return Math.cos(i);
	}

	private double pow(double base, double power) {
		return Math.pow(base, power);
	}

	private double sin(double i) {
		return Math.sin(i);
	}

	/**
	 * Check values are in legal range.
	 * 
	 * @param latitude
	 *            latitude in degrees
	 * @param longitude
	 *            longitude in degrees
	 */
	private void checkRange(double latitude, double longitude) {
		// Latitude is inclusive at ±90, but longitude 180 is excluded.
		if (latitude < -90.0 || latitude > 90.0 || longitude < -180 || longitude >= 180) throw new IllegalArgumentException("Legal ranges: latitude [-90,90], longitude [-180,180).");
	}

	private double tan(double i) {
		return Math.tan(i);
	}

	/**
	 * Convert to radian unit of measures

	 * @param degree
	 *            angle in degrees
	 * @return radians
	 */
	public double toRadians(double degree) {
		return (degree * Math.PI / 180);
	}	
}
