// Stand-in for the 360° renderer's pick ray.
package net.melvirix.android.oculus.models;

/**
 * A pick ray from the eye; its direction is a unit vector pointing from the touched point of the
 * sphere back towards the eye.
 */
public class OCRay {
    private final OCPosition mDir;

    public OCRay(float dx, float dy, float dz) {
        mDir = OCPosition.newInstance().setX(dx).setY(dy).setZ(dz);
    }

    public OCPosition getDir() {
        return mDir;
    }
}
