// Stand-in for the Cocos2d-x GL view: no renderer or native game library exists here, so queued events are kept in order and none runs.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private final List<Runnable> mQueuedEvents = new ArrayList<Runnable>();

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}

	@Override
	public synchronized void queueEvent(Runnable runnable) {
		mQueuedEvents.add(runnable);
	}

	public synchronized List<Runnable> getQueuedEvents() {
		return new ArrayList<Runnable>(mQueuedEvents);
	}
}
