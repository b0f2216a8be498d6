// Stand-in for the Corona runtime: queues tasks to run later on the runtime's thread, here the main looper.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
	private final CoronaRuntime runtime;

	public CoronaRuntimeTaskDispatcher(LuaState L) {
		runtime = CoronaRuntime.RUNTIMES.get(L);
	}

	public void send(CoronaRuntimeTask task) {
		new Handler(Looper.getMainLooper()).post(() -> task.executeUsing(runtime));
	}
}
