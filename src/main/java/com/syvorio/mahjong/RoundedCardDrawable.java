/*
 * Draws a card background scaled to the screen's density. Each setter takes dp, multiplies it by
 * the density read once in the constructor, stores the result in pixels and invalidates so the
 * host redraws. draw() reuses one RectF for three passes: first the shadow, so the fill covers it,
 * then the fill and the border on the same rectangle. The setters return this so calls can be
 * chained.
 */
package com.syvorio.mahjong;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Card background: a rounded rectangle with a fill, a border and a soft shadow below it. Sizes
 * are given in dp.
 */
public final class RoundedCardDrawable extends Drawable {

    /** REGULAR draws a 1dp border. */
    public enum Style { REGULAR }

    /**
     * Pixels per dp; for example 8dp corners at density 2 become 16px.
     */
    private final float density;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Both radii are in pixels and stay zero until set, which gives square corners and no inset.
     */
    private float cornerRadius;
    private float shadowRadius;

    public RoundedCardDrawable(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        border.setStyle(Paint.Style.STROKE);
        setStyle(Style.REGULAR);
    }

    public RoundedCardDrawable setStyle(Style style) {
        // The stroke is density pixels wide, that is 1dp.
        border.setStrokeWidth(density);
        return this;
    }

    public RoundedCardDrawable setFillColor(int color) {
        fill.setColor(color);
        invalidateSelf();
        return this;
    }

    public RoundedCardDrawable setBorderColor(int color) {
        border.setColor(color);
        invalidateSelf();
        return this;
    }

    public RoundedCardDrawable setShadowColor(int color) {
        shadow.setColor(color);
        invalidateSelf();
        return this;
    }

    public RoundedCardDrawable setCornerRadius(float dp) {
        cornerRadius = dp * density;
        invalidateSelf();
        return this;
    }

    public RoundedCardDrawable setShadowRadius(float dp) {
        shadowRadius = dp * density;
        invalidateSelf();
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        // The shadow is the card's shape shifted down by a quarter of its radius.
        rect.set(getBounds());
        // Half the shadow radius is inset on every side to leave room for the shadow: bounds of
        // 100x60 with an 8px shadow radius give (4,4)-(96,56).
        rect.inset(shadowRadius / 2, shadowRadius / 2);
        // In that example the rectangle moves 2px down to (4,6)-(96,58) for the shadow pass.
        rect.offset(0, shadowRadius / 4);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, shadow);
        // Back to (4,4)-(96,56), so fill and border share the unshifted shape and the shadow shows
        // only beneath it.
        rect.offset(0, -shadowRadius / 4);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fill);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, border);
    }

    @Override
    public void setAlpha(int alpha) {
        // Only fill and border take the alpha and the colour filter; the shadow paint keeps the
        // alpha of its own colour.
        fill.setAlpha(alpha);
        border.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fill.setColorFilter(colorFilter);
        border.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the rounded corners and the shadow leave some pixels
        // uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
