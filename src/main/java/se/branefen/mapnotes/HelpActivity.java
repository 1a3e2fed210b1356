/*
 * Shows the help layout with an up control in the action bar. The screen orientation is locked
 * from the "prefer_portrait_orientation" preference, and the title combines the app name with the
 * installed version name.
 */
package se.branefen.mapnotes;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class HelpActivity extends AppCompatActivity
{
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        

                // Set up the action bar
                ActionBar actionBar = getSupportActionBar();
                actionBar.setIcon(R.drawable.icon_action_bar);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // An unset preference counts as true, so the screen is locked to portrait unless the user
        // has chosen otherwise.
        if (preferences.getBoolean("prefer_portrait_orientation", true))
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
        else
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    
        setContentView(R.layout.help);

        // Get version name
        PackageInfo pinfo;
        // If the package lookup fails, only the stack trace is printed and the title keeps its
        // default from the manifest or theme.
        try {
            pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String versionName = pinfo.versionName;
            setTitle(this.getString(R.string.app_name) + " v. " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    
}
