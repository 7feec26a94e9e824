// Stand-in for the Cocos2d-x engine activity: keeps the context, shows the subclass's GL view and queues GL-thread work on it.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
	private static Context sContext;
	private Cocos2dxGLSurfaceView mGLSurfaceView;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		mGLSurfaceView = onCreateView();
		setContentView(mGLSurfaceView);
	}

	public abstract Cocos2dxGLSurfaceView onCreateView();

	public void runOnGLThread(Runnable runnable) {
		mGLSurfaceView.queueEvent(runnable);
	}
}
