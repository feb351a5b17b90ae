/*
 * Decides whether the largest faces in two image files match by comparing a verifier score with a
 * threshold. It runs the detector on each file, picks the largest face by area in each, and
 * extracts features for both in one batch. It then scores the chosen pair with verifyFeature2 and
 * returns true when the score reaches the threshold. Handlers are either created here and later
 * released by destroy, or borrowed from the caller and left alone.
 */
package com.example.agin.facerecsdk;

import java.util.ArrayList;

public class LivenessDetection {
    private DetectHandler detector;
    private VerifyHandler verifier;
    /**
     * True only when this object created the handlers, so destroy releases only the handlers it
     * owns.
     */
    private boolean need_free;
    /**
     * Defaults to 0.8. A score equal to the threshold passes, so 0.8 is accepted and 0.79 is
     * rejected.
     */
    private float threshold;

    public LivenessDetection(String detect_model, String verify_model){
        detector = (DetectHandler) HandlerFactory.createDetector(detect_model);
        detector.initial();
        verifier = (VerifyHandler) HandlerFactory.createVerify(verify_model);
        verifier.initial();
        need_free = true;
        threshold = 0.8f;
    }

    /**
     * Borrowed handlers are not initialized here; the caller must have called initial on them.
     */
    public LivenessDetection(DetectHandler detector, VerifyHandler verifier){
        this.detector = detector;
        this.verifier = verifier;
        need_free = false;
        threshold = 0.8f;
    }

    public void destroy() {
        if (need_free) {
            detector.destroy();
            verifier.destroy();
        }
    }

    public void setThreshold(float thr) {
        threshold = thr;
    }
    public float getThreshold() {
        return threshold;
    }

    public DetectHandler detectHandler() {
        return detector;
    }
    public VerifyHandler verifyHandler(){
        return verifier;
    }

    /**
     * Returns false when either file yields no face. Those results then keep their native pointers
     * until finalize runs.
     */
    public boolean detect(String person_filename, String card_filename) {
        ArrayList<DetectResult> detect_results = new ArrayList<DetectResult>();

        DetectResult dr = new DetectResult();
        detector.faceDetector(person_filename, dr);
        if (dr.rects.size() <= 0)
            return false;

        // Adding the person result first makes getFeat(0) its features and getFeat(1) the card's.
        detect_results.add(dr);

        dr = new DetectResult();
        detector.faceDetector(card_filename, dr);
        if (dr.rects.size() <= 0)
            return false;

        detect_results.add(dr);
        int index1 = 0, index2 = 0;
        {
            // Largest-area search. The strict comparison keeps the first of equal faces, and the
            // index stays 0 if no area is positive. For example, areas 50, 200, 120 select index
            // 1.
            int max_rect = 0, cur_size;
            int index = 0;
            for (FaceRect_t rect : detect_results.get(0).rects) {
                cur_size = (rect.right - rect.left) * (rect.bottom - rect.top);
                if (cur_size > max_rect) {
                    max_rect = cur_size;
                    index1 = index;
                }
                index++;
            }

            max_rect = 0;
            index = 0;
            for (FaceRect_t rect : detect_results.get(1).rects) {
                cur_size = (rect.right - rect.left) * (rect.bottom - rect.top);
                if (cur_size > max_rect) {
                    max_rect = cur_size;
                    index2 = index;
                }
                index++;
            }
        }

        FeatureResult feature_result = new FeatureResult();
        verifier.extractFeatureBatch(detect_results, feature_result);

        float score = verifier.verifyFeature2(feature_result.getFeat(0).get(index1), feature_result.getFeat(1).get(index2));

        // Native matrices are released right after scoring rather than at garbage collection.
        // freePointer zeroes each pointer, so finalize does not free it again.
        for (DetectResult result : detect_results) {
            result.freePointer();
        }

        if (score >= threshold) {
            return true;
        }
        return false;
    }

    /**
     * Same matching and threshold as the two-argument overload. The largest face of each image is
     * copied into the caller's rect1 and rect2.
     */
    public boolean detect(String person_filename, String card_filename, FaceRect_t rect1, FaceRect_t rect2){
        ArrayList<DetectResult> detect_results = new ArrayList<DetectResult>();

        DetectResult dr = new DetectResult();
        detector.faceDetector(person_filename, dr);
        if (dr.rects.size() <= 0)
            return false;
        detect_results.add(dr);

        dr = new DetectResult();
        detector.faceDetector(card_filename, dr);
        if (dr.rects.size() <= 0)
            return false;

        detect_results.add(dr);

        int index1 = 0, index2 = 0;
        {
            int max_rect = 0, cur_size;
            int index = 0;
            for (FaceRect_t rect : detect_results.get(0).rects) {
                cur_size = (rect.right - rect.left) * (rect.bottom - rect.top);
                if (cur_size > max_rect) {
                    max_rect = cur_size;
                    index1 = index;
                    // Copied field by field each time a larger face is found, so the last copy is
                    // the largest. rect1 stays untouched if no area is positive, and both rects
                    // stay untouched on an early false return.
                    rect1.left = rect.left; rect1.top = rect.top; rect1.right = rect.right; rect1.bottom = rect.bottom;
                }
                index++;
            }

            max_rect = 0;
            index = 0;
            for (FaceRect_t rect : detect_results.get(1).rects) {
                cur_size = (rect.right - rect.left) * (rect.bottom - rect.top);
                if (cur_size > max_rect) {
                    max_rect = cur_size;
                    index2 = index;
                    rect2.left = rect.left; rect2.top = rect.top; rect2.right = rect.right; rect2.bottom = rect.bottom;
                }
                index++;
            }
        }

        FeatureResult feature_result = new FeatureResult();
        verifier.extractFeatureBatch(detect_results, feature_result);

        float score = verifier.verifyFeature2(feature_result.getFeat(0).get(index1), feature_result.getFeat(1).get(index2));

        for (DetectResult result : detect_results) {
            result.freePointer();
        }

        if (score >= threshold) {
            return true;
        }
        return false;
    }
}
