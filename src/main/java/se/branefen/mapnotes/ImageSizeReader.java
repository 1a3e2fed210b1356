/*
 * Asks BitmapFactory for the bounds only, so the image header is read and no pixels are allocated.
 * The constructor throws rather than leave a size unset, so a reader that was built always holds a
 * positive width and height.
 */
package se.branefen.mapnotes;

import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

/**
 * Reads the pixel size of a jpg, png or gif image from its header, without decoding the image.
 */
public class ImageSizeReader {

	private int width;

	private int height;

	/**
	 * Throws IOException when the file is missing or is no readable image.
	 */
	public ImageSizeReader(File imageFile) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With this flag, decodeFile returns null and only fills outWidth and outHeight.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFile.getPath(), options);
		// BitmapFactory leaves both sizes at -1 when it cannot decode the file, so any value of
		// zero or less means there is no image.
		if (options.outWidth <= 0 || options.outHeight <= 0)
			throw new IOException("Cannot read image size of " + imageFile);
		width = options.outWidth;
		height = options.outHeight;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
