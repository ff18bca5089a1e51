// Stands in for Robolectric's stock shadow of android.app.TabActivity (a Robolectric host
// adjustment): the stock one fakes the tabs; this empty one lets the framework's own TabActivity run.
package com.talrevan.host;

import android.app.TabActivity;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class ShadowHostTabActivity extends ShadowActivity {
}
