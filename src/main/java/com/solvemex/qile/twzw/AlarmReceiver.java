/*
 * Posts a reminder notification on every broadcast this receiver gets, and on device boot also
 * starts PullService when Splash reports it is not already running. registAlarmService schedules a
 * daily wake-up alarm aimed at this same receiver. Its intent carries no action, so each alarm
 * only runs the notification step of onReceive. notifyOne always reuses one notification id, so a
 * new reminder replaces the previous one instead of stacking.
 */
package com.solvemex.qile.twzw;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.Time;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		
			// Runs before the action check, so boot, time-tick and the scheduled alarm all post
			// the notification.
			notifyOne(context);
		System.out.println(" ---------- kot AlarmReceiver::onReceive");
		if(intent!=null && intent.getAction()!=null){
			if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){

				// Skipping the start when the service already runs keeps boot from sending a
				// second start request to a running PullService.
				if(KingOfTower.isPullServiceRunning(context)) {

				}else {
					System.out.println( " ------------------ AlarmReceiver :  PullService will start");
					Intent in = new Intent(context,PullService.class);
					context.startService(in);
				 }
				System.out.println(" ---------- kot AlarmReceiver::Intent.ACTION_BOOT_COMPLETED");
			}else if(intent.getAction().equals(Intent.ACTION_TIME_TICK)){
				System.out.println(" ---------- kot AlarmReceiver::Intent.ACTION_TIME_TICK");
			}
		}
	}
	public static void registAlarmService(Context context) {
		System.out.println(" ---------- kot AlarmReceiver::AlarmReceiver");
		//每天运行的闹钟
		Intent alarmIntent = new Intent(context,AlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
		//设置开始时间
		long firstime = SystemClock.elapsedRealtime();
		Time t=new Time();
		t.setToNow(); // 取得系统时间。
		int year = t.year;
		int month = t.month;
		int date = t.monthDay;
		int hour = t.hour;
		int minute = t.minute;
		int second = t.second;
		System.out.println( " ------------ kot AlarmReceiver time now " + year + "-"+(month+1)+"-" +date +" :"+hour+":"+minute+":"+second);
		
		int hour_want = 12;
		int minute_want = 0;
		int second_want = 0;

		// Both values are seconds since local midnight, and noon is 12*3600 = 43200.
		int second_want_total = hour_want*3600+minute_want*60+second_want;
		int second_total = hour*3600+minute*60+second;
		int need_sleep_second = 0; // 等多久，秒计算
		// The strict comparison sends exactly 12:00:00 to the else branch, which gives 129600 -
		// 43200 = 86400 s, a full day ahead.
		if(second_want_total>second_total) {
			need_sleep_second = second_want_total - second_total;
		} else {
			// 36 hours from midnight: noon of the next day
			int total_day = 36*3600;
			// At 15:00 (54000 s) this gives 129600 - 54000 = 75600 s, which lands 21 hours later
			// at noon the next day.
			need_sleep_second = total_day-second_total ;
		}
		System.out.println( " ------------ kot AlarmReceiver:need to sleep :"+(need_sleep_second/3600)+":"+((need_sleep_second%3600)/60)+":"+((need_sleep_second%60))); 
		// The largest possible wait is 129600 s, so the int product of 129600000 ms fits before it
		// is added to the long base.
		firstime = firstime + need_sleep_second*1000;
		AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// The first fire is an offset from elapsed time since boot, and the 86400000 ms interval
		// repeats it daily; the wall-clock noon target is worked out only once, here.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, 24*60*60*1000, sender);
		System.out.println("AlarmManager come here");
	}
	
	public static void notifyOne(Context context) {
		System.out.println(" ---------- kot AlarmReceiver::notifyOne");
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification(R.drawable.icon, context.getResources().getString(R.string.app_name) + context.getResources().getText(R.string.alarmreceiver_title), System.currentTimeMillis());	
		n.flags = Notification.FLAG_AUTO_CANCEL;
		Intent i = new Intent(context, Splash.class);
		// Tapping brings an existing Splash to the front instead of stacking a new one on top.
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Using request code R.string.app_name with FLAG_UPDATE_CURRENT reuses one pending intent
		// for every reminder.
		PendingIntent contentIntent = PendingIntent.getActivity(context, R.string.app_name, i, PendingIntent.FLAG_UPDATE_CURRENT);
		//点击事件
		n.setLatestEventInfo(context, context.getResources().getString(R.string.app_name) + context.getResources().getText(R.string.alarmreceiver_title), context.getResources().getText(R.string.alarmreceiver_content), contentIntent);
		// The id is the same on every call, so this replaces any earlier reminder, and
		// FLAG_AUTO_CANCEL removes it once tapped.
		nm.notify(R.string.app_name, n);
	}
}
