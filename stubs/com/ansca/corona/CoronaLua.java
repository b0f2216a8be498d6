// Stand-in for the Corona runtime: its Lua helpers for listener references and events.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

import java.util.HashMap;
import java.util.Map;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

public class CoronaLua {
	public static final int REFNIL = -1;
	private static final Map<Integer, LuaValue> REFS = new HashMap<>();
	private static int lastRef;

	/** A function, or a table with a function field named eventName. */
	public static boolean isListener(LuaState L, int index, String eventName) {
		LuaValue v = L.get(index);
		return v.isfunction() || v.istable() && v.get(eventName).isfunction();
	}

	public static int newRef(LuaState L, int index) {
		// References are kept in a Java map here, numbered from 1, rather than in the Lua registry
		// as CoronaLua's newRef does.
		REFS.put(++lastRef, L.get(index));
		return lastRef;
	}

	public static void deleteRef(LuaState L, int ref) {
		REFS.remove(ref);
	}

	public static void newEvent(LuaState L, String name) {
		LuaTable event = new LuaTable();
		event.set("name", name);
		L.push(event);
	}

	/** Pops the event and calls the listener of ref with it, leaving nresults results. */
	public static void dispatchEvent(LuaState L, int ref, int nresults) {
		LuaValue event = L.pop();
		LuaValue listener = REFS.getOrDefault(ref, LuaValue.NIL);
		Varargs results = listener.istable()
				? listener.get(event.get("name")).invoke(listener, event)
				: listener.invoke(event);
		for (int i = 1; i <= nresults; i++) {
			L.push(results.arg(i));
		}
	}
}
