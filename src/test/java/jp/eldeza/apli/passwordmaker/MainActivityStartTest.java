/*
 * Launches the activity and checks how the drawing thread follows the surface callbacks: it is
 * alive after launch, ends within five seconds of surfaceDestroyed, and surfaceCreated replaces it
 * with a running thread.
 */
package jp.eldeza.apli.passwordmaker;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app on Robolectric's own surface, which hands the drawing thread no canvas. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

  @Test
  public void launchStartsDrawingThreadThatSurfaceDestroyedEndsAndSurfaceCreatedRestarts() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    MainView view = (MainView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertTrue(view.thread.isAlive());
    view.surfaceDestroyed(view.getHolder());
    view.thread.join(5000);
    assertFalse(view.thread.isAlive());
    view.surfaceCreated(view.getHolder());
    assertTrue(view.thread.isAlive());
    // Ends the restarted thread too, so it does not keep running into later tests.
    view.surfaceDestroyed(view.getHolder());
    view.thread.join(5000);
  }
}
