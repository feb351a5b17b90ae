/*
 * Feeds frames to a tracker one at a time, with a feature for each detected face. It checks that
 * ids persist while a face is missing for at most max_lost frames, and that a face is given a new
 * id once it has been lost longer.
 */
package com.example.agin.facerecsdk;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class TrackerHandlerTest extends SdkTest {
    private final DetectHandler detector = (DetectHandler) HandlerFactory.createDetector("detect.model");
    private final VerifyHandler verifier = (VerifyHandler) HandlerFactory.createVerify("verify.model");

    /** Tracks one frame, with each face's feature, and ages the tracks; the ids in face order. */
    private List<Integer> track(TrackerHandler tracker, String frame) {
        DetectResult faces = detect(detector, frame);
        FeatureResult features = new FeatureResult();
        verifier.extractFeature(faces, features);
        ArrayList<Integer> ids = new ArrayList<>();
        tracker.trackFace(features.getFeat(0), HandlerFactory.FEAT_LEN, faces, ids);
        tracker.update();
        // Rect order is not fixed, so two ids are swapped when needed to list the left face first.
        return faces.getRect(0).left < 200 ? ids : List.of(ids.get(1), ids.get(0));
    }

    @Test
    public void facesKeepTheirIdsUntilTheyAreLostTooLong() {
        detector.initial();
        TrackerHandler tracker = (TrackerHandler) HandlerFactory.createTracker(3);
        tracker.setArgument("threshold=0.3;max_lost=1;unknown=2");
        // Each frame is tracked and then aged by update(), so being absent from one frame counts
        // as one loss.
        assertEquals(List.of(0, 1), track(tracker, "two_faces.jpg"));
        assertEquals(List.of(0, 1), track(tracker, "two_faces.jpg"));
        assertEquals(List.of(1), track(tracker, "face_b.jpg"));
        // face_a was missing for one frame, within max_lost=1, so it keeps id 0.
        assertEquals(List.of(0), track(tracker, "face_a.jpg"));
        assertEquals(List.of(1), track(tracker, "face_b.jpg"));
        assertEquals(List.of(1), track(tracker, "face_b.jpg"));
        // After two lost frames face_a's track is dropped, and it returns with the new id 2.
        assertEquals(List.of(2), track(tracker, "face_a.jpg"));
        assertEquals(List.of(1), track(tracker, "face_b.jpg"));
        assertEquals(List.of(1), track(tracker, "face_b.jpg"));
        // Track 2 is dropped the same way, and face_a returns as 0, so ids are reused rather than
        // always growing.
        assertEquals(List.of(0), track(tracker, "face_a.jpg"));
    }
}
