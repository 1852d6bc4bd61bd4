// Stand-in for the flask colour picker's lightness slider: a bar from black to the picked colour;
// dragging it sets the brightness of the ColorPickerView found in the same parent layout.
package com.flask.colorpicker.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.flask.colorpicker.ColorPickerView;

public class LightnessSlider extends View {
    private final float[] hsv = {0f, 0f, 1f};
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorPickerView colorPicker;

    public LightnessSlider(Context context) {
        this(context, null);
    }

    public LightnessSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        handle.setStyle(Paint.Style.STROKE);
        handle.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    /**
     * Searches the parent and grandparent for the picker and links itself to it, where the flask
     * library links them through the picker's lightnessSlider attribute or its setLightnessSlider
     * call.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        for (int level = 0; colorPicker == null && level < 2 && parent instanceof ViewGroup; level++) {
            colorPicker = find((ViewGroup) parent);
            parent = parent.getParent();
        }
        if (colorPicker != null) {
            colorPicker.setLightnessSlider(this);
        }
    }

    private static ColorPickerView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ColorPickerView) {
                return (ColorPickerView) child;
            }
            if (child instanceof ViewGroup) {
                ColorPickerView found = find((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int full = Color.HSVToColor(new float[]{hsv[0], hsv[1], 1f});
        bar.setShader(new LinearGradient(0, 0, w, 0, Color.BLACK, full, Shader.TileMode.CLAMP));
        canvas.drawRect(0, h / 4f, w, h * 3 / 4f, bar);
        handle.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(hsv[2] * w, h / 2f, h / 3f, handle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getWidth() == 0) {
            return false;
        }
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(event.getAction() != MotionEvent.ACTION_UP);
        }
        hsv[2] = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
        if (colorPicker != null) {
            colorPicker.setLightness(hsv[2]);
        }
        invalidate();
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
