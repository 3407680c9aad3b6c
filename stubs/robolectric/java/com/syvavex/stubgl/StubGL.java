package com.syvavex.stubgl;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the OpenGL ES 1.1 renderer under Robolectric: a GL10 (and GL11, as Android's is)
 * that draws nothing. glGenTextures hands out fresh texture ids, glGetError reports no error,
 * glGetIntegerv and glGetString answer plain values; every other call does nothing.
 */
public final class StubGL {
	private static final int MAX_TEXTURE_SIZE = 4096;

	private StubGL() {
	}

	public static GL10 create() {
		final int[] nextTexture = {1};
		return (GL10) Proxy.newProxyInstance(StubGL.class.getClassLoader(), new Class<?>[] {GL10.class, GL11.class}, (proxy, method, args) -> {
			switch (method.getName()) {
			case "glGenTextures":
				for (int i = 0; i < (Integer) args[0]; i++)
					put(args, i, nextTexture[0]++);
				return null;
			case "glGetIntegerv":
				// Other queries read 0 here, not GL's real state.
				put(args, 0, (Integer) args[0] == GL10.GL_MAX_TEXTURE_SIZE ? MAX_TEXTURE_SIZE : 0);
				return null;
			case "glGetString":
				int name = (Integer) args[0];
				return name == GL10.GL_VERSION ? "OpenGL ES-CM 1.1" : name == GL10.GL_EXTENSIONS ? "" : "StubGL";
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			case "toString":
				return "StubGL";
			default:
				Class<?> type = method.getReturnType();
				if (type == boolean.class)
					return false;
				if (type == int.class)
					return 0;
				return type == float.class ? (Object) 0f : null;
			}
		});
	}

	/**
	 * Writes value at index i of the output argument: (.., int[] params, int offset) or (.., IntBuffer).
	 */
	private static void put(Object[] args, int i, int value) {
		if (args[1] instanceof int[])
			((int[]) args[1])[(Integer) args[2] + i] = value;
		else
			((IntBuffer) args[1]).put(((IntBuffer) args[1]).position() + i, value);
	}
}
