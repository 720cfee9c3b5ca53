package com.norbelia.android.player.app.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.FaceDetector;

/**
 * Looks for faces in the photo of the crop screen, on a small copy of at most 256 pixels wide,
 * then has FaceCropRunnable place the highlights on the UI thread.
 */
final class FaceDetectionState implements Runnable {

    final CropImage activity;
    int faceCount;
    final FaceDetector.Face[] faces = new FaceDetector.Face[3];
    /**
     * From the detection copy back to the photo.
     */
    float scale = 1F;
    Matrix matrix;

    FaceDetectionState(CropImage activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        matrix = new Matrix(activity.cropView.getImageMatrix());
        Bitmap photo = activity.bitmap;
        float down = photo.getWidth() > 256 ? 256F / photo.getWidth() : 1F;
        // The detector needs an RGB_565 bitmap of even width.
        int width = ((int) (photo.getWidth() * down)) & ~1;
        int height = (int) (photo.getHeight() * down);
        faceCount = 0;
        if (width > 0 && height > 0) {
            Bitmap copy = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(copy);
            canvas.scale(down, down);
            canvas.drawBitmap(photo, 0, 0, null);
            faceCount = new FaceDetector(width, height, faces.length).findFaces(copy, faces);
            copy.recycle();
        }
        scale = 1F / down;
        activity.handler.post(new FaceCropRunnable(this));
    }
}
