/*
 * Builds a share chooser dialog and sends content to the entry the user picks. The content is
 * either a book page (title, text, link and picture) when shareType is 0, or a local photo file
 * when it is 1. Each factory picks the mode and attaches a callback that hands results back to the
 * calling activity. showDialog fills a list of maps keyed "img", "name" and "type". shareToItem
 * reads the "type" of the clicked row back from the adapter, runs that service's routine, then
 * logs an analytics event. Session objects created while sharing are kept in fields, so the caller
 * must pass its activity results to onActivityResult.
 */
package com.galnovio.wonderfie.member.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberConfig;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.sns.platform.PlatformSession;
import com.galnovio.wonderfie.member.sns.platform.QqSession;
import com.galnovio.wonderfie.member.sns.platform.ShareTask;
import com.galnovio.wonderfie.member.sns.platform.SinaSession;
import com.galnovio.wonderfie.member.sns.platform.WechatShare;
import com.galnovio.wonderfie.member.sns.platform.WhatsAppShare;
import com.galnovio.wonderfie.runtime.Analytics;
import com.galnovio.wonderfie.util.AppConfig;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfiemember.R;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ShareHelper {
	/**
	 * Mode flag set by the constructors: 0 means book sharing and 1 means photo sharing. It
	 * decides which entries appear and which payload each routine sends.
	 */
	int shareType = 0;
	/**
	 * Resource string chosen by the constructor and sent as the event action when shareToItem logs
	 * its analytics event.
	 */
	private String analyticsAction = "";
	private String shareSource;
	private String shareTag;
	/**
	 * Set by the factories. The "fb" branch of shareToItem passes it a Bitmap in photo mode or a
	 * Bundle in book mode.
	 */
	MessageHandler callback;
	Activity activity;
	String title;
	private String text;
	private String pictureUrl;
	/**
	 * Path to a local image file. The book constructor rewrites URLs into a hashed path under the
	 * content directory.
	 */
	String imagePath;
	String link;
	Dialog shareDialog;

	/**
	 * When imagePath is a valid URL, it is replaced by FileUtils.hashedPath(contentDir, url), so
	 * routines that open a local File read that path instead of the URL. Any other value,
	 * including a plain file path, is kept unchanged.
	 */
	private ShareHelper(Activity activity, String title, String text, String pictureUrl, String imagePath, String link, String contentDir){
		this.analyticsAction = WFApp.getInstance().getString(R.string.ga_member_share_book);
		this.shareType = 0;
		this.activity = activity;
		this.title = title;
		this.text = text;
		this.pictureUrl = pictureUrl;
		this.imagePath = imagePath;
		if (URLUtil.isValidUrl(this.imagePath)) {
			this.imagePath = FileUtils.hashedPath(contentDir, this.imagePath);
		}
		this.link = link;
	}

    /**
     * Photo mode leaves title, text, link and pictureUrl null, so getShareText would give "null
     * null" here. The photo branches of shareToItem do not call it, except the twitter branch,
     * which uses it only when shareType is 0.
     */
    private ShareHelper(Activity activity, String imagePath){
		this.analyticsAction = WFApp.getInstance().getString(R.string.ga_member_share_photo);
		this.activity = activity;
		this.imagePath = imagePath;
		this.shareType = 1;
	}

	/**
	 * The callback casts msg.obj to Bitmap. This matches the "fb" branch in photo mode, which
	 * loads the bitmap on a worker thread and delivers it on the UI thread.
	 */
	public static ShareHelper createPhotoShare(final MemberLoginBaseActivity activity, String imagePath) {
		ShareHelper share = new ShareHelper(activity, imagePath);
		share.callback = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				activity.setAvatar((Bitmap) msg.obj);
			}
		};
		return share;
	}

	/**
	 * The callback casts msg.obj to Bundle. This matches the "fb" branch in book mode, which fills
	 * the keys caption, description, picture, name and link.
	 */
	public static ShareHelper createBookShare(final MemberLoginBaseActivity activity, String title, String text, String pictureUrl, String imagePath, String link, String contentDir) {
		ShareHelper share = new ShareHelper(activity, title, text, pictureUrl, imagePath, link, contentDir);
		share.callback = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				activity.handleLoginBundle((Bundle)msg.obj);
			}
		};
		return share;
	}

	/**
	 * Appends entries to the given list in a fixed order and returns that same list: fb if
	 * available, line always, instagram only in photo mode, then twitter if available, then
	 * whatsapp unless the config disables it.
	 */
	private List<Map<String, Object>> addGlobalShareItems(List<Map<String, Object>> item) {
		if (MemberUtils.isFacebookLoginAvailable()) {
			Map<String, Object> share_item = new HashMap<String, Object>();
			share_item.put("img", R.drawable.share_fb);
			share_item.put("name", activity.getString(R.string.wf_member_share_fb));
			share_item.put("type", "fb");
			item.add(share_item);
		}
		Map<String, Object> share_item = new HashMap<String, Object>();
		share_item.put("img", R.drawable.share_line);
		share_item.put("name", activity.getString(R.string.wf_member_share_line));
		share_item.put("type", "line");
		item.add(share_item);
		if (this.shareType == 1) {
			share_item = new HashMap<String, Object>();
			share_item.put("img", R.drawable.share_instagram);
			share_item.put("name", activity.getString(R.string.wf_member_share_instagram));
			share_item.put("type", "instagram");
			item.add(share_item);
		}
		if (MemberUtils.isTwitterAvailable()) {
			share_item = new HashMap<String, Object>();
			share_item.put("img", R.drawable.share_twitter);
			share_item.put("name", activity.getString(R.string.wf_member_share_twitter));
			share_item.put("type", "twitter");
			item.add(share_item);
		}

		boolean isShow = false;
		// The default "enable" is used when the key is missing, so the entry is shown. Only a
		// value equal to "false" in any letter case hides it, so "FALSE" hides the entry and "no"
		// still shows it.
		String appConfigWhatsApp = AppConfig.getInstance().getString("WhatsApp", "enable");
		if ("false".equalsIgnoreCase(appConfigWhatsApp)) {
			isShow = false;
		} else {
			isShow = true;
		}
		if (isShow) {
			share_item = new HashMap<String, Object>();
			share_item.put("img", R.drawable.share_whatsapp);
			share_item.put("name", activity.getString(R.string.wf_member_share_whatsapp));
			share_item.put("type", "whatsapp");
			item.add(share_item);
		}
		return item;
	}

	private PlatformSession platformSession;

	/**
	 * isTimeline is false for the "wechat" entry and true for "wechat_group". Book mode sends a
	 * web page built from link, title, text and imagePath, while photo mode sends only the image.
	 */
	private void shareWechat(boolean isTimeline) {
		WechatShare wechatShare = new WechatShare();
		if (shareType == 0) {
			wechatShare.shareWebPage(activity, isTimeline, link, title, text, imagePath);
		} else {
			wechatShare.shareImage(activity, isTimeline, imagePath);
		}
	}

	/**
	 * Adds sina when available. When qq is available it adds qq, and also qzone in book mode only,
	 * so qzone never appears without qq.
	 */
	private List<Map<String, Object>> addChinaShareItems(List<Map<String, Object>> item) {
		if (MemberUtils.isSinaWeiboAvailable()) {
			Map<String, Object> share_item = new HashMap<String, Object>();
			share_item.put("img", R.drawable.share_sina);
			share_item.put("name", activity.getString(R.string.wf_member_share_sina));
			share_item.put("type", "sina");
			item.add(share_item);
		}
		if (MemberUtils.isQqAvailable()) {
			Map<String, Object> share_item = new HashMap<String, Object>();
			share_item.put("img", R.drawable.share_qq);
			share_item.put("name", activity.getString(R.string.wf_member_share_qq));
			share_item.put("type", "qq");
			item.add(share_item);

			if (shareType != 1) {
				share_item = new HashMap<String, Object>();
				share_item.put("img", R.drawable.share_qzone);
				share_item.put("name", activity.getString(R.string.wf_member_share_qzone));
				share_item.put("type", "qzone");
				item.add(share_item);
			}
		}
		return item;
	}

	/**
	 * Scans every installed application for the line package. If it is not found, an error dialog
	 * is shown and no intent is started.
	 */
	private void shareToLine() {
		boolean exists = false;
		List<ApplicationInfo> packages = activity.getPackageManager().getInstalledApplications(0);
		for (ApplicationInfo packageInfo : packages) {
			if (packageInfo.packageName.equals("jp.naver.line.android")) {
				exists = true;
				break;
			}
		}
		if (!exists) {
			showError(activity.getString(R.string.wf_member_share_line_error));
		} else {
			try {
				Intent intent = new Intent(Intent.ACTION_SEND);
				// Photo mode attaches the image as EXTRA_STREAM. Book mode sends the text followed
				// by the link as plain text.
				if (shareType == 1) {
					Uri uri = getLocalImageUri();
					if (uri != null) {
						intent.setType("image/*");
						intent.putExtra(Intent.EXTRA_STREAM, uri);
					}
				} else {
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, getShareText());
				}
				// Searches the activities that resolve this send intent for one in the line
				// package whose name equals the chat-selection class or contains "SelectChat", and
				// targets the first match explicitly. If none match, the fixed class name is used.
				// If that class cannot be started, the exception is caught and printed.
				List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(intent, 0);
				boolean hasClz = false;
				for (int i = 0; i < activities.size(); i++) {
					if ("jp.naver.line.android".equals(activities.get(i).activityInfo.packageName)
							&& ("jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity".equals(activities.get(i).activityInfo.name) 
							||  activities.get(i).activityInfo.name.contains("SelectChat"))) {
						intent.setClassName(
								activities.get(i).activityInfo.packageName,
								activities.get(i).activityInfo.name);
						hasClz = true;
						break;
					}
				}
				if (!hasClz) {
					intent.setClassName("jp.naver.line.android",
							"jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity");
				}
				activity.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
	}

	/**
	 * A null imagePath makes new File throw NullPointerException. In the line and instagram
	 * routines that exception falls into their catch blocks.
	 */
	private Uri getLocalImageUri() {
		Log.verbose(getClass(), "m_localImage:" + imagePath);
		return Uri.fromFile(new File(imagePath));
	}

	/**
	 * Joins text and link with two spaces. For example, text "Chapter one" and link "L" give
	 * "Chapter one  L", and a null field appears as "null".
	 */
	final String getShareText() {
		return this.text + "  " + this.link;
	}

	private void showError(String msg) {
		MessageDialog dialog = new MessageDialog(activity);
		dialog.setMessage(msg);
		dialog.setPositiveButton(android.R.string.ok, null);
		dialog.show();
	}
	
	/**
	 * Posts to the UI thread, so worker-thread callbacks can call it safely. It also dismisses the
	 * progress dialog shown by the fb and twitter branches before the toast appears.
	 */
	final void showToast(final String msg) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WFApp.getInstance().dismissProgressDialog();
				Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	private ListView listView;
	private SimpleAdapter adapter;
	private List<Map<String, Object>> shareItems;

	/**
	 * Creates a new Dialog on every call, sized to 60% of the screen width; for example, 1080 px
	 * gives (int)648.0 = 648 px. A row click dismisses the dialog first and then shares to that
	 * position.
	 */
	public final void showDialog() {
		shareDialog = new Dialog(activity, R.e.a);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.d.n, null);
		ViewGroup.LayoutParams shareViewParams = new ViewGroup.LayoutParams((int) (SystemUtils.getScreenWidth(activity)*0.6), ViewGroup.LayoutParams.WRAP_CONTENT);
		shareDialog.setContentView(view, shareViewParams);
		listView = (ListView) view.findViewById(R.c.ah);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				shareDialog.dismiss();
				shareToItem(position);
			}
		});

		List<Map<String, Object>> item = new ArrayList<Map<String, Object>>();

		// The two wechat entries always come first, before the locale-dependent groups.
		if (MemberUtils.isWechatAvailable() && MemberUtils.isWechatAvailable()) {
			Map<String, Object> share_wechat = new HashMap<String, Object>();
			share_wechat.put("img", R.drawable.share_wechat);
			share_wechat.put("name", activity.getString(R.string.wf_member_share_wechat));
			share_wechat.put("type", "wechat");
			item.add(share_wechat);

			share_wechat = new HashMap<String, Object>();
			share_wechat.put("img", R.drawable.share_wechat_group);
			share_wechat.put("name", activity.getString(R.string.wf_member_share_wechatgroup));
			share_wechat.put("type", "wechat_group");
			item.add(share_wechat);
		}

		// A Chinese locale lists the China entries before the global ones; otherwise the order is
		// reversed. Positions in this list are what shareToItem maps back through the adapter.
		if(SystemUtils.isChineseLocale()){
			addChinaShareItems(item);
			addGlobalShareItems(item);
		}else{
			addGlobalShareItems(item);
			addChinaShareItems(item);
		}


		// The same list object is cleared and refilled on each call. The adapter, created once
		// over that list, therefore sees the new entries after notifyDataSetChanged.
		if (shareItems == null) {
			shareItems = new ArrayList<Map<String, Object>>();
		} else {
			shareItems.clear();
		}
		shareItems.addAll(item);
		if (adapter == null) {
			adapter = new SimpleAdapter(WFApp.getInstance(), shareItems,
					R.d.o, new String[] {
							"img", "name"
					}, new int[] {
							R.c.K, R.c.aF
					});
		} else {
			adapter.notifyDataSetChanged();
		}
		listView.setAdapter(adapter);
		Button btnCancel = (Button) view.findViewById(R.c.q);
		View layoutHorizontal = view.findViewById(R.c.aI);
		layoutHorizontal.setVisibility(View.GONE);
		btnCancel.setVisibility(View.GONE);
		shareDialog.show();
	}

	/**
	 * The local shareType holds the entry's "type" string and hides the mode field, which is
	 * reached as this.shareType or ShareHelper.this.shareType. The position must index the adapter
	 * built by showDialog. The analytics event is logged after whichever branch runs, including
	 * the error paths, with the type string as its label.
	 */
	public final void shareToItem(int i) {
		String shareType = ((Map<String, Object>)adapter.getItem(i)).get("type").toString();
		if (shareType.equals("fb")) {
			// The bitmap is loaded off the main thread while a progress dialog is shown. Both the
			// dismissal and the callback run on the UI thread.
			if (this.shareType == 1) {
				WFApp.getInstance().showProgressDialog(activity, "", false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						ImageHelper imageHelper = new ImageHelper();
						final Bitmap avatarBitmap = imageHelper.loadBitmap(imagePath);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								WFApp.getInstance().dismissProgressDialog();
								if (callback != null) {
									Message msg = new Message();
									msg.obj = avatarBitmap;
									callback.handleMessage(msg);
								}
							}
						});
					}
				}).start();
			} else {
				// Book mode builds the Bundle and calls the callback right away, on the calling
				// thread.
				Bundle data = new Bundle();
				data.putString("caption", "");
				data.putString("description", getShareText());
				data.putString("picture", this.pictureUrl);
				data.putString("name", this.title);
				data.putString("link", this.link);
				if (callback != null) {
					Message msg = new Message();
					msg.obj = data;
					callback.handleMessage(msg);
				}
			}
		}  else if (shareType.equals("wechat")) {
			shareWechat(false);
		} else if (shareType.equals("wechat_group")) {
			shareWechat(true);
		} else if (shareType.equals("line")) {
			shareToLine();
		} else if (shareType.equals("gplus")) {
			// no action for this type
		} else if (shareType.equals("sina")) {
			// Sharing starts only inside the authorization handler. The session is stored in
			// sinaHandler so onActivityResult can pass it the authorization result.
			sinaHandler = new SinaSession();
			sinaHandler.authorize(activity, new MessageHandler() {
				@Override
				public void handleMessage(Message msg) {
					if (ShareHelper.this.shareType == 1) {
						Activity act = activity;
						String avatarPath = imagePath;
						MessageHandler handler = new MessageHandler() {
							@Override
							public void handleMessage(Message msg) {
								showToast(activity.getString(R.string.wf_member_share_succeed));
							}
						};
						MessageHandler failHandler = new MessageHandler() {
							@Override
							public void handleMessage(Message msg) {
								showToast(activity.getString(R.string.wf_member_share_failed));
							}
						};
						// The request is sent only when the installed app supports the API;
						// otherwise nothing is sent and no toast appears. Load or send errors are
						// only printed.
						IWeiboShareAPI api = WeiboShareSDK.createWeiboAPI(act, MemberConfig.sinaAppKey);
						api.registerApp();
						if (api.isWeiboAppSupportAPI()) {
							try {
								ImageHelper imageHelper = new ImageHelper();
								Bitmap avatarBitmap = imageHelper.loadBitmap(avatarPath);
								WeiboMessage message = new WeiboMessage();
								ImageObject imageObject = new ImageObject();
								imageObject.setImageObject(new BitmapDrawable(WFApp.getInstance().getResources(), avatarBitmap).getBitmap());
								message.mediaObject = imageObject;

								SendMessageToWeiboRequest req = new SendMessageToWeiboRequest();
								// The current time in milliseconds is used as the transaction id
								// of the request.
								req.transaction = String.valueOf(System.currentTimeMillis());
								req.message = message;
								api.sendRequest(act, req);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						Log.info(getClass(), "shareWebPage");
						
						Activity mContext = activity;
						String mTitle = title;
						String mContent = getShareText();
						String mLinkUrl = link;
						String mImgUrl = imagePath;
							
						MessageHandler handler = new MessageHandler() {
							@Override
							public void handleMessage(Message msg) {
								showToast(activity.getString(R.string.wf_member_share_succeed));
							}
						};
						MessageHandler failHandler = new MessageHandler() {
							@Override
							public void handleMessage(Message msg) {
								showToast(activity.getString(R.string.wf_member_share_failed));
							}
						};
						
						IWeiboShareAPI api = WeiboShareSDK.createWeiboAPI(mContext, MemberConfig.sinaAppKey);
						api.registerApp();
						if (api.isWeiboAppSupportAPI()) {
							WeiboMessage weiboMessage = new WeiboMessage();

							WebpageObject mediaObject = new WebpageObject();
							mediaObject.identify = Utility.generateGUID();
							
				            mediaObject.title = mTitle;
				            mediaObject.description = mContent;
				            ImageHelper imageHelper = new ImageHelper();
				            // The thumbnail is loaded from imagePath, which may be the hashed
				            // local path, at a target size of 64 by 96.
				            Bitmap bitmap = imageHelper.loadBitmapFromUrl(mImgUrl, new ImageSize(64, 96));
				            mediaObject.setThumbImage(bitmap);				
				            mediaObject.actionUrl = mLinkUrl;
				            mediaObject.defaultText = mContent;
				            weiboMessage.mediaObject = mediaObject;

							SendMessageToWeiboRequest req = new SendMessageToWeiboRequest();
							req.transaction = String.valueOf(System.currentTimeMillis());
							req.message = weiboMessage;
							api.sendRequest(mContext, req);
						}
					}
				}
			});
		} else if (shareType.equals("instagram")) {
			// The intent targets the instagram package by name. In book mode no type or extra is
			// set. If no activity in that package accepts the intent, startActivity throws and the
			// error dialog is shown.
			try {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setPackage("com.instagram.android");
				if (this.shareType == 1) {
					Uri uri = getLocalImageUri();
					if (uri != null) {
						intent.setType("image/*");
						intent.putExtra(Intent.EXTRA_STREAM, uri);
					}
				}
				activity.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				showError(activity.getString(R.string.wf_member_share_instagram_error));
			}
		} else if (shareType.equals("qq")) {
			// Photo mode shares imagePath. Book mode passes pictureUrl for qq but imagePath for
			// qzone.
			qqHandler = new QqSession();
			if (this.shareType == 1) {
				qqHandler.shareImageToQq(activity, imagePath);
			} else {
				qqHandler.shareWebPageToQq(activity, this.title, this.getShareText(), this.link, this.pictureUrl);
			}
		} else if (shareType.equals("qzone")) {
			qqHandler = new QqSession();
			if (this.shareType == 1) {
				qqHandler.shareImageToQzone(activity, imagePath);
			} else {
				qqHandler.shareWebPageToQzone(activity, this.title, this.getShareText(), this.link, this.imagePath);
			}
		}  else if (shareType.equals("twitter")) {
			// The post is made only after authorization succeeds. The handler shows a progress
			// dialog and posts from a worker thread: the share text in book mode, an empty status
			// in photo mode, with imagePath in both. Either result toast dismisses the progress
			// dialog.
			final ShareTask shareTask = new ShareTask();
			final MessageHandler handler = new MessageHandler() {
				@Override
				public void handleMessage(Message msg) {
					WFApp.getInstance().showProgressDialog(activity, "", false);
					new Thread(new Runnable() {
						@Override
						public void run() {
							String status;
							if (ShareHelper.this.shareType == 0) {
								status = getShareText();
							} else {
								status = "";
							}
							shareTask.postStatus(status, imagePath, 
								new MessageHandler() {
									@Override
									public void handleMessage(Message msg) {
										showToast(WFApp.getInstance().getString(R.string.wf_member_share_succeed));
									}
								}, 
								new MessageHandler() {
									@Override
									public void handleMessage(Message msg) {
										showToast(WFApp.getInstance().getString(R.string.wf_member_share_failed));
									}
								});
						}
					}).start();
				}
			};
			
			shareTask.authorize(activity, handler);
		} else if (shareType.equals("whatsapp")) {
			// Photo mode tries to share only when imagePath names an existing regular file.
			// Otherwise shareSuccess stays false and the error dialog is shown.
			boolean shareSuccess = false;
			if (this.shareType == 0) {
				shareSuccess = WhatsAppShare.shareText(activity, getShareText());
			} else {
				File file = new File(imagePath);
				if (file.isFile()) {
					shareSuccess = WhatsAppShare.shareImage(activity, Uri.fromFile(file), "");
				}
			}
			if (!shareSuccess) showError(activity.getString(R.string.wf_member_share_whatsapp_error));
		}
		Analytics.getInstance().trackEvent(WFApp.getInstance().getString(R.string.ga_member_share), analyticsAction, shareType);
	}

	private SinaSession sinaHandler;
	private QqSession qqHandler;

	/**
	 * The hosting activity must forward its results here. Each session stored so far gets them,
	 * and the fields are never cleared, so later results also reach older sessions.
	 * platformSession receives no Intent.
	 */
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (sinaHandler != null) {
			sinaHandler.onActivityResult(requestCode, resultCode, data);
		}
		if (platformSession != null) {
			platformSession.onActivityResult(requestCode, resultCode);
		}
		if (qqHandler != null) {
			qqHandler.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 自定义分享来源
	 */
	public final void setShareSource(String str) {
		this.shareSource = str;
	}

	/**
	 * 自定义分享标签
	 */
	public final void setShareTag(String str) {
		this.shareTag = str;
	}
	
	/**
	 * Replaces the path directly, skipping the URL-to-hashed-path conversion that the book
	 * constructor applies.
	 */
	public final void setImagePath(String path) {
		this.imagePath = path;
	}
}
