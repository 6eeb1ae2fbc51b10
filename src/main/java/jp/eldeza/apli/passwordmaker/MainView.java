package jp.eldeza.apli.passwordmaker;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MainView extends SurfaceView implements SurfaceHolder.Callback {

  private Activity activity = null;
  MainThread thread = null;                 // 描画スレッド

  public MainView(Activity activity) {
    super(activity);
    this.activity = activity;
    getHolder().addCallback(this);
  }

  /**
   * Starts the drawing thread; its toasts are posted through a handler on the UI thread.
   */
  public void startThread() {
    // new Handler() binds to the calling thread's looper, so startThread must be called on the UI
    // thread.
    thread = new MainThread(getHolder(), activity, new Handler());
    thread.start();
  }

  public boolean onTouchEvent(MotionEvent event) {
    // Needs startThread to have run first, since thread is null until then.
    return thread.onTouchEvent(event);
  }

  /**
   * The surface is destroyed when the activity stops, which ends the thread; a new thread draws
   * when the surface comes back.
   */
  public void surfaceCreated(SurfaceHolder holder) {
    if (!thread.isAlive()) {
      startThread();
    }
  }

  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  public void surfaceDestroyed(SurfaceHolder holder) {
    // Only clears the loop flag and returns without waiting for the thread to end.
    thread.setThreadLoop(false);
  }
}
