// Stand-in for the Corona runtime's Lua bridge (JNLua): a value stack over a real Lua interpreter
// (LuaJ). Each call from Lua into a Java function gets its own frame, arguments at 1..n.
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
	public final Globals globals = JsePlatform.standardGlobals();
	private List<LuaValue> stack = new ArrayList<>();

	/** The value at index: 1..n from the bottom of the frame, -1 the top; none is nil. */
	public LuaValue get(int index) {
		int i = index > 0 ? index - 1 : stack.size() + index;
		return i >= 0 && i < stack.size() ? stack.get(i) : LuaValue.NIL;
	}

	public void push(LuaValue value) {
		stack.add(value);
	}

	/**
	 * Returns the value it removes, unlike JNLua, whose pop takes a count and returns nothing.
	 */
	public LuaValue pop() {
		return stack.remove(stack.size() - 1);
	}

	/** f as a Lua function: its own frame, and the count it returns taken off the top as results. */
	public LuaFunction function(JavaFunction f) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				List<LuaValue> caller = stack;
				stack = new ArrayList<>();
				for (int i = 1; i <= args.narg(); i++) {
					push(args.arg(i));
				}
				try {
					int n = f.invoke(LuaState.this);
					return LuaValue.varargsOf(stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[n]));
				} finally {
					stack = caller;
				}
			}
		};
	}

	public String toString(int index) {
		return isString(index) ? get(index).tojstring() : null;
	}

	public boolean isString(int index) {
		return get(index).isstring();
	}

	public boolean isBoolean(int index) {
		return get(index).isboolean();
	}

	public boolean checkBoolean(int index) {
		return get(index).checkboolean();
	}

	public boolean isNumber(int index) {
		return get(index).isnumber();
	}

	public double toNumber(int index) {
		return get(index).tonumber().todouble();
	}

	public void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}

	public void pushString(String s) {
		push(LuaValue.valueOf(s));
	}

	public void pushNumber(double n) {
		push(LuaValue.valueOf(n));
	}

	/** Pops the value on top into the table at index under key. */
	public void setField(int index, String key) {
		LuaValue table = get(index);
		table.set(key, pop());
	}

	/** Leaves a table of the functions, each under its name, on the stack. */
	public void register(String name, NamedJavaFunction[] functions) {
		LuaTable library = new LuaTable();
		for (NamedJavaFunction f : functions) {
			library.set(f.getName(), function(f));
		}
		push(library);
	}
}
