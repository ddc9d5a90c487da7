/*
 * An EditText whose three constructors all call init after the superclass setup; init applies the
 * DataHolder.getYekan typeface except inside a layout editor preview.
 */
package ir.norbevik.tamasgoo2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import ir.norbevik.tamasgoo2.tools.DataHolder;

public class FarsiEditText extends EditText {

    public FarsiEditText(Context context) {
        super(context);
        init(context);
    }

    public FarsiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FarsiEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
    }

    /**
     * When isInEditMode is true, a developer tool is drawing the view, so DataHolder is not called
     * and the default typeface stays.
     */
    private void init(Context context) {
        if (!isInEditMode()) {
            setTypeface(DataHolder.getYekan());
        }
    }
}
