// Stands in for Robolectric's stock shadow of android.widget.TabHost (a Robolectric host
// adjustment): the stock one keeps tabs to itself; this empty one lets the framework's TabHost
// fill the TabWidget and create each tab's child activity.
package com.talrevan.host;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowHostTabHost extends ShadowViewGroup {
}
