/*
 * Opens the selected calibration point on a web map by sending a view intent with its latitude and
 * longitude as a query URL.
 */
package se.branefen.mapnotes;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

class MapLinkListener implements View.OnClickListener
{
	final CalibrateMapActivity activity;
	
	MapLinkListener(CalibrateMapActivity pActivity)
	{
		activity = pActivity;
	}
	
	@Override
	public void onClick(View v)
	{
		// A point with either coordinate exactly 0 is treated as unset, so no link opens.
		if (activity.selectedPoint.latitude!=0d && activity.selectedPoint.longitude!=0d)
		{
			String uriString = new StringBuilder("http://maps.google.com/maps?z=8&t=h&q=loc:").append(Double.toString(activity.selectedPoint.latitude)).append("+").append(Double.toString(activity.selectedPoint.longitude)).toString();
			Intent intentMap = new Intent(Intent.ACTION_VIEW,Uri.parse(uriString));
			// If no installed app can view the URL, the click does nothing.
			try
			{
				activity.startActivity(intentMap);
			}
			catch (ActivityNotFoundException anfe)
			{
				// here, there is no suitable app to handle a map "intent"
			}
		}
	}
}
