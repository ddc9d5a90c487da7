/*
 * A TextView that replaces its typeface with the one from DataHolder.getYekan in every
 * constructor, after the superclass has applied the attributes and style.
 */
package ir.norbevik.tamasgoo2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import ir.norbevik.tamasgoo2.tools.DataHolder;

/**
 * A text view which will use Yekan font.
 */
public class FarsiTextView extends TextView {

    public FarsiTextView(Context context) {
        super(context);
        setTypeface(DataHolder.getYekan());
    }

    public FarsiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(DataHolder.getYekan());
    }

    public FarsiTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(DataHolder.getYekan());
    }

    /**
     * Only delegates to TextView.setText, and the typeface set at construction applies to any text
     * set later.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
    }

}
