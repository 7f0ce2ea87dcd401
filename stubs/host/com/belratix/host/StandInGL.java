package com.belratix.host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL10Ext;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * Host stand-in (not part of the game): the GL object of one stand-in GL context. It draws nothing,
 * but answers what a program asks of an OpenGL ES 1.1 context: fresh texture and buffer names
 * (glIsTexture / glIsBuffer true until deleted), the model-view, projection and texture matrices
 * and the viewport as set by the matrix and viewport calls, and a GL 1.1 version string. Every
 * other call does nothing and returns 0 / false / null. Safe to call from any thread.
 */
public final class StandInGL implements InvocationHandler {
    private static final int GL_MATRIX_MODE = 0x0BA0;
    private static final int GL_VIEWPORT = 0x0BA2;
    private static final int GL_MAX_TEXTURE_SIZE = 0x0D33;
    private static final int GL_MODELVIEW_MATRIX = 0x0BA6;
    private static final int GL_PROJECTION_MATRIX = 0x0BA7;
    private static final int GL_TEXTURE_MATRIX = 0x0BA8;

    private int nextName = 1;
    private final Set<Integer> textures = new HashSet<Integer>();
    private final Set<Integer> buffers = new HashSet<Integer>();
    private final int[] viewport = new int[4];
    private int matrixMode = GL10.GL_MODELVIEW;
    private final ArrayDeque<float[]> modelView = stack();
    private final ArrayDeque<float[]> projection = stack();
    private final ArrayDeque<float[]> texture = stack();

    private StandInGL() {
    }

    /** A new context's GL object: implements GL10, GL10Ext, GL11, GL11Ext and GL11ExtensionPack. */
    public static GL10 create() {
        return (GL10) Proxy.newProxyInstance(StandInGL.class.getClassLoader(),
                new Class<?>[] {GL.class, GL10.class, GL10Ext.class, GL11.class, GL11Ext.class, GL11ExtensionPack.class},
                new StandInGL());
    }

    private static ArrayDeque<float[]> stack() {
        ArrayDeque<float[]> s = new ArrayDeque<float[]>();
        s.push(identity());
        return s;
    }

    private static float[] identity() {
        float[] m = new float[16];
        m[0] = m[5] = m[10] = m[15] = 1;
        return m;
    }

    public synchronized Object invoke(Object proxy, Method method, Object[] a) {
        String name = method.getName();
        switch (name) {
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == a[0];
            case "toString":
                return "StandInGL@" + Integer.toHexString(System.identityHashCode(proxy));
            case "glGetString":
                switch ((Integer) a[0]) {
                    case GL10.GL_VERSION: return "OpenGL ES-CM 1.1";
                    case GL10.GL_VENDOR: return "host";
                    case GL10.GL_RENDERER: return "stand-in (draws nothing)";
                    case GL10.GL_EXTENSIONS: return "";
                    default: return null;
                }
            case "glGenTextures":
            case "glGenBuffers":
                genNames(name.equals("glGenTextures") ? textures : buffers, a);
                return null;
            case "glDeleteTextures":
            case "glDeleteBuffers":
                deleteNames(name.equals("glDeleteTextures") ? textures : buffers, a);
                return null;
            case "glIsTexture":
                return textures.contains(a[0]);
            case "glIsBuffer":
                return buffers.contains(a[0]);
            case "glViewport":
                for (int i = 0; i < 4; i++) viewport[i] = (Integer) a[i];
                return null;
            case "glMatrixMode":
                matrixMode = (Integer) a[0];
                return null;
            case "glPushMatrix":
                current().push(current().peek().clone());
                return null;
            case "glPopMatrix":
                if (current().size() > 1) current().pop();
                return null;
            case "glLoadIdentity":
                current().pop();
                current().push(identity());
                return null;
            case "glLoadMatrixf":
            case "glLoadMatrixx":
                current().pop();
                current().push(matrixArg(a));
                return null;
            case "glMultMatrixf":
            case "glMultMatrixx":
                multiply(matrixArg(a));
                return null;
            case "glTranslatef":
            case "glTranslatex":
                multiply(translation(num(a[0]), num(a[1]), num(a[2])));
                return null;
            case "glScalef":
            case "glScalex":
                multiply(scaling(num(a[0]), num(a[1]), num(a[2])));
                return null;
            case "glRotatef":
            case "glRotatex":
                multiply(rotation(num(a[0]), num(a[1]), num(a[2]), num(a[3])));
                return null;
            case "glFrustumf":
            case "glFrustumx":
                multiply(frustum(num(a[0]), num(a[1]), num(a[2]), num(a[3]), num(a[4]), num(a[5])));
                return null;
            case "glOrthof":
            case "glOrthox":
                multiply(ortho(num(a[0]), num(a[1]), num(a[2]), num(a[3]), num(a[4]), num(a[5])));
                return null;
            case "glGetFloatv":
                float[] f = floats((Integer) a[0]);
                if (f != null) putFloats(f, a);
                return null;
            case "glGetIntegerv":
                int[] n = ints((Integer) a[0]);
                if (n != null) putInts(n, a);
                return null;
            default:
                return zero(method.getReturnType());
        }
    }

    private ArrayDeque<float[]> current() {
        if (matrixMode == GL10.GL_PROJECTION) return projection;
        if (matrixMode == GL10.GL_TEXTURE) return texture;
        return modelView;
    }

