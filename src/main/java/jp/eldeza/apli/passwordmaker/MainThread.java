/*
 * Runs a password generator as a render thread: run() loads saved settings through init(), then
 * repeatedly locks the SurfaceHolder canvas and has mainProc draw the settings screen. Touches
 * reach scrnGame001 through onTouchEvent, where the counters for upper-case letters, lower-case
 * letters, digits and symbols are adjusted and passwords are built with SecureRandom. Counts and
 * passwords are kept in the "passwordmaker" SharedPreferences. The list button switches scrn and
 * replaces the activity content with a ListView, whose header row deletes entries and whose back
 * button rebuilds a MainView.
 */
package jp.eldeza.apli.passwordmaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

public class MainThread extends Thread {

	//==================================================================================
	// 定数定義
	//==================================================================================
  private static final int FP = ViewGroup.LayoutParams.FILL_PARENT;	// fillParent
  /**
   * Each button is an int[4] read through these indices by drawBtnRect and touchBtnRect, so the
   * draw and hit test of a button always use the same rectangle.
   */
  private static final int BTN_X = 0;		// ボタン用配列の座標の定義:X位置
  private static final int BTN_Y = 1;		// ボタン用配列の座標の定義:Y位置
  private static final int BTN_W = 2;		// ボタン用配列の座標の定義:幅
  private static final int BTN_H = 3;   // ボタン用配列の座標の定義:高さ
  /**
   * scrn selects the screen: only SCRN_GAME_001 is drawn and gets touches here, while
   * SCRN_GAME_002 is shown through views set on the activity.
   */
  private static final int SCRN_GAME_001 = 1;
  private static final int SCRN_GAME_002 = 2;

	//==================================================================================
	// フィールド宣言
	//==================================================================================
  private Activity context = null;
  private SurfaceHolder holder = null;			// サーフェスホルダー
  /**
   * Read once in the constructor, so the layout is not recomputed if the display size changes
   * later.
   */
  private int SCREEN_WIDTH = 0;             // スクリーンサイズ(幅)
  private int SCREEN_HEIGHT = 0;            // スクリーンサイズ(縦)
  private int CENTER_X = 0;                 // スクリーンサイズ(画面中央のXY値)
  private int CENTER_Y = 0;                 // スクリーンサイズ(画面中央のXY値)
	private volatile boolean loopFlg = true;  // ループフラグ
	private Handler handler = null;           // データ送信ハンドラ
	private String tstMsg = null;             // トーストメッセージ
	private SharedPreferences preferences=null;	// 環境設定
	private SharedPreferences.Editor editor=null;	// 環境設定
	private int scrn = SCRN_GAME_001;         // 画面の種類
  /**
   * Index 0 always holds an empty placeholder that the list shows as its header row; stored
   * password i lives at index i+1 and under the key "password"+i.
   */
  private ArrayList<String> Passwords = null;       // パスワード
  /**
   * Parallel to Passwords by index and rebuilt by every dspIchiran call, so a checked header
   * (index 0) means "delete all".
   */
  private ArrayList<Boolean> deletes = null;        // 削除チェック
  private MainView view = null;
  private LinearLayout layout_2 = null;           // メイン画面

  /**
   * The up buttons refuse to raise any count once the four together reach 40, so a password never
   * exceeds 40 characters.
   */
  private int str_leng1 = 0;                // 英大文字の数
  private int str_leng2 = 0;                // 英小文字の数
  private int str_leng3 = 0;                // 数字の数
  private int str_leng4 = 0;                // 記号の数

  /**
   * First 20 characters of the last password and the remainder, which is at most 20 characters
   * because of the 40-character cap.
   */
  private String data1 = "";                // パスワード作成路(第1段)
  private String data2 = "";                // パスワード作成路(第2段)
  /**
   * Number of stored passwords, always Passwords.size()-1 after it is updated, and the number of
   * "password"+i keys to remove before rewriting.
   */
  private int passwordMax = 0;              // パスワード作成数
  
