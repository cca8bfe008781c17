package com.just.print.simclient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Takes one photo with the device's camera app and writes it as a JPEG to the path given in the
 * extra "outputPath". Answers RESULT_OK once the file is written, RESULT_CANCELED otherwise.
 */
public class CameraCaptureActivity extends Activity {
    private static final int CAMERA_REQUEST = 1;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A recreated screen is still waiting for the camera app it started before.
        if (saved != null) return;
        try {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST);
        } catch (Exception noCamera) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CAMERA_REQUEST) return;
        String path = getIntent().getStringExtra("outputPath");
        Bitmap photo = data == null ? null : (Bitmap) data.getParcelableExtra("data");
        boolean written = false;
        if (resultCode == RESULT_OK && photo != null && path != null) {
            try (OutputStream out = new FileOutputStream(path)) {
                written = photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
            } catch (Exception failed) {
                written = false;
            }
        }
        setResult(written ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
