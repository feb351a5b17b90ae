/*
 * Collects float feature vectors grouped per image. A group is built by newMat, then addFeat for
 * each vector, then pushMat. getFeat(i) returns the i-th group, or null when i is past the end.
 */
package com.example.agin.facerecsdk;

import java.util.ArrayList;

public class FeatureResult {
    ArrayList<float[]> one_mat_feats = null;
    ArrayList<ArrayList<float[]>> feats = new ArrayList<ArrayList<float[]>>();

    public ArrayList<ArrayList<float[]>> getAllFeats() {
        return feats;
    }
    public ArrayList<float[]> getFeat(int index) {
        if (index < feats.size())
            return feats.get(index);
        return null;
    }
    /**
     * Needs newMat first, since one_mat_feats starts as null. Each vector is cloned, so later
     * changes to the caller's array do not reach the stored copy.
     */
    void addFeat(float[] f) {
        one_mat_feats.add(f.clone());
    }
    void newMat() {
        one_mat_feats = new ArrayList<float[]>();
    }
    void pushMat() {
        if (one_mat_feats != null) {
            feats.add(one_mat_feats);
        }
    }
}
