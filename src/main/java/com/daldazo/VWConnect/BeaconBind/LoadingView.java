package com.daldazo.VWConnect.BeaconBind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.PathInterpolator;

import com.daldazo.VWConnect.R;

/**
 * Draws a rotating two-segment arc while loading. After drawOk or drawBadResult the arc unwinds
 * and is replaced by a check or a cross. Frames are self-scheduled from onDraw until a result
 * animation finishes.
 */
public class LoadingView extends View
{

    /** Frames per second of the animation */
    int framesPerSecond = 60;

    /** Duration of the circular rotation animation in milliseconds */
    long rotationAnimationDuration = 1000;

    /** Duration of the full circle scale animation. One half for increasing, the other half for decreasing */
    long scaleAnimationDuration = 1600;

    /** Duration of the arc generation time in milliseconds */
    long strokeEndAnimationDuration = 1500;

    /** Duration of the fadein of the KO message in milliseconds */
    long koAnimationDuration = 500;

    /** Duration of the fadein of the OK message in milliseconds */
    long okAnimationDuration = 500;

    /** Duration of the circle drawing of the KO animation */
    long koCircleAnimationDuration = 250;

    /** Duration of the circle drawing of the OK animation */
    long okCircleAnimationDuration = 250;

    /** Margin for the line drawing in pixels */
    float margin = 1;

    /** Dp equivalent for the margin */
    float dpMargin = 2;

    /** Time at which the animation started */
    long startTime;

    /** The paint we are going to use to draw */
    Paint paint;

    /** No animation running */
    private static final int STATE_NOTHING = 0;

    /** Loading animation running, and loading animation fading out */
    private static final int STATE_LOADING = 1;
    /**
     * The arc's start angle chases its end for one full turn, then the state switches to
     * STATE_DRAW_OK or STATE_DRAW_KO.
     */
    private static final int STATE_LOADING_DISAPPEARING = 2;

    /** OK animation start */
    private static final int STATE_DRAW_OK = 3;

    /** KO animation start */
    private static final int STATE_DRAW_KO = 4;

    /** Loading status animation.*/
    private static final int STATUS_LOADING = 0;

    /** OK status animation.*/
    private static final int STATUS_OK = 1;

    /**KO status animation.*/
    private static final int STATUS_KO = 2;

    /** Result status to show once loading disappears*/
    private int mStatus;

    /** Current animation status*/
    private int mAnimState = STATE_NOTHING;

    /** If we must call invalidate to redraw*/
    private boolean mustInvalidate = true;

    /** This variable stores the time at which the disappearance of the loading started */
    long loadingDisappearStartTime;

    /** Time for the stroke begin update.*/
    long strokeBeginAnimationDuration = 1000;

    public LoadingView(Context context)
    {
        super(context);
    }

    /**
     * Method called to reinit the animation
     */
    private void init()
    {
        // Set margin
        margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpMargin, getResources().getDisplayMetrics());

