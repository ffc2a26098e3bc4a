/*
 * A text view that gives every instance the same look, whichever constructor the layout inflater
 * or code uses: black text with line spacing raised by half.
 */
package com.pelronor.hybird.md.engine.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context) {
        super(context);

        setLinesStyle();
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLinesStyle();
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setLinesStyle();
    }

    /**
     * 设置文本样式
     */
    private void setLinesStyle() {
        setTextColor(Color.BLACK);
        // No extra spacing is added and the normal line height is multiplied by 1.5, so a 20px
        // line becomes 30px.
        setLineSpacing(0,1.5f);
    }
}
