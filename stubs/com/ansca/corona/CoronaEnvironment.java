// Stand-in for the Corona runtime: the activity that the runtime runs in, and its runtime listeners.
package com.ansca.corona;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CoronaEnvironment {
	static CoronaActivity activity;
	static final List<CoronaRuntimeListener> LISTENERS = new ArrayList<>();

	public static Context getApplicationContext() {
		return activity.getApplicationContext();
	}

	public static CoronaActivity getCoronaActivity() {
		return activity;
	}

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		LISTENERS.add(listener);
	}
}
