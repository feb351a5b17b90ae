/*
 * Demo activity that loads the native library, then sets up the SDK license and logs its state. It
 * then creates and initializes one face detector from a fixed model path.
 */
package com.example.agin.facerecsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

public class MainActivity extends Activity {
    private DetectHandler detector;
    private VerifyHandler verifier;
    private SearchHandler handler;

    static {
        System.loadLibrary("facerecsdk_java");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // init sets the device ID and context first. The license file is then generated under
        // external storage, and that directory is set as the license path before the valid time
        // and validity result are logged.
        FacerecUtil.init(getApplicationContext());
        {
            String file_path = Environment.getExternalStorageDirectory().getAbsolutePath();
            FacerecUtil.generateLicense(file_path + "/license_key.txt");
            FacerecUtil.setLicensePath(file_path);
            Log.d("TestSdk", FacerecUtil.getLicenseValidTime() + "");
            if (FacerecUtil.facerecsdkValid()) {
                Log.d("TestSdk", "sdk合法");
            } else {
                Log.d("TestSdk", "sdk不合法");
            }
        }

        initActivity();
    }

    @Override
    protected void onDestroy() {
        // Each onCreate makes its own native detector, so release it with this activity.
        detector.destroy();
        super.onDestroy();
    }

    private void initActivity() {
        initFacerecsdk();
    }

    private void initFacerecsdk() {
        // 人脸检测器的加载
        String detect_model = "/sdcard/detect-Framework1-cpu-6ee1.model";
        detector = (DetectHandler) HandlerFactory.createDetector(detect_model);
        detector.initial();
    }
}
