/*
 * Places crop highlights on the activity's crop view after face detection. It reads the face data,
 * scale and matrix from the shared detection state, and the bitmap, aspect and circle settings
 * from the activity. For each detected face it builds a box around the face's scaled midpoint,
 * pulls it inside the bitmap and adds it. With no faces it adds one centered box sized from the
 * image. It then redraws the view, marks a lone highlight as the active one, and shows a help
 * toast when there are several faces.
 */
package com.norbelia.android.player.app.media;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.widget.Toast;

import com.norbelia.android.player.app.R;

final class FaceCropRunnable implements Runnable {

    final FaceDetectionState owner;

    FaceCropRunnable(FaceDetectionState owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The multi-face flag is stored on the activity before any highlight is built, so it is
        // set even when no face was found.
        boolean multiFace = owner.faceCount > 1;
        owner.activity.multiFace = multiFace;
        if(owner.faceCount > 0) {
            for(int i = 0; i < owner.faceCount; i++) {
                FaceDetector.Face face = owner.faces[i];
                PointF midPoint = new PointF();
                // The eye distance is scaled into image coordinates and truncated, then doubled.
                // For example, an eye distance of 20 at scale 1.5 gives 30, so halfSide is 60 and
                // the box is 120 on a side.
                int halfSide = (int)((float)(int)(face.eyesDistance() * owner.scale) * 2.0F);
                face.getMidPoint(midPoint);
                midPoint.x *= owner.scale;
                midPoint.y *= owner.scale;
                int centerX = (int)midPoint.x;
                int centerY = (int)midPoint.y;
                CropHighlight highlight = new CropHighlight(owner.activity.cropView);
                int imageWidth = owner.activity.bitmap.getWidth();
                int imageHeight = owner.activity.bitmap.getHeight();
                Rect imageRect = new Rect(0, 0, imageWidth, imageHeight);
                RectF cropRect = new RectF(centerX, centerY, centerX, centerY);
                // Negative insets grow the point into a square of side 2 * halfSide centered on the face.
                cropRect.inset(-halfSide, -halfSide);
                // A positive inset shrinks both opposite edges by the same amount, so the center
                // stays fixed. For example, left -10 and right 110 become 0 and 100. The top check
                // below works the same way on the vertical edges.
                if(cropRect.left < 0.0F)
                    cropRect.inset(-cropRect.left, -cropRect.left);
                if(cropRect.top < 0.0F)
                    cropRect.inset(-cropRect.top, -cropRect.top);
                // Any overshoot past the right or bottom edge is removed from both opposite sides,
                // again keeping the face centered. Each axis is trimmed on its own, so the box can
                // end up narrower than it is tall, or the reverse.
                if(cropRect.right > (float)imageRect.right)
                    cropRect.inset(cropRect.right - (float)imageRect.right, cropRect.right - (float)imageRect.right);
                if(cropRect.bottom > (float)imageRect.bottom)
                    cropRect.inset(cropRect.bottom - (float)imageRect.bottom, cropRect.bottom - (float)imageRect.bottom);
                boolean fixedAspect = false;
                if(owner.activity.aspectX != 0 && owner.activity.aspectY != 0)
                    fixedAspect = true;
                highlight.setup(owner.matrix, imageRect, cropRect, owner.activity.circle, fixedAspect);
                owner.activity.cropView.addHighlight(highlight);
            }

        } else {
            CropHighlight highlight = new CropHighlight(owner.activity.cropView);
            int imageWidth = owner.activity.bitmap.getWidth();
            int imageHeight = owner.activity.bitmap.getHeight();
            Rect imageRect = new Rect(0, 0, imageWidth, imageHeight);
            // The default box is four fifths of the smaller image side. For example, a 1000x600
            // bitmap gives 480.
            int side = 4 * Math.min(imageWidth, imageHeight) / 5;
            int cropHeight = side;
            int cropWidth = side;
            // The longer aspect term keeps the full side and the other is scaled down. With aspect
            // 16:9, cropHeight is 480 * 9 / 16 = 270 while cropWidth stays 480.
            if(owner.activity.aspectX != 0 && owner.activity.aspectY != 0)
                if(owner.activity.aspectX > owner.activity.aspectY)
                    cropHeight = side * owner.activity.aspectY / owner.activity.aspectX;
                else
                    cropWidth = side * owner.activity.aspectX / owner.activity.aspectY;
            // The box is centered. In the 1000x600, 16:9 example, left = (1000 - 480) / 2 = 260
            // and top = (600 - 270) / 2 = 165.
            int left = (imageWidth - cropWidth) / 2;
            int top = (imageHeight - cropHeight) / 2;
            RectF cropRect = new RectF(left, top, left + cropWidth, top + cropHeight);
            boolean fixedAspect = false;
            if(owner.activity.aspectX != 0 && owner.activity.aspectY != 0)
                fixedAspect = true;
            highlight.setup(owner.matrix, imageRect, cropRect, owner.activity.circle, fixedAspect);
            owner.activity.cropView.addHighlight(highlight);
        }
        owner.activity.cropView.invalidate();
        // Only when the view holds exactly one highlight does that highlight become the activity's
        // active one and get shown. With several highlights none is marked here.
        if(owner.activity.cropView.highlights.size() == 1) {
            owner.activity.cropHighlight = (CropHighlight)owner.activity.cropView.highlights.get(0);
            owner.activity.cropHighlight.showing = true;
        }
        if(owner.faceCount > 1) {
            Toast.makeText(owner.activity, R.string.multiface_crop_help, Toast.LENGTH_SHORT).show();
        }
    }
}