        // Resetting startTime makes the arc grow again from zero length and restarts rotation and
        // scale.
        startTime = System.currentTimeMillis();

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width equals the inset applied to every drawn rect, so a stroke centred on
        // that rect stays inside the view.
        paint.setStrokeWidth(margin);
        paint.setStrokeCap(Paint.Cap.ROUND);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // drawKO switches this paint to red, and only init sets it back to blue.
        paint.setColor(getResources().getColor(R.color.vw_light_blue));
        mAnimState = STATE_LOADING;
        mStatus = STATUS_LOADING;
    }

    /**
     * Start loading animation on loading page.
     */
    public void startAnimation()
    {
        // A finished OK/KO animation clears mustInvalidate, so it must be re-armed or onDraw would
        // schedule no further frames.
        mustInvalidate = true;
        postInvalidate();
        init();
    }

    /**
     * Stop animation and draw error with red cross.
     */
    public void drawBadResult()
    {
        // Only fields change here; the result appears through frames that the onDraw loop is
        // already scheduling.
        mStatus = STATUS_KO;
        loadingDisappearStartTime = System.currentTimeMillis();
        mAnimState = STATE_LOADING_DISAPPEARING;
    }

    /**
     * Stop animation and draw OK with a check.
     */
    public void drawOk()
    {
        // Same as drawBadResult: the loading arc first unwinds over strokeBeginAnimationDuration
        // before the check is drawn.
        mStatus = STATUS_OK;
        loadingDisappearStartTime = System.currentTimeMillis();
        mAnimState = STATE_LOADING_DISAPPEARING;
    }

    /**
     * Frames are scheduled every 1000 / 60 = 16 ms (integer division) while mustInvalidate is
     * true, its initial value. That holds even in STATE_NOTHING, where nothing is drawn.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Draw depending on state
        if (mAnimState == STATE_LOADING || mAnimState == STATE_LOADING_DISAPPEARING)
        {
            drawLoading(canvas);
        }
        else if (mAnimState == STATE_DRAW_KO)
        {
            drawKO(canvas);
        }
        else if (mAnimState == STATE_DRAW_OK)
        {
            drawOK(canvas);
        }

        // Post invalidate to redraw
        if (mustInvalidate)
            postInvalidateDelayed(1000 / framesPerSecond);
    }

    /**
     * Method used to draw the loading state
     */
    void drawLoading(Canvas canvas)
    {
        // Diff between now and the start time in milliseconds
        long diff = System.currentTimeMillis() - startTime;

        // Scale is a number between 0.8 and 1.0
        float scale = (float) (0.9 + 0.1 * Math.cos(diff % (scaleAnimationDuration / 2) * 2 * Math.PI / (scaleAnimationDuration / 2)));

        // Size of the canvas
        float canvasWidth = canvas.getWidth();
        // The circle's diameter comes from the width alone; the height is used only to centre it
        // vertically.
        float canvasHeight = canvas.getHeight();

        // Calculate the size of the circle based on the canvas and the scale factor
        float width = canvas.getWidth() * scale;

        // Angle of rotation in degrees
        float angleOfRotation = (360 * diff / rotationAnimationDuration);

        // Angle of initial of arc
        float angleOfArcStart = 0;
        // While disappearing, rotation and end angle keep advancing, and the start angle sweeps
        // from 0 to 360 to erase the arc.
        if (mAnimState == STATE_LOADING_DISAPPEARING)
        {
            // Diff between now and the animation loading disappearance time, in milliseconds
            long diffLoadingFade = System.currentTimeMillis() - loadingDisappearStartTime;
            // Long arithmetic, so the angle moves in whole degrees; for example, 250 ms after the
            // result call the start is 90.
            angleOfArcStart = (360 * diffLoadingFade / strokeBeginAnimationDuration);
            // At one full rotation after the arc stroke begin starts, the full loading disappears and the next state starts
            if (angleOfArcStart > 360)
            {
                // On this frame the start is 360, so both segments fail their start < end test and
                // nothing is drawn.
                angleOfArcStart = 360;
                if (mStatus == STATUS_OK)
                {
                    // drawOK measures its progress from this new startTime.
                    mAnimState = STATE_DRAW_OK;
                    // Reset the time
                    startTime = System.currentTimeMillis();
                }

                if (mStatus == STATUS_KO)
                {
                    mAnimState = STATE_DRAW_KO;
                    // Reset the time
                    startTime = System.currentTimeMillis();
                }
            }
        }

        // Angle of end of arc
        float angleOfArcEnd = (360 * diff / strokeEndAnimationDuration);
        // For example, the end is 144 at 600 ms and reaches 360 at 1500 ms; after that the
        // full-length arc only rotates.
        if (angleOfArcEnd > 360)
            angleOfArcEnd = 360;

        float angleOfArcStartQ1 = angleOfArcStart;
        // The first segment covers 0–90 degrees. Once the start angle passes 90 it is no longer
        // drawn.
        float angleOfArcEndQ1 = Math.min(90, angleOfArcEnd);

        // Draw only if the start angle is less than the angle of the end
        if (angleOfArcStartQ1 < angleOfArcEndQ1)
        {
            // Draw partial or completed fourth of the circumference
            canvas.drawArc(new RectF((canvasWidth - width) / 2 + margin, (canvasHeight - width) / 2 + margin, (canvasWidth + width) / 2 - margin, (canvasHeight + width) / 2 - margin),
                    angleOfRotation + angleOfArcStartQ1, angleOfArcEndQ1 - angleOfArcStartQ1, false, paint);
        }

        // Calculate the angle of start and ending for the second quarter of the circumference
        float angleOfArcStartQ2 = Math.max(angleOfArcStart, 180);
        // The second segment covers 180–270 degrees, opposite the first. It appears only after the
        // end angle passes 180, for example at 1200 ms (end 288).
        float angleOfArcEndQ2 = Math.min(270, angleOfArcEnd);

        // Draw only if the start angle is less than the angle of the end
        if (angleOfArcStartQ2 < angleOfArcEndQ2)
        {
            // Fire draw arc
            canvas.drawArc(new RectF((canvasWidth - width) / 2 + margin, (canvasHeight - width) / 2 + margin, (canvasWidth + width) / 2 - margin, (canvasHeight + width) / 2 - margin),
                    angleOfRotation + angleOfArcStartQ2, angleOfArcEndQ2 - angleOfArcStartQ2, false, paint);
        }
    }

    /**
     * Method that draws a failure page on the canvas
     */
    void drawKO(Canvas canvas)
    {
        // This colour change stays on the shared paint until init runs again.
        paint.setColor(getResources().getColor(R.color.pure_red));

        // Diff between now and the start time in milliseconds
        long diff = System.currentTimeMillis() - startTime;

        // Check if the animation is already done
        if (diff > koAnimationDuration)
        {
            diff = koAnimationDuration;
            // With diff clamped, this frame is the final image, and clearing the flag stops the
            // redraw loop after it.
            mustInvalidate = false;
        }

        // Size of the canvas
        float canvasWidth = canvas.getWidth();
        // The ring sweep 360 * diff / 250 is full at 250 ms and exceeds 360 afterwards (720 at 500
        // ms), which Canvas draws as the whole oval.
        float canvasHeight = canvas.getHeight();

        // Angle of end of arc
        canvas.drawArc(new RectF(margin, margin, canvasWidth - margin, canvasHeight - margin), 0, 360 * diff / koCircleAnimationDuration, false, paint);

        // Percentage for the cross animation
        float normalPercentage = (float) diff / koAnimationDuration;

        // Second power cross animation
        float animPercentage = normalPercentage * normalPercentage;

        // New cross animation for Android versions above API 21
        if (Build.VERSION.SDK_INT > 21)
        {
            // Vector describing the cross animation that allows a down swing and secondary climb of the cross
            PathInterpolator crossInterpolator = new PathInterpolator(0.5f, 0f, 0.9f, 0.7f);

            // Calculate the cross animation percentage
            animPercentage = crossInterpolator.getInterpolation((float) diff / koAnimationDuration);
        }

        // Top left X limit of the cross
        float crossL1X = canvasWidth / 3f;
        // Top left Y limit of the cross
        float crossL1Y = canvasWidth / 3f;

        // Bottom left X limit of the cross
        float crossL2X = canvasWidth / 3f;
        // Bottom left Y limit of the cross
        float crossL2Y = 2f * canvasWidth / 3f;

        // Difference between left limits and right limits
        float deltaP1P2 = 2f * canvasWidth / 3f - canvasWidth / 3f;

        // Diff between the animation percentage of the cross and the left limit distances
        float animDelta = deltaP1P2 * animPercentage;

        // Draw cross lines
        canvas.drawLine(crossL1X, crossL1Y, crossL1X + animDelta, crossL1Y + animDelta, paint);
        // Both strokes span x from w/3 to 2w/3, and y is also derived from the width, so a square
        // view is assumed. For example, at width 300 the lines run (100,100)→(200,200) and
        // (100,200)→(200,100).
        canvas.drawLine(crossL2X, crossL2Y, crossL2X + animDelta, crossL2Y - animDelta, paint);
    }

    /**
     * Method that draws the OK state
     */
    void drawOK(Canvas canvas)
    {
        // Diff between now and the start time in milliseconds
        long diff = System.currentTimeMillis() - startTime;

        // Check if the animation is already done
        if (diff > okAnimationDuration)
        {
            // Clamping freezes the final frame, and the check keeps whatever colour the paint
            // currently holds.
            diff = okAnimationDuration;
            // Animation finished, stop drawing in the UI Thread
            mustInvalidate = false;
        }

        // Size of the canvas
        float canvasWidth = canvas.getWidth();
        // As in drawKO, the ring is complete at 250 ms.
        float canvasHeight = canvas.getHeight();

        // Angle of end of arc
        canvas.drawArc(new RectF(margin, margin, canvasWidth - margin, canvasHeight - margin), 0, 360 * diff / okCircleAnimationDuration, false, paint);

        // Percentage for the check animation
        float normalPercentage = (float) diff / koAnimationDuration;

        // Second power check animation
        float animPercentage = normalPercentage * normalPercentage;

        // New OK animation for Android versions above API 21
        if (Build.VERSION.SDK_INT > 21)
        {
            // Vector describing the OK animation that allows a down swing and secondary climb of the OK figure
            PathInterpolator okInterpolator = new PathInterpolator(0.5f, 0f, 0.9f, 0.7f);

            // Calculate the animation percentage
            animPercentage = okInterpolator.getInterpolation((float) diff / koAnimationDuration);
        }

        // Calculate the X points in the OK horizontal axis
        float OKXP1 = canvasWidth / 2 - 3 * (canvasWidth / 6) / 2;
        // At width 300, w/6 = 50, giving x points 75, 125 and 225. The short stroke therefore
        // falls 50 px and the long one rises 100 px.
        float OKXP2 = canvasWidth / 2 - canvasWidth / 6 / 2;
        float OKXP3 = canvasWidth / 2 + 3 * (canvasWidth / 6) / 2;

        // Calculate the Y points for p1 and p2
        float OKYP1 = canvasHeight / 2;
        float OKYP2 = canvasHeight / 2 + canvasWidth / 6;

        // Y point for p3
        float OKYP3 = canvasHeight / 2 - canvasWidth / 6;

        // Animation percentage until the first point, in this case 33.333% in the x axis
        float firstTransitionPoint = 1.0f / 3.0f;

        // If animation is until the first animation point
        if (animPercentage < firstTransitionPoint)
        {
            // Draw part of the OK from p1 to p2
            canvas.drawLine(OKXP1, OKYP1, OKXP1 + (OKXP2 - OKXP1) * animPercentage / firstTransitionPoint, OKYP1 + (OKYP2 - OKYP1) * animPercentage / firstTransitionPoint, paint);
        }
        else
        {
            // Draw first line and accordingly part of the second at the point
            canvas.drawLine(OKXP1, OKYP1, OKXP2, OKYP2, paint);
            // Progress from 1/3 to 1 is remapped to 0–1 along the second stroke; for example, 2/3
            // reaches its midpoint.
            canvas.drawLine(OKXP2, OKYP2, OKXP2 + (OKXP3 - OKXP2) * (animPercentage - firstTransitionPoint) / (1 - firstTransitionPoint),
                    OKYP2 + (OKYP3 - OKYP2) * (animPercentage - firstTransitionPoint) / (1 - firstTransitionPoint), paint);
        }
    }

}
