package com.norbelia.android.player.app.media;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.widget.Toast;

import com.norbelia.android.player.app.R;

/**
 * Adds crop highlights to cropView: one square per detected face, or one centered box when no face
 * was found.
 */
final class FaceCropRunnable implements Runnable {

    final FaceDetectionState owner;

    FaceCropRunnable(FaceDetectionState owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        boolean aspect = owner.faceCount > 1;
        owner.activity.multiFace = aspect;
        if(owner.faceCount > 0) {
            for(int i = 0; i < owner.faceCount; i++) {
                FaceDetectionState faceState = owner;
                FaceDetector.Face face = owner.faces[i];
                PointF pointf = new PointF();
                // Half the box side is twice the scaled eye distance, truncated before doubling.
                // For example, eyes 20 apart at scale 2 give 40, so the half side is 80 and the
                // box is 160 square.
                int j = (int)((float)(int)(face.eyesDistance() * faceState.scale) * 2.0F);
                face.getMidPoint(pointf);
                pointf.x *= faceState.scale;
                pointf.y *= faceState.scale;
                int k = (int)pointf.x;
                int l = (int)pointf.y;
                CropHighlight crophighlight = new CropHighlight(faceState.activity.cropView);
                int i1 = faceState.activity.bitmap.getWidth();
                int j1 = faceState.activity.bitmap.getHeight();
                Rect rect = new Rect(0, 0, i1, j1);
                RectF rectf = new RectF(k, l, k, l);
                // Negative insets grow the point into a square of side 2j centered on the face.
                rectf.inset(-j, -j);
                // Overflow on an edge shrinks all sides by that amount, which keeps the box square
                // and centered. For example, left at -30 gives an inset of 30 on both axes. Each
                // later check sees the updated rect.
                if(rectf.left < 0.0F)
                    rectf.inset(-rectf.left, -rectf.left);
                if(rectf.top < 0.0F)
                    rectf.inset(-rectf.top, -rectf.top);
                if(rectf.right > (float)rect.right)
                    rectf.inset(rectf.right - (float)rect.right, rectf.right - (float)rect.right);
                if(rectf.bottom > (float)rect.bottom)
                    rectf.inset(rectf.bottom - (float)rect.bottom, rectf.bottom - (float)rect.bottom);
                // The aspect ratio is locked only when both aspect values are nonzero.
                boolean flag = false;
                if(faceState.activity.aspectX != 0 && faceState.activity.aspectY != 0)
                    flag = true;
                crophighlight.setup(faceState.matrix, rect, rectf, faceState.activity.circle, flag);
                faceState.activity.cropView.addHighlight(crophighlight);
            }

        } else {
            FaceDetectionState facestate1 = owner;
            CropHighlight crophighlight1 = new CropHighlight(facestate1.activity.cropView);
            int k1 = facestate1.activity.bitmap.getWidth();
            int l1 = facestate1.activity.bitmap.getHeight();
            Rect rect1 = new Rect(0, 0, k1, l1);
            // The default box is 4/5 of the shorter side. For example, 1000x600 gives 480. With
            // aspect 16:9 the height becomes 480*9/16=270, placed at (260,165).
            int i2 = 4 * Math.min(k1, l1) / 5;
            int j2 = i2;
            int k2 = i2;
            if(facestate1.activity.aspectX != 0 && facestate1.activity.aspectY != 0)
                if(facestate1.activity.aspectX > facestate1.activity.aspectY)
                    j2 = i2 * facestate1.activity.aspectY / facestate1.activity.aspectX;
                else
                    k2 = i2 * facestate1.activity.aspectX / facestate1.activity.aspectY;
            int l2 = (k1 - k2) / 2;
            int i3 = (l1 - j2) / 2;
            RectF rectf1 = new RectF(l2, i3, l2 + k2, i3 + j2);
            boolean flag1 = false;
            if(facestate1.activity.aspectX != 0 && facestate1.activity.aspectY != 0)
                flag1 = true;
            crophighlight1.setup(facestate1.matrix, rect1, rectf1, facestate1.activity.circle, flag1);
            facestate1.activity.cropView.addHighlight(crophighlight1);
        }
        owner.activity.cropView.invalidate();
        // A highlight is preselected and shown only when exactly one exists. With several, the
        // user picks one.
        if(owner.activity.cropView.highlights.size() == 1) {
            owner.activity.cropHighlight = (CropHighlight)owner.activity.cropView.highlights.get(0);
            owner.activity.cropHighlight.showing = true;
        }
        if(owner.faceCount > 1) {
            Toast.makeText(owner.activity, R.string.multiface_crop_help, 0).show();
        }
    }
}