    private float[] floats(int pname) {
        switch (pname) {
            case GL_MODELVIEW_MATRIX: return modelView.peek().clone();
            case GL_PROJECTION_MATRIX: return projection.peek().clone();
            case GL_TEXTURE_MATRIX: return texture.peek().clone();
            case GL_VIEWPORT: return new float[] {viewport[0], viewport[1], viewport[2], viewport[3]};
            default: return null;
        }
    }

    private int[] ints(int pname) {
        switch (pname) {
            case GL_VIEWPORT: return viewport.clone();
            case GL_MATRIX_MODE: return new int[] {matrixMode};
            case GL_MAX_TEXTURE_SIZE: return new int[] {2048};
            default: return null;
        }
    }

    // Fixed-point (16.16) arguments of the ...x calls become floats.
    private static float num(Object o) {
        return o instanceof Integer ? (Integer) o / 65536f : (Float) o;
    }

    /** The matrix argument of glLoadMatrix / glMultMatrix: (float[]|int[], offset) or a buffer. */
    private static float[] matrixArg(Object[] a) {
        float[] m = new float[16];
        for (int i = 0; i < 16; i++) {
            if (a[0] instanceof float[]) m[i] = ((float[]) a[0])[(Integer) a[1] + i];
            else if (a[0] instanceof int[]) m[i] = ((int[]) a[0])[(Integer) a[1] + i] / 65536f;
            else if (a[0] instanceof FloatBuffer) m[i] = ((FloatBuffer) a[0]).get(((FloatBuffer) a[0]).position() + i);
            else m[i] = ((IntBuffer) a[0]).get(((IntBuffer) a[0]).position() + i) / 65536f;
        }
        return m;
    }

    /** Writes values the way GL does: from the array offset, or from the buffer's position. */
    private static void putFloats(float[] v, Object[] a) {
        if (a[1] instanceof float[]) System.arraycopy(v, 0, a[1], (Integer) a[2], v.length);
        else for (int i = 0; i < v.length; i++) ((FloatBuffer) a[1]).put(((FloatBuffer) a[1]).position() + i, v[i]);
    }

    private static void putInts(int[] v, Object[] a) {
        if (a[1] instanceof int[]) System.arraycopy(v, 0, a[1], (Integer) a[2], v.length);
        else for (int i = 0; i < v.length; i++) ((IntBuffer) a[1]).put(((IntBuffer) a[1]).position() + i, v[i]);
    }

    /** glGen*(n, int[] names, offset) or glGen*(n, IntBuffer names). */
    private void genNames(Set<Integer> live, Object[] a) {
        int count = (Integer) a[0];
        for (int i = 0; i < count; i++) {
            int name = nextName++;
            live.add(name);
            if (a[1] instanceof int[]) ((int[]) a[1])[(Integer) a[2] + i] = name;
            else ((IntBuffer) a[1]).put(((IntBuffer) a[1]).position() + i, name);
        }
    }

    private static void deleteNames(Set<Integer> live, Object[] a) {
        int count = (Integer) a[0];
        for (int i = 0; i < count; i++) {
            if (a[1] instanceof int[]) live.remove(((int[]) a[1])[(Integer) a[2] + i]);
            else live.remove(((IntBuffer) a[1]).get(((IntBuffer) a[1]).position() + i));
        }
    }

    private static Object zero(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        if (type == long.class) return 0L;
        return null;
    }

    // Matrices are column-major, as GL keeps them; each call multiplies the current one on the right.
    private void multiply(float[] m) {
        float[] c = current().pop();
        float[] r = new float[16];
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                float s = 0;
                for (int k = 0; k < 4; k++) s += c[k * 4 + row] * m[col * 4 + k];
                r[col * 4 + row] = s;
            }
        }
        current().push(r);
    }

    private static float[] translation(float x, float y, float z) {
        float[] m = identity();
        m[12] = x;
        m[13] = y;
        m[14] = z;
        return m;
    }

    private static float[] scaling(float x, float y, float z) {
        float[] m = identity();
        m[0] = x;
        m[5] = y;
        m[10] = z;
        return m;
    }

    private static float[] rotation(float degrees, float x, float y, float z) {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        float[] m = identity();
        if (len == 0) return m;
        x /= len;
        y /= len;
        z /= len;
        float c = (float) Math.cos(Math.toRadians(degrees));
        float s = (float) Math.sin(Math.toRadians(degrees));
        float t = 1 - c;
        m[0] = x * x * t + c;     m[4] = x * y * t - z * s; m[8] = x * z * t + y * s;
        m[1] = y * x * t + z * s; m[5] = y * y * t + c;     m[9] = y * z * t - x * s;
        m[2] = x * z * t - y * s; m[6] = y * z * t + x * s; m[10] = z * z * t + c;
        return m;
    }

    private static float[] frustum(float l, float r, float b, float t, float n, float f) {
        float[] m = new float[16];
        m[0] = 2 * n / (r - l);
        m[5] = 2 * n / (t - b);
        m[8] = (r + l) / (r - l);
        m[9] = (t + b) / (t - b);
        m[10] = -(f + n) / (f - n);
        m[11] = -1;
        m[14] = -2 * f * n / (f - n);
        return m;
    }

    private static float[] ortho(float l, float r, float b, float t, float n, float f) {
        float[] m = identity();
        m[0] = 2 / (r - l);
        m[5] = 2 / (t - b);
        m[10] = -2 / (f - n);
        m[12] = -(r + l) / (r - l);
        m[13] = -(t + b) / (t - b);
        m[14] = -(f + n) / (f - n);
        return m;
    }
}
