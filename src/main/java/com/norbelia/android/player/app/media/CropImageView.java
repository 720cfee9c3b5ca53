/*
 * Keeps the crop highlights lined up with the displayed image and routes touch gestures to them.
 * Each time the image matrix changes, the override of updateMatrix copies it into every highlight
 * and refreshes its display rectangle. Down picks a highlight and move feeds it the finger's
 * steps. Up or cancel makes it the only one showing and stores it in CropImage as the rectangle to
 * save. onDraw paints the highlights over the image.
 */
package com.norbelia.android.player.app.media;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The image of the crop screen with its highlights. A touch picks the highlight under it and then
 * moves it or drags its edges.
 */
final class CropImageView extends ImageViewTouchBase {

    /**
     * List order matters: on a touch-down the first highlight that reports a hit wins.
     */
    final List highlights = new ArrayList();

    /**
     * Set on touch-down and cleared on up or cancel, so it is null between gestures.
     */
    private CropHighlight motionHighlight;
    private int motionEdge;
    /**
     * The previous event's position, so each move passes only the step since then; x going from
     * 100 to 104 passes 4.
     */
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void addHighlight(CropHighlight highlight) {
        // Copied at once so the new highlight is placed right before the next matrix update.
        highlight.imageMatrix.set(getImageMatrix());
        highlight.refreshDisplayRect();
        highlights.add(highlight);
        invalidate();
    }

    @Override
    protected void updateMatrix() {
        super.updateMatrix();
        for (Object o : highlights) {
            CropHighlight highlight = (CropHighlight) o;
            highlight.imageMatrix.set(getImageMatrix());
            highlight.refreshDisplayRect();
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            for (Object o : highlights) {
                CropHighlight highlight = (CropHighlight) o;
                int edge = highlight.getHitMode(event.getX(), event.getY());
                // A hit mode of 1 counts as a miss; any other value picks this highlight.
                if (edge != 1) {
                    motionHighlight = highlight;
                    motionEdge = edge;
                    lastX = event.getX();
                    lastY = event.getY();
                    // Hit mode 32 moves the whole box; every other hit mode resizes it.
                    highlight.setMode(edge == 32 ? ModifyMode.Move : ModifyMode.Grow);
                    // Leaves only the loop, so later highlights are not tested; the switch ends at
                    // the next break.
                    break;
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (motionHighlight != null) {
                motionHighlight.moveHandle(motionEdge, event.getX() - lastX, event.getY() - lastY);
                lastX = event.getX();
                lastY = event.getY();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (motionHighlight != null) {
                // The touched highlight becomes the one that is saved.
                for (Object o : highlights) {
                    ((CropHighlight) o).showing = (o == motionHighlight);
                }
                if (getContext() instanceof CropImage) {
                    ((CropImage) getContext()).cropHighlight = motionHighlight;
                }
                motionHighlight.setMode(ModifyMode.None);
                motionHighlight = null;
                invalidate();
            }
            break;
        default:
            break;
        }
        // Returning true for every event keeps the later events of the gesture coming to this
        // view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Object o : highlights) {
            ((CropHighlight) o).draw(canvas);
        }
    }
}
