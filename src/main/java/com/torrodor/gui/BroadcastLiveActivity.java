/*
 * Sets up a portrait screen with a full-screen camera preview and three overlay panels (login,
 * account, and dock/settings) that lead the user through Facebook sign-in, choosing an audience
 * type or a listed target, and starting a stream through LiveActionFb. One click listener routes
 * every panel button by view id. liveType and the selected* fields hold the user's choice until
 * go_live copies them into liveAction. checkPermissions gates both target loading and going live,
 * and it resets the session and refreshes the panels when the session or permissions are missing.
 * While the screen is resumed and the dock connection is down, a Bluetooth scan runs and connects
 * to the first compatible device it accepts.
 */
package com.torrodor.gui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.internal.ImageRequest;
import com.torrodor.analytics.BleScanner;
import com.torrodor.ble.BleController;
import com.torrodor.ble.BleDockManager;
import com.torrodor.camera.CameraParams;
import com.torrodor.lib.DeviceAddresses;
import com.torrodor.live.LiveActionFb;
import com.torrodor.live.LiveItem;
import com.torrodor.ui.R;
import com.torrodor.util.ProductPrefs;
import com.torrodor.util.ProductTypes;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.social.login.FacebookSession;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.util.ImageHelper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

public class BroadcastLiveActivity extends MemberLoginBaseActivity {

	RelativeLayout rootLayout;
	CameraView cameraView;
	/**
	 * Read from the launching intent; its isEnabled value becomes the CameraView's front-camera
	 * flag.
	 */
	private CameraParams cameraParams;
	RelativeLayout accountPanel;
	RelativeLayout loginPanel;
	View dockPanel;
	LinearLayout dockListLayout;
	
	private View loadingView;
	private View emptyView;
	

	/**
	 * Set to 0 for public, 1 for protected and 2 for private; set to -1 when a listed target row
	 * is picked, which leaves every audience check unmarked.
	 */
	int liveType = 0;
	String liveTitle;
	String selectedTitle;
	/**
	 * The three selected* strings stay empty until a target row is clicked, and are cleared again
	 * whenever an audience type is chosen.
	 */
	String selectedServerUrl = "";
	String selectedStreamKey = "";
	String selectedRtmpUrl = "";

	LiveActionFb liveAction;
	
	private ImageHelper imageLoader;
	private Drawable placeholderDrawable;
	
	Handler mainHandler;
	
	BleDockManager dockHelper;
	private BleScanner bluetoothScanner;
	
	/**
	 * Blocks overlapping loadLiveDocks runs; it is cleared on error, on an empty result and in
	 * onFacebookUserLoaded, but not after a non-empty load.
	 */
	private boolean devicesLoading = false;
	/**
	 * True only between onResume and onPause; the scan paths check it so they do nothing while
	 * paused.
	 */
	boolean resumed = false;
	
	@Override
	protected final int getLayoutId() {
		return R.layout.activity_broadcast_live;
	}
	
	@Override
	protected final void onPreCreate(Bundle savedInstanceState) {
		super.onPreCreate(savedInstanceState);
		// Locking to portrait keeps the display rotation steady for CameraView's orientation
		// calculation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected final void setupActionBar() {
	}

