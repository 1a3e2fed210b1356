/*
 * Exports an image of the map with the project info drawn on it, then zips it together with the
 * project's txt file and shares the zip. The map is drawn onto a new ARGB bitmap of the same size,
 * so mapBitmap itself is left unchanged. drawProjectInfo paints onto that copy, and the result is
 * written as a JPEG at quality 50 into the temp folder.
 */
package se.branefen.mapnotes;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

class ExportMapListener implements DialogInterface.OnClickListener {

    final MapNotesActivity activity;
	
	ExportMapListener(MapNotesActivity act) {
		activity = act;
	}
	
    @Override
	public void onClick(DialogInterface dialog, int which) {
    	
		// A project with no notes is not exported, and the user sees a short message instead.
		if(activity.projectData.getItems().size() < 1)
		{
			Toast msg = Toast.makeText(activity.getApplicationContext(), 
					activity.getString(R.string.msg_export_too_few_notes), Toast.LENGTH_SHORT);
			msg.show();
			return;
		}

		try {
			Bitmap bitmap = Bitmap.createBitmap(activity.mapBitmap.getWidth(), activity.mapBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			if (bitmap != null) {
				File dataPath = activity.getFilesDir();
				String name = dataPath.toString()+"/temp"+File.separator + activity.projectId + " map.jpg";
				File file = new File(name);
				Canvas c = new Canvas(bitmap);
				c.drawBitmap(activity.mapBitmap, 0, 0, null);
				activity.drawProjectInfo(c);
				FileOutputStream fos = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
				fos.close();
				// This frees the copy's pixels once the JPEG is written. mapBitmap is still in use
				// and is not recycled.
				bitmap.recycle();
				// The zip holds the rendered map and the project's txt file. shareFile gets 1 here
				// and 0 for the full export.
				String[] zipList = new String[2];
				zipList[0] = name;
				zipList[1] = dataPath.toString()+"/mapnotes/"+activity.projectId+"/"+activity.projectId+".txt";
				activity.zipFiles(zipList, activity.projectId+".zip");
				activity.shareFile(activity.projectId+".zip", 1);
			} else
			{
				Toast t = Toast.makeText(activity, R.string.out_of_memory, Toast.LENGTH_LONG);
	            t.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
