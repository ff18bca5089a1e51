/*
 * Drives the My Info tab, the About screen and the account web page in a session signed in through
 * TalrevanHost.signIn. The long test edits the header fields, picks a presence and picture actions
 * from the context menu, and then clicks list rows 1 to 3. Requests to other apps, such as the
 * gallery, camera, chooser and browser, have no component in this app, so TalrevanHost keeps them
 * in outside. host.answer then returns each result to the activity that asked for it. Every action
 * is followed by settle, so that queued starts, finishes and looper work run before anything is
 * asserted.
 */
package com.talrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

/** My Info tab, About and the account page. */
@RunWith(RobolectricTestRunner.class)
public class MyInfoTest extends TalrevanTestBase {

	@Before
	public void setUp() {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing picture file decodes to nothing, as on a device
	}

	@Test
	public void myInfoSendsNameStatusPresenceSetsPictureShowsBalanceAndOpensRows() throws Exception {
		host = TalrevanHost.signIn("alice", "secret1");
		TalrevanClient client = TalrevanClient.instance();
		((RadioButton) main().findViewById(R.id.main_tab_myinfo)).setChecked(true);
		host.settle();
		MyInfoActivity me = MyInfoActivity.instance();
		ListView list = me.getListView();
		View header = list.getAdapter().getView(0, null, list);
		EditText nickname = header.findViewById(R.id.contact_name);
		assertEquals("alice", nickname.getText().toString());
		nickname.setText("Alice A");
		// The DONE editor action commits each field. The client's values are read only after
		// settle.
		nickname.onEditorAction(EditorInfo.IME_ACTION_DONE);
		EditText status = header.findViewById(R.id.status_message);
		status.setText("At work");
		status.onEditorAction(EditorInfo.IME_ACTION_DONE);
		host.settle();
		assertEquals("Alice A", client.GetNickname());
		assertEquals("At work", client.GetStatusMessage());

		// The context-menu handler is called directly with an item that carries only the menu id.
		me.onContextItemSelected(new RoboMenuItem(R.id.menu_presence_away));
		host.settle();
		assertEquals(ContactItemData.PRESENCE_AWAY, client.GetPresence());
		assertEquals("Away", ((TextView) header.findViewById(R.id.presence_name)).getText().toString());
		// The presence also shows in the service's foreground notification, as both its text and
		// its small icon.
		Notification ongoing = shadowOf(TalrevanService.instance()).getLastForegroundNotification();
		assertEquals("Away", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.status_away, ongoing.getSmallIcon().getResId());

		ImageView avatar = header.findViewById(R.id.avatar_image);
		// res reports the resource id the drawable was built from, which is the default avatar
		// here.
		assertEquals(R.drawable.avatar, res(avatar));
		me.onContextItemSelected(new RoboMenuItem(R.id.menu_choosefromgallery));
		host.settle();
		// The gallery pick is the newest outside request because its intent names no app class.
		IntentForResult gallery = last(host.outside);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		assertEquals("image/*", gallery.intent.getType());
		// A real 200 x 200 PNG is written so the picked URI decodes. With invalid image data
		// disallowed, a missing file would decode to nothing.
		File picture = new File(app.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		host.answer(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertEquals(96, width(avatar)); // scaled to fit 96 x 96

		me.onContextItemSelected(new RoboMenuItem(R.id.menu_clearpicture));
		host.settle();
		assertEquals(R.drawable.avatar, res(avatar));

		// Granting CAMERA and registering one activity that resolves ACTION_IMAGE_CAPTURE lets the
		// take-picture action find a camera app.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		me.onContextItemSelected(new RoboMenuItem(R.id.menu_takepicture));
		host.settle();
		IntentForResult capture = last(host.outside);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The camera returns its bitmap in the "data" extra. At 64 pixels, which is below 96, the
		// width stays 64, so smaller pictures are not scaled up.
		host.answer(capture, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
		assertEquals(64, width(avatar));

		// Row 1 is the credit row. A new account shows $ 0.00, and both this row's badge and the
		// main screen's My Info badge are visible.
		View credit = list.getAdapter().getView(1, null, list);
		assertEquals("$ 0.00", ((TextView) credit.findViewById(R.id.myinfo_cell_balance)).getText().toString());
		assertEquals(View.VISIBLE, credit.findViewById(R.id.new_event_count).getVisibility());
		assertEquals(View.VISIBLE, main().findViewById(R.id.myinfo_new_message).getVisibility());

		list.performItemClick(credit, 1, list.getItemIdAtPosition(1));
		host.settle();
		assertTrue(host.top() instanceof WebViewActivity);
		// Clicking the Close button finishes the web page, and settle then removes it from the
		// stack.
		host.top().findViewById(R.id.action).performClick(); // Close
		host.settle();
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, list.getItemIdAtPosition(2));
		host.settle();
		Intent share = last(host.outside).intent;
		// Row 2 shares through a chooser whose EXTRA_INTENT is an ACTION_SEND intent.
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, list.getItemIdAtPosition(3));
		host.settle();
		assertTrue(host.top() instanceof AboutActivity);
	}

	@Test
	public void aboutShowsVersionAndEngineBuildTime() {
		host = TalrevanHost.signIn("alice", "secret1");
		// About is reached from the main activity's options menu.
		shadowOf((Activity) main()).clickMenuItem(R.id.menu_about);
		host.settle();
		Activity about = host.top();
		assertEquals("Version 1.0.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
		assertEquals("Build time: " + TalrevanClient.instance().GetBuildTime(),
				((TextView) about.findViewById(R.id.buildtime)).getText().toString());
	}

	// Reached here from the top-up offer of a call refused for want of credit.
	@Test
	public void accountPageLoadsTheLoginUrlWithThePasswordChecksum() throws Exception {
		host = TalrevanHost.signIn("alice", "secret1");
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// RECORD_AUDIO is granted so the dial goes ahead. The new account has no credit, so the
		// call is refused and the top-up offer appears.
		TalrevanClient.instance().DialNumber("+15551234567", "Ann");
		host.settle();
		AlertDialog topUp = ShadowAlertDialog.getLatestAlertDialog();
		topUp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		WebView page = host.top().findViewById(R.id.webview);
		// BigInteger(1, ...) reads the digest as a positive number, and %032x keeps leading zeros.
		// A digest that starts with byte 0x0a gives "0a…", not "a…".
		String md5 = String.format("%032x", new BigInteger(1,
				MessageDigest.getInstance("MD5").digest("secret1".getBytes(StandardCharsets.UTF_8))));
		assertEquals("https://localhost/account/im_login.aspx?user_id=alice&checksum=" + md5,
				shadowOf(page).getLastLoadedUrl());
	}

	private TalrevanActivity main() {
		return TalrevanActivity.instance();
	}

	private static int res(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/**
	 * This works only after a bitmap has been set on the view, because it casts to BitmapDrawable.
	 */
	private static int width(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
	}

	/**
	 * This returns the newest request and throws if none was made.
	 */
	private static IntentForResult last(List<IntentForResult> requests) {
		return requests.get(requests.size() - 1);
	}
}
