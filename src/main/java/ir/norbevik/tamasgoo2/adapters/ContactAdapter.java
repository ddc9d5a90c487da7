/*
 * Binds the shared contact list in DataHolder.list to list rows, one row per contact. Each row
 * shows name, phone, alias, active state and sound type, and offers two actions. The speaker icon
 * plays the contact's stored speech, or asks the owner through AdapterTTSCallback to create it
 * when there is none. The status button flips the contact's active flag, saves it through
 * ContactComponent and redraws the list. Rows are recycled, and a ViewHolder kept in each view's
 * tag avoids repeated view lookups.
 */
package ir.norbevik.tamasgoo2.adapters;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.norbevik.tamasgoo2.R;
import ir.norbevik.tamasgoo2.components.ContactComponent;
import ir.norbevik.tamasgoo2.models.Contact;
import ir.norbevik.tamasgoo2.tools.DataHolder;

public class ContactAdapter extends BaseAdapter {

	/**
	 * Read once in the constructor and used to guard setAlpha, which exists only from Honeycomb
	 * on.
	 */
	private int API_LEVEL;
	private Context context;
	private ContactComponent contactComponent;
	/**
	 * Must be assigned before a speaker icon is tapped for a contact without speech, because it is
	 * called without a null check.
	 */
	public AdapterTTSCallback callback;

	public ContactAdapter(Context context) {
		this.context = context;
		this.contactComponent = new ContactComponent();
		this.API_LEVEL = Build.VERSION.SDK_INT;
	}

	@Override
	public int getCount() {
		// Read live from the shared list, so changes made elsewhere show after
		// notifyDataSetChanged.
		return DataHolder.list.size();
	}

	@Override
	public Contact getItem(int pos) {
		return DataHolder.list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Returns the contact's own id rather than the position.
		return DataHolder.list.get(pos).id;
	}

	/**
	 * Holds the row's child views so findViewById runs only when a row is first inflated.
	 */
	static class ViewHolder {
		public RelativeLayout main_layout;
		public RelativeLayout status_btn;
		public TextView name;
		public TextView phone;
		public TextView alias;
		public TextView status;
		public TextView sound_type;
		public ImageView image;
		public ImageView image_tick;
		public ImageView preview_tts_play;
		public ProgressBar loading;
	}

	@Override
	@SuppressLint("NewApi")
	public View getView(final int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.contact_item, null);
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.name = (TextView) rowView.findViewById(R.id.name);
			viewHolder.phone = (TextView) rowView.findViewById(R.id.phone);
			viewHolder.alias = (TextView) rowView.findViewById(R.id.alias);
			viewHolder.status = (TextView) rowView.findViewById(R.id.status);
			viewHolder.sound_type = (TextView) rowView.findViewById(R.id.sound_type);
			viewHolder.preview_tts_play = (ImageView) rowView.findViewById(R.id.preview_tts_play);
			viewHolder.image = (ImageView) rowView.findViewById(R.id.thumbnail);
			viewHolder.image_tick = (ImageView) rowView.findViewById(R.id.image_tick);
			viewHolder.main_layout = (RelativeLayout) rowView.findViewById(R.id.main_layout);
			viewHolder.status_btn = (RelativeLayout) rowView.findViewById(R.id.status_btn);
			viewHolder.loading = (ProgressBar) rowView.findViewById(R.id.loading);
			rowView.setTag(viewHolder);
		}

		// fill data
		final ViewHolder holder = (ViewHolder) rowView.getTag();
		// item is final so that the listeners below act on this row's contact. Both listeners are
		// set again on every bind, so a recycled row never keeps an earlier contact's action.
		final Contact item = getItem(position);

		holder.name.setText(item.name);
		holder.phone.setText(item.phone);
		holder.alias.setText(item.alias);
		if (item.active) {
			holder.status.setText("فعال");
		} else {
			holder.status.setText("غیرفعال");
		}
		if (item.has_tts) {
			holder.preview_tts_play.setImageResource(R.drawable.ic_action_volume_on_dark);
		} else {
			holder.preview_tts_play.setImageResource(R.drawable.ic_action_volume_red);
		}
		// The spinner is hidden on every bind, so a recycled row never shows one left over.
		holder.loading.setVisibility(View.GONE);
		holder.preview_tts_play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!item.has_tts) {
					callback.updateTTS(item.id);
				} else {
					contactComponent.playTTS(item.id);
				}
			}
		});

		holder.status_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Flips the flag, saves it under "active" and redraws, so the row switches to the
				// disabled or normal style at once.
				item.active = !item.active;
				ContentValues values = new ContentValues();
				values.put("active", item.active);
				contactComponent.updateContact(item.id, values);
				DataHolder.list.get(position).active = item.active;
				notifyDataSetChanged();
			}
		});
		// Tick and full alpha are reset first because a recycled row may still carry the disabled
		// styling set below.
		holder.image_tick.setImageResource(R.drawable.ic_action_accept);

		if (API_LEVEL >= Build.VERSION_CODES.HONEYCOMB) {
			holder.main_layout.setAlpha(1);
		}

		if (!item.active) {
			holder.main_layout.setBackgroundResource(R.drawable.item_bg_disabled);
			if (API_LEVEL >= Build.VERSION_CODES.HONEYCOMB) {
				holder.main_layout.setAlpha(0.6f);
			}
			holder.image_tick.setImageResource(R.drawable.ic_action_remove_light);
		} else {
			holder.main_layout.setBackgroundResource(R.drawable.item_bg);
		}
		holder.sound_type.setText(item.sound_type);

		// The placeholder stays unless thumbnailId is nonzero and the fetch returns a bitmap. Any
		// exception is logged and the placeholder is kept.
		holder.image.setImageResource(R.drawable.empty_user);
		if (item.thumbnailId != 0) {
			try {
				Bitmap bm = contactComponent.fetchThumbnail(item.thumbnailId);
				if (bm != null) {
					holder.image.setImageBitmap(DataHolder.getRoundedCornerBitmap(bm, 60));
				}
			} catch (Exception e) {
				Log.d("test", "error for thumbnail in adapter");
			}
		}

		return rowView;
	}

	/**
	 * Implemented by the owner to create speech for a contact id when the stored speech is
	 * missing.
	 */
	public interface AdapterTTSCallback {
		public void updateTTS(long id);
	}

}