  /**
   * 26 upper-case and 26 lower-case letters; with the 10 digits and 32 ASCII symbols below, they
   * form the four pools that the counts draw from.
   */
  private String[] oomoji = {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
  private String[] komoji = {"a","b","c","d","e","f","g","h","i","j","k","l","m","n","o","p","q","r","s","t","u","v","w","x","y","z"};
  private String[] suuji = {"0","1","2","3","4","5","6","7","8","9"};
  private String[] kigou = {"!","\"","#","$","%","&","\'","(",")","*","+",",","-",".","/",":",";","<","=",">","?",
                            "@","[","\\","]","^","_","`","{","|","}","~"};

  private Paint pBLACK = null;
  private Paint pWHITE = null;
  private Paint pYELLOW = null;
  /**
   * Monospace font, so the two 20-character password rows and their underscore padding line up
   * column by column.
   */
  private Paint pWHITE2 = null;
  private Paint pWHITE3 = null;
  private Paint pBLUE = null;
  private Paint pRED = null;

  /**
   * Every random choice, both the character picks and the shuffle, goes through rand() on this
   * SecureRandom.
   */
  Random rnd = new SecureRandom();

	//==================================================================================
	// コンストラクタ
	//==================================================================================
  public MainThread(SurfaceHolder holder, Activity context, Handler handler) {
    // The holder is also the lock that run() and setThreadLoop share.
    this.holder = holder;
    this.context = context;
    this.handler = handler;

    // スクリーンサイズを取得
    Display disp = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    SCREEN_WIDTH = disp.getWidth();
    SCREEN_HEIGHT = disp.getHeight();
    CENTER_X = SCREEN_WIDTH/2;
    CENTER_Y = SCREEN_HEIGHT/2;

    // 環境設定作業
    preferences=this.context.getSharedPreferences("passwordmaker",Context.MODE_PRIVATE);
    // A single editor is kept for the whole object; each change is written through commit()
    // immediately after it.
    editor=preferences.edit();

    // The placeholder is added before init() appends the stored passwords, so stored index i ends
    // up at list index i+1.
    Passwords = new ArrayList<String>();
    Passwords.add("");

    pBLACK = new Paint();
    pBLACK.setColor(Color.BLACK);

    pWHITE = new Paint();
    pWHITE.setColor(Color.WHITE);
    pWHITE.setTextSize(30);

    pWHITE2 = new Paint();
    pWHITE2.setColor(Color.WHITE);
    pWHITE2.setTextSize(32);
    pWHITE2.setTypeface(Typeface.MONOSPACE);

    pWHITE3 = new Paint();
    pWHITE3.setColor(Color.WHITE);
    pWHITE3.setTextSize(16);

    pYELLOW = new Paint();
    pYELLOW.setColor(Color.YELLOW);
    pYELLOW.setTextSize(24);

    pBLUE = new Paint();
    pBLUE.setColor(Color.BLUE);
    pBLUE.setTextSize(24);

    pRED = new Paint();
    pRED.setColor(Color.RED);
    pRED.setTextSize(24);
  }

  /**
   * init() runs on this thread before the first frame, so the counts and passwords are loaded
   * before anything is drawn.
   */
  public void run() {

    this.init();

    Canvas canvas = null;
    while(loopFlg){
      try{
        //キャンバスをロック
        canvas = holder.lockCanvas();

        // lockCanvas can return null, for example when the surface is not ready, and the frame is
        // then skipped.
        if(canvas != null){
          // Holding the holder lock while drawing makes setThreadLoop wait for the frame in
          // progress.
          synchronized (holder) {
            // メイン処理
            this.mainProc(canvas);
          }
        }

      }catch (Exception e) {
        // Any exception in a frame is printed and the loop continues with the next frame.
        e.printStackTrace();
      }finally{
        //キャンバスをアンロック
        if(canvas != null){
          // The canvas is posted only if it was locked, which returns the buffer to the surface
          // for display.
          holder.unlockCanvasAndPost(canvas);
        }
      }
    }
  }

  /**
   * Stops run() after the frame in progress. The flag is volatile, so the loop sees it without
   * taking the lock.
   */
  public void setThreadLoop(boolean flg) {
    synchronized (holder) {
      loopFlg = flg;
    }
  }
  
  /**
   * Only the settings screen reacts to touches; the event is always reported as consumed.
   */
  public boolean onTouchEvent(MotionEvent event) {
    if (scrn == SCRN_GAME_001) {
      scrnGame001(null, event);
    }
    return true;
  }

  private void mainProc(Canvas canvas) {
    // 画面クリア
    canvas.drawRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, pBLACK);
    // With scrn set to the list screen, each frame only clears the surface to black.
    if(scrn == SCRN_GAME_001) {
      scrnGame001(null, null);
      scrnGame001(canvas, null);
    }
  }