	@Override
	protected final void onAfterContent(Bundle savedInstanceState) {
		super.onAfterContent(savedInstanceState);

		// FLAG_TRANSLUCENT_NAVIGATION exists from API 19, the first level above JELLY_BEAN_MR2.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		
		cameraParams = getIntent().getParcelableExtra(CameraParams.class.getCanonicalName());

		rootLayout = (RelativeLayout) findViewById(R.id.root_layout);

		liveAction = new LiveActionFb();
		
		placeholderDrawable = new ColorDrawable(Color.parseColor("#e7e7e7"));
		imageLoader = new ImageHelper(placeholderDrawable);
		
		mainHandler = new Handler();
		liveAction.setHandler(mainHandler);
		
		dockHelper = new BleDockManager(this);
		// The state change is re-posted to the main thread before it reads resumed or starts a
		// scan; when the dock disconnects while the screen is resumed, scanning restarts so the
		// dock can reconnect.
		dockHelper.setDockLinkListener(new BleController.ConnectionStateListener() {
			@Override
			public void onStateChanged(int connectState) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!dockHelper.getDockConnection().connected && resumed) {
							startBluetoothScan();
						}
					}
				});
			}
		});

		// Added first so the panels added afterwards draw on top of the preview.
		cameraView = new CameraView(this, cameraParams.isEnabled());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rootLayout.addView(cameraView, params);
		
		accountPanel = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.broadcast_account_panel, rootLayout, false);
		loginPanel = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.broadcast_login_panel, rootLayout, false);
		dockPanel = LayoutInflater.from(this).inflate(R.layout.broadcast_settings_panel, rootLayout, false);
		// The add order sets stacking: the login panel is topmost, then the account panel, then
		// the dock panel.
		rootLayout.addView(dockPanel);
		rootLayout.addView(accountPanel);
		rootLayout.addView(loginPanel);

		// All panels start hidden; refreshAccountPanel at the end of setup decides which one
		// appears.
		accountPanel.setVisibility(View.GONE);
		loginPanel.setVisibility(View.GONE);
		dockPanel.setVisibility(View.GONE);
		
		dockListLayout = (LinearLayout) dockPanel.findViewById(R.id.target_list);
		loadingView = dockPanel.findViewById(android.R.id.progress);
		emptyView = dockPanel.findViewById(R.id.empty_view);

		// link handlers
		RelativeLayout facebookLogin = (RelativeLayout) loginPanel.findViewById(R.id.facebook_login);
		ImageView cancel = (ImageView) loginPanel.findViewById(R.id.cancel);

		Button publicTypeLink = (Button) accountPanel.findViewById(R.id.account_next);
		Button accountRefresh = (Button) accountPanel.findViewById(R.id.account_relogin);
		ImageView accountCancel = (ImageView) accountPanel.findViewById(R.id.cancel);

		Button accountConfirm = (Button) dockPanel.findViewById(R.id.go_live);
		final EditText titleText = (EditText) dockPanel.findViewById(R.id.live_title);
		titleText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done, or a hardware Enter, hides the keyboard, and returning true consumes the
				// key so Enter cannot add a line break.
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						v.clearFocus();
					}
					return true;
				}
				return false;
			}
		});
		titleText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (s != null) {
					String text = s.toString();
					// Removing newlines and calling setText fires afterTextChanged again, but the
					// second pass finds no newline, so it stops. For example, "My\nShow" becomes
					// "MyShow".
					if (text.contains("\n")) {
						text = text.replaceAll("\n", "");
						titleText.setText(text);
					}
				}
			}
		});
		
		ImageView dockCancel = (ImageView) dockPanel.findViewById(R.id.cancel);
		View dockPublicTypeLink = dockPanel.findViewById(R.id.type_public);
		View dockProtectedTypeLink = dockPanel.findViewById(R.id.type_protected);
		View dockPrivateTypeLink = dockPanel.findViewById(R.id.type_private);
		View dockRefresh = dockPanel.findViewById(R.id.back);

		// Every panel button shares this listener and is told apart by view id. Both cancel icons
		// share R.id.cancel, so they behave the same.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int id = view.getId();
				if (id == R.id.facebook_login) {
					startFacebookLogin();
				} else if (id == R.id.account_relogin) {
					resetFacebookSession();
					refreshAccountPanel();
				} else if (id == R.id.account_next) {
					// account_next moves forward to the dock panel; refreshAccountPanel then finds
					// that panel visible and re-syncs the checks and the targets.
					dockPanel.setVisibility(View.VISIBLE);
					accountPanel.setVisibility(View.GONE);
					refreshAccountPanel();
				} else if (id == R.id.back) {
					dockPanel.setVisibility(View.GONE);
					accountPanel.setVisibility(View.VISIBLE);
					refreshAccountPanel();
				} else if (id == R.id.go_live) {

					// A failed permission check shows the login panel and ignores the click.
					// Otherwise the chosen values are copied into liveAction only after prepare
					// reports ready. Success finishes the screen, while failure shows a toast and
					// leaves the screen open.
					if (checkPermissions()) {
						liveTitle = titleText.getText().toString();
						liveAction.prepare(new LiveActionFb.ReadyListener() {
							@Override
							public void onReady() {
								
								liveAction.setLiveType(liveType);
								liveAction.setTitle(liveTitle);
								
								liveAction.setServerUrl(selectedServerUrl);
								liveAction.setStreamKey(selectedStreamKey);
								liveAction.setRtmpUrl(selectedRtmpUrl);
								liveAction.setSelectedTitle(selectedTitle);

								WFApp.getInstance().showProgress(BroadcastLiveActivity.this, "");

								liveAction.startStream(new LiveActionFb.StreamListener() {
									@Override
									public void onStarted() {
										WFApp.getInstance().dismissProgress();
										finishWithResult();
									}

									@Override
									public void onFailed() {
										WFApp.getInstance().dismissProgress();
										Toast.makeText(BroadcastLiveActivity.this, R.string.wf_live_rtmp_failed,
												Toast.LENGTH_SHORT).show();
									}
								});

							}
							@Override
							public void onError() {
							}
						});
						
					}

				} else if (id == R.id.cancel) {
					// The camera is released before finishing; overridePendingTransition(0, 0)
					// removes the exit animation.
					cameraView.releaseCamera();
					loginPanel.setVisibility(View.GONE);
					dockPanel.setVisibility(View.GONE);
					accountPanel.setVisibility(View.GONE);

					setResult(RESULT_CANCELED);
					finish();
					overridePendingTransition(0, 0);
				} else if (id == R.id.type_private || id == R.id.type_protected || id == R.id.type_public) {
					if (id == R.id.type_protected) {
						liveType = 1;
					} else if (id == R.id.type_public) {
						liveType = 0;
					} else if (id == R.id.type_private) {
						liveType = 2;
					}
					selectedServerUrl = "";
					selectedStreamKey = "";
					selectedRtmpUrl = "";
					
					int count = dockListLayout.getChildCount();
					for (int i = 0; i < count; i++) {
						dockListLayout.getChildAt(i).setSelected(false);
					}
					loginWithFacebook();
				}

			}
		};

		facebookLogin.setOnClickListener(clickListener);
		publicTypeLink.setOnClickListener(clickListener);
		accountConfirm.setOnClickListener(clickListener);
		dockPublicTypeLink.setOnClickListener(clickListener);
		dockProtectedTypeLink.setOnClickListener(clickListener);
		dockPrivateTypeLink.setOnClickListener(clickListener);
		accountRefresh.setOnClickListener(clickListener);
		dockCancel.setOnClickListener(clickListener);
		dockRefresh.setOnClickListener(clickListener);
		cancel.setOnClickListener(clickListener);
		accountCancel.setOnClickListener(clickListener);

		refreshAccountPanel();
		if (checkPermissions()) {
			loadLiveDocks();
		}
	}

	/**
	 * Clears the three audience check views and marks the one for liveType; -1 or any other value
	 * leaves all three unmarked. It then calls loadLiveDocks, which returns at once while
	 * devicesLoading is still set.
	 */
	final void loginWithFacebook() {
		findViewById(R.id.type_public_check).setSelected(false);
		findViewById(R.id.type_private_check).setSelected(false);
		findViewById(R.id.type_protected_check).setSelected(false);
		switch (liveType) {
		case 0:
			findViewById(R.id.type_public_check).setSelected(true);
			break;
		case 1:
			findViewById(R.id.type_protected_check).setSelected(true);
			break;
		case 2:
			findViewById(R.id.type_private_check).setSelected(true);
			break;
		default:
			break;
		}
		
		loadLiveDocks();
	}
	
	private void loadLiveDocks() {
		if (devicesLoading) return;
		
		// Old rows are removed and the spinner shows before prepare; the listing itself comes from
		// loadTargets after prepare reports ready.
		dockListLayout.removeAllViews();
		loadingView.setVisibility(View.VISIBLE);
		
		devicesLoading = true;
		liveAction.prepare(new LiveActionFb.ReadyListener() {
			@Override
			public void onReady() {
				liveAction.loadTargets(new LiveActionFb.ListListener() {
					@Override
					public void onLoaded(List<LiveItem> items) {
						loadingView.setVisibility(View.GONE);
						if (items != null && items.size() != 0) {
							
							for (final LiveItem item : items) {
								
								View view = LayoutInflater.from(BroadcastLiveActivity.this).inflate(R.layout.broadcast_target_item, dockListLayout, false);
								ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
								String iconUrl = item.getIconUrl();
								// A row with no icon URL, or with no image loader, shows the flat
								// grey placeholder instead.
								if (imageLoader != null && !TextUtils.isEmpty(iconUrl)) {
									imageLoader.display(iconUrl, icon);
								} else {
									icon.setImageDrawable(placeholderDrawable);
								}
								TextView title = (TextView) view.findViewById(android.R.id.title);
								title.setText(item.getTitle());
								
								dockListLayout.addView(view);
								
								view.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										// Choosing a row switches to target mode: liveType becomes
										// -1, the row's values are stored for go_live, and only
										// the clicked row stays selected.
										liveType = -1;
										selectedTitle = item.getTitle();
										selectedServerUrl = item.getServerUrl();
										selectedStreamKey = item.getStreamKey();
										selectedRtmpUrl = item.getIconUrl();
										
										liveAction.clearTarget();

										int count = dockListLayout.getChildCount();
										for (int i = 0; i < count; i++) {
											View child = dockListLayout.getChildAt(i);
											child.setSelected(child == view);
										}
										
										view.setSelected(true);
										
										loginWithFacebook();
									}
								});
							}
							dockListLayout.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							// A null or empty list shows the empty view and clears devicesLoading
							// so a later call can retry.
							devicesLoading = false;
							dockListLayout.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					}
				});
			}
			@Override
			public void onError() {
				devicesLoading = false;
				loadingView.setVisibility(View.GONE);
				dockListLayout.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * If the dock panel is open, it only re-syncs the checks and targets. Otherwise it shows the
	 * account panel when the active Facebook session is open and a current user is loaded, and the
	 * login panel when it is not.
	 */
	final void refreshAccountPanel() {
		if (dockPanel.getVisibility() == View.VISIBLE) {
			loginWithFacebook();
		} else {
			accountPanel.setVisibility(View.GONE);
			loginPanel.setVisibility(View.GONE);

			final ImageView avatar = (ImageView) accountPanel.findViewById(R.id.avatar);
			TextView name = (TextView) accountPanel.findViewById(R.id.user_name);

			Session session = Session.getActiveSession();
			boolean loggedIn = session != null && session.isOpened() && FacebookSession.currentUser != null;
			if (loggedIn) {
				accountPanel.setVisibility(View.VISIBLE);
				// Builds the profile-picture URL off the main thread, then posts the image display
				// back, because views may only be touched on the main thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							
							URI uri = ImageRequest.getProfilePictureUrl( FacebookSession.currentUser.getId(), 200, 200 );
							
							String url = uri.getScheme() + "://" + uri.getHost() + uri.getRawPath();
							if (!TextUtils.isEmpty(uri.getRawQuery())) {
								url += ("?" + uri.getRawQuery());
							}
							final String fullUrl = url;

							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									ImageHelper helper = new ImageHelper();
									helper.display(fullUrl, avatar);
								}
							});
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
					}
				}).start();

				name.setText(FacebookSession.currentUser.getName());
			} else {
				loginPanel.setVisibility(View.VISIBLE);
				name.setText("");
			}
		}
	}

	/**
	 * Returns true only when an active session lists all three of publish_video, manage_pages and
	 * publish_pages. Otherwise it resets the session and refreshes the panels, which brings up the
	 * login panel, and returns false.
	 */
	final boolean checkPermissions() {
		boolean canLive = false;
		Session session = Session.getActiveSession();
		if (session == null) {
			resetFacebookSession();
			refreshAccountPanel();
		} else {
			List<String> facebookPermission = session.getPermissions();
			new StringBuilder("kaiPermision:").append(facebookPermission.toString());
			if (facebookPermission.contains("publish_video") &&
					facebookPermission.contains("manage_pages") &&
					facebookPermission.contains("publish_pages")) {
				canLive = true;
			} else {
				resetFacebookSession();
				refreshAccountPanel();
			}
		}
		
		return canLive;
	}
	
	/**
	 * Any running scanner is stopped first so only one scanner stays active. Nothing starts while
	 * the screen is finishing or paused.
	 */
	final void startBluetoothScan() {
		if (isFinishing() || !resumed) return;
		
		if (bluetoothScanner != null) {
			bluetoothScanner.stop();
		}
		bluetoothScanner = new BleScanner(this, ProductPrefs.getChoiceProduct(this));
		bluetoothScanner.setListener(new BleScanner.BleScanListener() {
			
			// Belongs to this listener instance and starts at 0, so the first compatible device
			// passes the one-second throttle.
			private long lastScanTime;
			
			@Override
			public void onReady() {
			}
			
			@Override
			public void onError(boolean bleFound, boolean open) {
			}
			
			@Override
			public void onDevicesFound(Map<String, BluetoothDevice> compatibleDevices, Map<String, BluetoothDevice> incompatibleDevices) {
				// Once the dock connection is up, or missing, the scan stops instead of trying
				// more devices.
				if (dockHelper.getDockConnection() == null || dockHelper.getDockConnection().connected) {
					bluetoothScanner.stop();
					return;
				}
				
				if (isFinishing() || !resumed) return;
				
				for (Map.Entry<String, BluetoothDevice> deviceEntry : compatibleDevices.entrySet()) {
					
					if (isFinishing() || !resumed) return;
					
					final BluetoothDevice device = deviceEntry.getValue();
					// skip incompatible devices and connect at most once per second
					if (!ProductTypes.isCompatibleDevice(BroadcastLiveActivity.this, ProductPrefs.getChoiceProduct(BroadcastLiveActivity.this), device)
							|| System.currentTimeMillis() - lastScanTime <= 1000) {
						continue;
					}
						
					// The time is stamped before connecting. For example, a connect at t=5000
					// makes a callback at t=5800 skip every device (800 <= 1000), while one at
					// t=6100 can connect again.
					lastScanTime = System.currentTimeMillis();
					dockHelper.getDockConnection().connect(device, "1");
					dockHelper.getDockConnection().setDeviceName(BleDockManager.getDeviceName(BroadcastLiveActivity.this, device));
					// Stores the chosen dock's address and name so they are kept for later use.
					DeviceAddresses.putString(BroadcastLiveActivity.this, "TorroDor", 
							"Select_Dock_Address", device.getAddress());
					BleDockManager.saveDeviceName(BroadcastLiveActivity.this, dockHelper.getDockConnection().getDeviceName(), device.getAddress());
					
					// Only one connection attempt is made per callback.
					break;
				}
			}
		});
		bluetoothScanner.start3();
	}
	
	@Override
	protected final boolean shouldInitFacebook() {
		return true;
	}
	
	/**
	 * devicesLoading is cleared here so this reload runs even when an earlier non-empty load left
	 * the flag set.
	 */
	@Override
	protected final void onFacebookUserLoaded() {
		super.onFacebookUserLoaded();
		refreshAccountPanel();
		if (checkPermissions()) {
			devicesLoading = false;
			loadLiveDocks();
		}
	}
	
	/**
	 * Releases the camera and returns RESULT_OK, with liveAction as an extra keyed by its class's
	 * canonical name, so the caller receives the configured stream.
	 */
	public final void finishWithResult() {
		cameraView.releaseCamera();

		Intent data = new Intent();
		data.putExtra(LiveActionFb.class.getCanonicalName(), liveAction);
		
		setResult(RESULT_OK, data);
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Clearing resumed makes pending connection-state posts and scan callbacks return without
		// acting.
		resumed = false;
		if (bluetoothScanner != null) {
			bluetoothScanner.stop();
			bluetoothScanner = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		resumed = true;
		// Scans only when no dock is connected; otherwise the connection listener starts a scan
		// later if the link drops.
		if (!dockHelper.getDockConnection().connected) {
			startBluetoothScan();
		}
	}
	
}
