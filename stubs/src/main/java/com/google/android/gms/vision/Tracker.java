// Stand-in for Google Play services' vision Tracker.
package com.google.android.gms.vision;

/**
 * Follows one detected item across frames; made per item by a {@link MultiProcessor.Factory}.
 */
public class Tracker<T> {

    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
