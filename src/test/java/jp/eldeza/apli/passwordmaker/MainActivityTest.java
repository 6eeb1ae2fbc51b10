/*
 * Drives the app under Robolectric by tapping its drawing view and clicking in its list screen;
 * each frame is drawn into a 480x800 bitmap supplied by ShadowBitmapSurfaceView. Results are read
 * from pixels of a copied frame, from the "passwordmaker" shared preferences, and from the latest
 * toast or alert dialog. Each test starts with launch(), which records the view so stopThreads()
 * can end its drawing thread; a relaunch or a return from the list adds its new view to the same
 * list. Touch points are fixed pixels for the configured screen, so changing the qualifiers moves
 * every hit point.
 */
package jp.eldeza.apli.passwordmaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The w480dp-h800dp qualifier matches the shadow's 480x800 bitmap, and native graphics mode draws
 * real pixels that getPixel can read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp", shadows = ShadowBitmapSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
  // Touch points inside the buttons that scrnGame001 lays out on a 480x800 screen
  private static final int START_X = 100, REFER_X = 350, ROW3 = 490, ROW4 = 590;
  /**
   * Opaque ARGB values compared exactly with getPixel, so anti-aliased edge pixels never match and
   * has() looks for any one exact pixel in a box.
   */
  private static final int BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF, YELLOW = 0xFFFFFF00, RED = 0xFFFF0000;

  /**
   * Every view a test has shown, including ones replaced by a relaunch or by returning from the
   * list, so each drawing thread gets ended.
   */
  private final List<MainView> views = new ArrayList<>();
  private MainActivity activity;
  private MainView view;

  /**
   * Waits up to five seconds for each thread after turning off its loop, so no thread keeps
   * drawing into the next test.
   */
  @After
  public void stopThreads() throws Exception {
    for (MainView v : views) {
      v.surfaceDestroyed(v.getHolder());
      v.thread.join(5000);
    }
  }

  @Test
  public void drawsGeneratorScreen() throws Exception {
    launch();
    // Raises only the 英小文字 count, to one.
    tapUp(1, 1);
    Bitmap b = frame();
    // Each entry is {color, left, top, right, bottom} and passes when any pixel in that box has
    // exactly that color.
    int[][] expected = {
      {BLUE, 130, 20, 340, 60}, {BLUE, 0, 200, 110, 235}, {YELLOW, 115, 200, 235, 235}, {RED, 150, 295, 180, 325},
      {BLUE, 40, 240, 110, 288}, {WHITE, 40, 240, 110, 288}, {WHITE, 340, 340, 410, 388},
      {BLUE, 40, 470, 170, 516}, {WHITE, 40, 470, 170, 516}, {WHITE, 290, 470, 420, 516},
      {WHITE, 40, 570, 170, 616}, {WHITE, 290, 570, 390, 616}, {WHITE, 400, 115, 420, 130}, {WHITE, 400, 165, 420, 180}};
    for (int[] e : expected) {
      assertTrue(java.util.Arrays.toString(e), has(b, e));
    }
    // Yellow is expected over the second column, the class that was raised, but not over the
    // first.
    assertFalse(has(b, new int[] {YELLOW, 0, 200, 110, 235}));
  }

  @Test
  public void countsStepPerClassStopAtZeroAndFortyAndAreSaved() throws Exception {
    launch();
    for (int k = 0; k < 4; k++) {
      tapUp(k, k + 2);
      tapDown(k, 1);
    }
    // The loop leaves counts at 1, 2, 3, 4 (k+2 up, one down); three downs on class 0 take it from
    // 1 to 0, and it then stays at zero.
    tapDown(0, 3);
    assertCounts(0, 2, 3, 4);
    // The total is 9, so the 40-character cap lets class 1 rise only from 2 to 33 (33+3+4=40); the
    // other 9 taps do nothing.
    tapUp(1, 40);
    assertCounts(0, 33, 3, 4);
    tapDown(3, 1);
    // With class 3 lowered to 3 the total is 39, so only the first of five taps lands (34); the
    // later ones raise the toast checked below.
    tapUp(1, 5);
    assertCounts(0, 34, 3, 3);
    assertEquals("全文字数が40文字を超えてしまいます", toast());
  }

  @Test
  public void generateMakesPasswordOfChosenClassesShuffledAndSplitsLongOnes() throws Exception {
    launch();
    Bitmap empty = frame();
    counts(2, 3, 4, 1);
    // Stays true only if every password lists its classes in order; five shuffles of ten
    // characters all doing that is very unlikely, so false shows mixing.
    boolean allInClassOrder = true;
    for (int i = 0; i < 5; i++) {
      tap(START_X, ROW3);
      // Each generation is saved under password plus an index counting from 0.
      String p = prefs().getString("password" + i, null);
      assertEquals(10, p.length());
      assertEquals(2, p.replaceAll("[^A-Z]", "").length());
      assertEquals(3, p.replaceAll("[^a-z]", "").length());
      assertEquals(4, p.replaceAll("[^0-9]", "").length());
      allInClassOrder &= p.matches("[A-Z]{2}[a-z]{3}[0-9]{4}.");
    }
    assertFalse(allInClassOrder);
    counts(8, 7, 6, 9);
    tap(START_X, ROW3);
    // Counts are now 10 of each class, 40 characters, saved as two 20-character lines joined by a
    // newline.
    assertTrue(prefs().getString("password5", "").matches(".{20}\n.{20}"));
    tapDown(0, 10);
    tapDown(1, 4);
    tapDown(2, 10);
    tapDown(3, 10);
    tap(START_X, ROW3);
    // Downs leave only 6 英小文字; seven saves (password0 to password6) make passwordMax 7, one past
    // the last index.
    assertEquals(7, prefs().getInt("passwordMax", 0));
    assertTrue(prefs().getString("password6", "").matches("[a-z]{6}"));
    // After this one-line password the lower band at 138 matches the empty frame again, while the
    // band at 88 shows text.
    assertTrue(row(frame(), 138).sameAs(row(empty, 138)));
    assertFalse(row(frame(), 88).sameAs(row(empty, 88)));
  }

  @Test
  public void generateRefusesWithoutCountsOrWithHundredSaved() throws Exception {
    launch();
    tap(START_X, ROW3);
    assertEquals("文字数を設定してください。", toast());
    // With every count at zero nothing is saved, and passwordMax is still absent, which reads as
    // 0.
    assertEquals(0, prefs().getInt("passwordMax", 0));
    // Ends this launch's thread and forgets its view before seeding preferences for the next
    // launch.
    stopThreads();
    views.clear();
    // Seeds 100 saved passwords and a single 英大文字, so the limit is the only reason left to refuse.
    prefs().edit().putInt("passwordMax", 100).putInt("str_leng1", 1).commit();
    launch();
    tap(START_X, ROW3);
    assertEquals("パスワードの作成数が最大です。一覧から削除してください。", toast());
    assertEquals(100, prefs().getInt("passwordMax", 0));
    assertFalse(prefs().contains("password100"));
  }

  @Test
  public void resetClearsCountsAndRows() throws Exception {
    launch();
    Bitmap empty = frame();
    counts(1, 1, 1, 1);
    tap(START_X, ROW3);
    // The left button of the lower row resets: counts go to zero, and the frame matches a fresh
    // launch, so the password row is cleared as well.
    tap(START_X, ROW4);
    assertCounts(0, 0, 0, 0);
    assertTrue(frame().sameAs(empty));
  }

  @Test
  public void exitFinishesActivity() throws Exception {
    launch();
    tap(340, ROW4);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void newLaunchShowsSavedCountsAndPasswords() throws Exception {
    launch();
    counts(0, 3, 0, 1);
    Bitmap before = frame();
    tap(START_X, ROW3);
    String saved = prefs().getString("password0", null);
    // Relaunches on the same preferences; the first frame matches the one taken before generating,
    // so the counts come back but the new password is not drawn.
    launch();
    assertTrue(frame().sameAs(before));
    // The right button of row 3 opens the list; child 0 is the header and child 1 the first saved
    // password.
    tap(REFER_X, ROW3);
    assertEquals(saved, text(list().getChildAt(1)));
  }

  @Test
  public void listShowsHeaderAndSavedPasswordsInOrder() throws Exception {
    ListView lv = listWith(2);
    assertEquals(3, lv.getChildCount());
    View header = lv.getChildAt(0);
    assertEquals("パスワード一覧", text(header));
    assertEquals("削除", ((Button) header.findViewById(R.id.btnEdt)).getText());
    assertEquals("戻る", ((Button) header.findViewById(R.id.btnRet)).getText());
    // Password rows use the same ids as the header, with the delete button hidden.
    assertEquals(View.VISIBLE, header.findViewById(R.id.checkbox).getVisibility());
    for (int i = 1; i < 3; i++) {
      View row = lv.getChildAt(i);
      assertEquals(prefs().getString("password" + (i - 1), null), text(row));
      assertEquals(View.VISIBLE, row.findViewById(R.id.checkbox).getVisibility());
      assertEquals(View.INVISIBLE, row.findViewById(R.id.btnEdt).getVisibility());
    }
  }

  @Test
  public void deleteCheckedAsksAndRemovesOnlyOnOk() throws Exception {
    ListView lv = listWith(3);
    String first = text(lv.getChildAt(1)), third = text(lv.getChildAt(3));
    // With nothing checked, delete gives a toast instead of a dialog.
    click(lv.getChildAt(0), R.id.btnEdt);
    assertEquals("削除したいパスワードをチェックボックスで選択してください", toast());
    click(lv.getChildAt(2), R.id.checkbox);
    click(lv.getChildAt(0), R.id.btnEdt);
    assertEquals("削除確認", answer(DialogInterface.BUTTON_NEGATIVE));
    assertEquals(3, prefs().getInt("passwordMax", 0));
    click(lv.getChildAt(0), R.id.btnEdt);
    assertEquals("削除確認", answer(DialogInterface.BUTTON_POSITIVE));
    // Read again from the content view after the dialog instead of reusing lv.
    lv = list();
    assertEquals(3, lv.getChildCount());
    assertEquals(third, text(lv.getChildAt(2)));
    assertEquals(2, prefs().getInt("passwordMax", 0));
    // The remaining passwords are renumbered from 0 with no gap: the third moves from password2 to
    // password1.
    assertEquals(first, prefs().getString("password0", null));
    assertEquals(third, prefs().getString("password1", null));
    assertFalse(prefs().contains("password2"));
  }

  @Test
  public void deleteAllLeavesOnlyHeader() throws Exception {
    ListView lv = listWith(2);
    // Checking the header's box asks with the 全削除 title instead.
    click(lv.getChildAt(0), R.id.checkbox);
    click(lv.getChildAt(0), R.id.btnEdt);
    assertEquals("全削除確認", answer(DialogInterface.BUTTON_POSITIVE));
    assertEquals(1, list().getChildCount());
    // A default of -1 shows that passwordMax is written as 0, not removed.
    assertEquals(0, prefs().getInt("passwordMax", -1));
    assertFalse(prefs().contains("password0"));
  }

  @Test
  public void backReturnsToGeneratorThatAppendsAfterRemainingPasswords() throws Exception {
    ListView lv = listWith(2);
    String second = text(lv.getChildAt(2));
    click(lv.getChildAt(1), R.id.checkbox);
    click(lv.getChildAt(0), R.id.btnEdt);
    answer(DialogInterface.BUTTON_POSITIVE);
    MainView old = view;
    click(list().getChildAt(0), R.id.btnRet);
    // After return, the generator view is the first child of a container in the content frame, not
    // the content child itself as after launch.
    view = (MainView) ((ViewGroup) content()).getChildAt(0);
    views.add(view);
    assertNotSame(old, view);
    // Waits for the new thread to draw before tapping.
    frame();
    tap(START_X, ROW3);
    assertEquals(2, prefs().getInt("passwordMax", 0));
    assertEquals(second, prefs().getString("password0", null));
    // passwordMax 2 puts the new password after the surviving one, and its length 4 shows the
    // counts 1, 1, 1, 1 kept.
    assertEquals(4, prefs().getString("password1", "").length());
  }

  private void launch() throws Exception {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    view = (MainView) content();
    views.add(view);
    // Waits for a frame, so the thread has drawn before any tap.
    frame();
  }

  private View content() {
    return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private ListView listWith(int passwords) throws Exception {
    launch();
    // One character of every class, so each generated password has length 4.
    counts(1, 1, 1, 1);
    for (int i = 0; i < passwords; i++) tap(START_X, ROW3);
    tap(REFER_X, ROW3);
    return list();
  }

  private ListView list() {
    // Runs queued main-looper work so the list screen is in place.
    shadowOf(Looper.getMainLooper()).idle();
    return (ListView) ((ViewGroup) content()).getChildAt(0);
  }

  private static String text(View row) {
    return ((TextView) row.findViewById(R.id.TextView01)).getText().toString();
  }

  private static void click(View row, int id) {
    row.findViewById(id).performClick();
  }

  /** Presses a button of the latest dialog and returns the dialog's title. */
  private String answer(int which) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(which).performClick();
    // Idles so the click's handler has run before the caller reads preferences or the list.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(dialog).getTitle().toString();
  }

  private void tap(int x, int y) {
    // A single ACTION_DOWN with time and meta state 0 serves as a tap; no ACTION_UP is sent.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
  }

  /** Taps the ▲ of class k (英大文字, 英小文字, 数字, 記号) the given number of times. */
  private void tapUp(int k, int times) {
    // ▲ buttons sit at y=262 in columns 100px apart starting at x=75.
    for (int i = 0; i < times; i++) tap(75 + 100 * k, 262);
  }

  private void tapDown(int k, int times) {
    // ▼ buttons sit 100px lower than ▲, at y=362.
    for (int i = 0; i < times; i++) tap(75 + 100 * k, 362);
  }

  /** Adds n[k] to the count of each class k. */
  private void counts(int... n) {
    for (int k = 0; k < 4; k++) tapUp(k, n[k]);
  }

  private void assertCounts(int... n) {
    for (int k = 0; k < 4; k++) {
      // Counts are stored as str_leng1 to str_leng4; the -1 default makes a missing key fail.
      assertEquals(n[k], prefs().getInt("str_leng" + (k + 1), -1));
    }
  }

  private SharedPreferences prefs() {
    // Mode 0 is MODE_PRIVATE.
    return RuntimeEnvironment.getApplication().getSharedPreferences("passwordmaker", 0);
  }

  private String toast() {
    // Idles first so a toast posted through the UI-thread handler is shown.
    shadowOf(Looper.getMainLooper()).idle();
    return ShadowToast.getTextOfLatestToast();
  }

  /** Waits for a frame started after this call and returns a copy of it. */
  private Bitmap frame() throws Exception {
    ShadowBitmapSurfaceView s = Shadow.extract(view);
    // Drops earlier permits, then needs two new ones: the first may come from a draw already under
    // way, and the second begins after this call.
    s.frames.drainPermits();
    assertTrue(s.frames.tryAcquire(2, 5, TimeUnit.SECONDS));
    synchronized (view.getHolder()) {
      // Copies the shared bitmap, which the drawing thread keeps writing into, so later checks see
      // one fixed frame.
      return s.bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
  }

  /** The band of a password row, from 32px above its baseline. */
  private static Bitmap row(Bitmap b, int top) {
    // 42px high across the full 480px width; for example, top 88 covers y from 88 to 129.
    return Bitmap.createBitmap(b, 0, top, 480, 42);
  }

  /** Whether {color, left, top, right, bottom} has a pixel of that color. */
  private static boolean has(Bitmap b, int[] e) {
    // Right and bottom are exclusive; stops at the first exact match.
    for (int y = e[2]; y < e[4]; y++) {
      for (int x = e[1]; x < e[3]; x++) {
        if (b.getPixel(x, y) == e[0]) return true;
      }
    }
    return false;
  }
}
