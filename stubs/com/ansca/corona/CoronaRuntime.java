// Stand-in for the Corona runtime: owns the Lua state, loads plugins as Corona does, runs an app's
// main.lua and tells the runtime listeners when it exits.
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.util.HashMap;
import java.util.Map;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

public class CoronaRuntime {
	static final Map<LuaState, CoronaRuntime> RUNTIMES = new HashMap<>();
	private final LuaState L = new LuaState();

	public CoronaRuntime(CoronaActivity activity) {
		CoronaEnvironment.activity = activity;
		RUNTIMES.put(L, this);
		// require "plugin.X" creates plugin.X.LuaLoader and calls it with the module name.
		LuaTable searchers = (LuaTable) L.globals.get("package").get("searchers");
		searchers.insert(0, new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue name) {
				try {
					Class<?> loader = Class.forName(name.tojstring() + ".LuaLoader");
					return L.function((JavaFunction) loader.getDeclaredConstructor().newInstance());
				} catch (ReflectiveOperationException e) {
					return LuaValue.valueOf("\n\tno class '" + name + ".LuaLoader'");
				}
			}
		});
	}

	public LuaState getLuaState() {
		return L;
	}

	/** Runs a Lua file as an app's main.lua. */
	public void run(String file) {
		L.globals.loadfile(file).call();
	}

	public void exit() {
		for (CoronaRuntimeListener listener : CoronaEnvironment.LISTENERS) {
			listener.onExiting(this);
		}
		CoronaEnvironment.LISTENERS.clear();
	}
}
