// Stands in for Robolectric's stock shadow of android.app.ActivityGroup (a Robolectric host
// adjustment): this empty one lets the framework's own ActivityGroup and LocalActivityManager run.
package com.talrevan.host;

import android.app.ActivityGroup;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@SuppressWarnings("deprecation")
@Implements(ActivityGroup.class)
public class ShadowHostActivityGroup extends ShadowActivity {
}
