package com.syvavex.stubgl;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for GLSurfaceView's GL thread, which never renders under Robolectric. Use with
 * {@code @Config(shadows = ShadowStubGLSurfaceView.class)}. After the first onResume, once the
 * view is laid out, the renderer given to setRenderer (the private field mRenderer) gets
 * onSurfaceCreated and onSurfaceChanged(view width, height) with a {@link StubGL}, again
 * onSurfaceChanged whenever the view's size changes, and one onDrawFrame per requestRender (requests
 * made before the frame runs share it), all on the main looper. Frames are spaced at least 16 ms
 * apart on the main looper's own clock (posted with postAtTime, as vsync spaces them), never by
 * sleeping on the main thread, so the app's Handler timers run in the order they would on a device.
 * The GL context is kept over onPause.
 */
@Implements(GLSurfaceView.class)
public class ShadowStubGLSurfaceView extends ShadowGLSurfaceView {
	private static final long FRAME_MS = 16;

	@RealObject
	private GLSurfaceView view;
	private final GL10 gl = StubGL.create();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private GLSurfaceView.Renderer renderer;
	private int width, height;
	private boolean resumed;
	private volatile boolean framePending;
	private long lastFrameMs;

	@Implementation
	@Override
	protected void onResume() {
		if (resumed)
			return;
		resumed = true;
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (view.getWidth() == 0 || view.getHeight() == 0 || (view.getWidth() == width && view.getHeight() == height))
					return;
				width = view.getWidth();
				height = view.getHeight();
				if (renderer == null) {
					renderer = ReflectionHelpers.getField(view, "mRenderer");
					renderer.onSurfaceCreated(gl, null);
				}
				renderer.onSurfaceChanged(gl, width, height);
				requestRender();
			}
		});
		view.requestLayout();
	}

	/**
	 * Render mode is ignored: frames come only from requestRender and size changes, even where
	 * GLSurfaceView would render continuously.
	 */
	@Implementation
	protected void requestRender() {
		if (renderer == null || framePending)
			return;
		framePending = true;
		mainHandler.postAtTime(this::drawFrame, Math.max(SystemClock.uptimeMillis(), lastFrameMs + FRAME_MS));
	}

	private void drawFrame() {
		framePending = false;
		lastFrameMs = SystemClock.uptimeMillis();
		renderer.onDrawFrame(gl);
	}

}
