/*
 * A RadioButton that uses the DataHolder.getYekan typeface, set in every constructor right after
 * the superclass call.
 */
package ir.norbevik.tamasgoo2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import ir.norbevik.tamasgoo2.tools.DataHolder;

/**
 * A radio button widget which will use Yekan font.
 */
public class FarsiRadioButton extends RadioButton {

  public FarsiRadioButton(Context context) {
    super(context);
    setTypeface(DataHolder.getYekan());
  }

  public FarsiRadioButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    setTypeface(DataHolder.getYekan());
  }

  /**
   * Unlike FarsiEditText, no isInEditMode check guards this call, so getYekan also runs when a
   * layout preview creates the view.
   */
  public FarsiRadioButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setTypeface(DataHolder.getYekan());
  }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
    }
}
