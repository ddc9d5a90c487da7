// Stand-in for the QuickAction library (net.londatiga.android): a popup listing the items'
// titles by the anchor view.
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	private final Context context;
	private final LinearLayout list;
	private final PopupWindow popup;
	private OnActionItemClickListener itemListener;
	private OnDismissListener dismissListener;

	// orientation as in LinearLayout: 0 horizontal, 1 vertical
	public QuickAction(Context context, int orientation) {
		this.context = context;
		list = new LinearLayout(context);
		list.setOrientation(orientation);
		popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(0xEE333333));
		popup.setOutsideTouchable(true);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				if (dismissListener != null)
					dismissListener.onDismiss();
			}
		});
	}

	public void addActionItem(final ActionItem item) {
		final int pos = list.getChildCount();
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		TextView text = new TextView(context);
		text.setText(item.title);
		text.setTextColor(Color.WHITE);
		text.setGravity(Gravity.RIGHT);
		text.setPadding(pad, pad, pad, pad);
		text.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (itemListener != null)
					itemListener.onItemClick(QuickAction.this, pos, item.actionId);
				popup.dismiss();
			}
		});
		list.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		itemListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		dismissListener = listener;
	}

	public void show(View anchor) {
		// Always opens below the anchor with showAsDropDown, whereas the library measures the room
		// on screen to place the popup above or below and draws an arrow.
		popup.showAsDropDown(anchor);
	}

	// the popup keeps the default window animation
	public void setAnimStyle(int style) {
	}
}
