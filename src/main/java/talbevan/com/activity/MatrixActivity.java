/*
 * Shows live camera streams in a grid, either two per page in portrait or four per page in
 * landscape depending on Utils.MODE. The user can page through groups of cameras, assign, replace,
 * edit or remove the camera in each slot, open one camera full screen, and save a screenshot of
 * the grid. Each slot is stored in the shared camera database under the index group × MODE + slot
 * (slots counted from 1), and is mirrored in memory by the added, Camera and ImageView arrays.
 * Init_Camera_Task loads a page on resume or slide, view_camera builds its stream views, and
 * handler_matrix_mode with the reconnect runnables restarts streams that stop. In-app billing
 * decides whether the banner is shown and whether the picture button saves a screenshot or opens a
 * purchase prompt.
 */
package talbevan.com.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import talbevan.com.DVRMobilePort.SocketException;
import talbevan.com.Object.Camera_for_list;
import talbevan.com.adapter.ListCamera_Adapter;
import talbevan.com.camera_control.CameraInfo;
import talbevan.com.camera_imageview.CameraFactory;
import talbevan.com.camera_imageview.CameraImageView;
import talbevan.com.util.BitmapUtils;
import talbevan.com.util.CustomTheme;
import talbevan.com.util.DoubleTapGestureDetector;
import talbevan.com.util.FileUtils;
import talbevan.com.util.PurchaseUtils;
import talbevan.com.util.Utils;
import talbevan.com.util.purchased.IabHelper;
import talbevan.com.util.purchased.IabResult;
import talbevan.com.util.purchased.Inventory;
import talbevan.com.util.purchased.Purchase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import libs.ipcam.cameraapp.R;

