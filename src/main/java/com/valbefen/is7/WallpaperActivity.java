package com.valbefen.is7;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.valbefen.is7.util.Scene;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * The live wallpaper: the scene chosen with "Set as wallpaper", at its current frame (or its
 * preview), drawn again each time the wallpaper becomes visible.
 */
public class WallpaperActivity extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new SceneEngine();
    }

    class SceneEngine extends Engine {

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                draw();
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            draw();
        }

        void draw() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = holder.lockCanvas();
            if (canvas == null) {
                return;
            }
            try {
                drawScene(canvas);
            } finally {
                holder.unlockCanvasAndPost(canvas);
            }
        }

        /** Draws the chosen scene's image centred and scaled to fit; "0-unset" leaves the canvas black. */
        void drawScene(Canvas canvas) {
            canvas.drawColor(Color.BLACK);
            String[] chosen = getSharedPreferences(SceneActivity.WP_SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                    .getString("channelfolder-url", "0-unset").split("-");
            Scene scene = new Scene(getApplicationContext(), chosen[0], chosen[1]);
            if (scene.previewFile == null || !scene.previewFile.exists()) {
                return;
            }
            Bitmap frame;
            try {
                FileInputStream input = new FileInputStream(scene.previewFile);
                frame = BitmapFactory.decodeStream(input);
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            if (frame == null) {
                return;
            }
            float scale = Math.min((float) canvas.getWidth() / frame.getWidth(), (float) canvas.getHeight() / frame.getHeight());
            int width = (int) (frame.getWidth() * scale);
            int height = (int) (frame.getHeight() * scale);
            int left = (canvas.getWidth() - width) / 2;
            int top = (canvas.getHeight() - height) / 2;
            canvas.drawBitmap(frame, null, new Rect(left, top, left + width, top + height), null);
        }
    }
}
