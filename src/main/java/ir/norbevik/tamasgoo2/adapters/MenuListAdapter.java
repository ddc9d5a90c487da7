package ir.norbevik.tamasgoo2.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ir.norbevik.tamasgoo2.models.MenuItem;
import ir.norbevik.tamasgoo2.widget.FarsiTextView;

import java.util.ArrayList;

/**
 * Shows the sliding menu's entries, each as its title with its icon beside it.
 */
public class MenuListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<MenuItem> items;

	public MenuListAdapter(Context context, ArrayList<MenuItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public MenuItem getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	/**
	 * Returns the position of the entry with this action name, or -1 when there is none.
	 */
	public int getPos(String name) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).name.equals(name))
				return i;
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) convertView;
		if (row == null) {
			row = new FarsiTextView(context);
			row.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			row.setPadding(16, 24, 16, 24);
			row.setCompoundDrawablePadding(16);
		}
		MenuItem item = getItem(position);
		row.setText(item.title);
		row.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.icon, 0);
		return row;
	}
}
