package com.talrevan;

import android.app.Application;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** What every test class shares: the engine stand-in starts empty, and the run started by a test ends with it. */
public abstract class TalrevanTestBase {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected TalrevanHost host;

	@Before
	public void resetNetwork() {
		TalrevanNetwork.reset();
	}

	@After
	public void endRun() {
		if (host != null) host.end();
	}
}
