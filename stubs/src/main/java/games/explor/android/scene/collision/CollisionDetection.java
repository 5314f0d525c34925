// Stand-in for the 3D scene library's collision detection: ray picks against objects' boxes and triangles.
package games.explor.android.scene.collision;

import java.util.List;

import games.explor.android.scene.model.Object3DData;
import games.explor.android.scene.ui.ModelRenderer;
import games.explor.android.scene.util.Math3D;

/**
 * Casts the ray of a view point through the renderer's camera and finds the nearest hit.
 */
public final class CollisionDetection {
    private static final float EPSILON = 1e-6f;

    private CollisionDetection() {
    }

    /** The object whose world bounding box the ray enters first, or null. */
    public static Object3DData getBoxIntersection(List<Object3DData> objects, ModelRenderer renderer, float x, float y) {
        float[] ray = renderer.getRay(x, y);
        if (ray == null) return null;
        Object3DData nearest = null;
        float nearestT = Float.MAX_VALUE;
        for (Object3DData object : objects) {
            float[] box = object.getWorldBounds();
            if (box == null) continue;
            float t = boxIntersection(ray, box);
            if (t >= 0 && t < nearestT) {
                nearestT = t;
                nearest = object;
            }
        }
        return nearest;
    }

    /** The world point where the ray first meets a triangle of any object, or null. */
    public static float[] getTriangleIntersection2(List<Object3DData> objects, ModelRenderer renderer, float x, float y) {
        float[] ray = renderer.getRay(x, y);
        if (ray == null) return null;
        float[] origin = {ray[0], ray[1], ray[2]};
        float[] dir = {ray[3], ray[4], ray[5]};
        float nearestT = Float.MAX_VALUE;
        for (Object3DData object : objects) {
            float[] v = object.getWorldVertices();
            int[] triangles = object.getTriangles();
            int count = v.length / 3;
            for (int i = 0; i + 2 < triangles.length; i += 3) {
                int a = triangles[i], b = triangles[i + 1], c = triangles[i + 2];
                if (a < 0 || b < 0 || c < 0 || a >= count || b >= count || c >= count) continue;
                float t = triangleIntersection(origin, dir,
                        new float[]{v[3 * a], v[3 * a + 1], v[3 * a + 2]},
                        new float[]{v[3 * b], v[3 * b + 1], v[3 * b + 2]},
                        new float[]{v[3 * c], v[3 * c + 1], v[3 * c + 2]});
                if (t > EPSILON && t < nearestT) {
                    nearestT = t;
                }
            }
        }
        if (nearestT == Float.MAX_VALUE) return null;
        return new float[]{origin[0] + dir[0] * nearestT, origin[1] + dir[1] * nearestT, origin[2] + dir[2] * nearestT};
    }

    /** Slab test: the ray distance to the box, or -1 when missed (0 from inside). */
    private static float boxIntersection(float[] ray, float[] box) {
        float near = 0;
        float far = Float.MAX_VALUE;
        for (int k = 0; k < 3; k++) {
            float origin = ray[k];
            float dir = ray[k + 3];
            if (Math.abs(dir) < EPSILON) {
                if (origin < box[k] || origin > box[k + 3]) return -1;
                continue;
            }
            float t1 = (box[k] - origin) / dir;
            float t2 = (box[k + 3] - origin) / dir;
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
            if (near > far) return -1;
        }
        return near;
    }

    /** Möller–Trumbore: the ray distance to the triangle, or -1 when missed. */
    private static float triangleIntersection(float[] origin, float[] dir, float[] a, float[] b, float[] c) {
        float[] edge1 = Math3D.sub(b, a);
        float[] edge2 = Math3D.sub(c, a);
        float[] p = Math3D.cross(dir, edge2);
        float det = Math3D.dot(edge1, p);
        if (Math.abs(det) < EPSILON) return -1;
        float[] s = Math3D.sub(origin, a);
        float u = Math3D.dot(s, p) / det;
        if (u < 0 || u > 1) return -1;
        float[] q = Math3D.cross(s, edge1);
        float w = Math3D.dot(dir, q) / det;
        if (w < 0 || u + w > 1) return -1;
        return Math3D.dot(edge2, q) / det;
    }
}
