package com.valbefen.is7;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valbefen.is7.util.Scene;

/**
 * A downloaded scene on the whole screen, scrubbed by touch like on the scene screen.
 */
public class FullscreenActivity extends SceneActivity {

    {
        fullscreen = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);

        intent = getIntent();
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        scene = new Scene(getApplicationContext(), intent.getStringExtra("channelfolder"), intent.getStringExtra("url"));

        sceneCanvas = (ImageView) findViewById(R.id.ivSceneCanvas);
        ivArrowLeft = (ImageView) findViewById(R.id.ivArrowLeft);
        ivArrowRight = (ImageView) findViewById(R.id.ivArrowRight);
        previewLayout = (RelativeLayout) findViewById(R.id.previewLoyout);

        if (scene.downloaded) {
            framesToImageView(scene);
        }
    }
}
