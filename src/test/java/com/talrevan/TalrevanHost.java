package com.talrevan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** The system's part of a run, which Robolectric only records: starts the activities and services the
 *  app asks for, keeps the back stack, hands results back and runs the main looper. */
public class TalrevanHost {
	private static class Entry {
		final ActivityController<? extends Activity> controller;
		final Activity caller;
		final int requestCode;
		Entry(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
			this.controller = controller; this.caller = caller; this.requestCode = requestCode;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Entry> stack = new ArrayList<>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<Intent, Activity> requesters = new IdentityHashMap<>();
	private int startId;
	/** Requests for other apps (browser, chooser, camera, gallery, contact picker): kept; see answer(). */
	public final List<IntentForResult> outside = new ArrayList<>();

	private TalrevanHost() {
		// Robolectric does not record which tab's activity asks for a result: note it as it asks
		InstrumentationRegistry.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
			@Override
			public Instrumentation.ActivityResult onStartActivity(Intent intent) {
				for (StackTraceElement frame : Thread.currentThread().getStackTrace())
					if (frame.getMethodName().endsWith("startActivityFromChild") && top() instanceof ActivityGroup)
						requesters.put(intent, ((ActivityGroup) top()).getCurrentActivity());
				return null;
			}
		});
	}

	/** Starts the launcher activity, SplashScreen, and settles. */
	public static TalrevanHost launch() {
		TalrevanHost host = new TalrevanHost();
		host.startActivity(new Intent(Intent.ACTION_MAIN).setClass(host.app, SplashScreen.class), -1);
		// SplashScreen asks for TalrevanActivity from a background thread, then finishes
		for (int i = 0; i < 250 && !host.top().isFinishing(); i++) {
			try { Thread.sleep(20); } catch (InterruptedException e) { break; }
		}
		return host.settle();
	}

	/** Registers the account (e-mail username@mail.test) and signs it in from the launcher, as a user
	 *  would; the main screen is on top afterwards. */
	public static TalrevanHost signIn(String username, String password) {
		TalrevanNetwork.createAccount(username, username + "@mail.test", password);
		TalrevanHost host = launch();
		SigninActivity signin = (SigninActivity) host.top();
		((EditText) signin.findViewById(R.id.username)).setText(username);
		((EditText) signin.findViewById(R.id.password)).setText(password);
		signin.findViewById(R.id.signin).performClick();
		return host.settle();
	}

	/** Runs the main looper and carries out what the app asked for, until nothing is pending. */
	public TalrevanHost settle() {
		for (int step = 0; step < 500; step++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent service = shadowOf(app).getNextStartedService();
			IntentForResult started = service == null ? shadowOf(app).getNextStartedActivityForResult() : null;
			if (service != null) {
				startService(service);
			} else if (started != null) {
				shadowOf(app).getNextStartedActivity(); // the same request, in Robolectric's other list
				startActivity(started.intent, started.requestCode);
			} else if (!endFinished()) {
				return this;
			}
		}
		throw new IllegalStateException("the app keeps asking for more");
	}

	/** Answers a request made to another app with that app's result. */
	public TalrevanHost answer(IntentForResult request, int resultCode, Intent data) {
		shadowOf(requesters.remove(request.intent)).callOnActivityResult(request.requestCode, resultCode, data);
		return settle();
	}

	/** Ends the run as the system would: destroys the activities, top first, then the services. */
	public void end() {
		for (boolean top = true; !stack.isEmpty(); top = false) {
			ActivityController<? extends Activity> c = stack.remove(stack.size() - 1).controller;
			if (top) c.pause().stop(); // the others are stopped already
			c.destroy();
		}
		for (ServiceController<? extends Service> service : services.values()) service.destroy();
		services.clear();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity on top of the back stack, null when none is left. */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** What the top screen shows: texts, buttons and empty fields' [hints] in tree order (with the
	 *  current tab's activity for TalrevanActivity), then a showing dialog's. */
	@SuppressWarnings("deprecation")
	public String dump() {
		StringBuilder out = new StringBuilder();
		Activity top = top();
		texts(top.getWindow().getDecorView(), out);
		if (top instanceof ActivityGroup && ((ActivityGroup) top).getCurrentActivity() != null) {
			View tab = ((ActivityGroup) top).getCurrentActivity().getWindow().getDecorView();
			if (!tab.isAttachedToWindow()) texts(tab, out.append("Tab:\n")); // not already in the tree
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) texts(dialog.getWindow().getDecorView(), out.append("Dialog:\n"));
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof EditText) {
			EditText field = (EditText) view;
			line(out, field.length() > 0 ? field.getText() : field.getHint() == null ? null : "[" + field.getHint() + "]");
		} else if (view instanceof TextView) {
			line(out, ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		}
	}

	private static void line(StringBuilder out, CharSequence text) {
		if (text != null && text.toString().trim().length() > 0) out.append("  ").append(text).append('\n');
	}

	private Class<?> appClass(Intent intent) {
		ComponentName c = intent.getComponent();
		if (c == null || !c.getPackageName().equals(app.getPackageName())) return null;
		try {
			return Class.forName(c.getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		Class<? extends Service> cls = (Class<? extends Service>) appClass(intent);
		if (cls == null) { outside.add(new IntentForResult(intent, -1)); return; }
		ServiceController<? extends Service> service = services.get(cls);
		if (service == null) services.put(cls, service = Robolectric.buildService(cls, intent).create());
		service.withIntent(intent).startCommand(0, ++startId);
	}

	@SuppressWarnings("unchecked")
	private void startActivity(Intent intent, int requestCode) {
		Class<? extends Activity> cls = (Class<? extends Activity>) appClass(intent);
		Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null) requesters.putIfAbsent(intent, below.controller.get());
		Activity caller = requesters.get(intent);
		if (cls == null) { outside.add(new IntentForResult(intent, requestCode)); return; }
		requesters.remove(intent);
		Entry running = null;
		for (Entry e : stack) if (e.controller.get().getClass() == cls) running = e;
		if (running != null && (singleTask(intent) || (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0)) {
			if (running == below) {
				running.controller.pause().newIntent(intent).resume();
				return;
			}
			below.controller.pause();
			if (singleTask(intent)) { // singleTask clears what is above it
				while (stack.get(stack.size() - 1) != running) {
					Entry above = stack.remove(stack.size() - 1);
					if (above == below) above.controller.stop();
					above.controller.destroy();
				}
				below = null;
			}
			stack.remove(running);
			stack.add(running);
			running.controller.restart().newIntent(intent).resume();
			if (below != null) below.controller.stop();
			return;
		}
		if (below != null) below.controller.pause();
		ActivityController<? extends Activity> created = Robolectric.buildActivity(cls, intent).setup();
		if (below != null) below.controller.stop();
		stack.add(new Entry(created, caller, requestCode));
	}

	private boolean singleTask(Intent intent) {
		try {
			return app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Ends one finishing activity: its result goes to its caller and, if it was on top, the one below resumes. */
	private boolean endFinished() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry e = stack.get(i);
			Activity activity = e.controller.get();
			if (!activity.isFinishing()) continue;
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			Entry next = wasTop && !stack.isEmpty() ? stack.get(stack.size() - 1) : null;
			if (wasTop) e.controller.pause();
			if (next != null) next.controller.restart();
			if (e.requestCode >= 0 && e.caller != null && !e.caller.isDestroyed())
				shadowOf(e.caller).callOnActivityResult(e.requestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
			if (next != null) next.controller.resume();
			if (wasTop) e.controller.stop();
			e.controller.destroy();
			return true;
		}
		return false;
	}
}
