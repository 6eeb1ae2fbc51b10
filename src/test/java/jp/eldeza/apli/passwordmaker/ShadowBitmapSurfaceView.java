/*
 * Replaces SurfaceView's holder in tests with one that draws straight into a single shared bitmap
 * and releases a semaphore permit for every posted frame, which MainActivityTest.frame() waits on
 * before copying the bitmap.
 */
package jp.eldeza.apli.passwordmaker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.concurrent.Semaphore;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** Test shadow: a surface whose holder hands out a canvas on a 480x800 bitmap and counts posted frames. */
@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {
  final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
  final Semaphore frames = new Semaphore(0);
  private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
    // Each lock returns a new Canvas on the same bitmap, so each frame draws over the one before.
    @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
    @Override public void unlockCanvasAndPost(Canvas canvas) { frames.release(); }
  };

  @Implementation
  @Override
  protected SurfaceHolder getHolder() {
    return holder;
  }
}
