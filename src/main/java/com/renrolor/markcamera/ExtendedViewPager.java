/*
 * Extends ViewPager so that paging works as a vertical swipe when
 * CameraCaptureActivity.sensor_orientation is 90 or 270. Touch coordinates are swapped between the
 * axes, scaled to the view size, and VerticalPageTransformer cancels the horizontal page offset
 * and replaces it with a vertical one. The constructor that takes attributes sets private
 * ViewPager fields through reflection: a scroller with a fixed 100 ms duration, a low fling
 * threshold and a wider touch slop. onInterceptTouchEvent tracks the gesture across events, and
 * canScroll lets a TouchImageView keep drags it can still pan.
 */
package com.renrolor.markcamera;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class ExtendedViewPager extends ViewPager
{
    /**
     * Gesture state kept across intercept calls: the pointer count from the last second-finger
     * down, and the swapped position of the first DOWN.
     */
    int action_point_cnt = 0;
    float action_x_org = 0f;
    float action_y_org = 0f;
    long action_down_time = 0l;
	
    public ExtendedViewPager(Context context)
    {
        super(context);
    }
    
    public ExtendedViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init_set(context);
    }
    
    /**
     * All four fields are set in one try, so if one lookup fails the ones after it are skipped.
     * ViewPager turns a page on a fling when the drag passes mFlingDistance and the speed passes
     * mMinimumVelocity; 10 and 0 let short, slow flings turn it, while a touch slop of 35 px needs
     * a longer drag before paging starts.
     */
    private void init_set(Context context)
    {
		try
		{
	        final Class<?> viewpager = ViewPager.class;
	        Field scroller;
			scroller = viewpager.getDeclaredField("mScroller");
	        scroller.setAccessible(true);
	        scroller.set(this, new FixedSpeedScroller(context));
	        
	        final Field mFlingDistance = viewpager.getDeclaredField("mFlingDistance");
	        mFlingDistance.setAccessible(true);
	        mFlingDistance.set(this, 10);
	        
			final Field mMinimumVelocity = viewpager.getDeclaredField("mMinimumVelocity");
	        mMinimumVelocity.setAccessible(true);
	        mMinimumVelocity.set(this, 0);
	        
	        Field touchSlop = ViewPager.class.getDeclaredField("mTouchSlop");
	        touchSlop.setAccessible(true);
		    touchSlop.setInt(this, 35);
		} catch (Exception e) { }
		try
		{
			setPageTransformer(true, new VerticalPageTransformer());
			setOverScrollMode(OVER_SCROLL_NEVER);
		} catch(Exception e) { }
		try
		{
			setClipToPadding(false);
			// With clipToPadding off, the 50 px page margin can draw into the padding area.
			setPageMargin(50);
		} catch(Exception e){ }
	}
    
    /**
     * Changes the event in place and returns it. Example: in a 1080×1920 view, a touch at (540,
     * 480) becomes (480/1920·1080, 540/1080·1920) = (270, 960). Other orientations leave it
     * unchanged.
     */
    private MotionEvent swapXY(MotionEvent ev)
    {
    	try
    	{
    		if(CameraCaptureActivity.sensor_orientation==90||CameraCaptureActivity.sensor_orientation==270)
			{
				float width = getWidth();
		        float height = getHeight();
		        float newX = (ev.getY() / height) * width;
		        float newY = (ev.getX() / width) * height;
		        ev.setLocation(newX, newY);
			}
    	} catch(Exception e) { }
	    return ev;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
    	boolean handled=false;
    	// the pager reads the swapped event; the children get it back as it came
    	float x_org=ev.getX(), y_org=ev.getY();
    	swapXY(ev);
    	try
    	{
	    	// Masking removes the pointer-index bits, so a second finger going down matches
	    	// ACTION_POINTER_DOWN.
	    	int mask_action=ev.getAction()&MotionEvent.ACTION_MASK;
			if(mask_action==MotionEvent.ACTION_DOWN)
			{
				action_down_time=System.currentTimeMillis();
				action_point_cnt=0;
				// These are the swapped coordinates, because swapXY already ran above.
				action_x_org=ev.getX();
				action_y_org=ev.getY();
			}
			else if(mask_action==MotionEvent.ACTION_UP)
			{
				action_point_cnt=0;
				action_x_org=0f;
				action_y_org=0f;
			}
			else if(mask_action==MotionEvent.ACTION_POINTER_DOWN)
			{
				// The count includes the new pointer, so it is at least 2; POINTER_UP does not
				// reset it, so it stays until the next DOWN or UP.
				action_point_cnt=ev.getPointerCount();
			}
			else if(mask_action==MotionEvent.ACTION_MOVE)
			{
		        if((Math.abs(ev.getX() - action_x_org) > 1))
		        {
		        	// action_point_cnt is set on a second pointer and cleared on DOWN and UP. Multi-finger
		        	// moves reach ViewPager unchanged.
		        	if(action_point_cnt<2)
		        	{
			        	// ViewPager starts a drag only if xDiff exceeds the touch slop and
			        	// xDiff·0.5 exceeds yDiff; pinning y to the DOWN value makes yDiff 0, so
			        	// only the horizontal distance decides.
			        	if(!TouchImageAdapter.current_img.isZoomed())
			        	{
			            	ev.setLocation(ev.getX(), action_y_org); // to help with swipe
			        	}
		        	}
		        }
		        else
		        {
		        	// With one finger and a move of at most 1 px, super is never called, so
		        	// ViewPager does not see these tiny moves and does not intercept them.
		        	if(action_point_cnt<2)
		        	{
			        	ev.setLocation(x_org, y_org);
			        	return handled;
		        	}
		        }
			}
    	} catch(Exception e) { }
        handled =super.onInterceptTouchEvent(ev);
    	// Restored after super so the child views receive the coordinates as they arrived.
    	ev.setLocation(x_org, y_org);
    	return handled;
    }
 
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Unlike the intercept path, the coordinates are not restored, because the pager consumes
        // this event itself.
        return super.onTouchEvent(swapXY(ev)); //swapXY to fix ev
    }
    
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y)
    {
        if (v instanceof TouchImageView)
        {
            // ViewPager's dx runs opposite to scroll direction, hence -dx; returning true leaves
            // the drag to the image so it can pan instead of turning the page.
            return ((TouchImageView) v).canScrollHorizontallyFroyo(-dx);
        }
        else
        {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
	
    /**
     * The duration ViewPager asks for is ignored. Example: a requested 600 ms settle runs in 100
     * ms.
     */
    public class FixedSpeedScroller extends Scroller
    {
        private int mDuration_portrait = 100;
        private int mDuration_landscape = 100;

        public FixedSpeedScroller(Context context)
        {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator)
        {
            super(context, interpolator);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel)
        {
            super(context, interpolator, flywheel);
        }

        /**
         * [委託] スクロール開始
         *
         * スクロールの開始点、移動先等は変更せず、duration（時間）だけ固定の値を使用する。
         *
         * @param startX スクロール開始位置 x
         * @param startY スクロール開始位置 y
         * @param dx 指定座標からの相対位置
         * @param dy 指定座標からの相対位置
         * @param duration スクロール時間(ミリ秒)
         */
        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration)
        {
        	// Both durations are 100, so orientation does not change the result; the two fields
        	// allow them to differ.
        	if(CameraCaptureActivity.sensor_orientation==90 || CameraCaptureActivity.sensor_orientation==270)
        		super.startScroll(startX, startY, dx, dy, mDuration_landscape);
        	else
        		super.startScroll(startX, startY, dx, dy, mDuration_portrait);
        }

        /**
         * [委託] スクロール開始
         *
         * スクロールの開始点、移動先等は変更せず、duration（時間）だけ固定の値を使用する。
         *
         * @param startX スクロール開始位置 x
         * @param startY スクロール開始位置 y
         * @param dx 指定座標からの相対位置
         * @param dy 指定座標からの相対位置
         */
        @Override
        public void startScroll(int startX, int startY, int dx, int dy)
        {
        	// Replaces Scroller's default duration for this overload with the same fixed values.
        	if(CameraCaptureActivity.sensor_orientation==90 || CameraCaptureActivity.sensor_orientation==270)
        		super.startScroll(startX, startY, dx, dy, mDuration_landscape);
        	else
        		super.startScroll(startX, startY, dx, dy, mDuration_portrait);
        }

    }	


	/**
	 * Acts only in orientations 90 and 270; in others nothing is set, so values from an earlier
	 * landscape pass stay on the views.
	 */
	private class VerticalPageTransformer implements PageTransformer
	{
		@Override
		public void transformPage(View view, float position)
		{

			try
			{
				if(CameraCaptureActivity.sensor_orientation==90||CameraCaptureActivity.sensor_orientation==270)
				{
					if (position < -1)
					{ // [-Infinity,-1)
					// This page is way off-screen to the left.
						view.setAlpha(0);

					}
					else if (position <= 1)
					{ // [-1,1]
						// Fades quickly: position 0.1 gives alpha 0.5, and any offset of 0.2 or
						// more gives 0.
						float pAlpha = 1 - Math.abs(position) * 5;
						if(pAlpha>1)
							pAlpha=1;
						else if(pAlpha<0)
							pAlpha=0;
						view.setAlpha(pAlpha);
						// Cancels the pager's own horizontal offset. Example: at position 0.5, x
						// moves by -0.5·width while y moves by +0.5·height, so the page slides
						// downward.
						view.setTranslationX(view.getWidth() * -position);
						float yPosition = position * view.getHeight();
						view.setTranslationY(yPosition);
					}
					else
					{ // (1,+Infinity]
					// This page is way off-screen to the right.
						view.setAlpha(0);
					}
				}
			} catch(Exception e){  }
		}
	}
}
