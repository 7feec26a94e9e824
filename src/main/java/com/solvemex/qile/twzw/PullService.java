/*
 * Started by AlarmReceiver at boot: asks the SDK's notice service for the game's notice, stamped
 * with the current time, then stops.
 */
package com.solvemex.qile.twzw;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.solvemex.gamesdk.entity.Notices;
import com.solvemex.gamesdk.service.OtopGameService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class PullService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Calendar now = Calendar.getInstance();
		Notices notices = new Notices();
		notices.hour = now.get(Calendar.HOUR_OF_DAY);
		notices.time = new SimpleDateFormat("h:mm", Locale.getDefault()).format(now.getTime());
		Intent in = new Intent(this, OtopGameService.class);
		in.setAction("com.solvemex.gamesdk.service.NOTICES_FILTER");
		in.putExtra("notices", notices);
		startService(in);
		stopSelf();
		return START_NOT_STICKY;
	}
}
