/*
 * Main screen of the app: it builds a right-side sliding menu of named actions, a contact list, a
 * search bar and a quick-action popup for bulk activation. Menu taps and several buttons all go
 * through doAction, which dispatches on a MenuItem name string. Every contact refresh clears the
 * shared DataHolder.list, refills it from ContactComponent and notifies contact_adapter. Voice
 * generation goes through updateTTS, which sends contacts to ContactComponent.sendTTSRequest
 * behind a progress dialog and routes error types to showAlert. Each setup step in onCreate and
 * onResume catches its own exception and reports it through sendEmail with a distinct numeric
 * code.
 */
package ir.norbevik.tamasgoo2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import ir.norbevik.tamasgoo2.R;
import ir.norbevik.tamasgoo2.adapters.ContactAdapter;
import ir.norbevik.tamasgoo2.adapters.MenuListAdapter;
import ir.norbevik.tamasgoo2.components.ContactComponent;
import ir.norbevik.tamasgoo2.models.Contact;
import ir.norbevik.tamasgoo2.models.MenuItem;
import ir.norbevik.tamasgoo2.services.Runner;
import ir.norbevik.tamasgoo2.tools.DataHolder;
import ir.norbevik.tamasgoo2.tools.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class MainActivity extends Activity {

	/**
	 * Sliding menu created in setSlidingMenu; header_btn, onKeyDown and onBackPressed open or
	 * close it.
	 */
	private SlidingMenu menu;
	/**
	 * Holds the most recent progress dialog opened by updateTTS or the updateContacts action, so
	 * onDestroy can dismiss it.
	 */
	private 
	ProgressDialog dialog;
	/**
	 * Source of every contact list shown here and of the contact-update and TTS requests; created
	 * in onCreate before any step that reads it.
	 */
	private ContactComponent contactComponent;

	/**
	 * Backs menu_list_adapter; its positions are what doAction(int) indexes, and onResume replaces
	 * the "buy" entry in place.
	 */
	private ArrayList<MenuItem> menu_list;
	private ListView contact_listview;
	private MenuListAdapter menu_list_adapter;
	private ContactAdapter contact_adapter;
	private ImageView header_btn;
	private RelativeLayout search_layout;
	private EditText search_query;
	private ImageView search_btn;
	private ImageView close_search_btn;
	/**
	 * Set by onBackPressed and cleared 2000 ms later; a second back press inside that window
	 * exits.
	 */
	private boolean doubleBackToExitPressedOnce;
	private ImageView free_active_btn;
	/**
	 * Armed when the user accepts the rating prompt from free_active_btn; the next onResume opens
	 * RegisterActivity with the "free" extra and clears it.
	 */
	private boolean goto_register_free=false;
	/**
	 * Set true on non-first runs and by the first TTS result or error callback.
	 */
	private boolean showed_menu=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView; a failure here is reported with
		// code 99 and setup continues.
		try{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}catch(Exception e){
			sendEmail(e, 99);
		}
		setContentView(R.layout.activity_main);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		try {
			// While that package is installed, setup stops once the layout is set; onResume then
			// shows a non-cancelable alert that finishes the activity.
			if (DataHolder.isPackageInstalled("ir.norbevik.tamasgoo")) {
				return;
			}
		} catch (Exception e) {
			sendEmail(e, 100);
		}
		
		// contactComponent must exist before setActionBar, setContactList and updateTTS run, since
		// all of them call into it.
		try {
			contactComponent = new ContactComponent();
		} catch (Exception e) {
			sendEmail(e, 101);
		}
		
		
		try {
			setActionBar();
		} catch (Exception e) {
			sendEmail(e, 102);
		}

		try {
			setSlidingMenu();
		} catch (Exception e) {
			sendEmail(e, 103);
		}

		try {
			setContactList();
		} catch (Exception e) {
			sendEmail(e, 104);
		}

		// On later runs, only contacts without voice are regenerated. On the first run this check
		// sees first_run still true and is skipped, because the next block clears the flag only
		// afterwards.
		try {
			if (!Settings.getBoolean("first_run", true))
				updateTTS(false);
		} catch (Exception e) {
			sendEmail(e, 106);
		}
		
		
		// First run: set defaults, start the updateContacts action (which calls updateTTS(false)
		// when it finishes), then clear the flag and store the time onBackPressed uses for the
		// rating prompt. doAction("updateContacts") resolves the name through menu_list_adapter,
		// so setSlidingMenu must have succeeded before this point.
		try {
			if (Settings.getBoolean("first_run", true)) {
				DataHolder.setDefault();
				
				doAction("updateContacts");
				
				Settings.setBoolean("first_run", false);
				toast("درحال بروزرسانی مخاطبین");
				Settings.setLong("first_run_time", System.currentTimeMillis());
			}else{
				showed_menu=true;
			}
			
		} catch (Exception e) {
			sendEmail(e, 105);
		}
		
		{
			// restart the background service
			try {
				// Stopping and then starting Runner restarts the background service each time this
				// activity is created, even if it was already running.
				Intent service_intent = new Intent(this, Runner.class);			
				stopService(service_intent);
				startService(service_intent);
			} catch (Exception e) {
				sendEmail(e, 107);
			}
			
		}

		try {
			// An "updateTTS" extra on the launching intent forces voice regeneration for all
			// contacts, not only those missing voice.
			if (getIntent().hasExtra("updateTTS")) {
				updateTTS(true);
			}
		} catch (Exception e) {
			sendEmail(e, 108);
		}
	}

	/**
	 * Wires the header controls: the bulk-activation popup, settings, opening and closing search
	 * with live filtering, the menu button and the free-activation prompt. The listeners use
	 * contact_adapter and menu, which exist only after setSlidingMenu and setContactList have run,
	 * so they must not fire before onCreate finishes.
	 */
	private void setActionBar() {
		// Create quick action items
		ActionItem activate_all = new ActionItem(1,
				"فعال سازی همه مخاطبین");
		ActionItem deactivate_all = new ActionItem(2,
				"غیرفعال سازی همه مخاطبین");
		ActionItem reverse_all = new ActionItem(3, "فعال سازی معکوس");

		// Create quick action instance
		final QuickAction quickAction = new QuickAction(this, 1);

		// Add action items into QuickAction
		quickAction.addActionItem(activate_all);
		quickAction.addActionItem(deactivate_all);
		quickAction.addActionItem(reverse_all);

		quickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {

						if (actionId == 1) {
							contactComponent.activeContacts("active_all");
						}
						if (actionId == 2) {
							contactComponent.activeContacts("deactive_all");
						}
						if (actionId == 3) {
							contactComponent.activeContacts("revers_all");
						}

						// The list is refilled from the unfiltered getList(), regardless of any
						// text in the search box.
						DataHolder.list.clear();
						DataHolder.list.addAll(contactComponent.getList());
						contact_adapter.notifyDataSetChanged();

					}
				});
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
		final ImageView active_btn = (ImageView) findViewById(R.id.active_btn);
		active_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				quickAction.show(v);
				quickAction.setAnimStyle(4);
			}
		});
		ImageView config_btn = (ImageView) findViewById(R.id.config_btn);
		config_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doAction("settings");
			}
		});

		// search
		search_layout = (RelativeLayout) findViewById(R.id.search_layout);
		search_query = (EditText) findViewById(R.id.search_query);
		search_btn = (ImageView) findViewById(R.id.search_btn);
		close_search_btn = (ImageView) findViewById(R.id.close_search_btn);
		search_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openSearch();
			}
		});

		// With text in the box, the first press clears it and refilters; with an empty box, the
		// press hides the search bar.
		close_search_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!search_query.getText().toString().equals("")) {
					search_query.setText("");
					performSearch();
				} else
					closeSearch();
			}
		});
		search_query.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Refilters on every edit, including programmatic setText("") calls from the close
				// button and closeSearch.
				performSearch();
			}
		});
		// menu
		header_btn = (ImageView) findViewById(R.id.header_btn);
		header_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				menu.showMenu(true);
			}
		});

		
		free_active_btn = (ImageView) findViewById(R.id.free_active_btn);
		free_active_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Accepting starts the rating flow, arms goto_register_free so RegisterActivity
				// opens on the next onResume, and sets "commented" so onBackPressed skips its exit
				// rating prompt.
				new AlertDialog.Builder(MainActivity.this).setTitle("پیغام")
				.setMessage("لطفاً قبل از فعال سازی رایگان، با نظر 5 ستاره خود، به پیشرفت و توسعه این نرم افزار کمک کنید.")
				.setPositiveButton("نظر 5 ستاره میدم", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doAction("rate");
						goto_register_free=true;
						Settings.setBoolean("commented", true);
					}
				}).setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).setIcon(android.R.drawable.ic_dialog_alert).show();
				

			}
		});
	}

	protected void openSearch() {
		search_layout.setVisibility(View.VISIBLE);
		search_query.requestFocus();
		showSoftKeyboard(search_query);
	}

	protected void closeSearch() {
		// Clearing the text fires afterTextChanged, so the full list is restored as the bar hides.
		search_layout.setVisibility(View.GONE);
		search_query.setText("");
		hideSoftKeyboard();
	}

	/**
	 * Clears and refills the shared DataHolder.list in place, so anything holding that list
	 * reference sees the filtered contents, then tells contact_adapter to redraw.
	 */
	private void performSearch() {
		DataHolder.list.clear();
		String query = search_query.getText().toString();
		DataHolder.list.addAll(contactComponent.getList(query));
		contact_adapter.notifyDataSetChanged();
	}

	/**
	 * The order of menu_list entries fixes the positions the click listener passes to
	 * doAction(int), and each entry's name string is the key doAction dispatches on.
	 */
	protected void setSlidingMenu() {
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.RIGHT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_menu_size);
		menu.setShadowDrawable(R.drawable.shadowright);
		menu.setBehindWidthRes(R.dimen.menu_size);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.menu);
		ListView menu_listview = (ListView) menu.getMenu().findViewById(
				R.id.menu_list);
		menu_list = new ArrayList<MenuItem>();

		// list all buttons
		menu_list.add(new MenuItem("تنظیمات", R.drawable.ic_action_settings,
				"settings", null));
	
		// The buy entry's label and icon depend on buy_state being "ok_server". onResume rebuilds
		// this entry with the same rule, so the two places must change together.
		if (Settings.getString("buy_state", "")
				.equals("ok_server")) {
			menu_list.add(new MenuItem("فعال(ویرایش مشخصات)",
					R.drawable.ic_checkin, "buy", null));
		} else {
			menu_list.add(new MenuItem("خرید و ارتقاء نرم افزار",
					R.drawable.buy_icon, "buy", null));
		}
		
		menu_list.add(new MenuItem("بروز رسانی مخاطبین",
				R.drawable.ic_action_group_light, "updateContacts", null));
		
		menu_list.add(new MenuItem("بروز رسانی صوت",
				R.drawable.ic_action_volume_on_light, "updateTTS", null));
		
		menu_list.add(new MenuItem("ارسال تماسگو به دوستان",
				R.drawable.ic_action_bluetooth_light, "share", null));

		menu_list.add(new MenuItem(
				"معرفی تماسگو در شبکه های اجتماعی",
				R.drawable.ic_action_share, "share2", null));

		menu_list.add(new MenuItem("نظردهی به نرم افزار",
				R.drawable.ic_action_important_light, "rate", null));
		menu_list.add(new MenuItem("راهنما", R.drawable.ic_action_help, "help",null));
		menu_list.add(new MenuItem("درباره تماسگو",
				R.drawable.ic_action_about_light, "about", null));
		
		// set adapter
		menu_list_adapter = new MenuListAdapter(getApplicationContext(),
				menu_list);
		
		menu_listview.setAdapter(menu_list_adapter);
		menu_listview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						// Runs the action for the tapped position, then slides the menu closed.
						doAction(pos);
						menu.showContent();
					}
				});

	}

	@Override
	protected void onResume() {
		try {
			// super.onResume is still called before the early return, as the framework requires of
			// every onResume.
			if (DataHolder.isPackageInstalled("ir.norbevik.tamasgoo")) {
				new AlertDialog.Builder(this).setTitle("خطا")
						.setCancelable(false)
						.setMessage("لطفاً ابتدا نسخه قدیمی تماسگو را پاک کنید.")
						.setPositiveButton("خُب!", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MainActivity.this.finish();
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();
				super.onResume();
				return;
			}
		} catch (Exception e) {
			sendEmail(e, 200);
		}

		try {
			// getPos finds the entry's current index, and replacing it keeps the label in step
			// with buy_state changes made while the activity was paused. active_sate is made
			// visible on "ok_server" but is not hidden here otherwise.
			int buy_pos = menu_list_adapter.getPos("buy");
			MenuItem menuItem;
			if (Settings.getString("buy_state", "")
					.equals("ok_server")) {
				menuItem = new MenuItem("فعال(ویرایش مشخصات)",
						R.drawable.ic_checkin, "buy", null);
				findViewById(R.id.active_sate).setVisibility(View.VISIBLE);
			} else {
				menuItem = new MenuItem("خرید و ارتقاء نرم افزار",
						R.drawable.buy_icon, "buy", null);
			}
			menu_list.set(buy_pos, menuItem);
			menu_list_adapter.notifyDataSetChanged();
		} catch (Exception e) {
			sendEmail(e, 201);
		}
		
		
		try {
			// The free button shows only when the app is not purchased and allow_free is true. The
			// TTS result callback repeats the same rule.
			if(! Settings.getString("buy_state", "").equals("ok_server") && Settings.getBoolean("allow_free", false))
				free_active_btn.setVisibility(View.VISIBLE);
			else
				free_active_btn.setVisibility(View.GONE);
		} catch (Exception e) {
			sendEmail(e, 202);
			
		}
		
		
		try {
			// One-shot: the flag is cleared after starting, so later resumes don't reopen
			// RegisterActivity.
			if(goto_register_free){
				Intent intent = new Intent(this, RegisterActivity.class);
				intent.putExtra("free", true);
				startActivity(intent);
				goto_register_free=false;
			}
		} catch (Exception e) {
			sendEmail(e, 203);
		}

		super.onResume();
	}

	/**
	 * Shows a non-cancelable error dialog carrying the numeric code, plus a long toast. "Yes"
	 * builds a message/rfc822 ACTION_SEND intent, and "Exit" finishes the activity. For example, a
	 * failure in setContactList produces the body "code:104\nerror:<exception>\nparams:{...}".
	 */
	private void sendEmail(final Exception e, final int code) {
		new AlertDialog.Builder(MainActivity.this).setTitle("خطا")
				.setCancelable(false)
				.setMessage("یک خطایی رخ داده\nکد خطا:" + code+"\nآیا مایلید خطا به توسعه دهنده ایمیل شود؟")
				.setPositiveButton("بله ایمیل شود", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(Intent.ACTION_SEND);
						i.setType("message/rfc822");
						i.putExtra(Intent.EXTRA_EMAIL,
								new String[] { "support@app.example" });
						i.putExtra(Intent.EXTRA_SUBJECT,
								"گزارش خطای نرم افزار تماسگو");
						
						// params stays "empty!" if gathering the general parameters throws, so a
						// report can still be sent.
						String params="empty!";
						try{
							HashMap<String, String> my_params = DataHolder.getGeneralParams();
							my_params.remove("has_akhbargoo");
							
							params=my_params.toString();
						}catch (Exception e1) {
						}
						String error = "code:"+code+"\n";
						error+="error:"+e.toString()+"\n";
						error+="params:"+params;
						i.putExtra(Intent.EXTRA_TEXT,
								error);
						// The catch covers the case where no activity can take the chooser intent;
						// a short toast is shown instead.
						try {
							startActivity(Intent.createChooser(i,
									"اراسل ایمیل گزارش خطا"));
						} catch (android.content.ActivityNotFoundException ex) {
							Toast.makeText(MainActivity.this,
									"هیچ نرم افزار ارسال ایمیلی روی گوشی شما نصب نیست.",
									Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton("خروج", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.this.finish();
					}
				}).setIcon(android.R.drawable.ic_dialog_alert).show();

		Toast.makeText(this, "Error:" + code + "\n" + e.toString(),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * do actions
	 * 
	 * @param position
	 */
	private void doAction(int position) {
		// The position comes either from a menu tap or from doAction(String) through
		// menu_list_adapter.getPos.
		String action_name = menu_list.get(position).name;
		if (action_name.equals("settings")) {
			Intent intent_settings = new Intent(MainActivity.this,
					SettingActivity.class);
			// Request code 1 makes onActivityResult refresh the contact list when settings return
			// RESULT_OK.
			startActivityForResult(intent_settings, 1);
		} else if (action_name.equals("buy")) {
			// Purchased users go to RegisterActivity to edit their details. Unpurchased users go
			// to PayActivity if already registered, otherwise to RegisterActivity first.
			if (Settings.getString("buy_state", "").equals(
					"ok_server")) {
				Intent intent = new Intent(MainActivity.this,
						RegisterActivity.class);
				startActivity(intent);
			} else {
				if (Settings.getBoolean("registered", false)) {
					Intent intent = new Intent(MainActivity.this,
							PayActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(MainActivity.this,
							RegisterActivity.class);
					startActivity(intent);
				}
			
			}
		} else if (action_name.equals("updateContacts")) {
			// The dialog is stored both in the field, for onDestroy, and in a final local, for the
			// callback. update_contacts runs 500 ms later from a Handler on the main thread, after
			// the dialog has been shown.
			final ProgressDialog contacts_dialog = dialog = ProgressDialog.show(MainActivity.this, "",
					"لطفاً صبر کنید.", true);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					contactComponent.update_contacts(new ContactComponent.Callback() {

						@Override
						public void result() {

							// On completion: dismiss, request voice for contacts lacking it, then
							// refill and redraw the full list.
							contacts_dialog.dismiss();
							updateTTS(false);
							DataHolder.list.clear();
							DataHolder.list.addAll(contactComponent.getList());
							contact_adapter.notifyDataSetChanged();
						}
					});

				}
			}, 500);
		} else if (action_name.equals("updateTTS")) {
			updateTTS(true);
		} else if (action_name.equals("share")) {
			try {
				// First tries application/zip with the installed APK (publicSourceDir) as the
				// stream. If building or starting that intent throws, it retries with the
				// package-archive MIME type and no subject or text.
				ArrayList<Uri> uris = new ArrayList<Uri>();
				Intent sendIntent = new Intent(
						Intent.ACTION_SEND_MULTIPLE);
				sendIntent.setType("application/zip");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "نرم افزار تماسگو");
				sendIntent
						.putExtra(Intent.EXTRA_TEXT,
								"این نرم افزار نام تماس گیرنده را بصورت فارسی اعلام می کند.");
				uris.add(Uri.fromFile(new File(getApplicationInfo().publicSourceDir)));

				sendIntent.putParcelableArrayListExtra(
						Intent.EXTRA_STREAM, uris);
				startActivity(Intent.createChooser(sendIntent, null));
			} catch (Exception e) {
				try {
					ArrayList<Uri> uris = new ArrayList<Uri>();
					Intent sendIntent = new Intent(
							Intent.ACTION_SEND_MULTIPLE);
					sendIntent.setType("application/vnd.android.package-archive");
					
					uris.add(Uri.fromFile(new File(getApplicationInfo().publicSourceDir)));

					sendIntent.putParcelableArrayListExtra(
							Intent.EXTRA_STREAM, uris);
					startActivity(Intent.createChooser(sendIntent, null));
				} catch (Exception e2) {
					toast("خطا ددر دریافت فایل");
				}
				
				
			}

		} else if (action_name.equals("share2")) {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			
			// This default link is replaced for four market_name values.
			String link = "http://cafebazaar.ir/app/?id=" + getPackageName();
			
			if (DataHolder.market_name.equals("Cando") || DataHolder.market_name.equals("Myket") || DataHolder.market_name.equals("IranApps") || DataHolder.market_name.equals("Parser")) {
				link = "http://app.example/download";
			}
			
			String text = "تماسگو برنامه ایست که نام کسانی که با شما تماس می گیرند رو اعلام می کنه. " +
					"این نرم افزار حتی قادره پیامک های دریافتی رو به زبان فارسی بخونه. " +
					"همچنین شما می تونید تعیین کنید که تماس کدام مخاطب اعلام شود و یا پیامکش خوانده شود." +
					"\nدهها امکان دیگه هم داره. توصیه می کنم حتماً دانلود کنید:\n" + link;

			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			sendIntent.setType("text/plain");
			Intent chooserIntent = Intent.createChooser(sendIntent,
					"معرفی نرم افزار تماسگو توسط:");
			startActivity(chooserIntent);

		}
		// This if starts a new chain instead of continuing the else-if above, so it is checked for
		// every action; help, about and contactUs sit in its else branches. Each of the four
		// market_name branches tries the market app's own intent, pinned with setPackage, and
		// falls back to opening the market's site when that app is missing. Any other market_name
		// does nothing.
		if (action_name.equals("rate")) {
			final String appPackageName = getPackageName();

			if (DataHolder.market_name.equals("Bazaar")) {
				try {
					Intent rateIntent = new Intent(Intent.ACTION_EDIT,Uri.parse("bazaar://details?id=" + appPackageName));
					rateIntent.setPackage("com.farsitel.bazaar");
					startActivity(rateIntent);
				} catch (ActivityNotFoundException e) {
					toast("لطفاً ابتدا بازار را نصب نمایید.");
					Intent rateIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://cafebazaar.ir"));
					startActivity(rateIntent);
				}
			}

			if (DataHolder.market_name.equals("Cando")) {
				try {
					Intent rateIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("cando://leave-review?id=" + appPackageName));
					rateIntent.setPackage("com.ada.market");
					startActivity(rateIntent);
				} catch (ActivityNotFoundException e) {
					toast("لطفاً ابتدا فروشگاه کندو را نصب نمایید.");
					Intent rateIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://cando.asr24.com"));
					startActivity(rateIntent);

				}
			}

			if (DataHolder.market_name.equals("Myket")) {
				try {
					Intent rateIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("myket://comment/#Intent;scheme=comment;package=" + appPackageName+";end"));
					rateIntent.setPackage("ir.mservices.market");
					startActivity(rateIntent);
				} catch (ActivityNotFoundException e) {
					toast("لطفاً ابتدا فروشگاه مایکت را نصب نمایید.");
					Intent rateIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://myket.ir"));
					startActivity(rateIntent);
				}
			}

			if (DataHolder.market_name.equals("IranApps")) {
				try {
					Intent rateIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://iranapps.ir/app/"
									+ appPackageName + "?a=comment&r=5"));
					rateIntent.setPackage("ir.tgbs.android.iranapp");
					startActivity(rateIntent);

				} catch (ActivityNotFoundException e) {
					toast("لطفاً ابتدا فروشگاه ایران اپس را نصب نمایید.");
					Intent rateIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://iranapps.ir"));
					startActivity(rateIntent);
				}
			}

		} else if (action_name.equals("help")) {
			Intent myIntent = new Intent(MainActivity.this, HelpActivity.class);
			myIntent.putExtra("file", "help.html");
			myIntent.putExtra("title", "راهنما");
			startActivity(myIntent);
		} else if (action_name.equals("about")) {
			Intent myIntent = new Intent(MainActivity.this, HelpActivity.class);
			myIntent.putExtra("file", "about.html");
			myIntent.putExtra("title", "درباره تماسگو");
			startActivity(myIntent);
		} else if (action_name.equals("contactUs")) {
		}
	}

	/**
	 * Convenience overload that passes play_id 0.
	 */
	public void updateTTS(final boolean all) {
		updateTTS(all, 0);
	}

	/***
	 * requests voice generation for contacts; all=false only for contacts without voice
	 * 
	 * @param all
	 */
	public void updateTTS(final boolean all,final long play_id) {
		// all=false sends the "#NO-TTS#" query to getList, and all=true passes null.
		String query = null;
		if (!all)
			query = "#NO-TTS#";
		
		final ArrayList<Contact> list_for_update_tts = new ArrayList<Contact>();
		try {
			list_for_update_tts.clear();
			list_for_update_tts.addAll(contactComponent.getList(query));
		}catch (Exception e) {
			sendEmail(e, 301);
		}
		
		
		// With nothing to send, no dialog is shown, no request is made and neither callback runs.
		if (list_for_update_tts.size() == 0)
			return;
		
		// Each call's callbacks dismiss their own dialog; the field keeps the latest for onDestroy.
		final ProgressDialog tts_dialog = dialog = ProgressDialog.show(MainActivity.this,"",
				"درحال تولید صوت...\nممکن است طول بکشد، لطفاً صبر کنید!",true);
		
		contactComponent.sendTTSRequest(list_for_update_tts, new ContactComponent.TTSCallback() {

			@Override
			public void result(String data) {
				// Refills the unfiltered list and recomputes the free button with the same rule
				// onResume uses.
				tts_dialog.dismiss();
				
				DataHolder.list.clear();
				Log.e("test", "start get list");
				DataHolder.list.addAll(contactComponent.getList());
				Log.e("test", "end get list");
				contact_adapter.notifyDataSetChanged();
				
				if(! Settings.getString("buy_state", "").equals("ok_server") && Settings.getBoolean("allow_free", false))
					free_active_btn.setVisibility(View.VISIBLE);
				else
					free_active_btn.setVisibility(View.GONE);
				
				if (!showed_menu) {
					showed_menu=true;
				}
				
			}
			
			@Override
			public void
			
			error(String type) {
				// The error type string chooses the alert shown by showAlert.
				tts_dialog.dismiss();
				showAlert(type);
				if (!showed_menu) {
					showed_menu=true;
				}
			}
		});

	}

	/**
	 * Resolves a name to its current menu position. Any action called by name must keep an entry
	 * in menu_list, because doAction(int) reads the entry at that position.
	 */
	private void doAction(String name) {
		doAction(menu_list_adapter.getPos(name));
	}

	protected void setContactList() {
		contact_listview = (ListView) findViewById(R.id.contacts_list);
		// DataHolder.list is assigned here once; every later refresh changes this same list in
		// place.
		DataHolder.list = contactComponent.getList();
		contact_adapter = new ContactAdapter(
				getApplicationContext());
		// Per-row TTS requests from the adapter go to updateTTS(false, play_id), so only contacts
		// without voice are sent.
		contact_adapter.callback=new ContactAdapter.AdapterTTSCallback() {
			
			@Override
			public void updateTTS(long play_id) {
				MainActivity.this.updateTTS(false,play_id);
			}
		};
		contact_listview.setAdapter(contact_adapter);

		// click listners
		contact_listview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						contactItemClick(pos);
					}
				});

		contact_listview
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int pos, long id) {
						// Returning false leaves the long press unconsumed.
						return false;
					}
				});
	}

	/**
	 * Maps a TTS error type to an alert. "max-try", "traffic", "connection", "server-json" and any
	 * unrecognized type offer a retry that calls updateTTS(false). "limit-size",
	 * "inactive-service" and "version" offer only a dismiss button.
	 */
	public void showAlert(String error) {
		if (error.equals("max-try")) {
			new AlertDialog.Builder(MainActivity.this).setTitle("خطا")
					.setMessage("پاسخی دریافت نشد. لطفاً چند لحظه دیگر تلاش کنید.")
					.setPositiveButton("تکرار", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							updateTTS(false);
						}
					}).setNegativeButton("انصراف", null)
					.setIcon(android.R.drawable.ic_dialog_alert).show();

		} else if (error.equals("traffic")) {
			new AlertDialog.Builder(MainActivity.this).setTitle("خطا")
					.setMessage("در حال حاضر ترافیک سرور تماسگو زیاد است و قادر به پاسخگویی نیست. لطفاً چند لحظه دیگر مجدداً تلاش نمایید. از صبر و شکیبایی شما سپاسگذاریم.")
					.setPositiveButton("تکرار", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							updateTTS(false);
						}
					}).setNegativeButton("انصراف", null)
					.setIcon(android.R.drawable.ic_dialog_alert).show();

		} else if (error.equals("limit-size")) {
			new AlertDialog.Builder(MainActivity.this).setTitle("خطا")
					.setMessage("درخواست شما بیش از حد بزرگ است. لطفا با پشتیبانی تماس بگیرید. support@app.example")
					.setPositiveButton("خُب!", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).show();

		} else if (error.equals("inactive-service")) {
			new AlertDialog.Builder(MainActivity.this).setTitle("خطا")
					.setMessage("برای لحظاتی سرور موتور صوتی غیرفعال است. لطفاً چند لحظه دیگر مجدداً تلاش کنید.")
					.setPositiveButton("خُب!", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).show();

		} else if (error.equals("version")) {
			new AlertDialog.Builder(MainActivity.this).setTitle("خطا")
					.setMessage("ورژن موتور صوتی شما قدیمی شده و لازم است آخرین ورژن تماسگو را از مارکت های معتبر دریافت نمایید.")
					.setPositiveButton("خُب!", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).show();

		} else if (error.equals("connection")) {
			new AlertDialog.Builder(MainActivity.this).setTitle("خطا")
					.setMessage("برای تولید صوت به اینترنت نیاز است. لطفاً اتصال اینترنت خود را چک کنید.")
					.setPositiveButton("تکرار", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							updateTTS(false);
						}
					}).setNegativeButton("انصراف", null)
					.setIcon(android.R.drawable.ic_dialog_alert).show();

		} else if (error.equals("server-json")) {
			new AlertDialog.Builder(MainActivity.this).setTitle("خطا")
					.setMessage("ظاهراً اینترنت قطع شده و یا موتور صوتی تماسگو در حال بروز رسانی است.")
					.setPositiveButton("تکرار", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							updateTTS(false);
						}
					}).setNegativeButton("انصراف", null)
					.setIcon(android.R.drawable.ic_dialog_alert).show();

		} else {
			new AlertDialog.Builder(MainActivity.this)
					.setTitle("خطا")
					.setMessage("یک خطای نا مشخص رخ داده.\n"
							+ "ممکن است اعتبار اینترنت شما پایان یافته باشد و یا سرور تماسگو از دسترس خارج شده.\n"
							+ "لطفاً درصورتی که از اتصال اینترنت خود مطمئن هستید، اندکی صبر کنید و مجدداً درخواست خود را تکرار نمایید.")
					.setPositiveButton("تکرار", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							updateTTS(false);
						}
					}).setNegativeButton("انصراف", null)
					.setIcon(android.R.drawable.ic_dialog_alert).show();

		}
	}

	private void contactItemClick(int pos) {
		Intent intent = new Intent(MainActivity.this, ContactActivity.class);
		// pos indexes DataHolder.list, which matches what contact_adapter shows after the last
		// refresh. Request code 1 triggers a refresh on RESULT_OK.
		intent.putExtra("id", DataHolder.list.get(pos).id);
		startActivityForResult(intent, 1);
	}

	public void hideSoftKeyboard() {
		// getCurrentFocus can be null when no view has focus, in which case there is no window
		// token to hide from.
		if (getCurrentFocus() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) this
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), 0);
		}
	}

	public void showSoftKeyboard(View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) this
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		view.requestFocus();
		inputMethodManager.showSoftInput(view, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Settings and ContactActivity both use request code 1. On RESULT_OK the list is
		// refiltered if the search bar is open, otherwise reloaded in full.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			if (search_layout.getVisibility() == View.VISIBLE)
				performSearch();
			else {
				DataHolder.list.clear();
				DataHolder.list.addAll(contactComponent.getList());
				contact_adapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With the menu closed, the menu key opens it and consumes the event. With the menu open,
		// it closes it and still passes the key to super.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (!menu.isMenuShowing()) {
				menu.showMenu();
				return true;
			}
			menu.showContent(true);
		}
		return super.onKeyDown(keyCode, event);
	}

	public void toast(String text) {
		Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	protected void onDestroy() {
		// Only the latest progress dialog is referenced here; older ones are dismissed by their
		// own callbacks.
		if (dialog != null)
			dialog.dismiss();

		super.onDestroy();
	}

	@Override
    public void onBackPressed() {
        // A second press inside the 2000 ms window exits at once. Otherwise the press closes the
        // menu, then the search bar, and only then reaches the rating prompt or arms the
        // double-back window.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
		if (menu.isMenuShowing()) {
			menu.showContent(true);
		}else if (search_layout.getVisibility() == View.VISIBLE) {
			closeSearch();
		} else {
			
				// ask for a rating once six hours have passed since the first run
				if (!Settings.getBoolean("commented", false)
						&& Settings.getlong("first_run_time", 0)
								+ 21600000L < System.currentTimeMillis()) {
					new AlertDialog.Builder(MainActivity.this)
							.setTitle("پیغام")
							.setMessage(
									"آیا ممکنه قبل از خروج نظرتون رو درباره برنامه بدونیم؟")
							.setPositiveButton("بله نظر میدم",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Accepting opens the rating flow without exiting and
											// sets "commented", so this prompt never returns.
											doAction("rate");
											Settings.setBoolean("commented",
													true);
											
										}
									})
							.setNegativeButton("فعلاً نه",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Declining exits immediately, and the prompt will
											// show again on a later exit because "commented" stays
											// false.
											finish();
										}
									}).setIcon(android.R.drawable.ic_dialog_alert)
							.show();
					
				} else {
					{
			            // Arms the exit; the Runnable disarms it after 2000 ms, so only a second
			            // press within that time reaches super.onBackPressed.
			            this.doubleBackToExitPressedOnce = true;
			            
			            new Handler().postDelayed(new Runnable() {
			                @Override
			                public void run() {
			                    doubleBackToExitPressedOnce=false;        
			                }
			            }, 2000);
			            
						toast("برای خروج، مجدداً دکمه بازگشت را کلیک کنید.");
			    	            
					}						
				}
			}
	}   
}
