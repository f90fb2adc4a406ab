package com.renrolor.markcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView of one viewer page. Scale 1 fits the whole image in the view, centred. Two fingers
 * zoom up to max_scale around their focus; one finger pans a zoomed image, clamped so no gap
 * opens at an edge the image overlaps.
 */
public class TouchImageView extends ImageView
{
    Matrix matrix = new Matrix();
    ScaleGestureDetector scale_detector = null;
    float save_scale = 1f;
    float min_scale = 1f;
    float max_scale = 4f;
    // left/top of the drawn image in view pixels
    float trans_x = 0f;
    float trans_y = 0f;
    float last_x = 0f;
    float last_y = 0f;

    public TouchImageView(Context context)
    {
        super(context);
        try
        {
            setScaleType(ScaleType.MATRIX);
            scale_detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
            {
                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector)
                {
                    // keep the pager from taking the pinch as a page drag
                    try
                    {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    } catch (Exception e) { }
                    return true;
                }

                @Override
                public boolean onScale(ScaleGestureDetector detector)
                {
                    zoom_at(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                    return true;
                }
            });
        } catch (Exception e) { }
    }

    /**
     * A new image starts fitted at scale 1.
     */
    @Override
    public void setImageBitmap(Bitmap bm)
    {
        super.setImageBitmap(bm);
        save_scale = min_scale;
        trans_x = 0f;
        trans_y = 0f;
        apply_matrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        apply_matrix();
    }

    public boolean isZoomed()
    {
        return save_scale > min_scale;
    }

    /**
     * Same sense as View.canScrollHorizontally: negative asks whether the image can move to show
     * more of its left side, positive more of its right side.
     */
    public boolean canScrollHorizontallyFroyo(int direction)
    {
        try
        {
            if (!isZoomed())
            {
                return false;
            }
            if (direction < 0)
            {
                return trans_x < -0.5f;
            }
            else if (direction > 0)
            {
                return trans_x + image_width() > getWidth() + 0.5f;
            }
        } catch (Exception e) { }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        try
        {
            scale_detector.onTouchEvent(event);
        } catch (Exception e) { }
        try
        {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN)
            {
                last_x = event.getX();
                last_y = event.getY();
            }
            else if (action == MotionEvent.ACTION_MOVE)
            {
                if (event.getPointerCount() == 1 && !scale_detector.isInProgress() && isZoomed())
                {
                    trans_x += event.getX() - last_x;
                    trans_y += event.getY() - last_y;
                    apply_matrix();
                }
                last_x = event.getX();
                last_y = event.getY();
            }
            else if (action == MotionEvent.ACTION_POINTER_UP)
            {
                // continue the pan from a finger that stays down, not from the lifted one
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                last_x = event.getX(keep);
                last_y = event.getY(keep);
            }
        } catch (Exception e) { }
        return true;
    }

    /**
     * Scales by factor (kept within min_scale..max_scale) so the image point under
     * (focus_x, focus_y) stays there.
     */
    void zoom_at(float factor, float focus_x, float focus_y)
    {
        try
        {
            float new_scale = Math.max(min_scale, Math.min(max_scale, save_scale * factor));
            float real_factor = new_scale / save_scale;
            save_scale = new_scale;
            trans_x = focus_x - (focus_x - trans_x) * real_factor;
            trans_y = focus_y - (focus_y - trans_y) * real_factor;
            apply_matrix();
        } catch (Exception e) { }
    }

    /**
     * Scale that fits the drawable into the view; 0 while either has no size.
     */
    float fit_scale()
    {
        Drawable d = getDrawable();
        if (d == null || getWidth() <= 0 || getHeight() <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
        {
            return 0f;
        }
        return Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
    }

    float image_width()
    {
        return getDrawable().getIntrinsicWidth() * fit_scale() * save_scale;
    }

    float image_height()
    {
        return getDrawable().getIntrinsicHeight() * fit_scale() * save_scale;
    }

    /**
     * Clamps the translation and sets the image matrix. A side smaller than the view is centred;
     * a larger one must cover the view.
     */
    void apply_matrix()
    {
        try
        {
            float base = fit_scale();
            if (base <= 0f)
            {
                return;
            }
            float iw = image_width();
            float ih = image_height();
            if (iw <= getWidth())
            {
                trans_x = (getWidth() - iw) / 2f;
            }
            else
            {
                trans_x = Math.max(getWidth() - iw, Math.min(0f, trans_x));
            }
            if (ih <= getHeight())
            {
                trans_y = (getHeight() - ih) / 2f;
            }
            else
            {
                trans_y = Math.max(getHeight() - ih, Math.min(0f, trans_y));
            }
            matrix.reset();
            matrix.postScale(base * save_scale, base * save_scale);
            matrix.postTranslate(trans_x, trans_y);
            setImageMatrix(matrix);
        } catch (Exception e) { }
    }
}
