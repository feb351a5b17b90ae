/*
 * Checks face detection on three kinds of input: an image path, JPEG bytes and an NV21 camera
 * frame. Each case inspects what the DetectResult holds afterwards, namely rects, landmark points
 * and a native image pointer. Detector settings given as an argument string change which faces
 * survive, and the detector also reports whether an image is grey.
 */
package com.example.agin.facerecsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DetectHandlerTest extends SdkTest {
    @Test
    public void findsFacesInFilesJpegBytesAndCameraFrames() throws Exception {
        DetectHandler detector = (DetectHandler) HandlerFactory.createDetector("detect.model");
        detector.initial();
        DetectResult file = detect(detector, "two_faces.jpg");
        assertEquals(2, file.size());
        // This rect must lie within 3 px of left 60, top 40 with side 90, so right ≈ 150 and
        // bottom ≈ 130.
        face(file, 60, 40, 90, 3);
        FaceRect_t right = face(file, 273, 64, 65, 3);
        assertEquals(2, file.getPoints().size());
        for (FacePoint_t eye : file.getPoints()) {
            // Both points fall inside the right face, horizontally between its edges and no lower
            // than 39 px below its top.
            assertTrue(eye.x > right.left && eye.x < right.right && eye.y > right.top && eye.y < right.top + 39);
        }

        DetectHandler gpu = (DetectHandler) HandlerFactory.createDetector("detect.model", 0.5);
        gpu.initial();
        DetectResult jpeg = new DetectResult();
        // The JPEG-bytes call returns the face count directly, and this second detector must find
        // the same two rects.
        assertEquals(2, gpu.faceDetectorJpgData(bytes("two_faces.jpg"), jpeg));
        face(jpeg, 60, 40, 90, 3);
        face(jpeg, 273, 64, 65, 3);

        DetectResult frame = new DetectResult();
        assertEquals(1, detector.faceDetectorYUV(bytes("face_a_200x234.nv21"), 234, 200, 0.5, frame,
                DetectHandler.kCV_YUV2RGB_NV21));
        // The frame allows a wider tolerance of 8 px than the file cases.
        face(frame, 59, 39, 91, 8);
        frame.freePointer();
        // freePointer releases the native image and zeroes matPointer.
        assertEquals(0, frame.matPointer);
    }

    @Test
    public void reportsNoFaceAndUnreadableImages() {
        DetectHandler detector = (DetectHandler) HandlerFactory.createDetector("detect.model");
        detector.initial();
        DetectResult none = new DetectResult();
        assertEquals(0, detector.faceDetector(path("no_face.jpg"), none));
        assertTrue(none.empty());
        // A readable image with no face still leaves a native image, whereas a missing file
        // returns a negative code and leaves matPointer at 0.
        assertTrue(none.matPointer != 0);
        DetectResult missing = new DetectResult();
        assertTrue(detector.faceDetector(path("no_face.jpg") + ".missing", missing) < 0);
        assertEquals(0, missing.matPointer);
        assertFalse(detector.isGrayScale(missing));
    }

    @Test
    public void settingsChangeDetectionAndGreyIsTold() {
        DetectHandler detector = (DetectHandler) HandlerFactory.createDetector("detect.model",
                HandlerFactory.FrameWorkType.OPENCV);
        detector.initial();
        detector.setThreadNum(HandlerFactory.FrameWorkType.OPENCV, 1);
        // Settings are semicolon-separated key=value pairs, and the unknown key does not stop the
        // others; min_size=80 drops the 65 px face and keeps the 90 px one.
        detector.setArgument("min_size=80;neighbors=5;unknown=3");
        DetectResult large = detect(detector, "two_faces.jpg");
        assertEquals(1, large.size());
        face(large, 60, 40, 90, 3);

        assertTrue(detector.isGrayScale(detect(detector, "face_a_gray.jpg")));
        assertFalse(detector.isGrayScale(detect(detector, "face_a.jpg")));
    }
}
