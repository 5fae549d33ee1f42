/*
 * Custom view that reads its text, colour and size from layout attributes, measures itself with
 * the text's width and height swapped, and draws the text turned a quarter turn counter-clockwise
 * so it reads upward. setText asks for both a new layout and a redraw, since a new string changes
 * the measured size as well as the pixels.
 */
package com.blogspot.dordenix.underground.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.blogspot.dordenix.underground.R;

/**
 * Label whose text runs from bottom to top, for the rails of the station scheme.
 */
public final class VerticalLabelView extends View {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private String text = "";

    public VerticalLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VerticalLabelView);
        CharSequence s = a.getString(R.styleable.VerticalLabelView_text);
        if (s != null) {
            text = s.toString();
        }
        textPaint.setColor(a.getColor(R.styleable.VerticalLabelView_textColor, Color.BLACK));
        // A missing or zero size leaves the Paint's default text size.
        int textSize = a.getDimensionPixelOffset(R.styleable.VerticalLabelView_textSize, 0);
        if (textSize > 0) {
            textPaint.setTextSize(textSize);
        }
        // The TypedArray is recycled once every attribute has been read.
        a.recycle();
    }

    public void setText(String text) {
        this.text = text;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // The view's width comes from the text's height and its height from the text's width,
        // because the text is drawn rotated; resolveSize then fits each to the parent's spec.
        int width = textBounds.height() + getPaddingLeft() + getPaddingRight();
        int height = textBounds.width() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Moves the origin to the bottom-left corner inside the padding. ascent is negative, so
        // subtracting it moves right by the ascent; after the -90 rotation the glyph tops point
        // left and end at the left padding.
        canvas.translate(getPaddingLeft() - textPaint.ascent(), getHeight() - getPaddingBottom());
        canvas.rotate(-90);
        canvas.drawText(text, 0, 0, textPaint);
        canvas.restore();
    }
}
