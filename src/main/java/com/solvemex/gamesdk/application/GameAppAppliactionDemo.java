/*
 * Sets up crash reporting for the whole app. The class annotation holds the ACRA settings: reports
 * are announced with a toast and sent to a form URI using basic auth. ACRA is started when the
 * process creates the Application.
 */
package com.solvemex.gamesdk.application;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * 请将以下formUri修改成自己的地址
 * 请将Application执行的方法写入onCreate() 以下代码，避免产生冲突
 */
@ReportsCrashes(formKey = "", forceCloseDialogAfterToast = true,
        resToastText = com.solvemex.qile.twzw.R.string.kingoftower_dialogMessage2, // TOAST mode: ACRA.init refuses to start without it
        mode = ReportingInteractionMode.TOAST, includeDropBoxSystemTags = false, formUri = "https://crash-reports.example/acra/report.php",
        formUriBasicAuthLogin = "login_here", formUriBasicAuthPassword = "password_here")

public class GameAppAppliactionDemo extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// ACRA.init reads the @ReportsCrashes settings from this class's annotation, so those
		// settings take effect only through this call.
		ACRA.init(this);
	}



}
