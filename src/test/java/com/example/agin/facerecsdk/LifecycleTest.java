/*
 * Destroys each handler kind twice and then calls every operation on it. Every call must return
 * -1, or leave its outputs untouched, without throwing. initial() and argument setters called
 * after destroy neither throw nor bring a handler back into use.
 */
package com.example.agin.facerecsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import org.junit.Test;

public class LifecycleTest extends SdkTest {
    @Test
    public void destroyedHandlersRefuseAndFreeTheirInstanceOnce() throws Exception {
        FaceHandler face = new FaceHandler("detect.model", "verify.model");
        DetectResult result = detect(face.detector, "face_a.jpg");
        // FaceHandler.destroy destroys both of its handlers.
        face.destroy();
        DetectHandler detector = face.detector;
        VerifyHandler verifier = face.verifier;
        assertTrue(detector.isDestroy() && verifier.isDestroy());
        // A second destroy must be harmless.
        detector.destroy();
        verifier.destroy();
        detector.initial();
        detector.setArgument("min_size=80");
        assertEquals(-1, detector.faceDetector(path("face_a.jpg"), new DetectResult()));
        assertEquals(-1, detector.faceDetectorJpgData(bytes("face_a.jpg"), new DetectResult()));
        assertEquals(-1, detector.faceDetectorYUV(bytes("face_a_200x234.nv21"), 234, 200, 1, new DetectResult(),
                DetectHandler.kCV_YUV2RGB_NV21));
        // A result detected before the destroy still gives false once the detector is gone.
        assertFalse(detector.isGrayScale(result));
        assertEquals(-1, verifier.extractFeature(result, new FeatureResult()));
        assertEquals(-1, verifier.extractFeatureBatch(new ArrayList<>(), new FeatureResult()));
        assertEquals(-1f, verifier.verifyFeature(new float[1], new float[1]), 0);
        assertEquals(-1f, verifier.verifyFeature2(new float[1], new float[1]), 0);

        SearchHandler search = (SearchHandler) HandlerFactory.createSearcher(
                path("face_a.jpg") + ".library", HandlerFactory.FEAT_LEN, 10);
        search.destroy();
        search.destroy();
        assertEquals(-1, search.searchBuildLib(new ArrayList<>()));
        assertEquals(-1, search.searchAdd(new SearchDBItem()));
        assertEquals(-1, search.searchFind(new float[1], 1, new ArrayList<>()));
        assertEquals(-1, search.searchFind(new float[1], 1, new ArrayList<>(), 1));
        assertEquals(-1, search.searchDelete("a"));
        assertEquals(-1, search.searchGet("a", new float[1]));

        TrackerHandler tracker = (TrackerHandler) HandlerFactory.createTracker(10);
        tracker.destroy();
        tracker.destroy();
        ArrayList<Integer> ids = new ArrayList<>();
        tracker.setArgument("threshold=2");
        tracker.trackFace(new ArrayList<>(), HandlerFactory.FEAT_LEN, result, ids);
        tracker.update();
        // Tracking on a destroyed tracker adds no ids and throws nothing.
        assertTrue(tracker.isDestroy() && ids.isEmpty());

        AttributeHandler attributes = (AttributeHandler) HandlerFactory.createAttribute("attribute.model");
        attributes.destroy();
        attributes.destroy();
        // Calling initial() after destroy does not revive attribute detection.
        attributes.initial();
        assertEquals(-1, attributes.attributeDetector(result, new FaceAttribute_t()));
        assertEquals(-1, attributes.attributeDetectorBatch(new ArrayList<>(), new ArrayList<>()));

        BlurHandler blur = (BlurHandler) HandlerFactory.createBlur("blur.model");
        blur.destroy();
        blur.destroy();
        assertEquals(-1, blur.blurCheck(new float[HandlerFactory.FEAT_LEN]));
    }
}
