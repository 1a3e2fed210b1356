/*
 * Matches map image files in a folder under the files directory. A name is accepted when the text
 * before its last four characters equals baseName, or when baseName is empty, and it ends in jpg,
 * gif or png in any letter case.
 */
package se.branefen.mapnotes;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;

public class MapImageFilter implements FilenameFilter{
	String subDirectory = "";
	String baseName = "";
	
	@Override
	public boolean accept(File dir, String name) {
		if(name.substring(0, name.length() - 4).equals(baseName) || baseName.equals(""))
		{
			String lowercaseName = name.toLowerCase();
			if(lowercaseName.endsWith("jpg") || lowercaseName.endsWith("gif") || lowercaseName.endsWith("png"))
				return true;
		}
		return false;
	}
	
	public MapImageFilter(String subDir, String fileName)
	{
		subDirectory = subDir;
		baseName = fileName;
	}
	
	/**
	 * Returns the first match in the order that list gives, which is unspecified. If the folder is
	 * missing or has no match, it returns baseName plus ".xxx", a name for which no file exists.
	 */
	public String findMapImage(Context c) {
		String result = baseName + ".xxx";
		File dataPath = c.getFilesDir();
		File dir = new File(dataPath + subDirectory);
		String[] matches = dir.list(this);
		if(matches != null && matches.length > 0)
			result = matches[0];
		return result;
	}
}
