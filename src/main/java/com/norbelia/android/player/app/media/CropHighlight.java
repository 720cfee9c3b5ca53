package com.norbelia.android.player.app.media;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.norbelia.android.player.app.R;

/**
 * The croping highlight widget is the rectangle on top of the picture that the user moves around.  It
 * can change size and location via touch interactions.
 *
 * The widget does not alter the view, it only reads from it by calling the following methods:
 *  + getDrawingRect()
 *  + invalidate()
 *  + getResources()
 */
final class CropHighlight {

    /**
     * Construct a new crop highlight widget tied to the given view object.
     *
     * @param view the view this widget will cover
     */
    public CropHighlight(View view) {
        super();
        this.view = view;
        mode = ModifyMode.None;
        fixedAspect = false;
        circle = false;
        dimPaint = new Paint();
        borderPaint = new Paint();
        strokePaint = new Paint();
    }

    /**
     * Maps cropRect from image coordinates to view coordinates through imageMatrix, rounding each
     * edge. With a scale of 2, a left edge of 10.3 becomes 21.
     */
    private Rect computeDisplayRect() {
        RectF rectf = new RectF(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
        imageMatrix.mapRect(rectf);
        return new Rect(Math.round(rectf.left), Math.round(rectf.top), Math.round(rectf.right),
                        Math.round(rectf.bottom));
    }

    /**
     * Calculate the hit mode of the given coordinate.  This is used to decide which resizing
     * mode to use based on how close the given point is to which or edge (or inside the
     * center) of the widget.  This extracts whether the user is moving the widget around or
     * resizing it.
     */
    public final int getHitMode(float x, float y) {
        // Result bits: 1 none, 2 left, 4 right, 8 top, 16 bottom, 32 inside (move). Edges are hit
        // within 20 view pixels.
        int hitMode = 1;
        Rect rect = computeDisplayRect();
        if (!circle) {
            int withinVertical;
            int withinHorizontal;
            // An edge counts only when the point also lies within the 20-pixel-widened span of the
            // crossing axis.
            if (y >= rect.top - 20.0F && y < rect.bottom + 20.0F) withinVertical = 1;
            else withinVertical = 0;
            if (x >= rect.left - 20.0F && x < rect.right + 20.0F) withinHorizontal = 1;
            else withinHorizontal = 0;
            if (Math.abs(rect.left - x) < 20.0F && withinVertical != 0) hitMode |= 3;
            if (Math.abs(rect.right - x) < 20.0F && withinVertical != 0) hitMode |= 4;
            if (Math.abs(rect.top - y) < 20.0F && withinHorizontal != 0) hitMode |= 8;
            if (Math.abs(rect.bottom - y) < 20.0F && withinHorizontal != 0) hitMode |= 0x10;
            // Inside counts only when no edge was hit, so edges win near the border.
            if (hitMode == 1 && rect.contains((int) x, (int) y)) hitMode = 32;
        }
        else
        {
            float dx = x - (float) rect.centerX();
            float dy = y - (float) rect.centerY();
            int distance = (int) Math.sqrt(dx * dx + dy * dy);
            int radius = displayRect.width() / 2;
            if (Math.abs(distance - radius) <= 20.0F)
            {
                // On the circle, the dominant axis picks the edge. For example, dx -30 and dy 5
                // give left (2).
                hitMode = Math.abs(dy) <= Math.abs(dx) ? (dx < 0.0F ? 2 : 4) : (dy < 0.0F ? 8 : 16);
            }
            else if (distance < radius) hitMode = 32;
        }
        return hitMode;
    }

    /**
     * Get the current bounding rectangle of the widget.
     */
    public final Rect getCropRect() {
        // Truncates each edge toward zero rather than rounding.
        return new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right,
                        (int) cropRect.bottom);
    }

