/*
 * Shows a full-screen live camera preview with a filter image laid over it. onCreate only sets up
 * the views and loads the image from the "filterImage" extra. The camera is opened and its preview
 * started in onResume, and stopped and released in onPause, so each return to the screen opens it
 * again. A failure to open shows an error toast and leaves camera null, which onPause checks.
 */
package com.mivedor.wedding.Snapchat;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;
import com.squareup.picasso.Target;

import java.util.ArrayList;

/**
 * Lets the user try a filter: the camera's live picture with the filter image ("filterImage" URL)
 * laid over it. The camera is held only while the screen is in front.
 */
public class FilterPreview extends AppCompatActivity {

    String logTag = "FilterPreview";
    WeddingViewHelper helper = new WeddingViewHelper();
    /**
     * Keeps the Picasso targets for the filter image referenced while the screen lives.
     */
    final ArrayList<Target> picassoTargets = new ArrayList<>();
    SurfaceView cameraView;
    ImageView filterView;
    /**
     * Non-null only between a successful onResume and the next onPause.
     */
    Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_preview);
        cameraView = findViewById(R.id.cameraView);
        filterView = findViewById(R.id.imageView);
        ImageButton closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        helper.loadImageIntoView(getIntent().getStringExtra("filterImage"), "emptyfullscreenphoto", filterView, picassoTargets, false, this);
        helper.setFullscreenSystemUi(getWindow());
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open() with no argument opens the first back-facing camera; when the camera
            // is busy or permission is missing it throws, and the catch below handles it.
            camera = Camera.open();
            // Rotates the preview by 90 degrees clockwise for the portrait screen.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(cameraView.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            AppLog.log(logTag, "camera error:" + e);
            // Releases a camera that opened but failed during preview setup, so it is not left
            // held by this screen.
            if (camera != null) {
                camera.release();
            }
            camera = null;
            helper.showErrorToast("No hay acceso a Cámara", "No access to Camera", "Sem acesso à Câmera", "Pas d'accès à la caméra", "Kein Zugriff auf Kamera", "Нет доступа к камере", this);
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The preview is stopped before release, and the field is cleared so that a later
            // onPause does not release the same camera twice.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }
}
