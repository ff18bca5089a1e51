// Stands in for Robolectric's stock shadow of android.widget.TabHost.TabSpec (a Robolectric host
// adjustment): this empty one lets the framework's TabSpec keep its indicator and content.
package com.talrevan.host;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class ShadowHostTabSpec {
}