    /**
     * Moves the whole widget (edge 32) or grows it from the given edges by a screen-space delta,
     * keeping it inside the image bounds.
     */
    final void moveHandle(int edge, float dx, float dy) {
        float moveX;
        float moveY;
        Rect rect = computeDisplayRect();
        // Edge 1 (no hit) changes nothing.
        if (edge == 1);
        else if (edge == 32) {
            // Converts the view delta to image units. A crop 200 wide shown 400 wide turns dx 10
            // into 5.
            dx = cropRect.width() / (float) rect.width() * dx;
            dy = cropRect.height() / (float) rect.height() * dy;
            Rect invalidRect = new Rect(displayRect);
            cropRect.offset(dx, dy);
            // Pushes the rect back inside the image, top-left first, then bottom-right. If the
            // crop is larger than the image, the bottom-right clamp wins.
            cropRect.offset(Math.max(0.0F, imageBounds.left - cropRect.left), Math.max(0.0F,
                            imageBounds.top - cropRect.top));
            cropRect.offset(Math.min(0.0F, imageBounds.right - cropRect.right), Math.min(0.0F,
                            imageBounds.bottom - cropRect.bottom));
            displayRect = computeDisplayRect();
            invalidRect.union(displayRect);
            // Padded by 10 pixels so the stroke and the handles on the old edges are repainted.
            invalidRect.inset(-10, -10);
            view.invalidate(invalidRect);
        } else {
            float minSize;
            // Only horizontal edges (2 or 4) take dx, and only vertical edges (8 or 16) take dy.
            if ((edge & 6) == 0) moveX = 0.0F;
            else moveX = dx;
            if ((edge & 0x18) == 0) moveY = 0.0F;
            else moveY = dy;
            float growX = cropRect.width() / (float) rect.width() * moveX;
            float growY = cropRect.height() / (float) rect.height() * moveY;
            // Dragging a left or top edge outward gives a negative delta. Flipping it makes
            // outward mean growing.
            if ((edge & 2) != 0) {
                growX = -growX;
            }
            if ((edge & 8) != 0) {
                growY = -growY;
            }
            // Under a fixed aspect, the other axis is derived from whichever axis moved, with x
            // taking priority.
            if (fixedAspect) {
                if (growX != 0.0F) {
                    growY = growX / aspectRatio;
                } else if (growY != 0.0F) {
                    growX = aspectRatio * growY;
                }
            }
            RectF grown = new RectF(cropRect);
            // inset grows both sides, so growth counts twice. A width of 300 in an image of 400
            // caps growX at 50.
            if (growX > 0.0F && grown.width() + 2.0F * growX > imageBounds.width()) {
                growX = (imageBounds.width() - grown.width()) / 2.0F;
                if (fixedAspect) {
                    growY = growX / aspectRatio;
                }
            }
            if (growY > 0.0F && grown.height() + 2.0F * growY > imageBounds.height()) {
                growY = (imageBounds.height() - grown.height()) / 2.0F;
                if (fixedAspect) {
                    growX = aspectRatio * growY;
                }
            }
            grown.inset(-growX, -growY);
            // Enforces a minimum width of 25 image units. Under a fixed aspect the minimum height
            // becomes 25 / aspectRatio.
            minSize = 25;
            if (grown.width() < minSize) {
                grown.inset(-(minSize - grown.width()) / 2.0F, 0.0F);
            }
            if (fixedAspect) {
                minSize = 25 / aspectRatio;
            }
            if (grown.height() < minSize) {
                grown.inset(0.0F, -(minSize - grown.height()) / 2.0F);
            }
            // Shifts the rect back inside the image without shrinking it.
            if (grown.left < imageBounds.left) {
                grown.offset(imageBounds.left - grown.left, 0.0F);
            } else if (grown.right > imageBounds.right) {
                grown.offset(-(grown.right - imageBounds.right), 0.0F);
            }
            if (grown.top < imageBounds.top) {
                grown.offset(0.0F, imageBounds.top - grown.top);
            } else if (grown.bottom > imageBounds.bottom) {
                grown.offset(0.0F, -(grown.bottom - imageBounds.bottom));
            }
            cropRect.set(grown);
            displayRect = computeDisplayRect();
            view.invalidate();
        }
    }

