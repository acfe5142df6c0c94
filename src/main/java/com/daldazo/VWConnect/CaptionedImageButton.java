/*
 * Draws an ImageButton with its content description as a caption in a rounded box along the bottom
 * edge. The constructor sets up the text and box paints. It also adds one line of font spacing to
 * the bottom padding, so the image sits above the caption, and sets a minimum width that fits the
 * measured caption. onDraw draws the normal button first and then overlays the box and the text,
 * both centred horizontally.
 */
package com.daldazo.VWConnect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageButton;

// Boton de imagen que escribe bajo la imagen su contentDescription, la palabra que dice lo que hace
public class CaptionedImageButton extends ImageButton {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF captionBox = new RectF();
    /**
     * 4dp converted to pixels; used both as the horizontal space on each side of the caption and
     * as the corner radius of its box.
     */
    private final float margin;

    public CaptionedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        margin = 4 * getResources().getDisplayMetrics().density;
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(VWConnect.getVWNormal());
        textPaint.setColor(ContextCompat.getColor(context, R.color.vw_br_white));
        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.vw_dark_blue));

        // Sitio bajo la imagen para la palabra, y ancho para que quepa entera
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + (int) textPaint.getFontSpacing());
        // Measured only once, from the description present when the view is inflated; a
        // description set later is drawn by onDraw but does not change this minimum width.
        setMinimumWidth((int) (textPaint.measureText(caption()) + 2 * margin));
    }

    private String caption() {
        // A null description gives an empty caption, so measureText and drawText always get a
        // string.
        return getContentDescription() == null ? "" : getContentDescription().toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float center = getWidth() / 2f;
        float half = textPaint.measureText(caption()) / 2 + margin;
        // Box one font-spacing line tall at the bottom; e.g. text 100px wide with an 8px margin
        // gives half = 58, so on a 200px-wide button the box runs from x 42 to 158.
        captionBox.set(center - half, getHeight() - textPaint.getFontSpacing(), center + half, getHeight());
        canvas.drawRoundRect(captionBox, margin, margin, backgroundPaint);
        // The baseline is placed descent above the bottom edge so letters that hang below it stay
        // inside the view.
        canvas.drawText(caption(), center, getHeight() - textPaint.descent(), textPaint);
    }
}
