/*
 * A Button whose every constructor applies the typeface returned by DataHolder.getYekan once the
 * superclass has finished, so a typeface given through XML attributes is replaced.
 */
package ir.norbevik.tamasgoo2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import ir.norbevik.tamasgoo2.tools.DataHolder;

/**
 * A button widget which will use Yekan font.
 */
public class FarsiButton extends Button {

  public FarsiButton(Context context) {
    super(context);
    setTypeface(DataHolder.getYekan());
  }

  public FarsiButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    setTypeface(DataHolder.getYekan());
  }

  public FarsiButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setTypeface(DataHolder.getYekan());
  }

    /**
     * Hands text and buffer type straight to Button, leaving text handling unchanged.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
    }
}