  /**
   * Missing keys read as 0 or "", so a first launch starts with all counts at zero and no saved
   * passwords.
   */
  public void init() {
    str_leng1 = preferences.getInt("str_leng1", 0);
    str_leng2 = preferences.getInt("str_leng2", 0);
    str_leng3 = preferences.getInt("str_leng3", 0);
    str_leng4 = preferences.getInt("str_leng4", 0);

    passwordMax = preferences.getInt("passwordMax", 0);
    // Keys password0 to password(passwordMax-1) are appended in order after the placeholder.
    for (int i = 0; i < passwordMax; i++ ) {
      Passwords.add(preferences.getString("password" + i, ""));
    }
  }

  /**
   * Both drawing and touch handling run through this method: a canvas draws the screen, and an
   * event hit-tests the same button rectangles. Both are computed from CENTER_X/CENTER_Y and the
   * pWHITE font on every call.
   */
  private void scrnGame001(Canvas canvas, MotionEvent event) {
    String wk = "";

    // 文字のベースライン
    int row1 = CENTER_Y-130;  // ▲ボタン
    // The rows are 100 px apart for ▲ and ▼, and the action rows sit below them at +100 and +200
    // from the centre.
    int row2 = CENTER_Y-30;   // ▼ボタン
    int row3 = CENTER_Y+100;  // 作成実行・作成一覧
    int row4 = CENTER_Y+200;  // リセット・終了

    // ボタン座標(上端はベースラインにフォントの上端を加えた位置)
    int[] start = {(CENTER_X-200), (int)(pWHITE.getFontMetrics().top + row3), (int)(pWHITE.getTextSize() * 4) + 10, (int)(pWHITE.getFontMetrics().bottom - pWHITE.getFontMetrics().top + 10)};
    // Each top edge is the text baseline plus the negative font-metrics top, so the box starts at
    // the glyph top. At text size 30 the arrow width is 30*2+10 = 70, and the x offset +60+10-70
    // is zero, so the four columns start at CENTER_X-200, -100, 0 and +100.
    int[] upbtn1 = {(CENTER_X-200) + (int)(pWHITE.getTextSize() * 2) + 10 - 70, (int)(pWHITE.getFontMetrics().top + row1), (int)(pWHITE.getTextSize() * 2) + 10, (int)(pWHITE.getFontMetrics().bottom - pWHITE.getFontMetrics().top + 10)};
    int[] downbtn1 = {(CENTER_X-200) + (int)(pWHITE.getTextSize() * 2) + 10 - 70, (int)(pWHITE.getFontMetrics().top + row2), (int)(pWHITE.getTextSize() * 2) + 10, (int)(pWHITE.getFontMetrics().bottom - pWHITE.getFontMetrics().top + 10)};
    int[] upbtn2 = {(CENTER_X-100) + (int)(pWHITE.getTextSize() * 2) + 10 - 70, (int)(pWHITE.getFontMetrics().top + row1), (int)(pWHITE.getTextSize() * 2) + 10, (int)(pWHITE.getFontMetrics().bottom - pWHITE.getFontMetrics().top + 10)};
    int[] downbtn2 = {(CENTER_X-100) + (int)(pWHITE.getTextSize() * 2) + 10 - 70, (int)(pWHITE.getFontMetrics().top + row2), (int)(pWHITE.getTextSize() * 2) + 10, (int)(pWHITE.getFontMetrics().bottom - pWHITE.getFontMetrics().top + 10)};
    int[] upbtn3 = {(CENTER_X) + (int)(pWHITE.getTextSize() * 2) + 10 - 70, (int)(pWHITE.getFontMetrics().top + row1), (int)(pWHITE.getTextSize() * 2) + 10, (int)(pWHITE.getFontMetrics().bottom - pWHITE.getFontMetrics().top + 10)};
    int[] downbtn3 = {(CENTER_X) + (int)(pWHITE.getTextSize() * 2) + 10 - 70, (int)(pWHITE.getFontMetrics().top + row2), (int)(pWHITE.getTextSize() * 2) + 10, (int)(pWHITE.getFontMetrics().bottom - pWHITE.getFontMetrics().top + 10)};
    int[] upbtn4 = {(CENTER_X+100) + (int)(pWHITE.getTextSize() * 2) + 10 - 70, (int)(pWHITE.getFontMetrics().top + row1), (int)(pWHITE.getTextSize() * 2) + 10, (int)(pWHITE.getFontMetrics().bottom - pWHITE.getFontMetrics().top + 10)};
    int[] downbtn4 = {(CENTER_X+100) + (int)(pWHITE.getTextSize() * 2) + 10 - 70, (int)(pWHITE.getFontMetrics().top + row2), (int)(pWHITE.getTextSize() * 2) + 10, (int)(pWHITE.getFontMetrics().bottom - pWHITE.getFontMetrics().top + 10)};
    // The wide buttons are textSize*4+10 wide, 130 px at size 30; the end button is one character
    // narrower at 100 px.
    int[] reset = {(CENTER_X-200), (int)(pWHITE.getFontMetrics().top + row4), (int)(pWHITE.getTextSize() * 4) + 10, (int)(pWHITE.getFontMetrics().bottom - pWHITE.getFontMetrics().top + 10)};
    int[] refer = {(CENTER_X+50), (int)(pWHITE.getFontMetrics().top + row3), (int)(pWHITE.getTextSize() * 4) + 10, (int)(pWHITE.getFontMetrics().bottom - pWHITE.getFontMetrics().top + 10)};
    int[] endbtn = {(CENTER_X+50), (int)(pWHITE.getFontMetrics().top + row4), (int)(pWHITE.getTextSize() * 3) + 10, (int)(pWHITE.getFontMetrics().bottom - pWHITE.getFontMetrics().top + 10)};

    if (canvas != null) {
      // キャンバスへ表示
      // スタート
      drawBtnRect(canvas, start, pBLUE);
      wk = "作成実行";
      canvas.drawText(wk, start[BTN_X], row3, pWHITE);

      // 英大文字
      drawBtnRect(canvas, upbtn1, pBLUE);
      wk = " ▲ ";
      // The arrow is shifted right by a quarter of the button width, 70/4 = 17 px at text size 30.
      canvas.drawText(wk, upbtn1[BTN_X]+(upbtn1[BTN_W]/4), row1, pWHITE);
      drawBtnRect(canvas, downbtn1, pBLUE);
      wk = " ▼ ";
      canvas.drawText(wk, downbtn1[BTN_X]+(downbtn1[BTN_W]/4), row2, pWHITE);

      // 英小文字
      drawBtnRect(canvas, upbtn2, pBLUE);
      wk = " ▲ ";
      canvas.drawText(wk, upbtn2[BTN_X]+(upbtn2[BTN_W]/4), row1, pWHITE);
      drawBtnRect(canvas, downbtn2, pBLUE);
      wk = " ▼ ";
      canvas.drawText(wk, downbtn2[BTN_X]+(downbtn2[BTN_W]/4), row2, pWHITE);

      // 数字
      drawBtnRect(canvas, upbtn3, pBLUE);
      wk = " ▲ ";
      canvas.drawText(wk, upbtn3[BTN_X]+(upbtn3[BTN_W]/4), row1, pWHITE);
      drawBtnRect(canvas, downbtn3, pBLUE);
      wk = " ▼ ";
      canvas.drawText(wk, downbtn3[BTN_X]+(downbtn3[BTN_W]/4), row2, pWHITE);

      // 記号
      drawBtnRect(canvas, upbtn4, pBLUE);
      wk = " ▲ ";
      canvas.drawText(wk, upbtn4[BTN_X]+(upbtn4[BTN_W]/4), row1, pWHITE);
      drawBtnRect(canvas, downbtn4, pBLUE);
      wk = " ▼ ";
      canvas.drawText(wk, downbtn4[BTN_X]+(downbtn4[BTN_W]/4), row2, pWHITE);
      
      // リセット
      drawBtnRect(canvas, reset, pBLUE);
      wk = "リセット";
      canvas.drawText(wk, reset[BTN_X], row4, pWHITE);

      // 参照
      drawBtnRect(canvas, refer, pBLUE);
      wk = "作成一覧";
      canvas.drawText(wk, refer[BTN_X], row3, pWHITE);

      // 終了
      drawBtnRect(canvas, endbtn, pBLUE);
      wk = "終　了";
      canvas.drawText(wk, endbtn[BTN_X], row4, pWHITE);

      // 情報
      canvas.drawText("英大文字", upbtn1[BTN_X]-30, row1-40, (str_leng1 == 0) ? pBLUE : pYELLOW);
      // The count is drawn halfway between the ▲ and ▼ baselines: row1+(100/2), that is
      // CENTER_Y-80.
      canvas.drawText(""+str_leng1, upbtn1[BTN_X]+18, row1+((row2-row1)/2), pRED);
      canvas.drawText("英小文字", upbtn2[BTN_X]-15, row1-40, (str_leng2 == 0) ? pBLUE : pYELLOW);
      canvas.drawText(""+str_leng2, upbtn2[BTN_X]+18, row1+((row2-row1)/2), pRED);
      canvas.drawText("数字", upbtn3[BTN_X]+10, row1-40, (str_leng3 == 0) ? pBLUE : pYELLOW);
      canvas.drawText(""+str_leng3, upbtn3[BTN_X]+18, row1+((row2-row1)/2), pRED);
      canvas.drawText("記号", upbtn4[BTN_X]+10, row1-40, (str_leng4 == 0) ? pBLUE : pYELLOW);
      canvas.drawText(""+str_leng4, upbtn4[BTN_X]+18, row1+((row2-row1)/2), pRED);

      // タイトル
      canvas.drawText("パスワード作成器", CENTER_X-100, 50, pBLUE);
      
      // Each row is padded with underscores to 20 characters, so an empty row shows 20
      // underscores.
      wk = data1;
      for (int i = wk.length(); i < 20; i++) {
        wk += "_";
      }
      canvas.drawText(wk, CENTER_X-200, 120, pWHITE2);
      wk = data2;
      for (int i = wk.length(); i < 20; i++) {
        wk += "_";
      }
      canvas.drawText(wk, CENTER_X-200, 170, pWHITE2);
      


    } else if (event != null) {
      // タッチイベント
      if (touchBtnRect(event, start, MotionEvent.ACTION_DOWN)) {// スタート
        // Passwords counts the placeholder too, so creation stops once 100 passwords are stored
        // (size 101).
        if (Passwords.size() > 100) {
          showToastMessage("パスワードの作成数が最大です。一覧から削除してください。");
          return;
        }
        // With all counts at zero there is nothing to generate, so only a message is shown.
        int tot = str_leng1+str_leng2+str_leng3+str_leng4;
        if (tot == 0) {
          showToastMessage("文字数を設定してください。");
          return;
        }

        // The characters are first gathered class by class, so each class appears exactly as often
        // as its count.
        ArrayList<String> pass = new  ArrayList<String>();
        if (str_leng1 > 0) {
          for (int i = 0; i < str_leng1; i++) {
            pass.add(oomoji[rand(oomoji.length)]);
          }
        }
        if (str_leng2 > 0) {
          for (int i = 0; i < str_leng2; i++) {
            pass.add(komoji[rand(komoji.length)]);
          }
        }
        if (str_leng3 > 0) {
          for (int i = 0; i < str_leng3; i++) {
            pass.add(suuji[rand(suuji.length)]);
          }
        }
        if (str_leng4 > 0) {
          for (int i = 0; i < str_leng4; i++) {
            pass.add(kigou[rand(kigou.length)]);
          }
        }

        String p = "";
        // Removing a random element until the list is empty shuffles the grouped characters, so
        // the classes are mixed rather than kept in blocks. For example, two upper-case letters
        // and one digit can come out as "aB7"-like orderings in any position.
        while (pass.size() != 0) {
          p += pass.remove(rand(pass.size()));
        }

        // A password longer than 20 characters is split across the two display rows and stored
        // with a newline between the halves. For example, 33 characters give 20 in data1 and 13 in
        // data2.
        if (p.length() > 20) {
          data1 = p.substring(0, 20);
          data2 = p.substring(20);
          Passwords.add(data1 + "\n" + data2);
        } else {
          data1 = p;
          data2 = "";
          Passwords.add(data1);
        }

        // All stored passwords are rewritten, not just the new one, so the keys always match list
        // indices 1 to passwordMax.
        passwordMax = Passwords.size()-1;
        for (int i = 0; i < passwordMax; i++){
          editor.putString("password"+i, Passwords.get(i + 1));
        }
        editor.putInt("passwordMax", passwordMax);
        editor.commit();
      }
      // Each button is tested on its own, but an early return skips the count persistence at the
      // end of this method.
      if (touchBtnRect(event, upbtn1, MotionEvent.ACTION_DOWN)) {
        int tot = str_leng1+str_leng2+str_leng3+str_leng4;
        // The check comes before the increment, so a total of 39 may still rise to 40 but no
        // further.
        if (tot >= 40) {
          showToastMessage("全文字数が40文字を超えてしまいます");
          return;
        }
        str_leng1 += 1;
      }
      if (touchBtnRect(event, downbtn1, MotionEvent.ACTION_DOWN)) {
        // A count already at zero is left as is and the method returns.
        if (str_leng1 <= 0) return;
        str_leng1 -= 1;
      }
      if (touchBtnRect(event, upbtn2, MotionEvent.ACTION_DOWN)) {
        int tot = str_leng1+str_leng2+str_leng3+str_leng4;
        if (tot >= 40) {
          showToastMessage("全文字数が40文字を超えてしまいます");
          return;
        }
        str_leng2 += 1;
      }
      if (touchBtnRect(event, downbtn2, MotionEvent.ACTION_DOWN)) {
        if (str_leng2 <= 0) return;
        str_leng2 -= 1;
      }
      if (touchBtnRect(event, upbtn3, MotionEvent.ACTION_DOWN)) {
        int tot = str_leng1+str_leng2+str_leng3+str_leng4;
        if (tot >= 40) {
          showToastMessage("全文字数が40文字を超えてしまいます");
          return;
        }
        str_leng3 += 1;
      }
      if (touchBtnRect(event, downbtn3, MotionEvent.ACTION_DOWN)) {
        if (str_leng3 <= 0) return;
        str_leng3 -= 1;
      }
      if (touchBtnRect(event, upbtn4, MotionEvent.ACTION_DOWN)) {
        int tot = str_leng1+str_leng2+str_leng3+str_leng4;
        if (tot >= 40) {
          showToastMessage("全文字数が40文字を超えてしまいます");
          return;
        }
        str_leng4 += 1;
      }
      if (touchBtnRect(event, downbtn4, MotionEvent.ACTION_DOWN)) {
        if (str_leng4 <= 0) return;
        str_leng4 -= 1;
      }
      // Reset clears only the counts and the displayed password; the stored passwords stay.
      if (touchBtnRect(event, reset, MotionEvent.ACTION_DOWN)) {
        str_leng1 = 0; // 英大文字の数
        str_leng2 = 0; // 英小文字の数
        str_leng3 = 0; // 数字の数
        str_leng4 = 0; // 記号の数

        data1 = "";
        data2 = "";
      }
      // scrn is changed before the list is shown, so later frames stop drawing this screen and
      // touches are ignored.
      if (touchBtnRect(event, refer, MotionEvent.ACTION_DOWN)) {
        scrn = SCRN_GAME_002;
        dspIchiran();
      }
      if (touchBtnRect(event, endbtn, MotionEvent.ACTION_DOWN)) {
        context.finish();
      }
      // Reached by every event that no early return stopped, including moves and releases, so the
      // counts are saved often.
      editor.putInt("str_leng1", str_leng1);
      editor.putInt("str_leng2", str_leng2);
      editor.putInt("str_leng3", str_leng3);
      editor.putInt("str_leng4", str_leng4);
      editor.commit();
    }
  }

