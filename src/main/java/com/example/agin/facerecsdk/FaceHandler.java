/*
 * Compares two face images, given as file paths or as JPEG bytes, using a paired detector and
 * verifier. Each image is run through detection, and the largest face in each is picked. Both
 * results then go to one batch feature extraction, and the two chosen feature vectors are scored
 * against each other. Returns -1 when either image has no face.
 */
package com.example.agin.facerecsdk;

import java.util.ArrayList;

public class FaceHandler {
    public DetectHandler detector;
    public VerifyHandler verifier;

    /**
     * Builds and initializes both handlers. The other constructor takes its handlers as given and
     * calls initial on neither.
     */
    public FaceHandler(String detect_model, String verify_model){
        detector = (DetectHandler) HandlerFactory.createDetector(detect_model);
        detector.initial();
        verifier = (VerifyHandler) HandlerFactory.createVerify(verify_model);
        verifier.initial();
    }

    public FaceHandler(DetectHandler detector, VerifyHandler verifier){
        this.detector = detector;
        this.verifier = verifier;
    }

    /**
     * Destroys both handlers, whichever constructor supplied them.
     */
    public void destroy() {
        detector.destroy();
        verifier.destroy();
    }

    /**
     * Returns the index of the strictly largest area, so ties keep the earlier face, and index 0
     * is returned when no area is positive. For example, areas 100, 400, 400 give index 1.
     */
    private int getMaxFace(DetectResult result) {
        int size = 0;
        int i = 0;
        int index = 0;
        ArrayList<FaceRect_t> rects = result.getRects();
        for (FaceRect_t rect : rects) {
            int area = (rect.bottom - rect.top) * (rect.right - rect.left);
            if (area > size) {
                size = area;
                index = i;
            }
            i++;
        }
        return index;
    }

    public float idCardVerify(String person_filename, String card_filename){
        ArrayList<DetectResult> detect_results = new ArrayList<DetectResult>();

        DetectResult dr1 = new DetectResult();
        detector.faceDetector(person_filename, dr1);
        if (dr1.size() <= 0)
            return -1.f;

        DetectResult dr2 = new DetectResult();
        detector.faceDetector(card_filename, dr2);
        if (dr2.size() <= 0)
            return -1.f;

        int index1 = getMaxFace(dr1);
        int index2 = getMaxFace(dr2);

        // The add order fixes the feature order: getFeat(0) belongs to dr1 and getFeat(1) to dr2.
        // Each list is then indexed with the rect index that getMaxFace returned.
        detect_results.add(dr1);
        detect_results.add(dr2);
        FeatureResult feature_result = new FeatureResult();
        verifier.extractFeatureBatch(detect_results, feature_result);

        float score = verifier.verifyFeature(feature_result.getFeat(0).get(index1), feature_result.getFeat(1).get(index2));
        // Maps the verifier's raw distance linearly: score 0 gives 1.0, score 2 gives 0.5 and score
        // 4 gives 0.0.
        return (float) (1.0 - 0.25 * score);
    }

    /**
     * Same flow as idCardVerify, with JPEG bytes in place of file paths and the same score
     * mapping.
     */
    public float idCardVerifyData(byte[] person, byte[] card){
        ArrayList<DetectResult> detect_results = new ArrayList<DetectResult>();

        DetectResult dr1 = new DetectResult();
        detector.faceDetectorJpgData(person, dr1);
        if (dr1.size() <= 0) return -1.f;

        DetectResult dr2 = new DetectResult();
        detector.faceDetectorJpgData(card, dr2);
        if (dr2.size() <= 0) return -1.f;

        int index1 = getMaxFace(dr1);
        int index2 = getMaxFace(dr2);
        detect_results.add(dr1);
        detect_results.add(dr2);

        FeatureResult feature_result = new FeatureResult();
        verifier.extractFeatureBatch(detect_results, feature_result);

        float score = verifier.verifyFeature(feature_result.getFeat(0).get(index1), feature_result.getFeat(1).get(index2));
        return (float) (1.0 - 0.25 * score);
    }
}
