// Stand-in part of the 3D scene library: the small vector helpers its camera and picking use.
package games.explor.android.scene.util;

/**
 * Operations on 3-float vectors.
 */
public final class Math3D {

    private Math3D() {
    }

    public static float[] sub(float[] a, float[] b) {
        return new float[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    public static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    public static float[] cross(float[] a, float[] b) {
        return new float[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    public static float[] normalize(float[] a) {
        float len = (float) Math.sqrt(dot(a, a));
        return len == 0 ? a.clone() : new float[]{a[0] / len, a[1] / len, a[2] / len};
    }

    /** Rotates v around the unit axis by the given degrees (Rodrigues' formula). */
    public static float[] rotate(float[] v, float[] axis, float degrees) {
        double rad = Math.toRadians(degrees);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        float[] c = cross(axis, v);
        float k = dot(axis, v) * (1 - cos);
        return new float[]{
                v[0] * cos + c[0] * sin + axis[0] * k,
                v[1] * cos + c[1] * sin + axis[1] * k,
                v[2] * cos + c[2] * sin + axis[2] * k};
    }
}