  /**
   * Returns from the list: a new MainView fills a vertical LinearLayout, its startThread is
   * called, and the layout becomes the activity content.
   */
  private void scrnView() {
    this.view = new MainView(this.context);
    this.view.setLayoutParams(new ViewGroup.LayoutParams(FP, FP));
    this.layout_2 = new LinearLayout(this.context);
    this.layout_2.setOrientation(LinearLayout.VERTICAL);
    this.view.startThread();
    this.layout_2.addView(this.view);
    this.context.setContentView(this.layout_2);
  }
  
  /**
   * Builds the list screen from scratch, and it is called again after each deletion so that rows
   * and check states match the new list.
   */
  private void dspIchiran() {
    this.layout_2 = new LinearLayout(this.context);
    this.layout_2.setOrientation(LinearLayout.VERTICAL);  // 縦に並べる
    this.layout_2.setGravity(Gravity.TOP);
    this.layout_2.setBackgroundColor(Color.BLACK);
    
    // Every row, including the header, starts unchecked.
    this.deletes = new ArrayList<Boolean>();
    
    for (int i = 0; i < Passwords.size(); i++) {
      this.deletes.add(false);
    }
    
    // The placeholder at index 0 is added too, so adapter position equals Passwords index and the
    // header takes position 0.
    IchiranArrayAdapter adapter = new IchiranArrayAdapter(this.context, R.layout.listview);
    for (int i = 0; i < Passwords.size(); i++) {
      adapter.add(Passwords.get(i));
    }
    
    ListView lv = new ListView(this.context);
    lv.setAdapter(adapter);
    
    this.layout_2.addView(lv);
    
    this.context.setContentView(this.layout_2);
    
  }
  
