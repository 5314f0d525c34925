// Stand-in for Google Play services' vision Detector: runs detection on frames and hands the
// results to a Processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Finds items of type T in frames. {@link #receiveFrame} detects and passes the result, keyed by
 * item id, to the processor set with {@link #setProcessor}.
 */
public abstract class Detector<T> {

    private final Object mProcessorLock = new Object();
    private Processor<T> mProcessor;

    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        return true;
    }

    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        Detections<T> detections = new Detections<>(items, frame.getMetadata(), isOperational());
        synchronized (mProcessorLock) {
            if (mProcessor == null) {
                throw new IllegalStateException("Detector processor must first be set with setProcessor in order to receive detection results.");
            }
            mProcessor.receiveDetections(detections);
        }
    }

    public void setProcessor(Processor<T> processor) {
        synchronized (mProcessorLock) {
            if (mProcessor != null) {
                mProcessor.release();
            }
            mProcessor = processor;
        }
    }

    public void release() {
        synchronized (mProcessorLock) {
            if (mProcessor != null) {
                mProcessor.release();
                mProcessor = null;
            }
        }
    }

    /**
     * Receives the items detected in each frame.
     */
    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    /**
     * The items found in one frame, keyed by id.
     */
    public static class Detections<T> {

        private final SparseArray<T> mItems;
        private final Frame.Metadata mFrameMetadata;
        private final boolean mOperational;

        public Detections(SparseArray<T> items, Frame.Metadata frameMetadata, boolean operational) {
            mItems = items;
            mFrameMetadata = frameMetadata;
            mOperational = operational;
        }

        public SparseArray<T> getDetectedItems() {
            return mItems;
        }

        public Frame.Metadata getFrameMetadata() {
            return mFrameMetadata;
        }

        public boolean detectorIsOperational() {
            return mOperational;
        }
    }
}
