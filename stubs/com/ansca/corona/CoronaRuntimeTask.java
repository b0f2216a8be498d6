// Stand-in for the Corona runtime: a task run on the runtime's thread.
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
