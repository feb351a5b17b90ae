/*
 * Carries one image's detection output: face rectangles and points added through the
 * package-private add methods, plus a native matrix pointer. The pointer is released by
 * freePointer or, if it is still nonzero, by finalize at garbage collection.
 */
package com.example.agin.facerecsdk;

import android.util.Log;

import java.util.ArrayList;

public class DetectResult {
    public static native void mat_pointer_free_jni(long pointer);

    public DetectResult() {
        rects = new ArrayList<FaceRect_t>();
        points = new ArrayList<FacePoint_t>();
    }

    protected void finalize() {
        if (matPointer != 0) {
            mat_pointer_free_jni(matPointer);
        }
    }

    public ArrayList<FaceRect_t> rects = null;
    public ArrayList<FacePoint_t> points = null;
    /**
     * Zero means there is nothing to free. freePointer resets it to zero so finalize never frees
     * the same pointer twice.
     */
    public long matPointer = 0;

    void addRect(FaceRect_t rect) {
        rects.add(rect);
    }

    void addPoint(FacePoint_t point) {
        points.add(point);
    }

    void setMatPointer(long pointer) {
        matPointer = pointer;
    }

    public FaceRect_t getRect(int index) {
        return rects.get(index);
    }

    public FacePoint_t getPoint(int index) {
        return points.get(index);
    }

    public ArrayList<FaceRect_t> getRects() {
        return rects;
    }

    public ArrayList<FacePoint_t> getPoints() {
        return points;
    }

    public void freePointer() {
        if (matPointer != 0) {
            Log.e("DetectResult", "free mat pointer(" + matPointer + ")");
            mat_pointer_free_jni(matPointer);
            matPointer = 0;
        }
    }

    /**
     * Counts rectangles only and does not look at points.
     */
    public int size() {
        return rects.size();
    }

    public boolean empty() {
        return rects.size() == 0;
    }
}
