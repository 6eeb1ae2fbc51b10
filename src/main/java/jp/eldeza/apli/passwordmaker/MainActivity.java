/*
 * Builds the drawing view, starts its thread before showing it, and makes that view the whole
 * screen.
 */
package jp.eldeza.apli.passwordmaker;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    MainView view = new MainView(this);
    view.startThread();
    setContentView(view);
  }
}
