/*
 * Builds handlers and returns them as FacerecHandler, so callers cast to the concrete type. The
 * detector and verifier builders default to OPENCV and pass the framework on as its enum ordinal.
 */
package com.example.agin.facerecsdk;

public class HandlerFactory {
    /**
     * Native code receives the ordinal values, OPENCV as 0 through SNPE as 3, so reordering or
     * inserting constants changes what it gets.
     */
    public enum FrameWorkType{
        OPENCV,
        TENSORFLOW,
        NCNN,
        SNPE
    };
    public static FacerecHandler  createDetector(String model_name) {
        return createDetector(model_name, FrameWorkType.OPENCV);
    }
    public static FacerecHandler  createDetector(String model_name, FrameWorkType type) {
        return new DetectHandler(model_name, type.ordinal());
    }

    /**
     * Selects DetectHandler's gpuFraction constructor instead of the framework one.
     */
    public static FacerecHandler createDetector(String model_name, double gpuFraction) {
        return new DetectHandler(model_name, gpuFraction, true);
    }

    public static FacerecHandler createAttribute(String model_name) {
        return new AttributeHandler(model_name);
    }

    public static FacerecHandler  createVerify(String model_name) {
        return createVerify(model_name, FrameWorkType.OPENCV);
    }
    public static FacerecHandler  createVerify(String model_name, FrameWorkType type) {
        return new VerifyHandler(model_name, type.ordinal());
    }
    public static FacerecHandler createSearcher(String persistence_path, int dim, int feature_num) {
        return new SearchHandler(persistence_path, dim, feature_num);
    }
    public final static int BLOCK_NUM = 1;
    public final static int FEAT_LEN = 128;
    public final static int BC_LEN = 128;

    public static FacerecHandler createBlur(String model_path) {
        return new BlurHandler(model_path);
    }

    public static FacerecHandler createTracker(int max_id_no) { return new TrackerHandler(max_id_no); }
}
