/*
 * Maps a latitude to one band letter by counting 8-degree steps up from 80 S and clamping at both
 * ends.
 */
package se.branefen.mapnotes;

/**
 * Gives the UTM latitude band letter of a latitude, the letter that UtmConverter.fromUtm reads
 * back: C to M south of the equator and N to X north of it.
 */
public class LatitudeBandFormatter {

	/** One letter per 8 degrees from 80 S; I and O are not used. */
	private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";

	/**
	 * Band X reaches 84 N. Latitudes beyond the bands keep the letter at their end, so the
	 * hemisphere stays right.
	 */
	public String getBand(double latitude) {
		// For 59.005: (59.005 + 80) / 8 = 17.38, which floors to 17, the letter V.
		int index = (int) Math.floor((latitude + 80.0) / 8.0);
		// Clamping keeps the index between 0 and 19: -85 gives -1, so C, and 84 gives 20, so X.
		index = Math.max(0, Math.min(index, BANDS.length() - 1));
		return BANDS.substring(index, index + 1);
	}
}
