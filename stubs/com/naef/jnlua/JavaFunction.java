// Stand-in for the Corona runtime's Lua bridge (JNLua): a Java function callable from Lua.
package com.naef.jnlua;

public interface JavaFunction {
	int invoke(LuaState L);
}
