package com.belratix.dolphin.drive;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

/**
 * Test GL: draws nothing, reports the given version string and records each call as its name
 * followed by its arguments, a Buffer argument written as "@" and its position at the time of
 * the call.
 */
class RecordingGL {
	final List<String> calls = new ArrayList<String>();
	final GL11 gl;

	RecordingGL(final String version) {
		gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL11.class },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("glGetString")) {
							return version;
						}
						List<String> parts = new ArrayList<String>();
						parts.add(method.getName());
						for (Object arg : args == null ? new Object[0] : args) {
							parts.add(arg instanceof Buffer ? "@" + ((Buffer) arg).position() : String.valueOf(arg));
						}
						calls.add(String.join(" ", parts));
						Class<?> type = method.getReturnType();
						if (type == boolean.class) {
							return false;
						}
						return type.isPrimitive() && type != void.class ? 0 : null;
					}
				});
	}

	static String call(Object... parts) {
		List<String> s = new ArrayList<String>();
		for (Object p : parts) {
			s.add(String.valueOf(p));
		}
		return String.join(" ", s);
	}

	@Override
	public String toString() {
		return Arrays.toString(calls.toArray());
	}
}
