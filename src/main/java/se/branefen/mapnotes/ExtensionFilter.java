package se.branefen.mapnotes;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filter to select files with a certain extension.
 *
 */
public class ExtensionFilter implements FilenameFilter
{
   String extension;
   
   /**
    * Constructor. 
    * 
    * @param t Parent activity
    * @param extension Extension to accept.
    */
   public ExtensionFilter(MapNotesActivity t, String extension)
   {
      // The dot is prepended, so "kml" matches "map.kml" but not "mapkml". Matching is
      // case-sensitive.
      this.extension = "." + extension;
   }
   
   /**
    * Checks if a file has the right extension.
    * 
    * @param dir	The directory of the file.
    * @param filename	The filename.
    * @return True if the file is the right extension, false otherwise.
    */
   @Override
   public boolean accept(File dir, String filename)
   {
      if (filename.endsWith(extension))
      {
         return true;
      }
      return false;
   }
}
