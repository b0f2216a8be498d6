// Stand-in for the Corona runtime's Lua bridge (JNLua): a Java function registered under its name.
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
	String getName();
}