    /**
     * Hidden draws nothing. When not showing, only the crop outline is drawn.
     */
    protected final void draw(Canvas canvas) {
        if (hidden) {
            return;
        }
        canvas.save();
        Path path = new Path();
        if (!showing) {
            strokePaint.setColor(0xff000000);
            canvas.drawRect(displayRect, strokePaint);
        } else {
            Rect rect = new Rect();
            view.getDrawingRect(rect);
            float width;
            float height;
            if (circle) {
                width = displayRect.width();
                height = displayRect.height();
                path.addCircle(width / 2.0F + (float) displayRect.left, height / 2.0F + (float) displayRect.top,
                               width / 2.0F, android.graphics.Path.Direction.CW);
                strokePaint.setColor(0xffef04d6);
            } else {
                RectF rectf = new RectF(displayRect);
                path.addRect(rectf, android.graphics.Path.Direction.CW);
                strokePaint.setColor(0xffff8a00);
            }
            // Dims everything except the crop shape. The clip is restored before the stroke so the
            // outline is not clipped.
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawRect(rect, showing ? dimPaint : borderPaint);
            canvas.restore();
            canvas.drawPath(path, strokePaint);
            if (mode == ModifyMode.Grow) {
                if (circle) {
                    int indicatorWidth = indicator.getIntrinsicWidth();
                    int indicatorHeight = indicator.getIntrinsicHeight();
                    // cos(pi/4) times the radius puts the indicator at the 45-degree point, upper
                    // right of the circle.
                    int offset = (int) Math.round(Math.cos(0.78539816339744828D)
                        * ((double) displayRect.width() / 2D));
                    int indicatorLeft = (displayRect.left + displayRect.width() / 2 + offset) - indicatorWidth / 2;
                    int indicatorTop = (displayRect.top + displayRect.height() / 2 - offset) - indicatorHeight / 2;
                    indicator.setBounds(indicatorLeft, indicatorTop, indicatorLeft + indicator.getIntrinsicWidth(), indicatorTop
                                        + indicator.getIntrinsicHeight());
                    indicator.draw(canvas);
                } else {
                    // Width handles sit on the left and right edge midpoints, and height handles
                    // on the top and bottom midpoints. The small offsets nudge them onto the
                    // stroke.
                    int left = displayRect.left + 1;
                    int right = displayRect.right + 1;
                    int top = displayRect.top + 4;
                    int bottom = displayRect.bottom + 3;
                    int widthHalfWidth = widthHandle.getIntrinsicWidth() / 2;
                    int widthHalfHeight = widthHandle.getIntrinsicHeight() / 2;
                    int heightHalfHeight = heightHandle.getIntrinsicHeight() / 2;
                    int heightHalfWidth = heightHandle.getIntrinsicWidth() / 2;
                    int centerX = displayRect.left + (displayRect.right - displayRect.left) / 2;
                    int centerY = displayRect.top + (displayRect.bottom - displayRect.top) / 2;
                    widthHandle.setBounds(left - widthHalfWidth, centerY - widthHalfHeight, left + widthHalfWidth, centerY + widthHalfHeight);
                    widthHandle.draw(canvas);
                    widthHandle.setBounds(right - widthHalfWidth, centerY - widthHalfHeight, right + widthHalfWidth, centerY + widthHalfHeight);
                    widthHandle.draw(canvas);
                    heightHandle.setBounds(centerX - heightHalfWidth, top - heightHalfHeight, centerX + heightHalfWidth, top + heightHalfHeight);
                    heightHandle.draw(canvas);
                    heightHandle.setBounds(centerX - heightHalfWidth, bottom - heightHalfHeight, centerX + heightHalfWidth, bottom + heightHalfHeight);
                    heightHandle.draw(canvas);
                }
            }
        }
    }

    /**
     * Sets up the crop highlight widget which will be tied to a given view.
     *
     * @param matrix the image transformation
     * @param imageRect the image dimensions
     * @param initialCrop the initial crop rectangle size and location
     * @param circleCrop set to true to keep the widget locked in a circular crop shape
     * @param lockAspect set to true to keep the widget locked in a particular aspect ratio
     */
    public final void setup(Matrix matrix, Rect imageRect, RectF initialCrop, boolean circleCrop, boolean lockAspect) {
        // A circle always locks the aspect.
        if (circleCrop) {
            lockAspect = true;
        }
        // The matrix is copied, but initialCrop is kept by reference, so every move or grow also
        // changes the caller's RectF.
        imageMatrix = new Matrix(matrix);
        cropRect = initialCrop;
        imageBounds = new RectF(imageRect);
        fixedAspect = lockAspect;
        circle = circleCrop;
        // Fixed from the initial crop. The initial crop must have a nonzero height.
        aspectRatio = cropRect.width() / cropRect.height();
        displayRect = computeDisplayRect();
        dimPaint.setARGB(125, 50, 50, 50);
        borderPaint.setARGB(125, 50, 50, 50);
        strokePaint.setStrokeWidth(3F);
        strokePaint.setStyle(android.graphics.Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        mode = ModifyMode.None;
        Resources resources = view.getResources();
        widthHandle = resources.getDrawable(R.drawable.camera_crop_width);
        heightHandle = resources.getDrawable(R.drawable.camera_crop_height);
        indicator = resources.getDrawable(R.drawable.indicator_autocrop);
    }

    /**
     * Update the edit mode based on the gesture state.
     *
     * @param modifyMode the new modification mode to use
     */
    public final void setMode(ModifyMode modifyMode) {
        // Repaints only when the mode actually changes.
        if (modifyMode != mode) {
            mode = modifyMode;
            view.invalidate();
        }
    }

    /**
     * Recalculate the display based on the current image transformation from
     * the containing view.
     */
    public final void refreshDisplayRect() {
        // displayRect is cached, so this must be called whenever imageMatrix changes.
        displayRect = computeDisplayRect();
    }

    private boolean circle;

    // ui
    private final Paint dimPaint;
    private Drawable indicator;
    private final Paint borderPaint;

    boolean showing;
    boolean hidden;
    private ModifyMode mode;
    Matrix imageMatrix;
    private RectF imageBounds;
    private final Paint strokePaint;
    /**
     * In image coordinates, whereas displayRect is in view coordinates.
     */
    RectF cropRect;
    Rect displayRect;
    private Drawable widthHandle;
    private Drawable heightHandle;
    private boolean fixedAspect;
    View view;
    private float aspectRatio;
}
