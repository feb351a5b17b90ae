/*
 * Compares faces across images through FaceHandler's shared detector and verifier. The comparisons
 * are ID-card verification from paths or JPEG bytes, a thresholded liveness check that also
 * returns the two faces it compared, and batch feature extraction. A face-free image yields -1 or
 * false.
 */
package com.example.agin.facerecsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class FaceHandlerTest extends SdkTest {
    private final FaceHandler face = new FaceHandler("detect.model", "verify.model");

    @Test
    public void idCardVerifyScoresTheSamePersonNearOne() throws Exception {
        // two_faces contains face_a's person, so that pair scores above 0.99, while face_b scores
        // at least 0.1 lower.
        float same = face.idCardVerify(path("face_a.jpg"), path("two_faces.jpg"));
        float other = face.idCardVerify(path("face_a.jpg"), path("face_b.jpg"));
        assertTrue(same > 0.99f);
        assertTrue(other < same - 0.1f);
        assertEquals(same, face.idCardVerifyData(bytes("face_a.jpg"), bytes("two_faces.jpg")), 1e-6);
        // -1 is returned when either image lacks a face, in either argument position.
        assertEquals(-1f, face.idCardVerify(path("face_a.jpg"), path("no_face.jpg")), 0);
        assertEquals(-1f, face.idCardVerifyData(bytes("no_face.jpg"), bytes("face_a.jpg")), 0);
    }

    @Test
    public void livenessComparesTheLargestFacesAndHandsThemBack() {
        LivenessDetection liveness = new LivenessDetection(face.detector, face.verifier);
        FaceRect_t person = new FaceRect_t(), card = new FaceRect_t();
        assertTrue(liveness.detect(path("face_a.jpg"), path("two_faces.jpg"), person, card));
        assertEquals(List.of(59, 39, 150, 130), List.of(person.left, person.top, person.right, person.bottom));
        // The card rect is the 90 px left face of two_faces, not the 65 px one.
        assertEquals(List.of(60, 40, 150, 130), List.of(card.left, card.top, card.right, card.bottom));
        liveness.setThreshold(0.9f);
        assertTrue(liveness.detect(path("face_a.jpg"), path("two_faces.jpg")));
        assertFalse(liveness.detect(path("face_a.jpg"), path("face_b.jpg")));
        assertFalse(liveness.detect(path("no_face.jpg"), path("face_a.jpg")));
        liveness.setThreshold(1.0f);
        // At 1.0 even the matching pair fails, so its score stays below the threshold.
        assertFalse(liveness.detect(path("face_a.jpg"), path("two_faces.jpg")));

        liveness.destroy();
        // A LivenessDetection built from existing handlers does not destroy them, but one built
        // from model paths owns its handlers and destroys both.
        assertFalse(face.detector.isDestroy());
        LivenessDetection owner = new LivenessDetection("detect.model", "verify.model");
        owner.destroy();
        assertTrue(owner.detectHandler().isDestroy() && owner.verifyHandler().isDestroy());
    }

    @Test
    public void featuresComeOnePerFaceInRectOrder() {
        ArrayList<DetectResult> results = new ArrayList<>();
        results.add(detect(face.detector, "two_faces.jpg"));
        results.add(detect(face.detector, "face_b.jpg"));
        FeatureResult features = new FeatureResult();
        assertEquals(0, face.verifier.extractFeatureBatch(results, features));
        assertEquals(2, features.getAllFeats().size());
        assertEquals(1, features.getFeat(1).size());
        assertEquals(HandlerFactory.FEAT_LEN, features.getFeat(1).get(0).length);
        // Rect order is not fixed, so the index of the right face (left ≈ 273) is found first.
        int right = results.get(0).getRect(0).left > 200 ? 0 : 1;
        float[] faceB = features.getFeat(1).get(0);
        assertTrue(face.verifier.verifyFeature(features.getFeat(0).get(right), faceB) < 0.1f);
        assertTrue(face.verifier.verifyFeature(features.getFeat(0).get(1 - right), faceB) > 0.5f);
        // Lower verifyFeature values mean closer faces here (face_b matches the right face under
        // 0.1), while verifyFeature2 is highest for identical vectors.
        assertTrue(face.verifier.verifyFeature2(faceB, faceB) > 0.999f);

        assertTrue(face.verifier.extractFeature(new DetectResult(), new FeatureResult()) < 0);
    }
}
