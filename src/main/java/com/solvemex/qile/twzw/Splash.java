/*
 * Launcher activity: shows the logo, schedules the daily reminder and opens the game.
 */
package com.solvemex.qile.twzw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Splash extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		AlarmReceiver.registAlarmService(this);
		startActivity(new Intent(this, KingOfTower.class));
		finish();
	}
}