public class MatrixActivity extends AppCompatActivity {
	private static final String TAG = "CameraVersion5 - MatrixActivity";
	// views of mode matrix
	private ArrayList<CameraInfo> listCameraInfoview;
	private ListView list_viewcamera;
	private AnimationDrawable banner_Animation;
	private ImageView image_banner;
	/**
	 * Camera settings per slot, indexed 0 to MODE-1 like added and ImageView. Filled by
	 * view_camera from the database list or by Change_Camera_Task when the user picks a camera.
	 */
	private CameraInfo[] Camera;
	/**
	 * Stream views currently placed in fr1 to fr4. An entry is replaced, not reused, whenever a
	 * stream is restarted, so code that holds an old reference after a reconnect is holding a
	 * detached view.
	 */
	private CameraImageView[] ImageView;
	private LinearLayout llgroup1;
	private LinearLayout llgroup2;
	private LinearLayout llgroup3;
	private LinearLayout llgroup4;
	/**
	 * True while the main menu and the next/previous buttons are visible. Every single tap flips
	 * it, and loading a page, taking a screenshot or pressing the setup button forces it back to
	 * false.
	 */
	private boolean flag_show_menu = false;
	private ArrayList<Camera_for_list> ListCameraShort = null;// save id camera* label camera for adapter
	/**
	 * Starts at -1, which no theme index matches, so the first finished page load always calls
	 * setTheme. After that, setTheme runs again only when Utils.Theme_index has changed.
	 */
	private int m_theme = -1;
	private RelativeLayout rlgroup1;
	private RelativeLayout rlgroup2;
	private RelativeLayout rlgroup3;
	private RelativeLayout rlgroup4;
	/**
	 * Last applied value of Utils.keep_screen. It starts false, so checkpreventscreen is first
	 * called on the first resume where keeping the screen on is enabled.
	 */
	private boolean m_screen = false;
	//////////////// 2 frames controller
	private int[] added;
	// buttons for camera 1//////////////
	private Button btn_remove_1;// delete
	private Button btn_edit_1;// edit
	private Button btn_change_1;
	private TextView text_label_1;
	private FrameLayout fr1;
	/////////// button for camera 2//////////
	private Button btn_remove_2;
	private Button btn_edit_2;
	private Button btn_change_2;
	private TextView text_label_2;
	private FrameLayout fr2;
	//////////// 4 frames controlller
	private Button btn_remove_3;
	private Button btn_remove_4;
	private Button btn_edit_3;
	private Button btn_edit_4;
	private Button btn_change_3;
	private Button btn_change_4;
	private TextView text_label_3;
	private TextView text_label_4;
	private FrameLayout fr3;
	private FrameLayout fr4;
	private ImageButton btn_next;// button next id
	private ImageButton btn_previous;// button back id
	private ImageButton btn_takepicture;
	/**
	 * At most one page load is tracked. A new one cancels the previous with cancel(false), and
	 * AsyncTask then skips the old task's onPostExecute, so a stale group cannot overwrite the
	 * views of the newer one.
	 */
	private Init_Camera_Task init_Camera_Task = null;
	/**
	 * Request code for the full-screen camera activity. A RESULT_OK answer under this code opens
	 * the purchase prompt in onActivityResult.
	 */
	private final int TO_FULL_MODE_CODE = 1;
	/////////////////////// group 4
	private RelativeLayout layout4;
	////////////////////// group 2
	private RelativeLayout layout2;
	/**
	 * Tracks the latest slot change so that a second pick can cancel the first before its
	 * onPostExecute rebuilds a view.
	 */
	private Change_Camera_Task change_Camera_Task = null;
	private Point center_screen;// center screen
	private LinearLayout ll_menu_main;
	private FloatingActionButton btn_addviewcamera1;
	private FloatingActionButton btn_addviewcamera2;
	private FloatingActionButton btn_addviewcamera3;
	private FloatingActionButton btn_addviewcamera4;
	/**
	 * Lets onResume_ModeMatrix jump straight to auto full-screen mode only on the first resume of
	 * this activity instance.
	 */
	private boolean first_load = true;
	/**
	 * Retry counts for slots 1 to 4, stored from the stream's failure message. A new view is
	 * created with the count plus one, and a count above 2 is reset to 0 after the long wait is
	 * scheduled.
	 */
	private int count_reconnect1 = 0;// number of reconnect camera 1
	private int count_reconnect2 = 0;// number of reconnect cemara 2
	private int count_reconnect3 = 0;// number of reconnect camera 3
	private int count_reconnect4 = 0;// number of reconnect camera 4
	/**
	 * Kept so the previous "Group n" toast can be cancelled before the next is shown, leaving only
	 * the current group's toast on screen.
	 */
	private Toast toast_show_group = null;
	private View line_divider;
	/**
	 * Cleared in onPause and onDestroy and set again in onResume. Reconnect runnables that are
	 * already posted check it, so no stream is recreated while the activity is not in the
	 * foreground.
	 */
	private boolean isRunning = true;
	/**
	 * Queue for the delayed reconnect runnables. stop_handler and the remove/change tasks take
	 * pending runs off it.
	 */
	private final Handler handler_reconnect = new Handler();
	/**
	 * Delayed retry for slot 1. The other three runnables are the same with their own index, frame
	 * and label.
	 */
	private final Runnable runnable_reconnect_camera1 = new Runnable() {

		@Override
		public void run() {
			// A slot cleared since the retry was scheduled (added is 0) or an activity no longer
			// running skips the retry entirely.
			if (added[0] != 0 && isRunning) {
				// The stream may have recovered during the 3 s or 15 s delay. Only a view that is
				// still stopped is torn down and rebuilt; a running one just gets its label back
				// to white.
				if (ImageView[0].is_stopped()) {
					fr1.removeView(ImageView[0]);
					try {
						// Position 1 matches the case handler_matrix_mode uses for this slot. The
						// stored count is passed plus one, so a failure reported with count 2
						// rebuilds the view with 3. If creation throws, the frame is left empty
						// and only the stack trace is printed.
						ImageView[0] = CameraFactory.creat(getApplicationContext(), Camera[0], handler_matrix_mode, 1, count_reconnect1 + 1, 1);
						fr1.addView(ImageView[0]);
					} catch (IOException | SocketException e) {
						e.printStackTrace();
					}
				} else {
					// The stream is running again, so the red failure colour set by the handler is
					// cleared.
					text_label_1.setTextColor(Color.WHITE);
				}
			}
		}
	};
	/**
	 * Same retry as slot 1, for slot 2, frame fr2 and count_reconnect2.
	 */
	private final Runnable runnable_reconnect_camera2 = new Runnable() {
		@Override
		public void run() {
			if (added[1] != 0 && isRunning) {
				if (ImageView[1].is_stopped()) {
					fr2.removeView(ImageView[1]);
					try {
						ImageView[1] = CameraFactory.creat(getApplicationContext(), Camera[1], handler_matrix_mode, 2, count_reconnect2 + 1, 1);
						fr2.addView(ImageView[1]);
					} catch (IOException | SocketException e) {
						e.printStackTrace();
					}
				} else {
					text_label_2.setTextColor(Color.WHITE);
				}
			}
		}
	};
	private final Runnable runnable_reconnect_camera3 = new Runnable() {
		@Override
		public void run() {
			if (added[2] != 0 && isRunning) {
				if (ImageView[2].is_stopped()) {
					fr3.removeView(ImageView[2]);
					try {
						ImageView[2] = CameraFactory.creat(getApplicationContext(), Camera[2], handler_matrix_mode, 3, count_reconnect3 + 1, 1);
						fr3.addView(ImageView[2]);
					} catch (IOException | SocketException e) {
						e.printStackTrace();
					}
				} else {
					text_label_3.setTextColor(Color.WHITE);
				}
			}
		}
	};
	private final Runnable runnable_reconnect_camera4 = new Runnable() {

		@Override
		public void run() {
			if (added[3] != 0 && isRunning) {
				if (ImageView[3].is_stopped()) {
					fr4.removeView(ImageView[3]);
					try {
						ImageView[3] = CameraFactory.creat(getApplicationContext(), Camera[3], handler_matrix_mode, 4, count_reconnect4 + 1, 1);
						fr4.addView(ImageView[3]);
					} catch (IOException | SocketException e) {
						e.printStackTrace();
					}
				} else {
					text_label_4.setTextColor(Color.WHITE);
				}
			}
		}
	};
	/**
	 * Receives status messages from the stream views, which carry "position" 1 to 4, "id_camera"
	 * and "count_reconnect" in their data bundle. what 2 reports a stopped stream and what 3 a
	 * stream that is running again.
	 */
	private final Handler handler_matrix_mode = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				// camera at a position lost its stream: retry, or wait longer after too many tries
				case 2:
					// Position is 1-based while the arrays are 0-based, so position 1 maps to
					// added[0], ImageView[0] and text_label_1.
					switch (msg.getData().getInt("position")) {
						case 1:
							// The id check drops reports from a camera that has since been
							// replaced or removed in this slot. The is_stopped check drops reports
							// that arrive after the stream has already recovered.
							if (msg.getData().getInt("id_camera") == added[0] && ImageView[0].is_stopped()) {
								count_reconnect1 = msg.getData().getInt("count_reconnect");
								text_label_1.setTextColor(Color.RED);
								// With a count of 1 or 2 a retry follows after 3 s. With a count
								// of 3, for example, the placeholder image is shown, the retry
								// waits 15 s, and the counter drops to 0, so the rebuilt view gets
								// count 1 and the short-retry cycle starts again.
								if (count_reconnect1 <= 2) {
									handler_reconnect.postDelayed(runnable_reconnect_camera1, 3000L);
								} else {
									ImageView[0].setImageResource(R.drawable.camera_not_available_640);
									handler_reconnect.postDelayed(runnable_reconnect_camera1, 15000L);
									count_reconnect1 = 0;
								}
							}
							break;
						case 2:
							if (msg.getData().getInt("id_camera") == added[1] && ImageView[1].is_stopped()) {
								count_reconnect2 = msg.getData().getInt("count_reconnect");
								text_label_2.setTextColor(Color.RED);
								if (count_reconnect2 <= 2) {
									handler_reconnect.postDelayed(runnable_reconnect_camera2, 3000L);
								} else {
									ImageView[1].setImageResource(R.drawable.camera_not_available_640);
									handler_reconnect.postDelayed(runnable_reconnect_camera2, 15000L);
									count_reconnect2 = 0;
								}
							}
							break;
						case 3:
							if (msg.getData().getInt("id_camera") == added[2] && ImageView[2].is_stopped()) {
								count_reconnect3 = msg.getData().getInt("count_reconnect");
								text_label_3.setTextColor(Color.RED);
								if (count_reconnect3 <= 2) {
									handler_reconnect.postDelayed(runnable_reconnect_camera3, 3000L);
								} else {
									ImageView[2].setImageResource(R.drawable.camera_not_available_640);
									handler_reconnect.postDelayed(runnable_reconnect_camera3, 15000L);
									count_reconnect3 = 0;
								}
							}
							break;
						case 4:
							if (msg.getData().getInt("id_camera") == added[3] && ImageView[3].is_stopped()) {
								count_reconnect4 = msg.getData().getInt("count_reconnect");
								text_label_4.setTextColor(Color.RED);
								if (count_reconnect4 <= 2) {
									handler_reconnect.postDelayed(runnable_reconnect_camera4, 3000L);
								} else {
									ImageView[3].setImageResource(R.drawable.camera_not_available_640);
									handler_reconnect.postDelayed(runnable_reconnect_camera4, 15000L);
									count_reconnect4 = 0;
								}
							}
							break;
					}
					break;
				// camera at a position is streaming again
				case 3:
					switch (msg.getData().getInt("position")) {
						case 1:
							text_label_1.setTextColor(Color.WHITE);
							break;
						case 2:
							text_label_2.setTextColor(Color.WHITE);
							break;
						case 3:
							text_label_3.setTextColor(Color.WHITE);
							break;
						case 4:
							text_label_4.setTextColor(Color.WHITE);
							break;
					}
					break;
			}
			// Returning false lets the Handler's own handleMessage also run. All the work for what
			// 2 and 3 is done here.
			return false;
		}
	});
	/////////////// in app billing//////////////////////
	private IabHelper mHelper;
	/**
	 * Runs after setup succeeds in onCreate. It decides whether the full-version item is owned
	 * and, if so, updates the UI and the stored flag.
	 */
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) {
				return;
			} else {
				PurchaseUtils.print_log(TAG, "Query inventory finished.");

				// Is it a failure?
				if (result.isFailure()) {
					complain("Failed to query inventory: " + result);
					return;
				}

				PurchaseUtils.print_log(TAG, "Query inventory was successful.");
				Purchase vipPurchase = inventory.getPurchase(PurchaseUtils.SKU_IPCAM);
				// verifyDeveloperPayload returns true for any purchase, so ownership here comes
				// down to whether the inventory holds the item.
				mIs_Purchase = (vipPurchase != null && verifyDeveloperPayload(vipPurchase));
				if (vipPurchase != null) {
					PurchaseUtils.print_log("" + PurchaseUtils.SKU_IPCAM, vipPurchase.getItemType());
				}
				// Only acts when the stored status is still false, so an already recorded purchase
				// does not rewrite the flag or redraw the UI.
				if (mIs_Purchase && (!PurchaseUtils.get_purchase_status(getApplicationContext()))) {
					image_banner.setVisibility(View.INVISIBLE);
					btn_takepicture.setImageResource(R.drawable.takepicture);
					PurchaseUtils.set_is_purchase(getApplicationContext());
				}
			}
		}
	};
	// flag purchase
	private boolean mIs_Purchase = false;
	// Callback for when a purchase is finished
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Receives the result of mHelper.launchPurchaseFlow started in purchase_click. The result
		// arrives through onActivityResult and mHelper.handleActivityResult.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			PurchaseUtils.print_log(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) {
				return;
			}
			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				return;
			}
			PurchaseUtils.print_log(TAG, "Purchase successful.");
			// Only the full-version item unlocks the app. Any other item that completes
			// successfully changes nothing here.
			if (purchase.getSku().equals(PurchaseUtils.SKU_IPCAM)) {
				alert("Thank you for purchasing ");
				PurchaseUtils.set_is_purchase(getApplicationContext());
				mIs_Purchase = true;
				image_banner.setVisibility(View.INVISIBLE);
				btn_takepicture.setImageResource(R.drawable.takepicture);
			}
		}
	};
	// Callback for when a consumption is finished
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// if we were disposed of in the meantime, quit.
			if (mHelper == null) ;
		}
	};
	/**
	 * Billing service interface, set when the bind in onCreate connects and cleared on disconnect.
	 * None of the code here calls through it.
	 */
	private IInAppBillingService mService;
	/**
	 * Records whether bindService accepted the bind, so onDestroy unbinds only a connection that
	 * was actually requested.
	 */
	private boolean mServiceBound = false;
	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};
	/**
	 * Order matters here: the theme must be set before setContentView, and init_modeMatrix must
	 * find the views of that layout before the banner and the billing code touch btn_takepicture
	 * and image_banner.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Utils.Theme_index selects an entry of CustomTheme.THEME. An index outside that array
		// would throw here.
		setTheme(CustomTheme.THEME[Utils.Theme_index]);
		// MODE4 uses the four-frame layout and any other mode uses the two-frame layout.
		// init_modeMatrix expects the ids of the matching layout.
		if (Utils.MODE == Utils.MODE4) {
			setContentView(R.layout.main_version_lite_new);
		} else {
			setContentView(R.layout.mainmode2_version_lite_new);
		}
		init_modeMatrix();
		// The banner starts visible. onResume and the billing callbacks hide it once the full
		// version is owned.
		image_banner = findViewById(R.id.img_banner);
		image_banner.setVisibility(View.VISIBLE);
		image_banner.setBackgroundResource(R.drawable.anim_banner);
		banner_Animation = (AnimationDrawable) image_banner.getBackground();
		// An AnimationDrawable cannot be started before the view is attached, so the start is
		// posted to run after layout.
		image_banner.post(new Runnable() {

			@Override
			public void run() {
				if (banner_Animation != null) {
					banner_Animation.start();
				}
			}
		});
		image_banner.setBackgroundResource(R.drawable.anim_banner);
		banner_Animation = (AnimationDrawable) image_banner.getBackground();
		image_banner.post(new Runnable() {

			@Override
			public void run() {
				if (banner_Animation != null) {
					banner_Animation.start();
				}
			}
		});
		// Finds which animation frame is on screen by comparing drawable identity with each frame.
		// If no frame matches, frameNumber stays 0 and the frame-0 link is used.
		image_banner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int frameNumber = 0;
				Drawable currentFrame = banner_Animation.getCurrent();
				for (int i = 0; i < banner_Animation.getNumberOfFrames(); i++) {
					Drawable checkFrame = banner_Animation.getFrame(i);
					if (checkFrame == currentFrame) {
						frameNumber = i;
						break;
					}
				}
				String url_banner = "";
				switch (frameNumber) {
					case 0:
						url_banner = "https://play.google.com/store/apps/details?id=com.example.bannerapp.one";
						break;
					case 1:
						url_banner = "https://play.google.com/store/apps/details?id=com.example.bannerapp.two&hl=en";
						break;
					// The third frame advertises the full version, so it opens the purchase prompt
					// instead of a store page and returns before the view intent is built.
					case 2:
						purchase_click();
						return;
					case 3:
						url_banner = "https://play.google.com/store/apps/details?id=com.example.bannerapp.three&hl=en";
						break;
					case 4:
						url_banner = "https://play.google.com/store/apps/details?id=com.example.bannerapp.four&hl=en";
						break;
				}
				// Opens the chosen store page with whatever app handles ACTION_VIEW for that URI.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url_banner));
				startActivity(i);
			}
		});
		// 1: Google Play billing, 2: Amazon billing
		if (Utils.PUCHASED_TYPE == 1) {
			// Billing type 1 is only set up when the stored status says the full version is not
			// owned yet. When it is owned, mHelper stays null and nothing is bound.
			mIs_Purchase = PurchaseUtils.get_purchase_status(getApplicationContext());
			if (!mIs_Purchase) {
				Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
				serviceIntent.setPackage("com.android.vending");
				// The explicit package restricts the bind to the Play Store's billing service.
				// mServiceBound records whether the bind was accepted.
				mServiceBound = bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
				// in app billing
				PurchaseUtils.print_log(TAG, "Creating IAB helper.");
				// The helper is created before startSetup, and every callback checks it for null
				// because onDestroy may dispose of it while setup or a query is still running.
				mHelper = new IabHelper(this, PurchaseUtils.base64EncodedPublicKey);
				// enable debug logging (for a production application, you
				// should
				// set this to false).
				mHelper.enableDebugLogging(true);
				// start set up
				PurchaseUtils.print_log(TAG, "Starting setup.");
				// Setup is asynchronous. The inventory query is issued only from this callback,
				// after a successful setup.
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						PurchaseUtils.print_log(TAG, "Setup finished.");
						if (!result.isSuccess()) {
							// Oh noes, there was a problem.
							complain("Problem setting up in-app billing: " + result);
							return;
						}
						// Have we been disposed of in the meantime?
						// If so, quit.
						if (mHelper == null) return;
						// IAB is fully set up. Now, let's get an
						// inventory
						// of stuff we own.
						PurchaseUtils.print_log(TAG, "Setup successful. Querying inventory.");
						// The true argument asks for item details as well, restricted to
						// PurchaseUtils.SKUS_PAID. The answer arrives in mGotInventoryListener.
						mHelper.queryInventoryAsync(true, Arrays.asList(PurchaseUtils.SKUS_PAID), mGotInventoryListener);
					}
				});
			}
		} else if (Utils.PUCHASED_TYPE == 2) {
			init_purchase_amazon();
		}
	}

	@Override
	protected void onDestroy() {
		// isRunning is cleared first, so any reconnect runnable that fires during teardown does
		// nothing.
		isRunning = false;
		super.onDestroy();
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
		// bound even while the service has not connected yet, or after it disconnected
		if (mServiceBound) {
			unbindService(mServiceConn);
		}
	}

	/**
	 * Back and Home do not leave directly. back_press asks for confirmation and finishes the
	 * activity only on "Yes".
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back or Home key asks before exiting
		if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
			back_press();
			return true;
		}
		// otherwise default system behavior
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Leaving the screen stops all streams, pending retries and page loads, so no camera keeps
	 * streaming in the background.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isRunning = false;
		onStop_ModeMatrix();
	}

	/**
	 * Each resume reloads the current group through onResume_ModeMatrix. It then rereads the
	 * stored purchase status, so a purchase made in another screen takes effect on return.
	 */
	@Override
	public void onResume() {
		super.onResume();
		isRunning = true;
		onResume_ModeMatrix();
		if (Utils.PUCHASED_TYPE == 2) {
			resume_for_purchase_amazon();
		}
		// When not purchased, the picture button shows the cart icon, and its click handler opens
		// the purchase prompt instead of taking a screenshot.
		mIs_Purchase = PurchaseUtils.get_purchase_status(getApplicationContext());
		if (!mIs_Purchase) {
			image_banner.setVisibility(View.VISIBLE);
			btn_takepicture.setImageResource(R.drawable.cart);
		} else {
			image_banner.setVisibility(View.INVISIBLE);
			btn_takepicture.setImageResource(R.drawable.takepicture);
		}
	}

	/**
	 * Results from full-screen mode with RESULT_OK open the purchase prompt. Everything else,
	 * including the purchase flow's request 10001, goes to the billing helper.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		PurchaseUtils.print_log(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (requestCode == TO_FULL_MODE_CODE && resultCode == RESULT_OK) {
			purchase_click();
		} else {
			// Pass on the activity result to the helper for handling
			if (mHelper != null) {
				// When mHelper is null, because the purchase is already owned or billing type 2 is
				// used, the result is dropped without reaching super.
				if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
					// not handled, so handle it ourselves (here's where you'd
					// perform any handling of activity results not related to
					// in-app
					// billing...
					super.onActivityResult(requestCode, resultCode, data);
				} else {
					PurchaseUtils.print_log(TAG, "onActivityResult handled by IABUtil.");
				}
			}
		}
	}
	/**
	 * Finds the views of the layout loaded for Utils.MODE and wires their listeners. Four-slot
	 * views such as llgroup3, fr3 or text_label_3 are only looked up in MODE4 and stay null in
	 * two-slot mode, so every use of them is guarded by a MODE4 check or by a slot loop bounded by
	 * MODE.
	 */
	@SuppressLint("NewApi")
	private void init_modeMatrix() {
		// added holds the camera id per slot of the current page, with 0 meaning an empty slot.
		// Its length equals MODE, so slot indices run 0 to MODE-1.
		added = new int[Utils.MODE];
		btn_next = findViewById(R.id.btt_next);
		btn_previous = findViewById(R.id.btt_previous);
		final ImageButton btn_setupview = findViewById(R.id.btt_setup_camera);
		final ImageButton btn_managercamera = findViewById(R.id.btt_manager_camera);
		final ImageButton btn_setting = findViewById(R.id.btt_app_setting);
		ImageButton btn_help = findViewById(R.id.btt_help);
		btn_takepicture = findViewById(R.id.btt_takepicture_camera);
		// Next and previous are hidden until a single tap opens the menu and the group position
		// allows them.
		btn_next.setVisibility(View.GONE);
		btn_previous.setVisibility(View.GONE);
		btn_remove_1 = findViewById(R.id.btt_del1);
		btn_remove_2 = findViewById(R.id.btt_del2);
		btn_change_1 = findViewById(R.id.btt_change_1);
		btn_change_2 = findViewById(R.id.btt_change_2);
		btn_edit_1 = findViewById(R.id.btt_edit1);
		btn_edit_2 = findViewById(R.id.btt_edit2);
		text_label_1 = findViewById(R.id.label_1);
		text_label_2 = findViewById(R.id.label_2);
		btn_addviewcamera1 = findViewById(R.id.addviewcamera1);
		btn_addviewcamera2 = findViewById(R.id.addviewcamera2);
		fr1 = findViewById(R.id.frame_image1);
		fr2 = findViewById(R.id.frame_image2);
		ll_menu_main = findViewById(R.id.ll_menu);
		ll_menu_main.setVisibility(View.GONE);
		llgroup1 = findViewById(R.id.ll_group1);
		llgroup2 = findViewById(R.id.ll_group2);
		rlgroup1 = findViewById(R.id.relayout_1);
		rlgroup2 = findViewById(R.id.relayout_2);
		// Two-slot mode stacks its frames vertically in portrait. Four-slot mode, below, uses a
		// 2×2 grid in landscape. center_screen splits taps into slots in both modes.
		if (Utils.MODE == Utils.MODE2) {
			Camera = new CameraInfo[2];
			ImageView = new CameraImageView[2];
			// force screen in portrait mode
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			// find center screen
			Display display = getWindowManager().getDefaultDisplay();
			// Point-based getSize is used on API 14 and later, and the older getWidth and
			// getHeight before that. Both give full display size, not the size of the layout.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point size = new Point();
				display.getSize(size);
				center_screen = new Point(size.x / 2, size.y / 2);
			} else {
				center_screen = new Point(display.getWidth() / 2, display.getHeight() / 2);
			}
			line_divider = findViewById(R.id.line_divider);
			layout2 = findViewById(R.id.layout_2);
			// The layout's touch events go first to the double-tap detector, then to the fling
			// detector, and otherwise are treated as a single tap on ACTION_UP. The listener
			// always returns true, so the layout consumes every event.
			layout2.setOnTouchListener(new View.OnTouchListener() {
				final GestureDetector mGesDetect1 = new GestureDetector(getApplicationContext(), new DoubleTapGestureDetector());
				final GestureDetector gestureDetector = new GestureDetector(getApplicationContext(), new Fling());

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// A double tap in the top half opens slot 1 full screen, and one in the bottom
					// half opens slot 2. A tap exactly on the centre line, or on an empty slot,
					// does nothing. Streams are stopped before leaving so they do not run behind
					// the full-screen view.
					if (mGesDetect1.onTouchEvent(event)) {
						if (event.getY() < center_screen.y) {
							if (added[0] != 0) {
								stop_all();
								Intent intent_fullscreen = new Intent(MatrixActivity.this, ActivityModeFull.class);
								intent_fullscreen.putExtra("id", Camera[0].ID);
								startActivityForResult(intent_fullscreen, TO_FULL_MODE_CODE);
							}
						} else if (event.getY() > center_screen.y) {
							if (added[1] != 0) {
								stop_all();
								Intent intent_fullscreen = new Intent(MatrixActivity.this, ActivityModeFull.class);
								intent_fullscreen.putExtra("id", Camera[1].ID);
								startActivityForResult(intent_fullscreen, TO_FULL_MODE_CODE);
							}
						}
					} else if (gestureDetector.onTouchEvent(event)) {
						// A fling hides the per-slot button groups before slide has run, so edit
						// controls from the old group are not left visible on the new page.
						if (llgroup1.isShown()) {
							llgroup1.setVisibility(View.INVISIBLE);
						}
						if (llgroup2.isShown()) {
							llgroup2.setVisibility(View.INVISIBLE);
						}
						return gestureDetector.onTouchEvent(event);
					} else {
						// ACTION_DOWN and ACTION_MOVE are taken without action. Only the finger
						// lifting toggles the menu.
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								break;
							case MotionEvent.ACTION_MOVE:
								break;
							case MotionEvent.ACTION_UP: {
								if (flag_show_menu) {
									ll_menu_main.setVisibility(View.GONE);
									btn_next.setVisibility(View.GONE);
									btn_previous.setVisibility(View.GONE);
									flag_show_menu = false;
								} else {
									ll_menu_main.setVisibility(View.VISIBLE);
									// get_last_id_camera_view() / 2 is the highest group index.
									// For example, a last id of 5 gives 2, so next is shown on
									// groups 0 and 1 and previous on groups 1 and 2.
									if (Utils.group < Utils.dbHelperCameraList.get_last_id_camera_view() / 2) {
										btn_next.setVisibility(View.VISIBLE);
									}
									if (Utils.group != 0) {
										btn_previous.setVisibility(View.VISIBLE);
									}
									flag_show_menu = true;
									check_added_camera(false);
								}
							}
							break;
						}
					}
					return true;
				}
			});
		} else if (Utils.MODE == Utils.MODE4) {
			// Four-slot mode looks up the extra views for slots 3 and 4 and wires their buttons.
			// The slot 1 and 2 buttons are wired after this block for both modes.
			Camera = new CameraInfo[4];
			ImageView = new CameraImageView[4];
			btn_remove_3 = findViewById(R.id.btt_del3);
			btn_remove_4 = findViewById(R.id.btt_del4);
			btn_change_3 = findViewById(R.id.btt_change_3);
			btn_change_4 = findViewById(R.id.btt_change_4);
			btn_edit_3 = findViewById(R.id.btt_edit3);
			btn_edit_4 = findViewById(R.id.btt_edit4);
			text_label_3 = findViewById(R.id.label_3);
			text_label_4 = findViewById(R.id.label_4);
			btn_addviewcamera3 = findViewById(R.id.addviewcamera3);
			btn_addviewcamera4 = findViewById(R.id.addviewcamera4);
			llgroup3 = findViewById(R.id.ll_group3);
			llgroup4 = findViewById(R.id.ll_group4);
			rlgroup3 = findViewById(R.id.relayout_3);
			rlgroup4 = findViewById(R.id.relayout_4);
			fr3 = findViewById(R.id.frame_image3);
			fr4 = findViewById(R.id.frame_image4);
			// force screen in landscape mode
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			// find center screen
			Display display = getWindowManager().getDefaultDisplay();
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point size = new Point();
				display.getSize(size);
				center_screen = new Point(size.x / 2, size.y / 2);
			} else {
				center_screen = new Point(display.getWidth() / 2, display.getHeight() / 2);
			}
			layout4 = findViewById(R.id.layout_4);
			layout4.setOnTouchListener(new View.OnTouchListener() {
				final GestureDetector mGesDetect1 = new GestureDetector(getApplicationContext(), new DoubleTapGestureDetector());
				final GestureDetector gestureDetector = new GestureDetector(getApplicationContext(), new Fling());

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (mGesDetect1.onTouchEvent(event)) {
						// Quadrants are split at center_screen: top-left is slot 1, top-right slot
						// 2, bottom-left slot 3 and bottom-right slot 4. Taps exactly on either
						// centre line match none of them.
						if (event.getX() < center_screen.x && event.getY() < center_screen.y) {
							if (added[0] != 0) {
								stop_all();
								Intent intent_fullscreen = new Intent(MatrixActivity.this, ActivityModeFull.class);
								intent_fullscreen.putExtra("id", Camera[0].ID);
								startActivityForResult(intent_fullscreen, TO_FULL_MODE_CODE);
							}
						} else if (event.getX() > center_screen.x && event.getY() < center_screen.y) {
							if (added[1] != 0) {
								stop_all();
								Intent intent_fullscreen = new Intent(MatrixActivity.this, ActivityModeFull.class);
								intent_fullscreen.putExtra("id", Camera[1].ID);
								startActivityForResult(intent_fullscreen, TO_FULL_MODE_CODE);
							}
						} else if (event.getX() < center_screen.x && event.getY() > center_screen.y) {
							if (added[2] != 0) {
								stop_all();
								Intent intent_fullscreen = new Intent(MatrixActivity.this, ActivityModeFull.class);
								intent_fullscreen.putExtra("id", Camera[2].ID);
								startActivityForResult(intent_fullscreen, TO_FULL_MODE_CODE);
							}
						} else if (event.getX() > center_screen.x && event.getY() > center_screen.y) {
							if (added[3] != 0) {
								stop_all();
								Intent intent_fullscreen = new Intent(MatrixActivity.this, ActivityModeFull.class);
								intent_fullscreen.putExtra("id", Camera[3].ID);
								startActivityForResult(intent_fullscreen, TO_FULL_MODE_CODE);
							}
						}
					} else if (gestureDetector.onTouchEvent(event)) {
						if (llgroup1.isShown()) {
							llgroup1.setVisibility(View.INVISIBLE);
						}
						if (llgroup2.isShown()) {
							llgroup2.setVisibility(View.INVISIBLE);
						}
						if (llgroup3.isShown()) {
							llgroup3.setVisibility(View.INVISIBLE);
						}
						if (llgroup4.isShown()) {
							llgroup4.setVisibility(View.INVISIBLE);
						}
						return gestureDetector.onTouchEvent(event);
					} else {
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								break;
							case MotionEvent.ACTION_MOVE:
								break;
							case MotionEvent.ACTION_UP: {
								if (flag_show_menu) {
									ll_menu_main.setVisibility(View.GONE);
									btn_next.setVisibility(View.GONE);
									btn_previous.setVisibility(View.GONE);
									flag_show_menu = false;
								} else {
									ll_menu_main.setVisibility(View.VISIBLE);
									// Same rule as two-slot mode with 4 slots per group. A last id
									// of 9 gives a highest group of 2.
									if (Utils.group < Utils.dbHelperCameraList.get_last_id_camera_view() / 4) {
										btn_next.setVisibility(View.VISIBLE);
									}
									if (Utils.group != 0) {
										btn_previous.setVisibility(View.VISIBLE);
									}
									flag_show_menu = true;
									check_added_camera(false);
								}
							}
							break;
						}
					}
					return true;
				}
			});
			btn_addviewcamera3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Dialog_Change_Camera(3, true);
				}
			});
			btn_addviewcamera4.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Dialog_Change_Camera(4, true);
				}
			});
			btn_edit_3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					edit_camera(Camera[2]);
				}
			});
			btn_edit_4.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					edit_camera(Camera[3]);
				}
			});
			btn_change_3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Dialog_Change_Camera(3, false);
				}
			});
			btn_change_4.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Dialog_Change_Camera(4, false);
				}
			});
			btn_remove_3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new Remove_camera_task(3).execute();
				}
			});
			btn_remove_4.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new Remove_camera_task(4).execute();
				}
			});
		}
		btn_addviewcamera1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialog_Change_Camera(1, true);
			}
		});
		btn_addviewcamera2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialog_Change_Camera(2, true);
			}
		});
		// All per-slot button groups start hidden. The setup button or a tap on the menu shows
		// them for filled slots.
		hide_buttons();
		// Shows the edit/change/remove group of every slot holding a camera and closes the main
		// menu.
		btn_setupview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				flag_show_menu = false;
				check_added_camera(true);
				ll_menu_main.setVisibility(View.GONE);
				btn_next.setVisibility(View.GONE);
				btn_previous.setVisibility(View.GONE);
			}
		});
		btn_managercamera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cameramanager();
			}
		});
		btn_setting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setting();
			}
		});
		btn_help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				help();
			}
		});
		btn_edit_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				edit_camera(Camera[0]);
			}
		});
		btn_edit_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				edit_camera(Camera[1]);
			}
		});
		btn_change_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog_Change_Camera(1, false);
			}
		});
		btn_change_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog_Change_Camera(2, false);
			}
		});
		btn_remove_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Remove_camera_task(1).execute();
			}
		});
		btn_remove_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Remove_camera_task(2).execute();
			}
		});
		// The button doubles as the purchase entry point. It takes a screenshot only when the full
		// version is owned.
		btn_takepicture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A screenshot needs at least one filled slot on the current page, otherwise a "no
				// camera" toast is shown instead.
				if (mIs_Purchase) {
					if (Utils.MODE == Utils.MODE4) {
						if (added[0] == 0 && added[1] == 0 && added[2] == 0 && added[3] == 0) {
							Toast.makeText(getApplicationContext(), getString(R.string.no_camera_view), Toast.LENGTH_LONG).show();
						} else {
							new ScreenShot_Task().execute();
						}
					} else {
						if (added[0] == 0 && added[1] == 0) {
							Toast.makeText(getApplicationContext(), getString(R.string.no_camera_view), Toast.LENGTH_LONG).show();
						} else {
							new ScreenShot_Task().execute();
						}
					}
				} else {
					purchase_click();
				}
			}
		});
	}

	/**
	 * Applies mode-specific theme changes. It is called from Init_Camera_Task only when
	 * Utils.Theme_index differs from m_theme.
	 */
	private void setTheme() {
		if (Utils.MODE == Utils.MODE4) {
			setTheme4();
		} else {
			setTheme2();
		}
	}

	private void setTheme2() {
	}

	private void setTheme4() {
	}

	/**
	 * The settings screen replaces this activity rather than sitting above it, so this grid is
	 * rebuilt from scratch on return.
	 */
	private void setting() {
		Intent intent_setting = new Intent(getApplicationContext(), Setting.class);
		startActivity(intent_setting);
		finish();
	}

	/**
	 * A label shows the camera name only for filled slots, and hides for empty ones. Four-slot
	 * labels are touched only in MODE4, where they exist.
	 */
	private void show_label() {
		if (added[0] != 0) {
			text_label_1.setText(Camera[0].NAME);
			text_label_1.setVisibility(View.VISIBLE);
		} else {
			text_label_1.setVisibility(View.INVISIBLE);
		}
		if (added[1] != 0) {
			text_label_2.setText(Camera[1].NAME);
			text_label_2.setVisibility(View.VISIBLE);
		} else {
			text_label_2.setVisibility(View.INVISIBLE);
		}
		if (Utils.MODE == Utils.MODE4) {
			if (added[2] != 0) {
				text_label_3.setText(Camera[2].NAME);
				text_label_3.setVisibility(View.VISIBLE);
			} else {
				text_label_3.setVisibility(View.INVISIBLE);
			}
			if (added[3] != 0) {
				text_label_4.setText(Camera[3].NAME);
				text_label_4.setVisibility(View.VISIBLE);
			} else {
				text_label_4.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Stops every running stream of filled slots. Null and already-stopped views are skipped, so
	 * it can be called repeatedly, as onPause, slide and the screenshot task do.
	 */
	private void stop_all() {
		if (added[0] != 0) {
			if (ImageView[0] != null) {
				if (!ImageView[0].is_stopped()) {
					ImageView[0].stop();
				}
			}
		}
		if (added[1] != 0) {
			if (ImageView[1] != null) {
				if (!ImageView[1].is_stopped()) {
					ImageView[1].stop();
				}
			}
		}
		if (Utils.MODE == Utils.MODE4) {
			if (added[2] != 0) {
				if (ImageView[2] != null) {
					if (!ImageView[2].is_stopped()) {
						ImageView[2].stop();
					}
				}
			}
			if (added[3] != 0) {
				if (ImageView[3] != null) {
					if (!ImageView[3].is_stopped()) {
						ImageView[3].stop();
					}
				}
			}
		}
	}

	/**
	 * Takes the camera list loaded by Init_Camera_Task, clears every frame and creates a fresh
	 * stream view for each slot whose added entry is non-zero. Each view starts with retry count
	 * 0.
	 */
	private void view_camera() {
		if (!listCameraInfoview.isEmpty()) {
			for (int i = 0; i < listCameraInfoview.size(); i++) {
				switch (i) {
					case 0:
						// List order maps directly to slots: entry 0 goes to slot 1, entry 1 to
						// slot 2, and so on. Entries past index 3 are not used.
						Camera[0] = listCameraInfoview.get(i);
						break;
					case 1:
						Camera[1] = listCameraInfoview.get(i);
						break;
					case 2:
						Camera[2] = listCameraInfoview.get(i);
						break;
					case 3:
						Camera[3] = listCameraInfoview.get(i);
						break;
				}
			}
		}
		// Old stream views are dropped before new ones are added, so a slot that became empty
		// shows nothing rather than the previous camera.
		fr1.removeAllViews();
		fr2.removeAllViews();
		if (Utils.MODE == Utils.MODE4) {
			fr3.removeAllViews();
			fr4.removeAllViews();
		}
		if (added[0] != 0) {
			try {
				// The slot's 1-based position is passed so that this view's status messages reach
				// the matching case in handler_matrix_mode.
				ImageView[0] = CameraFactory.creat(getApplicationContext(), Camera[0], handler_matrix_mode, 1, 0, 1);
				fr1.addView(ImageView[0]);
			} catch (IOException | SocketException e) {
				e.printStackTrace();
			}
		}
		if (added[1] != 0) {
			try {
				ImageView[1] = CameraFactory.creat(getApplicationContext(), Camera[1], handler_matrix_mode, 2, 0, 1);
				fr2.addView(ImageView[1]);
			} catch (IOException | SocketException e) {
				e.printStackTrace();
			}
		}
		if (Utils.MODE == Utils.MODE4) {
			if (added[2] != 0) {
				try {
					ImageView[2] = CameraFactory.creat(getApplicationContext(), Camera[2], handler_matrix_mode, 3, 0, 1);
					fr3.addView(ImageView[2]);
				} catch (IOException | SocketException e) {
					e.printStackTrace();
				}
			}
			if (added[3] != 0) {
				try {
					ImageView[3] = CameraFactory.creat(getApplicationContext(), Camera[3], handler_matrix_mode, 4, 0, 1);
					fr4.addView(ImageView[3]);
				} catch (IOException | SocketException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Slides the four quadrants in from their own corners. It runs on each grid load in MODE4.
	 */
	private void animate4frame() {
		Animation animt1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_top_left_in);
		animt1.setStartOffset(0);
		rlgroup1.startAnimation(animt1);
		animt1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_top_right_in);
		rlgroup2.startAnimation(animt1);
		animt1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_bottom_left_in);
		rlgroup3.startAnimation(animt1);
		animt1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_bottom_right_in);
		rlgroup4.startAnimation(animt1);
	}

	private void cameramanager() {
		Intent intent_managercamera = new Intent(getApplicationContext(), ManageCameras.class);
		startActivity(intent_managercamera);
	}

	/**
	 * Refreshes the add-camera buttons after a slot is filled or emptied, using the variant for
	 * the current mode.
	 */
	private void check_add_camera_view() {
		if (Utils.MODE == Utils.MODE4) {
			check_add_camera_view4();
		} else {
			check_add_camera_view2();
		}
	}

	/**
	 * Only the first empty slot gets an add button. For example, added = {0, 7} shows button 1
	 * alone, {7, 0} shows button 2, and {7, 9} hides both.
	 */
	private void check_add_camera_view2() {
		if (added[0] == 0) {
			btn_addviewcamera1.setVisibility(View.VISIBLE);
			btn_addviewcamera2.setVisibility(View.INVISIBLE);
		} else if (added[1] == 0) {
			btn_addviewcamera1.setVisibility(View.INVISIBLE);
			btn_addviewcamera2.setVisibility(View.VISIBLE);
		}
		if (added[0] != 0 && added[1] != 0) {
			btn_addviewcamera1.setVisibility(View.INVISIBLE);
			btn_addviewcamera2.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * As in two-slot mode, the lowest empty slot wins. added = {3, 0, 0, 5} shows only button 2,
	 * and a full page hides all four.
	 */
	private void check_add_camera_view4() {
		if (added[0] == 0) {
			btn_addviewcamera1.setVisibility(View.VISIBLE);
			btn_addviewcamera2.setVisibility(View.INVISIBLE);
			btn_addviewcamera3.setVisibility(View.INVISIBLE);
			btn_addviewcamera4.setVisibility(View.INVISIBLE);
		} else if (added[1] == 0) {
			btn_addviewcamera1.setVisibility(View.INVISIBLE);
			btn_addviewcamera2.setVisibility(View.VISIBLE);
			btn_addviewcamera3.setVisibility(View.INVISIBLE);
			btn_addviewcamera4.setVisibility(View.INVISIBLE);
		} else if (added[2] == 0) {
			btn_addviewcamera1.setVisibility(View.INVISIBLE);
			btn_addviewcamera2.setVisibility(View.INVISIBLE);
			btn_addviewcamera3.setVisibility(View.VISIBLE);
			btn_addviewcamera4.setVisibility(View.INVISIBLE);
		} else if (added[3] == 0) {
			btn_addviewcamera1.setVisibility(View.INVISIBLE);
			btn_addviewcamera2.setVisibility(View.INVISIBLE);
			btn_addviewcamera3.setVisibility(View.INVISIBLE);
			btn_addviewcamera4.setVisibility(View.VISIBLE);
		}
		if (added[0] != 0 && added[1] != 0 && added[2] != 0 && added[3] != 0) {
			btn_addviewcamera1.setVisibility(View.INVISIBLE);
			btn_addviewcamera2.setVisibility(View.INVISIBLE);
			btn_addviewcamera3.setVisibility(View.INVISIBLE);
			btn_addviewcamera4.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * check true shows and false hides the button group of each filled slot. The loop bound MODE
	 * keeps two-slot mode away from the four-slot groups.
	 */
	private void check_added_camera(boolean check) {
		for (int i = 0; i < Utils.MODE; i++) {
			if (added[i] != 0) {
				group_btn(i, check, false);
			}
		}
	}

	private void check_showhide_label() {
		if (Utils.show_label) {
			show_label();
		} else {
			hide_label();
		}
	}

	@SuppressLint("NewApi")
	private void checkpreventscreen() {
		// Only adds the keep-screen-on window flag when the setting is on.
		if (Utils.keep_screen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * pos is the 1-based slot, and change_add is true when filling an empty slot or false when
	 * replacing its camera. The database slot index is Utils.group × MODE + pos, for example group
	 * 1, MODE 4, pos 2 gives 6.
	 */
	private void Dialog_Change_Camera(final int pos, final boolean change_add) {
		if (ListCameraShort != null) {
			ListCameraShort.clear();
		}
		ListCameraShort = Utils.dbHelperCameraList.get_short_list_camera();
		// With no saved cameras, or every saved camera already shown somewhere, there is nothing
		// to pick, so the user goes straight to creating a new camera for this slot.
		if (ListCameraShort.size() == 0 || Utils.dbHelperCameraList.is_added_all(ListCameraShort)) {
			Add_New_camera((Utils.group * Utils.MODE) + pos);
		} else {
			final Dialog dialog = new Dialog(MatrixActivity.this);
			dialog.setTitle("Select camera");
			dialog.setContentView(R.layout.listcameraview);
			dialog.show();
			View btn_addnewcamera = dialog.findViewById(R.id.add_new_camera);
			btn_addnewcamera.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Add_New_camera((Utils.group * Utils.MODE) + pos);
				}
			});
			list_viewcamera = dialog.findViewById(R.id.listview);
			list_viewcamera.setAdapter(new ListCamera_Adapter(ListCameraShort, getApplicationContext()));
			list_viewcamera.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Picking a camera that is already shown does nothing and keeps the dialog
					// open. Disabling the list before dismissing stops a second quick tap from
					// starting another change.
					if (!Utils.dbHelperCameraList.is_added(ListCameraShort.get(position).IdCamera)) {
						list_viewcamera.setEnabled(false);
						dialog.dismiss();
						// The slot is claimed in added right away, before the background task
						// runs, so other code sees the slot as filled immediately.
						added[pos - 1] = ListCameraShort.get(position).IdCamera;
						// cancel(false) lets an earlier task's database write finish but skips its
						// onPostExecute, so only the latest pick builds a view.
						if (change_Camera_Task != null) {
							change_Camera_Task.cancel(false);
						}
						change_Camera_Task = new Change_Camera_Task(ListCameraShort.get(position).IdCamera, pos, change_add);
						change_Camera_Task.execute();
					}
				}
			});
		}
	}

	/**
	 * Opens the editor in edit mode for the camera of a filled slot. Its buttons are only visible
	 * for slots with a camera.
	 */
	private void edit_camera(CameraInfo camera) {
		Intent intent_edit = new Intent(getApplicationContext(), EditCamera.class);
		intent_edit.putExtra("Manage", false);
		intent_edit.putExtra("Edit", true);
		intent_edit.putExtra("Clone", false);
		intent_edit.putExtra("CameraID", camera.ID);
		startActivity(intent_edit);
	}

	/**
	 * position is the database slot index (group × MODE + slot) that the new camera should fill.
	 */
	private void Add_New_camera(int position) {
		Intent intent_addnewcamera = new Intent(getApplicationContext(), EditCamera.class);
		intent_addnewcamera.putExtra("Manage", false);
		intent_addnewcamera.putExtra("Edit", false);
		intent_addnewcamera.putExtra("Clone", false);
		intent_addnewcamera.putExtra("position", position);
		startActivity(intent_addnewcamera);
	}

	/**
	 * pos is the 0-based slot. With remove true, the pos test is ignored and check is applied to
	 * all four groups.
	 */
	private void group_btn(int pos, boolean check, boolean remove) {
		if (pos == 0 || remove) {
			if (check) {
				llgroup1.setVisibility(View.VISIBLE);
			} else {
				llgroup1.setVisibility(View.INVISIBLE);
			}
		}
		if (pos == 1 || remove) {
			if (check) {
				llgroup2.setVisibility(View.VISIBLE);
			} else {
				llgroup2.setVisibility(View.INVISIBLE);
			}
		}
		if (pos == 2 || remove) {
			if (check) {
				llgroup3.setVisibility(View.VISIBLE);
			} else {
				llgroup3.setVisibility(View.INVISIBLE);
			}
		}
		if (pos == 3 || remove) {
			if (check) {
				llgroup4.setVisibility(View.VISIBLE);
			} else {
				llgroup4.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void help() {
		Intent intent_help = new Intent(getApplicationContext(), Help.class);
		startActivity(intent_help);
	}

	/**
	 * Hides the per-slot button groups at startup, touching groups 3 and 4 only in MODE4, where
	 * those views were found.
	 */
	private void hide_buttons() {
		// ///////////////////////////////////2 FRAME
		llgroup1.setVisibility(View.INVISIBLE);
		llgroup2.setVisibility(View.INVISIBLE);
		// ///////////////////////////////////4 FRAME
		if (Utils.MODE == Utils.MODE4) {
			llgroup3.setVisibility(View.INVISIBLE);
			llgroup4.setVisibility(View.INVISIBLE);
		}
	}

	private void hide_label() {
		text_label_1.setVisibility(View.INVISIBLE);
		text_label_2.setVisibility(View.INVISIBLE);
		if (Utils.MODE == Utils.MODE4) {
			text_label_3.setVisibility(View.INVISIBLE);
			text_label_4.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Drops queued status messages and pending retries so that nothing from the old page recreates
	 * a stream after a slide or pause. Retries for slots 3 and 4 exist only in MODE4.
	 */
	private void stop_handler() {
		handler_matrix_mode.removeMessages(2);
		handler_matrix_mode.removeMessages(3);
		handler_reconnect.removeCallbacks(runnable_reconnect_camera1);
		handler_reconnect.removeCallbacks(runnable_reconnect_camera2);
		if (Utils.MODE == Utils.MODE4) {
			handler_reconnect.removeCallbacks(runnable_reconnect_camera3);
			handler_reconnect.removeCallbacks(runnable_reconnect_camera4);
		}
	}

	/**
	 * Order: pending messages and retries go first, then page loads and slot changes are
	 * cancelled, then streams are stopped, so no callback can start a stream after the stop.
	 */
	private void onStop_ModeMatrix() {
		// stop handler send message
		stop_handler();
		if (init_Camera_Task != null) {
			init_Camera_Task.cancel(false);
		}
		if (change_Camera_Task != null) {
			change_Camera_Task.cancel(false);
		}
		// for camera
		stop_all();
	}

	/**
	 * On the first resume, with auto full mode on and a camera configured for it, that camera
	 * opens full screen and the grid is not loaded. Any later resume reloads the current group.
	 */
	private void onResume_ModeMatrix() {
		final int id_camera_auto_full = Utils.dbHelperCameraList.get_one_camera_id_auto_full_mode();
		// first_load is cleared after this check whichever branch runs, so auto full mode triggers
		// at most once per activity instance.
		if (first_load && Utils.auto_full_mode && id_camera_auto_full != 0) {
			Intent intent_fullscreen = new Intent(this, ActivityModeFull.class);
			intent_fullscreen.putExtra("id", id_camera_auto_full);
			startActivityForResult(intent_fullscreen, TO_FULL_MODE_CODE);
		} else {
			if (Utils.MODE == Utils.MODE4) {
				animate4frame();
			}
			if (init_Camera_Task != null) {
				init_Camera_Task.cancel(false);
			}
			init_Camera_Task = new Init_Camera_Task();
			init_Camera_Task.execute();
			// Compares against m_screen so the window flag is only applied when the keep-screen
			// setting differs from the last value seen.
			if (m_screen != Utils.keep_screen) {
				checkpreventscreen();
				m_screen = Utils.keep_screen;
			}
		}
		first_load = false;
	}

	/**
	 * Non-cancelable confirmation. "Yes" finishes the activity and "No" only closes the dialog.
	 */
	private void back_press() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to exit?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		}).setNegativeButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				// if this button is clicked, just close
				// the dialog box and do nothing
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * pull_from 1 and 3 go to the previous group, 2 and 4 to the next group. The value also picks
	 * the slide-in animation.
	 */
	private void slide(int pull_from) {
		if (Utils.MODE == Utils.MODE4) {
			slide4(pull_from);
		} else {
			slide2(pull_from);
		}
	}

	/**
	 * Paging is only possible when get_last_id_camera_view() / 4 is above 0, so with a last id
	 * below 4 every swipe is ignored.
	 */
	private void slide4(int pull_from) {
		// With a last id of 9, the highest group is 2. Next from group 2 wraps to 0, and previous
		// from group 0 wraps to 2.
		if (Utils.dbHelperCameraList.get_last_id_camera_view() / 4 > 0) {
			stop_handler();
			stop_all();
			Animation animt1 = null;
			switch (pull_from) {
				case 1:
					if (Utils.group > 0) {
						Utils.group--;
					} else {
						Utils.group = Utils.dbHelperCameraList.get_last_id_camera_view() / 4;
					}
					animt1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pull_in_from_left);
					break;
				case 2:
					if (Utils.group < Utils.dbHelperCameraList.get_last_id_camera_view() / 4) {
						Utils.group++;
					} else {
						Utils.group = 0;
					}
					animt1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pull_in_from_right);
					break;
				case 3:
					if (Utils.group > 0) {
						Utils.group--;
					} else {
						Utils.group = Utils.dbHelperCameraList.get_last_id_camera_view() / 4;
					}
					animt1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pull_top_to_down);
					break;
				case 4:
					if (Utils.group < Utils.dbHelperCameraList.get_last_id_camera_view() / 4) {
						Utils.group++;
					} else {
						Utils.group = 0;
					}
					animt1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pull_down_to_top);
					break;
			}
			// Frames are cleared before the animation, so the new page slides in empty until
			// Init_Camera_Task fills it.
			fr1.removeAllViews();
			fr2.removeAllViews();
			fr3.removeAllViews();
			fr4.removeAllViews();
			assert animt1 != null;
			animt1.setStartOffset(0);
			layout4.startAnimation(animt1);
			// load the cameras of the new group
			if (init_Camera_Task != null) {
				// A load still running for the old group is cancelled so its result cannot be
				// applied on top of the new group.
				init_Camera_Task.cancel(false);
			}
			init_Camera_Task = new Init_Camera_Task();
			init_Camera_Task.execute();
		}
	}

	/**
	 * Same paging as slide4 with two slots per group. A last id of 5 gives groups 0 to 2.
	 */
	private void slide2(int pull_from) {
		if (Utils.dbHelperCameraList.get_last_id_camera_view() / 2 > 0) {
			stop_handler();
			stop_all();
			Animation animt1 = null;
			switch (pull_from) {
				case 1:
					if (Utils.group > 0) {
						Utils.group--;
					} else {
						Utils.group = Utils.dbHelperCameraList.get_last_id_camera_view() / 2;
					}
					animt1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pull_in_from_left);
					break;
				case 2:
					if (Utils.group < Utils.dbHelperCameraList.get_last_id_camera_view() / 2) {
						Utils.group++;
					} else {
						Utils.group = 0;
					}
					animt1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pull_in_from_right);
					break;
				case 3:
					if (Utils.group > 0) {
						Utils.group--;
					} else {
						Utils.group = Utils.dbHelperCameraList.get_last_id_camera_view() / 2;
					}
					animt1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pull_top_to_down);
					break;
				case 4:
					if (Utils.group < Utils.dbHelperCameraList.get_last_id_camera_view() / 2) {
						Utils.group++;
					} else {
						Utils.group = 0;
					}
					animt1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pull_down_to_top);
					break;
			}
			fr1.removeAllViews();
			fr2.removeAllViews();
			assert animt1 != null;
			animt1.setStartOffset(0);
			layout2.startAnimation(animt1);
			// load the cameras of the new group
			if (init_Camera_Task != null) {
				init_Camera_Task.cancel(false);
			}
			init_Camera_Task = new Init_Camera_Task();
			init_Camera_Task.execute();
		}
	}

	// show debug error
	void complain(String message) {
		// Logs billing problems through PurchaseUtils. The user is not shown anything.
		PurchaseUtils.print_error_log(TAG, "****: " + message);
	}

	// show a message dialog
	void alert(String message) {
		// Uses the framework AlertDialog, unlike back_press, which uses the support-library one.
		// Either way the dialog only has an OK button that closes it.
		android.app.AlertDialog.Builder bld = new android.app.AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		PurchaseUtils.print_log(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	// the developer payload is not checked, every purchase is accepted
	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();
		return true;
	}

	/**
	 * Asks before starting a purchase. The billing path depends on Utils.PUCHASED_TYPE.
	 */
	private void purchase_click() {
		android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
		// set dialog message
		alertDialogBuilder.setMessage("Purchase full version?").setCancelable(false).setPositiveButton("Buy", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Billing type 2 hands off to purchase_amazon. Any other type uses mHelper, which
				// onCreate creates only for type 1 when the item is not already owned.
				if (Utils.PUCHASED_TYPE == 2) {
					purchase_amazon();
				} else {
					// When the helper reports no subscription support, the failure is only logged
					// and no purchase flow starts.
					if (!mHelper.subscriptionsSupported()) {
						complain("Subscriptions not supported on your device yet. Sorry!");
					} else {
						String payload = "";
						// Request code 10001 comes back through onActivityResult, which passes it
						// to mHelper.handleActivityResult and then to mPurchaseFinishedListener.
						mHelper.launchPurchaseFlow(MatrixActivity.this, PurchaseUtils.SKU_IPCAM, 10001, mPurchaseFinishedListener, payload);
					}
				}
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				// if this button is clicked, just close
				// the dialog box and do nothing
				dialog.cancel();
			}
		});
		// create alert dialog
		android.app.AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}

	/**
	 * Set as the onClick of the next button in the layout. It pages forward like an upward swipe.
	 */
	public void btt_next_click(View view) {
		slide(4);
	}

	/**
	 * Set as the onClick of the previous button in the layout. It pages back like a downward
	 * swipe.
	 */
	public void btt_previous_click(View view) {
		slide(3);
	}

	/////////////////////////// purchase amazon///////////////////////////

	private void purchase_amazon() {
	}

	private void init_purchase_amazon() {

	}

	private void resume_for_purchase_amazon() {

	}

	/**
	 * Empties one slot, pos 1 to 4. The background part clears added, cancels any pending retry,
	 * stops the stream and writes camera id 0 into the database slot. The UI part then removes the
	 * view and updates the buttons.
	 */
	class Remove_camera_task extends AsyncTask<String, Integer, String> {
		int pos = 0;

		public Remove_camera_task(int pos) {
			this.pos = pos;
		}

		@Override
		protected String doInBackground(String... params) {
			// Cancelling the retry before stopping keeps a queued reconnect from rebuilding the
			// stream that is being removed.
			switch (pos) {
				case 1:
					added[0] = 0;
					handler_reconnect.removeCallbacks(runnable_reconnect_camera1);
					ImageView[0].stop();
					// The slot index matches the one used when the camera was assigned. For
					// example, group 0, MODE 2, slot 1 is slot 1, and group 3, MODE 4, slot 1 is
					// slot 13.
					Utils.dbHelperCameraList.update_show_camera(Utils.group * Utils.MODE + 1, added[0]);
					break;
				case 2:
					added[1] = 0;
					handler_reconnect.removeCallbacks(runnable_reconnect_camera2);
					ImageView[1].stop();
					Utils.dbHelperCameraList.update_show_camera(Utils.group * Utils.MODE + 2, added[1]);
					break;
				case 3:
					added[2] = 0;
					handler_reconnect.removeCallbacks(runnable_reconnect_camera3);
					ImageView[2].stop();
					Utils.dbHelperCameraList.update_show_camera(Utils.group * Utils.MODE + 3, added[2]);
					break;
				case 4:
					added[3] = 0;
					handler_reconnect.removeCallbacks(runnable_reconnect_camera4);
					ImageView[3].stop();
					Utils.dbHelperCameraList.update_show_camera(Utils.group * Utils.MODE + 4, added[3]);
					break;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Hides the slot's button group and label and removes its view. check_add_camera_view
			// then offers an add button for the lowest empty slot.
			switch (pos) {
				case 1:
					llgroup1.setVisibility(View.INVISIBLE);
					fr1.removeView(ImageView[0]);
					check_add_camera_view();
					text_label_1.setVisibility(View.INVISIBLE);
					break;
				case 2:
					llgroup2.setVisibility(View.INVISIBLE);
					fr2.removeView(ImageView[1]);
					check_add_camera_view();
					text_label_2.setVisibility(View.INVISIBLE);
					break;
				case 3:
					llgroup3.setVisibility(View.INVISIBLE);
					fr3.removeView(ImageView[2]);
					check_add_camera_view();
					text_label_3.setVisibility(View.INVISIBLE);
					break;
				case 4:
					llgroup4.setVisibility(View.INVISIBLE);
					fr4.removeView(ImageView[3]);
					check_add_camera_view();
					text_label_4.setVisibility(View.INVISIBLE);
					break;
			}
		}
	}

	/**
	 * Assigns cameraid to slot pos, which is 1-based. When addcamera is false an existing stream
	 * in that slot is stopped and replaced.
	 */
	class Change_Camera_Task extends AsyncTask<String, Integer, String> {
		private final int cameraid;
		private final int pos;
		private final boolean addcamera;

		public Change_Camera_Task(int cameraid, int pos, boolean addcamera) {
			this.cameraid = cameraid;
			this.pos = pos;
			this.addcamera = addcamera;
		}

		@Override
		protected String doInBackground(String... params) {
			// Writes to the database first: an existing slot record is updated, otherwise a new
			// one is inserted, so the pick survives a reload of the group.
			if (Utils.dbHelperCameraList.is_have_feeds(pos + Utils.group * Utils.MODE)) {
				Utils.dbHelperCameraList.update_show_camera(pos + Utils.group * Utils.MODE, cameraid);
			} else {
				Utils.dbHelperCameraList.insert_show_camera(pos + Utils.group * Utils.MODE, cameraid);
			}
			switch (pos) {
				case 1:
					// A fresh CameraInfo is built from the id alone. Its loading is done by
					// CameraInfo itself.
					Camera[0] = new CameraInfo(cameraid);
					// A new slot has no running view to stop. For a replacement, the old stream's
					// pending retry is cancelled before it is stopped.
					if (!addcamera) {
						handler_reconnect.removeCallbacks(runnable_reconnect_camera1);
						ImageView[0].stop();
					}
					break;
				case 2:
					Camera[1] = new CameraInfo(cameraid);
					if (!addcamera) {
						handler_reconnect.removeCallbacks(runnable_reconnect_camera2);
						ImageView[1].stop();
					}
					break;
				case 3:
					Camera[2] = new CameraInfo(cameraid);
					if (!addcamera) {
						handler_reconnect.removeCallbacks(runnable_reconnect_camera3);
						ImageView[2].stop();
					}
					break;
				case 4:
					Camera[3] = new CameraInfo(cameraid);
					if (!addcamera) {
						handler_reconnect.removeCallbacks(runnable_reconnect_camera4);
						ImageView[3].stop();
					}
					break;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Labels are refreshed before the new view is built, reading Camera[pos-1] and added,
			// which the dialog already set.
			check_showhide_label();
			switch (pos) {
				case 1:
					if (!addcamera) {
						fr1.removeView(ImageView[0]);
					}
					try {
						// The new view starts with the slot's stored retry count plus one, and its
						// messages come back under position 1.
						ImageView[0] = CameraFactory.creat(getApplicationContext(), Camera[0], handler_matrix_mode, 1, count_reconnect1 + 1, 1);
						fr1.addView(ImageView[0]);
					} catch (IOException | SocketException e) {
						e.printStackTrace();
					}
					// Written again after the view is created, with the same id the dialog stored
					// in added before this task ran.
					added[0] = cameraid;
					break;
				case 2:
					if (!addcamera) {
						fr2.removeView(ImageView[1]);
					}
					try {
						ImageView[1] = CameraFactory.creat(getApplicationContext(), Camera[1], handler_matrix_mode, 2, count_reconnect2 + 1, 1);
						fr2.addView(ImageView[1]);
					} catch (IOException | SocketException e) {
						e.printStackTrace();
					}
					added[1] = cameraid;
					break;
				case 3:
					if (!addcamera) {
						fr3.removeView(ImageView[2]);
					}
					try {
						ImageView[2] = CameraFactory.creat(getApplicationContext(), Camera[2], handler_matrix_mode, 3, count_reconnect3 + 1, 1);
						fr3.addView(ImageView[2]);
					} catch (IOException | SocketException e) {
						e.printStackTrace();
					}
					added[2] = cameraid;
					break;
				case 4:
					if (!addcamera) {
						fr4.removeView(ImageView[3]);
					}
					try {
						ImageView[3] = CameraFactory.creat(getApplicationContext(), Camera[3], handler_matrix_mode, 4, count_reconnect4 + 1, 1);
						fr4.addView(ImageView[3]);
					} catch (IOException | SocketException e) {
						e.printStackTrace();
					}
					added[3] = cameraid;
					break;
			}
			// Refreshes the add buttons now that this slot is filled.
			check_add_camera_view();
		}
	}

	/**
	 * Draws the whole window into a bitmap on the UI thread, saves it as ScreenShot.jpg in the
	 * app's save folder in the background, then opens the preview screen.
	 */
	private class ScreenShot_Task extends AsyncTask<String, Void, Bitmap> {
		/**
		 * The same file name is used for every screenshot, and PreviewSendEmail is opened without
		 * being told the path.
		 */
		private final String path = FileUtils.getFolderSave() + "/ScreenShot.jpg";
		private Bitmap bitmap;

		@Override
		protected void onPreExecute() {
			// The menu and paging buttons are hidden before drawing, so they do not appear in the
			// image.
			ll_menu_main.setVisibility(View.GONE);
			btn_next.setVisibility(View.GONE);
			btn_previous.setVisibility(View.GONE);
			flag_show_menu = false;
			// Streams are stopped first, so each view holds a still frame while it is drawn. They
			// are not restarted here; the next resume reloads the page.
			stop_all();
			// the views are drawn here, on the UI thread that changes them; only saving runs in the background
			View v;
			if (Utils.MODE == Utils.MODE4) {
				v = layout4.getRootView();
			} else {
				v = layout2.getRootView();
			}
			// Bitmap size is the root view's current size in pixels, in ARGB_8888 format, which
			// takes 4 bytes per pixel.
			bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			v.draw(c);
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			// Only file writing runs off the UI thread. Any failure to write is left to
			// BitmapUtils.
			BitmapUtils.save_image_for_email(path, bitmap);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// The preview opens whenever the task returns a bitmap. The outcome of the save itself
			// is not checked here.
			if (result != null) {
				Intent intent = new Intent(getApplicationContext(), PreviewSendEmail.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * Loads the camera list for Utils.group in the background and, on the UI thread, rebuilds the
	 * page: toast, views, add buttons, theme, labels and closed menu.
	 */
	private class Init_Camera_Task extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			if (Utils.MODE == Utils.MODE4) {
				// The added array is handed to the database query. view_camera afterwards relies
				// on its entries to decide which slots get a stream.
				listCameraInfoview = Utils.dbHelperCameraList.getListCameraInfoViewMode4(Utils.group, added);
			} else {
				listCameraInfoview = Utils.dbHelperCameraList.getListCameraInfoViewMode2(Utils.group, added);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The previous "Group n" toast is cancelled so quick slides do not stack toasts.
			// Groups are shown counting from 1.
			if (toast_show_group != null) {
				toast_show_group.cancel();
			}
			toast_show_group = Toast.makeText(MatrixActivity.this, "Group " + (Utils.group + 1), Toast.LENGTH_SHORT);
			toast_show_group.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
			toast_show_group.show();
			// Views are built before check_add_camera_view and the labels, because those read
			// added and Camera as this load left them.
			view_camera();
			check_add_camera_view();
			// Theme changes are applied only when the selected theme index differs from the last
			// one applied.
			if (m_theme != Utils.Theme_index) {
				setTheme();
				m_theme = Utils.Theme_index;
			}
			check_showhide_label();
			ll_menu_main.setVisibility(View.GONE);
			btn_next.setVisibility(View.GONE);
			btn_previous.setVisibility(View.GONE);
			flag_show_menu = false;
		}
	}

	/**
	 * Turns a mostly horizontal or mostly vertical swipe into a page change. Diagonal swipes are
	 * ignored.
	 */
	private class Fling extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				float dispX = e2.getX() - e1.getX();
				float dispY = e2.getY() - e1.getY();
				// Horizontal needs at least 150 px across and at most 100 px vertical drift, and
				// vertical is the reverse. For example, a 200 px right, 40 px down swipe counts as
				// horizontal, while 120 px right is too short.
				if (Math.abs(dispX) >= 150 && Math.abs(dispY) <= 100) {
					// Swiping right goes to the previous group and swiping left to the next.
					if (dispX > 0) {
						slide(1);
					} else if (dispX < 0) {
						slide(2);
					}
				} else if (Math.abs(dispX) <= 100 && Math.abs(dispY) >= 150) {
					// Swiping down goes to the previous group and swiping up to the next, the same
					// as the previous and next buttons.
					if (dispY > 0) {
						slide(3);
					} else if (dispY < 0) {
						slide(4);
					}
				}
			} catch (Exception e) {
				// Any exception while measuring or sliding is reported as an unhandled fling
				// instead of propagating out of the touch handler.
				return false;
			}
			return true;
		}
	}
}
