// Stands in for android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority's
// isSdkSandboxActivityIntent (a Robolectric host adjustment): the real one dereferences the system
// context, which Robolectric leaves null, when LocalActivityManager starts a tab's activity.
// No intent of this app is for the SDK sandbox.
package com.talrevan.host;

import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(
		className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
		isInAndroidSdk = false,
		minSdk = 34)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
