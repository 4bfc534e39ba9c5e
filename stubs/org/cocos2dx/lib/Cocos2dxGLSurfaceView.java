// Stand-in for the cocos2d-x engine's GL view, which is not rebuilt here. There is no GL
// thread and no renderer: queueEvent runs the event at once, on the caller's thread.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	
	private static Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView;
	
	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		mCocos2dxGLSurfaceView = this;
	}
	
	public static Cocos2dxGLSurfaceView getInstance() {
		return mCocos2dxGLSurfaceView;
	}
	
	@Override
	public void queueEvent(Runnable r) {
		r.run();
	}
}
