/*
 * Runs the per-face judgements of the native handlers: attribute estimation for one detection and
 * for a list of detections, a blur check on a feature vector, and an anti-spoofing score from an
 * image file or a raw RGB buffer. A shared detector turns fixture images into DetectResults, and
 * those results feed both the attribute calls and the feature extraction. Failures come back as
 * negative return codes, which the tests provoke with a face-free image and an empty DetectResult.
 */
package com.example.agin.facerecsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;

/** Attributes, blur check and anti-spoofing: the judgements of one face. */
public class AttributeHandlerTest extends SdkTest {
    private final DetectHandler detector = (DetectHandler) HandlerFactory.createDetector("detect.model");

    @Before
    public void initial() {
        // Every test here detects only after this call, so the shared detector is ready before any
        // test runs.
        detector.initial();
    }

    @Test
    public void attributesComeFromTheLargestFace() {
        AttributeHandler attributes = (AttributeHandler) HandlerFactory.createAttribute("attribute.model");
        attributes.initial();
        FaceAttribute_t attr = new FaceAttribute_t();
        assertEquals(0, attributes.attributeDetector(detect(detector, "face_a.jpg"), attr));
        // The asserted ranges are gender 0 or 1, race in [0, 3) and a positive age.
        assertTrue((attr.gender == 0 || attr.gender == 1) && attr.race >= 0 && attr.race < 3 && attr.age > 0);

        ArrayList<FaceAttribute_t> batch = new ArrayList<>();
        ArrayList<DetectResult> results = new ArrayList<>(List.of(detect(detector, "face_a.jpg"), detect(detector, "face_b.jpg")));
        assertEquals(0, attributes.attributeDetectorBatch(results, batch));
        assertEquals(2, batch.size());
        // Batch entries follow the order of the results list, so entry 0 belongs to face_a and
        // must repeat the single call's age.
        assertEquals(attr.age, batch.get(0).age);

        assertTrue(attributes.attributeDetector(detect(detector, "no_face.jpg"), new FaceAttribute_t()) < 0);
        // One empty DetectResult is enough to make the whole batch return a negative code, even
        // though the first two results are valid.
        results.add(new DetectResult());
        assertTrue(attributes.attributeDetectorBatch(results, new ArrayList<>()) < 0);
    }

    @Test
    public void blurCheckTellsASmoothFeatureFromAFace() {
        BlurHandler blur = (BlurHandler) HandlerFactory.createBlur("blur.model");
        FeatureResult features = new FeatureResult();
        ((VerifyHandler) HandlerFactory.createVerify("verify.model")).extractFeature(detect(detector, "face_a.jpg"), features);
        assertEquals(0, blur.blurCheck(features.getFeat(0).get(0)));

        float[] ramp = new float[HandlerFactory.FEAT_LEN];
        for (int i = 0; i < ramp.length; i++) {
            // Integer division makes the values constant in runs of eight: i = 0..7 give
            // -7.5/52.15 and i = 8..15 give -6.5/52.15, rising by 1/52.15 per run.
            ramp[i] = (i / 8 - 7.5f) / 52.15f;
        }
        assertEquals(1, blur.blurCheck(ramp));
    }

    @Test
    public void antispoofingJudgesTheFaceInFilesAndRgbBuffers() throws Exception {
        AntispoofingHandler antispoofing = new AntispoofingHandler("antispoofing.model");
        float[] file = new float[2];
        // The file overload fills two scores that sum to 1, and for this face the first score lies
        // strictly between 0 and 1.
        antispoofing.facerecAntispoofingPredict(path("face_a.jpg"), file);
        assertTrue(file[0] > 0 && file[0] < 1);
        assertEquals(1f, file[0] + file[1], 1e-6);

        BufferedImage image = ImageIO.read(new File(path("face_a.jpg")));
        byte[] rgb = new byte[image.getWidth() * image.getHeight() * 3];
        for (int i = 0; i < rgb.length; i++) {
            // Byte i belongs to pixel i/3 at x = pixel % width and y = pixel / width, and the
            // shift picks red, green or blue for i % 3 = 0, 1, 2; for example, i = 5 is the blue
            // byte of pixel (1, 0).
            rgb[i] = (byte) (image.getRGB(i / 3 % image.getWidth(), i / 3 / image.getWidth()) >> (16 - 8 * (i % 3)));
        }
        float[] given = new float[2], found = new float[2];
        antispoofing.facerecAntispoofingPredict(rgb, image.getHeight(), image.getWidth(), given,
                detect(detector, "face_a.jpg").getRects());
        // With an empty rect list the handler finds the face itself, and the result must still
        // agree with the given-rects call to within 0.05.
        antispoofing.facerecAntispoofingPredict(rgb, image.getHeight(), image.getWidth(), found, new ArrayList<>());
        assertEquals(file[0], given[0], 0.05);
        assertEquals(given[0], found[0], 0.05);

        // With no face the output is overwritten with exactly {0, 1}, whatever the array held
        // before.
        antispoofing.facerecAntispoofingPredict(path("no_face.jpg"), file);
        assertEquals(0f, file[0], 0);
        assertEquals(1f, file[1], 0);
    }
}
