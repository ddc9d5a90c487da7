/*
 * A CheckBox that sets the DataHolder.getYekan typeface in each of its three constructors, after
 * the superclass has read any XML attributes.
 */
package ir.norbevik.tamasgoo2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import ir.norbevik.tamasgoo2.tools.DataHolder;

/**
 * A check box widget which will use Yekan font.
 */
public class FarsiCheckBox extends CheckBox {

  public FarsiCheckBox(Context context) {
    super(context);
    setTypeface(DataHolder.getYekan());
  }

  public FarsiCheckBox(Context context, AttributeSet attrs) {
    super(context, attrs);
    setTypeface(DataHolder.getYekan());
  }

  /**
   * Because setTypeface runs last here, it overrides any typeface or font style that came from
   * attrs or defStyle.
   */
  public FarsiCheckBox(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setTypeface(DataHolder.getYekan());
  }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
    }
}