  /**
   * Fills each row from R.layout.listview; position 0 becomes the header with a title, delete and
   * back buttons, and every other row shows one password with a checkbox.
   */
  private class IchiranArrayAdapter extends ArrayAdapter<String> {
    private LayoutInflater inflater;
    private int layout;
    /**
     * Set to the row position just before the listeners are created; each listener copies it into
     * its own pos field when it is built.
     */
    private int selKoumokuNum = 0;  // 選択項目番号
    
    public IchiranArrayAdapter(Context context, int layout) {
      super(context, layout);
      this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.layout = layout;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
      // Rows are recycled, so every branch below resets the text, colours, visibility and
      // listeners it uses.
      if (convertView == null) {
        convertView = this.inflater.inflate(this.layout, null);
      }
      
      TextView tv = (TextView)convertView.findViewById(R.id.TextView01);
      Button btnRet = (Button)convertView.findViewById(R.id.btnRet);
      Button btnEdt = (Button)convertView.findViewById(R.id.btnEdt);
      CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.checkbox);
      // The check state comes from deletes, so a recycled row shows its own position's state
      // rather than that of the previous row.
      checkBox.setChecked(deletes.get(position));
      
      // In the header row the checkbox marks "delete all", through deletes index 0.
      if (position == 0) {
        // ヘッダの設定
        selKoumokuNum = position;
        checkBox.setEnabled(true);
        checkBox.setVisibility(View.VISIBLE);
        checkBox.setOnClickListener(new View.OnClickListener() {
          // The field initializer copies selKoumokuNum when the listener is created, so later
          // changes to that field do not move it.
          private int pos = selKoumokuNum;
          public void onClick(View v) {
            CheckBox cb = (CheckBox)v;
            if (cb.isChecked()) {
              deletes.set(pos, true);
            } else {
              deletes.set(pos, false);
            }
          }
        });
        
        tv.setText("パスワード一覧");
        tv.setBackgroundColor(Color.BLACK);
        tv.setTextColor(Color.YELLOW);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(20);
        
        btnEdt.setText("削除");
        // Deleting needs at least one checked row, then asks for confirmation; the dialog title
        // depends on whether the header box is checked.
        btnEdt.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            boolean anyChecked = false;
            for (int i = 0; i < deletes.size(); i++) {
              if (deletes.get(i)) {
                anyChecked = true;
                break;
              }
            }
            if (anyChecked) {
              AlertDialog.Builder alertDlg = new AlertDialog.Builder(context);
              // A checked header deletes every password, whatever the other boxes say.
              if (deletes.get(0)) {
                alertDlg.setTitle("全削除確認");
                alertDlg.setMessage("全てのパスワードを削除しますか？");
              } else {
                alertDlg.setTitle("削除確認");
                alertDlg.setMessage("選択したパスワードを削除しますか？");
              }
              alertDlg.setPositiveButton(
                 "OK", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                     if (deletes.get(0)) {
                       // Removal runs from the end down to index 1, so indices are not shifted
                       // while removing and the placeholder at index 0 stays.
                       for (int i = Passwords.size()-1; i > 0; i--) {
                         Passwords.remove(i);
                       }
                       // Keys 0 to passwordMax-1 are removed using the count from before the
                       // deletion.
                       for (int i = 0; i < passwordMax; i++) {
                         editor.remove("password"+i);
                       }
                       passwordMax = 0;
                       editor.putInt("passwordMax", passwordMax);
                     } else {
                       // Keeps the placeholder and every unchecked password in their old order.
                       ArrayList<String> newdata = new ArrayList<String>();
                       newdata.add("");
                       for (int i = 1; i < Passwords.size(); i++) {
                         if (!deletes.get(i)) {
                           newdata.add(Passwords.get(i));
                         }
                       }
                       Passwords = newdata;
                       // Old keys are removed before the compacted list is rewritten. For example,
                       // with 3 stored and row 2 checked, keys 0 to 2 are removed, the list
                       // becomes ["", p1, p3], and password0=p1, password1=p3 with passwordMax=2.
                       for (int i = 0; i < passwordMax; i++) {
                         editor.remove("password"+i);
                       }
                       passwordMax = Passwords.size()-1;
                       editor.putInt("passwordMax", passwordMax);
                       for (int i = 0; i < passwordMax; i++) {
                         editor.putString("password"+i, Passwords.get(i + 1));
                       }
                     }
                     editor.commit();
                     // Rebuilding the list also resets deletes, so no box stays checked after the
                     // deletion.
                     dspIchiran();
                   }
                 }
              );
              alertDlg.setNegativeButton(
                 "キャンセル",
                 new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                   }
                 }
              );
              alertDlg.show();
            } else {
              showToastMessage("削除したいパスワードをチェックボックスで選択してください");
            }
          }
        });
        
        btnRet.setText("戻る");
        // Switching scrn first lets the settings screen take touches again once its view is shown.
        btnRet.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            scrn = SCRN_GAME_001;
            scrnView();
          }
        });
        
        btnEdt.setEnabled(true);
        btnEdt.setVisibility(View.VISIBLE);
        btnRet.setEnabled(true);
        btnRet.setVisibility(View.VISIBLE);
        
      } else {
        // 通常設定
        selKoumokuNum = position;
        // The stored newline in a long password shows it as two lines in the row.
        tv.setText(Passwords.get(position));
        tv.setBackgroundColor(Color.BLACK);
        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.LEFT);
        tv.setTextSize(13);
        tv.setOnClickListener(new View.OnClickListener() {
          private int pos = selKoumokuNum;
          public void onClick(View v) {
          }
        });
        checkBox.setEnabled(true);
        checkBox.setVisibility(View.VISIBLE);
        // Same handler as the header, but pos is this row's index, so it marks one password for
        // deletion.
        checkBox.setOnClickListener(new View.OnClickListener() {
          private int pos = selKoumokuNum;
          public void onClick(View v) {
            CheckBox cb = (CheckBox)v;
            if (cb.isChecked()) {
              deletes.set(pos, true);
            } else {
              deletes.set(pos, false);
            }
          }
        });
        // The buttons are hidden and disabled in ordinary rows, because a recycled header row may
        // still carry them.
        btnEdt.setEnabled(false);
        btnEdt.setVisibility(View.INVISIBLE);
        btnRet.setEnabled(false);
        btnRet.setVisibility(View.INVISIBLE);
      }
      return convertView;
    }
    
    public void add(String data) {
      super.add(data);
    }
  }
  

	//==================================================================================
	// メッセージ表示関数
	//==================================================================================
	private void showToastMessage(String message){
		// The Runnable reads tstMsg when it runs on the handler's thread, not the argument, so it
		// shows whatever message was stored last.
		this.tstMsg = message;
		this.handler.post(new Runnable(){
			public void run() {
        Toast.makeText(context, tstMsg, Toast.LENGTH_SHORT).show();
			}
		});
	}
  
  /**
   * Returns a value from 0 to num-1; num must be positive, which holds here because the pools are
   * non-empty and the shuffle calls it only while the list has elements.
   */
  public int rand(int num) {
    return rnd.nextInt(num);
  }
  
  /**
   * The rectangle runs from (x, y) to (x+w, y+h).
   */
  public void drawBtnRect(Canvas c, int[] rect, Paint p) {
    c.drawRect(rect[BTN_X], rect[BTN_Y], rect[BTN_X] + rect[BTN_W], rect[BTN_Y] + rect[BTN_H], p);
  }
  
  /**
   * A touch counts only when the action equals mod and the point lies within 5 px outside the
   * rectangle on any side; the test uses strict comparisons, so points exactly on that margin
   * miss.
   */
  public boolean touchBtnRect(MotionEvent event, int[] rect, int mod) {
    return ((event.getAction() == mod)
        && (event.getX() > rect[BTN_X] - 5)
        && (event.getX() < rect[BTN_X] + rect[BTN_W] + 5)
        && (event.getY() > rect[BTN_Y] - 5)
        && (event.getY() < rect[BTN_Y] + rect[BTN_H] + 5));
  }

}
