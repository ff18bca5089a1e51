package com.talrevan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as its launcher would, under Robolectric, and prints the screen it reaches:
 *  mvn -B test -Dtest=TalrevanLauncher */
@RunWith(RobolectricTestRunner.class)
public class TalrevanLauncher {
	@Test
	public void start() {
		TalrevanHost host = TalrevanHost.launch();
		System.out.println("Screen: " + host.top().getClass().getSimpleName());
		System.out.print(host.dump());
		host.end();
	}
}
