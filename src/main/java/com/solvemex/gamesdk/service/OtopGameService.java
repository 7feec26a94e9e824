/*
 * Fetches a notice as JSON and shows it as a custom status-bar notification when the service is
 * started with the notices action. onStart does the work on a background thread: it builds the URL
 * from a property plus the game name string, downloads the JSON, and passes it with the intent's
 * Notices extra to settingNoticesParam, which downloads the image and posts the notification. The
 * thread's finally block stops the service, and onDestroy then schedules removal of the posted
 * notification. notificationManager is the state shared between posting and the delayed cancel.
 */
package com.solvemex.gamesdk.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.solvemex.gamesdk.entity.Notices;
import com.solvemex.gamesdk.util.CheckNetUtils;
import com.solvemex.gamesdk.util.ClassUtil;
import com.solvemex.gamesdk.util.HttpUtils;
import com.solvemex.gamesdk.util.Print;
import com.solvemex.gamesdk.util.RHelper;
import com.solvemex.gamesdk.util.WebUtil;

import java.io.InputStream;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class OtopGameService extends Service {

	private static final String TAG = "OtopGameService";

	private static final int NOTIFICATION_FLAG = 1;

	/**
	 * Set only when a notification is actually posted; the timer in onDestroy reads it to decide
	 * whether there is anything to cancel.
	 */
	NotificationManager notificationManager;

	public static final String URL = "clock_url";

	Context context = this;

	String notices_filter = "com.solvemex.gamesdk.service.NOTICES_FILTER";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(final Intent intent, int startId) {
		super.onStart(intent, startId);
		// Any other action, or no network, stops the service at once without starting the thread.
		if (notices_filter.equals(intent.getAction())) {
			if (CheckNetUtils.isNetworkConnected(this)) {
				new Thread(new Runnable() {
					public void run() {
						try {
							WebUtil webUtil = new WebUtil();
							Properties properties = webUtil
									.getProperties(OtopGameService.this.context);
							String url = properties.getProperty(URL);
							String gamename = getString(RHelper
									.getStringResIDByName(context,
											"com_7725_sdkProtocolGame"));
							if (url != null) {
								// The game name is appended as is, so the configured clock_url
								// value must already end with whatever separator comes before the
								// name.
								url = url + gamename;
								InputStream inputStream = HttpUtils.get(
										context, "", url, null);
								String text = WebUtil.read(inputStream);
								Notices notices = (Notices) intent
										.getSerializableExtra("notices");
								settingNoticesParam(text, notices);
							} else {
								Print.log(Log.WARN, TAG, "找不到下载路径");
							}
						} catch (JSONException e) {
							Print.log(Log.WARN, TAG, "解析json异常");
							e.printStackTrace();
						} catch (Exception e) {
							Print.log(Log.WARN, TAG, "处理流异常");
							e.printStackTrace();
						} finally {
							// Runs after success and after every caught exception, so each request
							// that starts the thread ends the service once the thread finishes.
							stopSelf();
						}
					}
				}).start();
			} else {
				stopSelf();
			}
		} else {
			stopSelf();
		}
	}

	public void settingNoticesParam(String text, Notices notices) throws Exception {
		// A null body does nothing; a body without title, content or image makes getString throw
		// JSONException, which onStart catches and logs.
		if (text != null) {
			JSONObject json = new JSONObject(text);
			notices.title = json.getString("title");
			notices.content = json.getString("content");
			notices.image = json.getString("image");
			// Only a non-blank image URL leads to a notification; a blank one leaves the parsed
			// fields set on notices but shows nothing.
			if (!notices.image.trim().equals("")) {
				Intent intent = new Intent(this, ClassUtil.startToActivity(context));
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
				Notification notification = new Notification(
						RHelper.getDrawableResIDByName(context, "com_7725_logo"),
						notices.title,
						System.currentTimeMillis());
				RemoteViews remoteViews = new RemoteViews(
						getPackageName(),
						RHelper.getLayoutResIDByName(context,"com_7725_notices_layout"));
				InputStream inputStream = HttpUtils.get(context, "", notices.image,
						null);
				byte[] buff = WebUtil.readToByte(inputStream);
				if (buff != null) {
					int size = buff.length;
					Bitmap bitmap = BitmapFactory.decodeByteArray(buff, 0, size);
					remoteViews.setImageViewBitmap(
							RHelper.getIdResIDByName(context, "com_7725_img"),
							bitmap);
					remoteViews.setTextViewText(
							RHelper.getIdResIDByName(context, "com_7725_msg"),
							notices.content);
					String timeState = null;
					// An hour of 12 or more picks the afternoon label, anything lower the morning
					// one; for example hour 14 with time 2:30 shows the afternoon label, a colon
					// and 2:30.
					if (notices.hour >= 12) {
						timeState = "下午";
					} else {
						timeState = "上午";
					}
					remoteViews.setTextViewText(
							RHelper.getIdResIDByName(context, "com_7725_time"),
							timeState + ": " + notices.time);
					notification.defaults = Notification.DEFAULT_SOUND;
					notification.defaults |= Notification.DEFAULT_VIBRATE;
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.contentView = remoteViews;
					notification.contentIntent = pendingIntent;
					notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// The id is fixed, so a newer notice replaces the one already shown instead of
					// adding a second.
					notificationManager.notify(NOTIFICATION_FLAG, notification);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The timer runs on its own thread after the service is gone, and it cancels only if this
		// instance posted a notification; its thread ends after the one task.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (notificationManager != null) {
					notificationManager.cancel(NOTIFICATION_FLAG);
				}
				timer.cancel();
			}
		}, 1200000); // 20分钟后取消通知
	}

}
