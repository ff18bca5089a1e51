/*
 * Shows the about screen with the app's version name and build time. A custom title bar is
 * requested before the content is set, and orientation is applied through UtilHelper. A back
 * button injects a back key press. The version name comes from PackageManager for this package.
 * The build time from TalrevanClient gets a " D" suffix on debuggable builds.
 */
package com.talrevan;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends Activity {

    TextView versionText;
    TextView buildTimeText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, and its result tells whether the
        // custom title layout may be set afterwards.
        boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.about_activity);
        
        if ( customTitleSupported )
        {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.talrevan_titlebar);
        } 

        UtilHelper.setOrientation(this);
        
        Button backButton = (Button) findViewById(R.id.back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Simulate a back key press
				KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				// Sending both the ACTION_DOWN and the ACTION_UP event makes the injected key look
				// like one full press to the activity's normal back handling.
				dispatchKeyEvent(key);
				key = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
				dispatchKeyEvent(key);
			}
		});

        versionText = (TextView)findViewById(R.id.version);
        buildTimeText = (TextView)findViewById(R.id.buildtime);

        // Masks the FLAG_DEBUGGABLE bit; any nonzero result marks a debuggable build, which
        // appends " D" to the build time shown below.
        boolean bDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        try {
            // If the package lookup throws, the error is logged and the version label keeps
            // whatever text the layout gave it.
            versionText.setText( String.format(getString(R.string.version_info), getPackageManager().getPackageInfo(getPackageName(), 0).versionName ));
        }
        catch( PackageManager.NameNotFoundException e)
        {
            Log.e("Talrevan Client", "cannot get version name", e);
        }
        buildTimeText.setText( String.format(getString(R.string.build_time),TalrevanClient.instance().GetBuildTime() + ( bDebug?" D":"") ));
    }
}
