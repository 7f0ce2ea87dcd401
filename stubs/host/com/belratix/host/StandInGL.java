package com.belratix.host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL10Ext;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * Host stand-in (not part of the game): the GL object of one stand-in GL context. It draws nothing,
 * but answers what a program asks of an OpenGL ES 1.x context: fresh texture and buffer names
 * (glIsTexture true until the texture is deleted) and a GL version string. It reports version 1.0,
 * which cannot report its matrices, so the engine keeps them in software (GLWrapper.isOpenGL10,
 * TrackingGL). Every other call does nothing and returns 0 / false / null. Safe to call from any
 * thread.
 */
public final class StandInGL implements InvocationHandler {
    private int nextName = 1;
    private final Set<Integer> textures = new HashSet<Integer>();

    private StandInGL() {
    }

    /** A new context's GL object: implements GL10, GL10Ext, GL11, GL11Ext and GL11ExtensionPack. */
    public static GL10 create() {
        return (GL10) Proxy.newProxyInstance(StandInGL.class.getClassLoader(),
                new Class<?>[] {GL.class, GL10.class, GL10Ext.class, GL11.class, GL11Ext.class, GL11ExtensionPack.class},
                new StandInGL());
    }

    public synchronized Object invoke(Object proxy, Method method, Object[] a) {
        switch (method.getName()) {
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == a[0];
            case "toString":
                return "StandInGL@" + Integer.toHexString(System.identityHashCode(proxy));
            case "glGetString":
                switch ((Integer) a[0]) {
                    case GL10.GL_VERSION: return "OpenGL ES-CM 1.0";
                    case GL10.GL_VENDOR: return "host";
                    case GL10.GL_RENDERER: return "stand-in (draws nothing)";
                    case GL10.GL_EXTENSIONS: return "";
                    default: return null;
                }
            case "glGenTextures":
                textures.addAll(genNames(a));
                return null;
            case "glGenBuffers":
                genNames(a);
                return null;
            case "glDeleteTextures":
                deleteTextures(a);
                return null;
            case "glIsTexture":
                return textures.contains(a[0]);
            default:
                return zero(method.getReturnType());
        }
    }

    /** glGen*(n, int[] names, offset) or glGen*(n, IntBuffer names); returns the new names. */
    private List<Integer> genNames(Object[] a) {
        List<Integer> names = new ArrayList<Integer>();
        int count = (Integer) a[0];
        for (int i = 0; i < count; i++) {
            int name = nextName++;
            names.add(name);
            if (a[1] instanceof int[]) ((int[]) a[1])[(Integer) a[2] + i] = name;
            else ((IntBuffer) a[1]).put(((IntBuffer) a[1]).position() + i, name);
        }
        return names;
    }

    private void deleteTextures(Object[] a) {
        int count = (Integer) a[0];
        for (int i = 0; i < count; i++) {
            if (a[1] instanceof int[]) textures.remove(((int[]) a[1])[(Integer) a[2] + i]);
            else textures.remove(((IntBuffer) a[1]).get(((IntBuffer) a[1]).position() + i));
        }
    }

    private static Object zero(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        if (type == long.class) return 0L;
        return null;
    }
}
