/*
 * Runs the story scenes as an Android activity: it loads one compiled script file per chapter,
 * interprets its byte-coded instructions for text, speakers, backgrounds, sprites, sound,
 * variables, branches and choices, and composes each frame into two shared 1280x720 bitmaps. run()
 * is posted on the handler; it advances timed effects and then calls playSnr() while mode is 1.
 * Any instruction that must wait changes mode and returns, and a tap, an audio completion or a
 * later post resumes it. Scenario state lives in static fields so that buildSaveData and
 * parseSaveData can write and read it. Loading replays the label log through playSnr in mode 20,
 * which rebuilds the text log and choice texts up to the saved page; pausing and chapter ends
 * autosave.
 */
package jp.co.renbezo.nyanlove;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.co.alnovio.common.GameDataManager;
import jp.co.alnovio.common.OHActivity;

/**
 * The activity is its own Runnable, so handler.postDelayed(this, …) re-enters run() to continue
 * the script. It also receives completion and error callbacks from the players that
 * GameDataManager registers through setCompletionListener.
 */
public class AdvRun extends OHActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        Runnable {
    /**
     * Flat pairs of (label number, byte offset into script), read from the file header in loadSnr.
     * jumpToLabel compares only the even indices.
     */
    public static int[] labelTable;                                        // ラベル番号と位置の表
    /**
     * The script body copied from the file after its header, read little-endian. Instructions
     * address it by scriptPos, not by the buffer's own position.
     */
    public static ByteBuffer script;                                       // シナリオ本体
    /**
     * Offset of the next instruction's group byte. Every instruction handler adds its full length
     * to this value, and the buffer is repositioned from it before each read.
     */
    public static int scriptPos;                                           // シナリオ読み込み位置
    /**
     * Rebuilt by each readTalkText call. layoutTalkText splits it into display lines.
     */
    public static StringBuffer talkBuffer;                                 // 現在表示中の会話
    public static boolean passed;                                          // 既読フラグ
    public static boolean selectedBefore;                                  // 選択済みフラグ
    /**
     * Opened with getReadableDatabase before each read-state lookup and closed in onPause. The
     * lookups sit in empty catch blocks, so a database failure only leaves passed or
     * selectedBefore unchanged.
     */
    public static ProgressDbHelper dbHelper;
    /**
     * Script number, formatted into adv%03d.CSR (chapter 203 reads adv203.CSR). The run loop
     * treats chapter / 100 as a character id and chapter % 100 as the episode.
     */
    public static int chapter;
    /**
     * The label of the last label instruction passed. Together with chapter and page it keys the
     * read-state rows and the save position.
     */
    public static int label;
    /**
     * Counts talk instructions since that label, so a save position is a (label, page) pair.
     */
    public static int page;
    public static int speaker;                                             // 話者番号
    /**
     * Only 0, 1 and 3 are checked when redrawing the base layer; any other value falls back to the
     * background image, or to black when none is loaded.
     */
    public static int bgMode;                                              // 背景モード (0=画像/1=黒/3=白)
    /**
     * The three ids are formatted into bgm%02d.ogg, vc%08d.ogg and se%03d.ogg. A value of 0 means
     * nothing is playing.
     */
    public static int bgmId;
    public static int voiceId;
    public static int seId;
    /**
     * ARGB colour held as a signed int. It is the same value every speaker branch sets and the
     * default colour for choice texts.
     */
    private static int textColor = -9221342;
    public static int[] talkFrame = new int[2];                            // 会話枠の番号
    public static int[] bgId = new int[2];                                 // 背景番号
    public static int[][] charaSlots = new int[2][4];                      // 立ち絵 (位置, キャラ, ポーズ, 表情)
    /**
     * Script operands of 256 or more address this array by their low byte. It is written to the
     * save as unsigned 16-bit values, so only 0–65535 survives a save and load.
     */
    public static int[] systemVars = new int[128];
    /**
     * Script operands below 256 address this array. It is saved in the same unsigned 16-bit form
     * as systemVars.
     */
    public static int[] numVars = new int[128];
    public static String playerFamilyName = "\u5fd7\u4e43\u591a";          // 主人公の名前
    public static String playerGivenName = "\u307b\u306e\u304b";
    /**
     * Holds the UTF-8 bytes of the first ten characters of a page's first line, followed by three
     * '.' bytes when the line is longer. Ten characters of at most six bytes plus three dots is 63
     * bytes, which fits in 66.
     */
    public static byte[] shortTalkPreview = new byte[66];                  // セーブ用の会話先頭部分
    /**
     * The same preview cut at thirty characters: 30 × 6 + 3 = 183 bytes fits in 186. It is never
     * written to the save file.
     */
    public static byte[] longTalkPreview = new byte[186];
    /**
     * Holds one entry per event: a positive value is a label reached, 0 is a condition that did
     * not jump, and -1 - i means choice i was picked. loadSnr replays these entries to rebuild a
     * loaded game.
     */
    public static int[] labelLog = new int[0];                             // 通過したラベルと選択肢の履歴
    /**
     * Snapshot taken at a choice start or when an ending background loads. buildSaveData returns
     * it instead of a fresh image while page is 0, and each talk instruction clears it.
     */
    private static byte[] cachedSaveData = null;                           // セーブデータバッファ
    public static boolean seEnabled = true;
    public static boolean voiceEnabled = true;
    public static boolean bgmEnabled = true;
    public static boolean autoSave = false;
    public static int textSpeed = 60;
    public static int skipMode = 0;                                        // 自動送り (0=無/1=既読/2=全て)
    /**
     * When this is 0, every background load in loadBg also writes an autosave.
     */
    public static int bgAutoSaveMode = 1;
    /**
     * Grows by one script offset each time jumpToLabel is called with call set. It is kept in
     * memory only and not saved.
     */
    public static int[] callStack = new int[0];
    /**
     * Run state. 1 interprets, 2 types a page, 3 and 4 show the log over talk or over choices, 7
     * waits for a tap, 8 shows choices, 9 runs a transition, 10 runs a timed wait, 11 plays the
     * raise animation, 12 ends a chapter, 13 waits for a sound effect and 20 replays a load.
     * onPause sets 0, and 5, 6, 30, 31 and 40 are only tested.
     */
    public static int mode = 0;                                            // 実行モード
    /**
     * workBitmap holds the frame being composed, and screenBitmap holds what is shown. Both are
     * static, 1280x720 ARGB, created by ensureBuffers and shared across activity instances until
     * onDestroy clears them.
     */
    public static Bitmap workBitmap = null;
    public static Bitmap screenBitmap = null;
    /**
     * HTML text handed to Html.fromHtml when the log is opened. Entries end in "<br>\n".
     */
    public static StringBuffer scenarioLog = new StringBuffer();           // シナリオログ
    /**
     * Zero shows a whole page at once and skips timed waits when auto-advance is on. It also
     * scales the resume delay in checkVoiceDone.
     */
    public static long talkWait = 60L;
    static int talkDrawPos = 0;                                            // 現在の描画文字インデックス
    /**
     * extraState, extraValues and the extraImage fields are only initialised or cleared here.
     */
    public static int extraState = 0;
    public static int[] extraValues = new int[5];
    /**
     * Background mode to apply when the next background becomes visible. showBackground or the end
     * of a transition copies it into bgMode and resets it to 0.
     */
    private static int nextBgMode = 0;
    /**
     * Left margin, in scene units, that centres the 1280-wide scene on wider screens. Name and
     * text positions are offset by it.
     */
    float screenOffsetX;
    float talkBaseY;
    float textX;
    float textY;
    private int talkWidth;
    float nameX;
    float nameY;
    Paint textPaint;
    Paint namePaint;
    float cursorX;
    float cursorY;
    private FrameLayout rootLayout;                                        // 画面全体を保持
    Paint screenPaint;
    Paint overlayPaint;
    private AdvOverlayView bgView;
    AdvTextView talkView;                                                  // 会話文が描画されるクラス
    private AdvTouchView touchLayer;
    RelativeLayout choiceLayer;
    AdvScrollView logView;
    TextView logTextView;
    AdvCanvasView cursorView;                                              // カーソルなどを描くクラス
    private RelativeLayout skipLayer;
    /**
     * Target of a load replay. Playback stops at the talk instruction whose label and page equal
     * loadLabel and loadPage.
     */
    private int loadLabel;                                                 // ロード時の再開ラベル
    private int loadPage;
    /**
     * During replay this holds the target of the last condition reached, or -1. loadSnr compares
     * it with the next labelLog entry to decide whether that condition jumped.
     */
    private int loadCalc;
    /**
     * UTF-8 forms of the player's names that readTalkText splices over the default name in script
     * text.
     */
    private byte[] familyNameBytes;                                        // 名前置換用バッファ
    private byte[] givenNameBytes;
    private byte[] givenNameChanBytes;
    private int screenWidth;
    private int screenHeight;
    int sceneRight;
    int sceneBottom;
    /**
     * Number of items added since the last choice start. Speaker and talk handlers also read a
     * nonzero value as "choices were just shown" when deciding whether to write a log header.
     */
    int choiceCount;                                                       // 選択肢配列インデックス
    /**
     * Set to 0–4 when a variable instruction targets system variables 1–5. Every other instruction
     * leaves it at 0.
     */
    private int pointIndex;
    /**
     * Auto-advance setting saved when an ending background turns skipping off. onPause puts it
     * back.
     */
    private int savedSkipMode;
    int halfLineHeight;
    /**
     * Maximum characters per display line. layoutTalkText sets it to 40.
     */
    int lineChars;
    private boolean lineBreakPending;
    /**
     * lineStarts[i] is the offset in pageText where display line i begins. lineStarts[lineCount +
     * 1] is the end of the page text.
     */
    int[] lineStarts;                                                      // 改行位置
    /**
     * Area of talkView to redraw, built from the dirty fields that are kept elsewhere.
     */
    Rect dirtyRect;                                                        // 再描画領域
    private Canvas workCanvas;
    private Canvas screenCanvas;
    byte[] talkWindowData;
    byte[] talkWindowNData;
    private byte[] extraImage1;
    private byte[] extraImage2;
    private byte[] extraImage3;
    private byte[] extraImage4;
    /**
     * The transition opcode byte; run() uses it to pick the effect. showBackground and
     * clearToBlack reset it to 0.
     */
    private int transitionType;
    /**
     * transitionTime is the total duration in ms, and transitionSteps is the number of frames the
     * effect runs.
     */
    private int transitionTime;
    private int transitionSteps;
    /**
     * transitionStep is the frame reached so far, and transitionWidth is a soft-edge width or
     * slide distance in pixels.
     */
    private int transitionStep;
    private int transitionWidth;
    /**
     * First column not yet cleared by a wipe.
     */
    private int wipePos;
    /**
     * Wall-clock start of the running transition. run() compares elapsed time against it to skip
     * frames that are late.
     */
    private long transitionStart;
    /**
     * charaChanged is set when sprites were altered and bgChanged when a new background was
     * loaded, both since the last showBackground. Several handlers clear both sprite slots only
     * the first time charaChanged is raised.
     */
    private boolean charaChanged;
    private boolean bgChanged;
    int talkTop;
    int sceneLeft;
    ImageView skipButton;
    Runnable talkTicker;
    /**
     * choiceButtons, choiceIcons and choiceTextViews are parallel arrays of seven entries. The
     * view id of button i is i + 2, of its icon i + 9 and of its text i + 16.
     */
    RelativeLayout[] choiceButtons;                                        // 選択肢用
    private ImageView[] choiceIcons;
    private TextView[] choiceTextViews;
    private Bitmap choiceIconBitmap;
    private String errorDetail;
    int sceneOffset;
    boolean saveToSdcard;
    int saveNumber;
    SharedPreferences prefs;
    private Runnable pendingTask;
    int lineHeight = 20;
    int logTextSize = 12;
    private float choiceTextSize = 24.0F;
    private int nameTextSize = 18;
    /**
     * Sprite x offsets in scene pixels: left slot, centre for an even face number, right slot, and
     * centre for an odd face number.
     */
    private int charaLeftX = -130;
    private int charaCenterX = 190;
    private int charaRightX = 510;
    private int charaCenterOddX = 190;
    int talkSpacing = 33;
    private int menuHeight = 48;
    private final String talkFramePattern = "stmtalkf%02d%02d.png";
    private final String upFramePattern = "stmup%02d.png";
    private boolean sePlaying = false;
    private boolean voicePlaying = false;
    private boolean voiceWaitPending = false;
    private boolean monologue = false;
    /**
     * 0 means no ending; loadBg sets 1 for an ending background and 2 for an event background
     * shown after that. While it is above 0, onPrepareOptionsMenu opens no menu.
     */
    int endingState = 0;
    /**
     * Device pixels per scene pixel. Layout sizes are computed as a scene size times this value.
     */
    final float scale = GameDataManager.screenScale;
    /**
     * Alpha values for the shown screen layer and the overlay layer. They always change together
     * with their Paint objects.
     */
    private int screenAlpha = 255;
    private int overlayAlpha = 0;
    private Bitmap bgBitmap = null;
    Bitmap controlBitmap = null;
    private byte[] bgData = null;
    /**
     * Encoded PNG bytes for sprite slot 0 and slot 1. They are decoded again for every draw and
     * recycled right after.
     */
    private byte[][] charaData = new byte[2][];                            // 立ち絵データ
    /**
     * All script continuation, typing and transition frames run on this handler, so they share the
     * UI thread with the views.
     */
    final Handler handler = new Handler();
    String speakerName = "";
    private int mainCharaSpeaking = 0;
    /**
     * A label of 0 marks a choice that is shown greyed out; selecting it only shows the list
     * again.
     */
    int[] choiceLabels = new int[7];                                       // 各選択肢のラベル行先
    String[] choiceStrings = new String[7];
    /**
     * Set while the options screen is opened, so that onPause neither stops the sound nor finishes
     * the activity.
     */
    private boolean switchingToOption = false;                             // 設定のため切り替え中
    /**
     * Marks a departure this activity started. onPause then skips moveTaskToBack, and onRestart
     * skips returning to the main screen.
     */
    boolean leaving = false;
    /**
     * revealPending makes showBackground show the overlay fully and hide the screen layer.
     * bgLoaded is cleared after a cut to black, so the next fade-in sets revealPending.
     */
    private boolean revealPending = false;
    private boolean bgLoaded = true;
    private int endPage = 0;
    private final int linesPerPage = 3;
    private final String lineSeparator = "\n";
    /**
     * The page text with its newlines removed and a space inserted at each explicit break.
     * talkDrawPos indexes into it.
     */
    String pageText = "";
    /**
     * One less than the number of display lines. For a two-line page it is 1, and lineStarts[2] is
     * the end of the text.
     */
    int lineCount = 0;
    int dirtyLeft = 0;
    int dirtyRight = 0;
    int dirtyTop = 0;
    int dirtyBottom = 0;
    int currentLine = 0;
    /**
     * stopPos is where typing pauses for a tap, and endPos is the end of the whole talk when it
     * spans more than one page. Both are 0 until calcStopPos sets them.
     */
    int charTimer = 0;
    int stopPos = 0;
    int endPos = 0;
    private String choiceHistory = "";
    private final String choiceImageName = "stmsl01.png";
    private final int iconMarginLeftBase = 30;
    private final int iconMarginRightBase = 24;
    private int iconMarginLeft = 10;
    private int iconMarginRight = 10;
    int savedSkipChoice = 0;
    private boolean faceShown = false;
    byte[] talkFaceData = null;
    private final int upFrameCount = 20;
    /**
     * Frame counter for the raise animation. It runs 0–20 and is reset when the animation ends.
     */
    private int upFrame = 0;
    private int[] upFrameTimes = new int[upFrameCount];
    private final String[] skipButtonImages = new String[]{"stmbt031.png", "stmbt031n.png"};
    private final int skipButtonImageCount = skipButtonImages.length;
    Bitmap[] skipButtonBitmaps = new Bitmap[skipButtonImageCount];
    boolean skipPressed = false;
    float skipButtonX = 0.0F;
    float skipButtonY = 0.0F;
    /**
     * Sound effect number played with a variable add, so the file read is se099.ogg.
     */
    private int statUpSe = 99;
    private boolean narration = false;
    private int[] savedBg = new int[2];                                    // 復帰用背景番号
    private int[] savedChara = new int[2];                                 // 復帰時の立ち絵データ
    /**
     * Flips on each clear-sprites instruction. It decides whether the clear records the current
     * sprite positions in savedChara or zeroes them.
     */
    private boolean charaCleared = false;
    /**
     * Chapter 1 autosaves to slot 100 and offers no save menu item. For other chapters, episodes 1
     * through 8 of chapter % 100 chain on to the next chapter, and episode 1 is also the trial
     * episode that checks an unlock.
     */
    private int prologueChapter = 1;
    private int firstEpisode = 1;
    private int trialEpisode = 1;
    private int lastEpisode = 9;
    private int chapterBase = 100;
    /**
     * Menu item ids. onCreateOptionsMenu never adds ids 5 and 7; onOptionsItemSelected handles
     * them only if they arrive.
     */
    private final int menuIdAuto = 1;
    private final int menuIdLog = 2;
    private final int menuIdSave = 3;
    private final int menuIdOption = 4;
    private final int menuIdShop = 5;
    private final int menuIdDebug = 6;
    private final int menuIdExit = 7;
    private final int menuIdClose = 8;
    /**
     * Indices match the order the menu is built in: 0 auto-advance, 1 log, 2 save, 3 options, 4
     * close.
     */
    private final String[] menuTitles = new String[]{"\u81ea\u52d5\u9001\u308a", "\u30b7\u30ca\u30ea\u30aa\u5c65\u6b74",
            "\u65b0\u898f\u30bb\u30fc\u30d6", "\u30aa\u30d7\u30b7\u30e7\u30f3", "\u9589\u3058\u308b"};
    private final int menuGroup = 1;
    private final int exitModeId = 40;

    // 会話文を1つ読み込み、名前を置換して返す
    private String readTalkText(boolean toLog) {
        // The method reads bytes from scriptPos until a 0 byte ends the talk, and a 1 byte ends
        // each line. It returns the plain text. When toLog is set it also appends formatted lines
        // to talkBuffer and scenarioLog and, in mode 1, fills the save previews. Talk instructions
        // call it with true; choice items call it with false to get the item label.
        talkBuffer = new StringBuffer();
        // One line buffer of 3240 bytes, enough for the 540-character cap at six bytes each.
        byte[][] lineBuf = new byte[1][3240];
        // familyMatch and givenMatch count how many characters of the default family or given name
        // have matched in a row, from 0 to 2. A third match triggers the splice.
        int familyMatch = 0;
        int givenMatch = 0;
        String text = "";
        int lineNo = 0;
        int len = 0;
        int charCount = 0;
        // Counts characters of the first line only, and only when toLog is set. It decides where
        // the previews are cut.
        int savedChars = 0;
        while (true) {
            // The buffer is repositioned every pass because continuation bytes are read with
            // script.get() before scriptPos catches up.
            script.position(scriptPos);
            byte code = script.get();
            int c = code & 0xff;
            scriptPos++;
            // End of talk. The last line is converted, formatted and logged here.
            if (code == 0) {
                // A first line that ends within ten or thirty characters is copied whole into the
                // previews and zero-padded, with no dots. Exactly ten characters still fit here,
                // because the cut only happens when an eleventh character is read.
                if (toLog && mode == 1 && lineNo == 0) {
                    if (savedChars <= 10) {
                        System.arraycopy(lineBuf[0], 0, shortTalkPreview, 0, len);
                        for (int i = len; i < 66; i++) {
                            shortTalkPreview[i] = 0;
                        }
                    }
                    if (savedChars <= 30) {
                        System.arraycopy(lineBuf[0], 0, longTalkPreview, 0, len);
                        for (int i = len; i < 186; i++) {
                            longTalkPreview[i] = 0;
                        }
                    }
                }
                try {
                    String line = new String(lineBuf[0], 0, len, "UTF-8");
                    text = text + line;
                    if (toLog) {
                        // Speakers 0 and 98 get no marks. Any other speaker gets an opening mark
                        // before the first line and a closing mark after the last. Monologues use
                        // a different pair of marks from spoken lines.
                        if (speaker != 0 && speaker != 98) {
                            if (lineNo == 0) {
                                if (monologue) {
                                    scenarioLog.append("\uff08");
                                    talkBuffer.append("\uff08");
                                } else {
                                    scenarioLog.append("\u3000");
                                    talkBuffer.append("\u300c");
                                }
                            }
                            if (monologue) {
                                scenarioLog.append(line + "\uff09");
                                talkBuffer.append(line + "\uff09");
                            } else {
                                scenarioLog.append(line);
                                talkBuffer.append(line + "\u300d");
                            }
                        } else {
                            // Unmarked text drops one leading ideographic space from continuation
                            // lines, so wrapped narration lines do not indent again.
                            if (lineNo != 0 && line.startsWith("\u3000")) {
                                line = line.substring(1);
                            }
                            scenarioLog.append(line);
                            talkBuffer.append(line);
                        }
                        scenarioLog.append("<br>\n");
                        talkBuffer.append("\n");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                lineBuf[0][len] = code;
                // Together with the scriptPos-- each caller does right after, this leaves
                // scriptPos just past the 0 terminator.
                scriptPos++;
                if (mode == 20 && chapter % chapterBase == lastEpisode && label != loadLabel) {
                    scenarioLog.delete(0, scriptPos);
                }
                return text;
            }
            // Code 1 is a line break and is handled after this block. Every other byte is either
            // part of a character or dropped here.
            if (code != 1) {
                // Bytes 192, 193, 254 and 255 never start a valid UTF-8 character. They are
                // dropped and cancel any partial name match.
                if (c != 192 && c != 193 && c != 254 && c != 255) {
                    // Characters past 540 on a line are dropped. Their lead byte is skipped here,
                    // and each continuation byte (128–191) gives byteCount 0, so it is dropped on
                    // a later pass as well.
                    if (charCount < 540) {
                        if (toLog) {
                            if (mode == 1 && lineNo == 0) {
                                // When the eleventh first-line character is read, the first ten
                                // are copied with three '.' bytes (46) after them. The same
                                // happens for the long preview at the thirty-first character.
                                if (savedChars == 10) {
                                    System.arraycopy(lineBuf[0], 0, shortTalkPreview, 0, len);
                                    shortTalkPreview[len + 2] = 46;
                                    shortTalkPreview[len + 1] = 46;
                                    shortTalkPreview[len] = 46;
                                    for (int i = len + 3; i < 66; i++) {
                                        shortTalkPreview[i] = 0;
                                    }
                                }
                                if (savedChars == 30) {
                                    logMessage("advrun", "iCm=" + len);
                                    System.arraycopy(lineBuf[0], 0, longTalkPreview, 0, len);
                                    longTalkPreview[len + 2] = 46;
                                    longTalkPreview[len + 1] = 46;
                                    longTalkPreview[len] = 46;
                                    for (int i = len + 3; i < 186; i++) {
                                        longTalkPreview[i] = 0;
                                    }
                                }
                            }
                            savedChars++;
                        }
                        // UTF-8 の先頭バイトから文字のバイト数を求める
                        int byteCount;
                        // The lead byte gives the character length. For example, 227 (0xE3) falls
                        // in 224–239 and gives 3 bytes. A stray continuation byte gives 0 and is
                        // ignored.
                        if (c < 128) {
                            byteCount = 1;
                        } else if (c >= 194 && c <= 223) {
                            byteCount = 2;
                        } else if (c >= 224 && c <= 239) {
                            byteCount = 3;
                        } else if (c >= 240 && c <= 247) {
                            byteCount = 4;
                        } else if (c >= 248 && c <= 251) {
                            byteCount = 5;
                        } else if (c >= 252 && c <= 253) {
                            byteCount = 6;
                        } else {
                            byteCount = 0;
                        }
                        if (byteCount > 0) {
                            lineBuf[0][len] = (byte) c;
                            for (int i = 1; i < byteCount; i++) {
                                // Continuation bytes are read straight from the buffer. scriptPos
                                // is advanced past them only afterwards.
                                lineBuf[0][len + i] = script.get();
                            }
                            len += byteCount;
                            // Only three-byte characters take part in name matching. The
                            // family-name chain is tested first, so the given-name state moves
                            // forward only on characters that neither continue nor start a family
                            // match. Any shorter or longer character leaves both counters as they
                            // are.
                            if (byteCount == 3) {
                                // 既定の名前を主人公の名前に置き換える
                                if (familyMatch == 2) {
                                    // On the third matching character, the nine bytes just written
                                    // are overwritten with the replacement and len is shifted by
                                    // the size difference. A six-byte name, for example, gives len
                                    // -= 3.
                                    if ((lineBuf[0][len - 3] & 0xff) == 229 && (lineBuf[0][len - 2] & 0xff) == 164
                                            && (lineBuf[0][len - 1] & 0xff) == 154) {
                                        System.arraycopy(familyNameBytes, 0, lineBuf[0], len - 9, familyNameBytes.length);
                                        len += familyNameBytes.length - 9;
                                    }
                                    familyMatch = 0;
                                } else if (familyMatch == 1) {
                                    if ((lineBuf[0][len - 3] & 0xff) == 228 && (lineBuf[0][len - 2] & 0xff) == 185
                                            && (lineBuf[0][len - 1] & 0xff) == 131) {
                                        familyMatch = 2;
                                    } else {
                                        familyMatch = 0;
                                    }
                                } else if ((lineBuf[0][len - 3] & 0xff) == 229 && (lineBuf[0][len - 2] & 0xff) == 191
                                        && (lineBuf[0][len - 1] & 0xff) == 151) {
                                    // A first matching character starts a family match. Because of
                                    // the else-if chain, a given-name match in progress is not
                                    // advanced by this character.
                                    familyMatch = 1;
                                } else if (givenMatch == 2) {
                                    if ((lineBuf[0][len - 3] & 0xff) == 227 && (lineBuf[0][len - 2] & 0xff) == 129
                                            && (lineBuf[0][len - 1] & 0xff) == 139) {
                                        System.arraycopy(givenNameBytes, 0, lineBuf[0], len - 9, givenNameBytes.length);
                                        len += givenNameBytes.length - 9;
                                    }
                                    givenMatch = 0;
                                } else if (givenMatch == 1) {
                                    if ((lineBuf[0][len - 3] & 0xff) == 227 && (lineBuf[0][len - 2] & 0xff) == 129
                                            && (lineBuf[0][len - 1] & 0xff) == 174) {
                                        givenMatch = 2;
                                    } else {
                                        givenMatch = 0;
                                    }
                                } else if ((lineBuf[0][len - 3] & 0xff) == 227 && (lineBuf[0][len - 2] & 0xff) == 129
                                        && (lineBuf[0][len - 1] & 0xff) == 187) {
                                    givenMatch = 1;
                                }
                            }
                            scriptPos += byteCount - 1;
                            charCount++;
                        }
                    }
                    continue;
                }
                // A dropped invalid byte resets both name matches.
                familyMatch = 0;
                givenMatch = 0;
                continue;
            }
            // Line break. The previews are cut here if the first line ends before its tenth or
            // thirtieth character. If it ends exactly at ten or thirty, the dots are added.
            familyMatch = 0;
            givenMatch = 0;
            if (toLog && mode == 1 && lineNo == 0) {
                if (savedChars <= 10) {
                    System.arraycopy(lineBuf[0], 0, shortTalkPreview, 0, len);
                    if (savedChars == 10) {
                        shortTalkPreview[len + 2] = 46;
                        shortTalkPreview[len + 1] = 46;
                        shortTalkPreview[len] = 46;
                        for (int i = len + 3; i < 66; i++) {
                            shortTalkPreview[i] = 0;
                        }
                    } else {
                        for (int i = len; i < 66; i++) {
                            shortTalkPreview[i] = 0;
                        }
                    }
                }
                if (savedChars <= 30) {
                    System.arraycopy(lineBuf[0], 0, longTalkPreview, 0, len);
                    if (savedChars == 30) {
                        longTalkPreview[len + 2] = 46;
                        longTalkPreview[len + 1] = 46;
                        longTalkPreview[len] = 46;
                        for (int i = len + 3; i < 186; i++) {
                            longTalkPreview[i] = 0;
                        }
                    } else {
                        for (int i = len; i < 186; i++) {
                            longTalkPreview[i] = 0;
                        }
                    }
                }
            }
            try {
                String line = new String(lineBuf[0], 0, len, "UTF-8");
                // The returned text keeps "\n" between lines, but talkBuffer lines get marks only
                // at the start, and a closing mark only on the last line.
                text = text + line + "\n";
                if (toLog) {
                    if (speaker != 0 && speaker != 98) {
                        if (lineNo == 0) {
                            if (monologue) {
                                scenarioLog.append("\uff08");
                                talkBuffer.append("\uff08");
                            } else {
                                scenarioLog.append("\u3000");
                                talkBuffer.append("\u300c");
                            }
                        }
                    } else if (lineNo != 0 && line.startsWith("\u3000")) {
                        line = line.substring(1);
                    }
                    scenarioLog.append(line + "<br>\n");
                    talkBuffer.append(line + "\n");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Per-line counters restart, so the 540-character cap and the name matches apply to
            // each line separately.
            charCount = 0;
            lineBuf[0][len] = 0;
            lineNo++;
            len = 0;
            // With debug logging on, reaching a fourth line leaves the loop and goes to the
            // warning below. With it off, lines keep being read until the terminator.
            if (OHActivity.debugLogging && lineNo == 3) {
                break;
            }
        }
        // Warning path: it logs the position, shows dialog 104011, turns auto-advance off and
        // returns five blank lines instead of the text read.
        logMessage("AdvRun#getText",
                "\uff14\u884c\u306e\u53f0\u8a5e\u304c\u3042\u308a\u307e\u3059:adv" + chapter + ":label=" + label + ":pages=" + page);
        removeDialog(104011);
        showDialog(104011);
        skipMode = 0;
        talkBuffer.append("\n\n");
        text = "\n\n\n\n\n";
        return text;
    }

    private void drawBackground(Canvas canvas) {
        // The background bytes are decoded again on every call and not cached. Callers check that
        // bgData is non-null first.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        canvas.drawBitmap(BitmapFactory.decodeByteArray(bgData, 0, bgData.length, options), 0.0F, 0.0F, null);
    }

    // 選択肢が押されたとき
    void selectChoice(View view) {
        // All seven buttons are hidden before the tapped one is looked up, so any tap closes the
        // list.
        for (int i = 0; i < 7; i++) {
            choiceButtons[i].setVisibility(View.GONE);
        }
        choiceLayer.setVisibility(View.GONE);
        if (mode == 8) {
            int index;
            // Finds the tapped button by identity. A view that is not one of the buttons leaves
            // index at 7.
            for (index = 0; index < 7 && choiceButtons[index] != view; index++) {
            }
            if (index < choiceCount) {
                // A disabled item (label 0) reopens only the buttons in use and leaves mode at 8.
                if (choiceLabels[index] == 0) {
                    for (int i = 0; i < choiceCount; i++) {
                        choiceButtons[i].setVisibility(View.VISIBLE);
                    }
                    choiceLayer.setVisibility(View.VISIBLE);
                    return;
                }
                // The picked text goes into the log as a coloured, bracketed HTML line between
                // blank lines.
                scenarioLog.append("<br>\n<font color='#ff667f'>\uff3b" + choiceStrings[index] + "\uff3d</font><br>\n<br>\n");
                // The screen is kept awake while auto-advance is on. The flag is cleared when the
                // choices appeared, so it is set again here.
                if (skipMode != 0) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                mode = 1;
                // Appends -1 - index to the label log. Picking the third item (index 2) stores -3,
                // which loadSnr later maps back to choiceStrings[2].
                int[] log = new int[labelLog.length + 1];
                System.arraycopy(labelLog, 0, log, 0, labelLog.length);
                log[labelLog.length] = -1 - index;
                labelLog = log;
                jumpToLabel(choiceLabels[index], false);
                // Continues the script on the next handler turn, from the picked label.
                handler.postDelayed(this, 0L);
            }
        }
    }

    /**
     * Public static entry points used from elsewhere. They forward to the private implementations
     * below.
     */
    public static boolean showPicture(ImageView view, String fileName) {
        return loadPicture(view, fileName);
    }

    public static boolean readSaveData(byte[] data) {
        return parseSaveData(data);
    }

    public static byte[] makeSaveData() {
        return buildSaveData();
    }

    private static boolean jumpToLabel(int target, boolean call) {
        boolean found = false;
        int i = 0;
        // Walks the table in steps of two. With {5, 100, 7, 240} and target 7, the match is at i =
        // 2, so scriptPos becomes 240.
        while (i < labelTable.length) {
            if (labelTable[i] != target) {
                i += 2;
                continue;
            }
            // A call pushes scriptPos, which already points past the call instruction, before
            // jumping. A failed lookup pushes nothing and leaves scriptPos unchanged.
            if (call) {
                int[] stack = new int[callStack.length + 1];
                System.arraycopy(callStack, 0, stack, 0, callStack.length);
                stack[callStack.length] = scriptPos;
                callStack = stack;
            }
            i++;
            scriptPos = labelTable[i];
            script.position(scriptPos);
            found = true;
            break;
        }
        return found;
    }

    public static boolean loadPicture(ImageView view, String fileName) {
        boolean loaded = false;
        // Returns true whenever the file's bytes were read, even if they do not decode. The
        // picture is also drawn over the shared workBitmap, replacing any frame composed there.
        byte[] data = GameDataManager.readFile(fileName);
        if (data != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            ensureBuffers();
            Bitmap work = workBitmap;
            if (bitmap != null) {
                new Canvas(work).drawBitmap(bitmap, 0.0F, 0.0F, null);
            }
            if (view != null) {
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setImageBitmap(bitmap);
            }
            System.gc();
            loaded = true;
        } else {
            System.gc();
        }
        return loaded;
    }

    private static boolean parseSaveData(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Save layout, little-endian: chapter at 0, label at 2, page at 6, then one byte each for
        // speaker, bgMode, two talk frames, two background ids and eight sprite-slot values (bytes
        // 8–21). BGM follows at 22, voice at 23, sound effect at 27, and two blocks of 128 shorts
        // at 29 and 285.
        chapter = buffer.getShort() & 0xffff;
        label = buffer.getInt();
        page = buffer.getShort() & 0xffff;
        speaker = buffer.get() & 0xff;
        // The saved background mode is also queued as the next mode, so the first showBackground
        // after loading keeps it.
        nextBgMode = bgMode = buffer.get() & 0xff;
        talkFrame[0] = buffer.get() & 0xff;
        talkFrame[1] = buffer.get() & 0xff;
        bgId[0] = buffer.get() & 0xff;
        bgId[1] = buffer.get() & 0xff;
        charaSlots[0][0] = buffer.get() & 0xff;
        charaSlots[0][1] = buffer.get() & 0xff;
        charaSlots[0][2] = buffer.get() & 0xff;
        charaSlots[0][3] = buffer.get() & 0xff;
        charaSlots[1][0] = buffer.get() & 0xff;
        charaSlots[1][1] = buffer.get() & 0xff;
        charaSlots[1][2] = buffer.get() & 0xff;
        charaSlots[1][3] = buffer.get() & 0xff;
        bgmId = buffer.get() & 0xff;
        voiceId = buffer.getInt();
        seId = buffer.getShort() & 0xffff;
        for (int i = 0; i < 128; i++) {
            systemVars[i] = buffer.getShort() & 0xffff;
        }
        for (int i = 0; i < 128; i++) {
            numVars[i] = buffer.getShort() & 0xffff;
        }
        int familyEnd;
        // Each name field is 24 bytes (543–566 and 567–590) and ends at its first zero byte. An
        // empty field falls back to the default name.
        for (familyEnd = 543; familyEnd < 567 && data[familyEnd] != 0; familyEnd++) {
        }
        int givenEnd;
        try {
            // Undecodable name bytes make the whole load report false. Fields read before this
            // point stay changed.
            if (familyEnd > 543) {
                playerFamilyName = new String(data, 543, familyEnd - 543, "UTF-8");
            } else {
                playerFamilyName = "\u5fd7\u4e43\u591a";
            }
            givenEnd = 567;
        } catch (Exception e) {
            return false;
        }
        for (; givenEnd < 591 && data[givenEnd] != 0; givenEnd++) {
        }
        try {
            if (givenEnd > 567) {
                playerGivenName = new String(data, 567, givenEnd - 567, "UTF-8");
            } else {
                playerGivenName = "\u307b\u306e\u304b";
            }
        } catch (Exception e) {
            return false;
        }
        // Only the short preview is restored; the long one is never read back.
        System.arraycopy(data, 758, shortTalkPreview, 0, 66);
        logMessage("advrun#readSaveData", "bySvTalk=" + (int) shortTalkPreview[0]);
        logMessage("advrun.readSaveData", "bySvTalk=" + new String(shortTalkPreview));
        // The label log count sits at byte 891, followed by four bytes per entry.
        buffer.position(891);
        int logLength = buffer.getShort() & 0xffff;
        labelLog = new int[logLength];
        for (int i = 0; i < logLength; i++) {
            labelLog[i] = buffer.getInt();
        }
        logMessage("AdrRun.resdSaveData", "iSvChapter=" + chapter + ":label=" + label + ":pages=" + page);
        logMessage("AdrRun.resdSaveData", "iSvLogBuf.len = " + labelLog.length);
        for (int i = 0; i < labelLog.length; i++) {
            logMessage("AdrRun.resdSaveData", "iSvLogBuf[" + i + "] = " + labelLog[i]);
        }
        return true;
    }

    private static void ensureBuffers() {
        if (workBitmap == null) {
            workBitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        }
        if (screenBitmap == null) {
            screenBitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        }
    }

    private static byte[] buildSaveData() {
        // The log statement prints the array reference, not its contents.
        logMessage("AdrRun.makeSaveData", "label=" + label + ":pages=" + page + ":data=" + cachedSaveData);
        byte[] data;
        // A fresh image is built unless page is 0 and a snapshot exists. The snapshot taken at a
        // choice start is then returned, so saving before the first talk after that point saves
        // the choice position.
        if (page != 0 || cachedSaveData == null) {
            // The size is 893 bytes plus four per log entry. Three entries give 905 bytes.
            data = new byte[labelLog.length * 4 + 893];
            ByteBuffer buffer = ByteBuffer.wrap(data);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putShort((short) chapter);
            buffer.putInt(label);
            buffer.putShort((short) page);
            buffer.put((byte) speaker);
            buffer.put((byte) bgMode);
            buffer.put((byte) talkFrame[0]);
            buffer.put((byte) talkFrame[1]);
            // At page 0 the two background bytes are written as zero.
            if (page == 0) {
                buffer.putShort((short) 0);
            } else {
                buffer.put((byte) bgId[0]);
                buffer.put((byte) bgId[1]);
            }
            buffer.put((byte) charaSlots[0][0]);
            buffer.put((byte) charaSlots[0][1]);
            buffer.put((byte) charaSlots[0][2]);
            buffer.put((byte) charaSlots[0][3]);
            buffer.put((byte) charaSlots[1][0]);
            buffer.put((byte) charaSlots[1][1]);
            buffer.put((byte) charaSlots[1][2]);
            buffer.put((byte) charaSlots[1][3]);
            buffer.put((byte) bgmId);
            buffer.putInt(voiceId);
            buffer.putShort((short) seId);
            for (int i = 0; i < 128; i++) {
                buffer.putShort((short) systemVars[i]);
            }
            for (int i = 0; i < 128; i++) {
                buffer.putShort((short) numVars[i]);
            }
            try {
                // Name bytes are copied as they are into the 24-byte fields at 543 and 567. The
                // zero bytes the new array starts with end each name for parseSaveData.
                byte[] bytes = playerFamilyName.getBytes("UTF-8");
                System.arraycopy(bytes, 0, data, 543, bytes.length);
            } catch (Exception e) {
            }
            try {
                byte[] bytes = playerGivenName.getBytes("UTF-8");
                System.arraycopy(bytes, 0, data, 567, bytes.length);
            } catch (Exception e) {
            }
            // shortTalkPreview is written, not longTalkPreview. The 66 bytes at 758 are the only
            // talk preview kept in the file.
            System.arraycopy(shortTalkPreview, 0, data, 758, 66);
            buffer.position(891);
            buffer.putShort((short) labelLog.length);
            for (int i = 0; i < labelLog.length; i++) {
                buffer.putInt(labelLog[i]);
            }
            return data;
        }
        return cachedSaveData;
    }

    /**
     * Called when voice playback ends or a tap comes in. It returns true only when run() had been
     * held back waiting for the voice.
     */
    final boolean checkVoiceDone() {
        boolean resumed = false;
        if (voicePlaying) {
            // In the tap-wait state with more pages of the same talk still to show, the voice
            // keeps playing across the page break.
            if (mode == 7 && endPos != 0 && endPos > stopPos) {
                return resumed;
            }
            GameDataManager.stopVoice();
            voicePlaying = false;
        }
        if (voiceWaitPending) {
            voiceWaitPending = false;
            if (mode == 1) {
                // Resumes the script after talkWait × 10 + 1000 ms. With talkWait at 60 that is
                // 1600 ms.
                handler.postDelayed(this, talkWait * 10L + 1000L);
            }
            resumed = true;
        }
        return resumed;
    }

    /**
     * Rebuilds sprite slot slot from its saved character, pose and face, as used after a load.
     * Slot value 3 places it left, 2 places it right, and anything else places it centre, where a
     * face of 30 or more selects charaCenterX.
     */
    private void loadChara(int slot) {
        try {
            String fileName = String.format("ch%02d%02d%02d.png", Integer.valueOf(charaSlots[slot][1]),
                    Integer.valueOf(charaSlots[slot][2]), Integer.valueOf(charaSlots[slot][3]));
            charaData[slot] = GameDataManager.readFile(fileName);
            // A missing sprite image clears the slot, as the sprite commands do.
            if (charaData[slot] == null) {
                charaSlots[slot][0] = 0;
            }
        } catch (Exception e) {
            charaSlots[slot][0] = 0;
            errorMessage = "\u30a8\u30e9\u30fc:\n" + e.toString();
            showDialog(90000);
        }
        if (charaSlots[slot][0] != 0) {
            int x = charaSlots[slot][0] == 3 ? charaLeftX : charaSlots[slot][0] == 2 ? charaRightX
                    : charaSlots[slot][3] >= 30 ? charaCenterX : charaCenterOddX;
            // The background is redrawn into workBitmap first. For a black or white mode, the
            // shown screen is cleared to that colour.
            if (bgData != null) {
                drawBackground(workCanvas);
                if (nextBgMode == 1) {
                    screenBitmap.eraseColor(Color.BLACK);
                }
                if (nextBgMode == 3) {
                    screenBitmap.eraseColor(Color.WHITE);
                }
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            Bitmap bitmap = BitmapFactory.decodeByteArray(charaData[slot], 0, charaData[slot].length, options);
            screenCanvas.drawBitmap(bitmap, x, 0.0F, null);
            bitmap.recycle();
        }
    }

    /**
     * Handles a tap or menu key for the current mode and returns false when the mode needs
     * something else. A tap while waiting for the voice restarts the cursor wait instead of
     * advancing.
     */
    final boolean proceed() {
        boolean handled = true;
        if (checkVoiceDone() && mode == 1) {
            startWaitCursor();
            dirtyRect = new Rect(dirtyLeft, dirtyTop, dirtyRight, dirtyBottom);
            talkView.invalidate(dirtyRect);
        } else {
            switch (mode) {
                case 2:
                    // Finishes typing at once by moving talkDrawPos line by line to the end of
                    // pageText.
                    while (talkDrawPos < pageText.length()) {
                        talkDrawPos = lineStarts[currentLine + 1];
                        while (talkDrawPos < lineStarts[currentLine + 2]) {
                            talkDrawPos = lineStarts[currentLine + 2];
                            currentLine++;
                        }
                        charTimer = 0;
                    }
                    // If the whole talk is now drawn, stopPos is moved to the end, so the next tap
                    // leaves the page.
                    if (talkDrawPos == endPos) {
                        stopPos = endPos;
                    }
                    startWaitCursor();
                    dirtyRect = new Rect(dirtyLeft, dirtyTop, dirtyRight, dirtyBottom);
                    talkView.invalidate(dirtyRect);
                    return handled;
                case 5:
                    // Mode 5 closes the log over the talk and goes back to waiting for a tap.
                    talkView.setVisibility(View.VISIBLE);
                    logView.setVisibility(View.GONE);
                    startWaitCursor();
                    talkView.invalidate(dirtyRect);
                    return handled;
                case 6:
                    // Mode 6 shows the choice list again.
                    choiceLayer.setVisibility(View.VISIBLE);
                    mode = 8;
                    talkView.invalidate(dirtyRect);
                    return handled;
                case 9:
                    // Setting the step to its maximum makes the next run() finish the transition
                    // at once.
                    transitionStep = transitionSteps;
                    break;
                case 10:
                    break;
                case 13: {
                    // Stops waiting for the sound effect and continues the script.
                    GameDataManager.stopSe();
                    sePlaying = false;
                    seId = 0;
                    mode = 1;
                    break;
                }
                default:
                    return false;
            }
            // Modes 9, 10 and 13 continue through run() on the next handler turn.
            handler.postDelayed(this, 0L);
        }
        return handled;
    }

    // 会話文を行に分割する
    private void layoutTalkText() {
        // Splits talkBuffer into display lines of at most 40 characters, filling lineStarts and
        // pageText. For "abc\nde\n" it gives pageText "abc de ", lineStarts [0, 4, 7] and
        // lineCount 1.
        endPos = 0;
        stopPos = 0;
        charTimer = 0;
        currentLine = 0;
        pageText = "";
        lineChars = 40;
        textX = (int) textX;
        lineStarts = new int[talkBuffer.length()];
        lineStarts[0] = 0;
        // Counts talkBuffer characters dropped so far (narration indents and trailing spaces), so
        // that talkBuffer offset = pageText offset + skipped.
        int skipped = 0;
        for (int i = 1; i < talkBuffer.length(); i++) {
            // The next break is the next newline, or the end of text when none is left.
            lineStarts[i] = talkBuffer.indexOf("\n", lineStarts[i - 1] + skipped) - skipped;
            lineBreakPending = true;
            if (lineStarts[i] < 0) {
                lineStarts[i] = talkBuffer.length() - skipped;
            }
            // A line longer than 40 characters is cut at 40 and treated as a soft wrap, so no
            // space is added.
            if (lineStarts[i] > lineStarts[i - 1] + lineChars) {
                lineStarts[i] = lineStarts[i - 1] + lineChars;
                lineBreakPending = false;
            }
            // In narration, a leading ideographic space is dropped from the line.
            if (talkBuffer.substring(lineStarts[i - 1] + skipped, lineStarts[i - 1] + skipped + 1).equals("\u3000")
                    && narration) {
                skipped++;
                lineStarts[i]--;
            }
            // 行頭禁則文字を前の行に含める
            for (int k = 0; k != 2 && (talkBuffer.substring(lineStarts[i] + skipped, lineStarts[i] + skipped + 1).equals("\uff09")
                    || talkBuffer.substring(lineStarts[i] + skipped, lineStarts[i] + skipped + 1).equals("\u300f")
                    || talkBuffer.substring(lineStarts[i] + skipped, lineStarts[i] + skipped + 1).equals("\u3002")
                    || talkBuffer.substring(lineStarts[i] + skipped, lineStarts[i] + skipped + 1).equals("\u3001")
                    || talkBuffer.substring(lineStarts[i] + skipped, lineStarts[i] + skipped + 1).equals("\u2026")
                    || talkBuffer.substring(lineStarts[i] + skipped, lineStarts[i] + skipped + 1).equals("\uff01")
                    || talkBuffer.substring(lineStarts[i] + skipped, lineStarts[i] + skipped + 1).equals("\uff1f")); k++) {
                // Pulls up to two closing punctuation characters back onto the line they follow.
                lineStarts[i]++;
            }
            // An opening quote left at a line end is moved down to start the next line.
            if (talkBuffer.substring(lineStarts[i] - 1 + skipped, lineStarts[i] + skipped).equals("\u300e")) {
                lineStarts[i]--;
            }
            int trimmed = 0;
            // Trailing ASCII or ideographic spaces are trimmed from the line, and counted in
            // skipped once the line is copied.
            while (lineStarts[i] > lineStarts[i - 1] && (talkBuffer.substring(lineStarts[i] - 1 + skipped, lineStarts[i] + skipped).equals(" ")
                    || talkBuffer.substring(lineStarts[i] - 1 + skipped, lineStarts[i] + skipped).equals("\u3000"))) {
                lineStarts[i]--;
                trimmed++;
            }
            pageText = pageText + talkBuffer.substring(lineStarts[i - 1] + skipped, lineStarts[i] + skipped);
            skipped += trimmed;
            // An explicit break becomes one space in pageText, and the next line starts after it.
            if (lineBreakPending) {
                pageText = pageText + " ";
                lineStarts[i]++;
                lineBreakPending = false;
            }
            // Stops at the end of text. Because i has already moved past the last line, lineCount
            // ends one below the number of lines.
            if (lineStarts[i] >= talkBuffer.length() - skipped) {
                i--;
                lineCount = i;
                return;
            }
        }
    }

    // 次に止まる文字位置を求める
    final void calcStopPos() {
        // The first call for a talk sets the first pause. More than three lines pause after line
        // three (lineStarts[3]) and remember the end in endPos; otherwise the pause is at the end.
        // With lineCount 5, stopPos = lineStarts[3] and endPos = lineStarts[6].
        if (stopPos == 0) {
            if (lineCount > 2) {
                for (int i = 1; i < 4; i++) {
                    // Later pages pause at the next line index that is a multiple of three.
                    if (currentLine != 0 && (currentLine + i) % 3 == 0) {
                        stopPos = lineStarts[currentLine + i];
                    } else if (currentLine == 0) {
                        stopPos = lineStarts[3];
                        endPos = lineStarts[lineCount + 1];
                    }
                }
                return;
            }
            stopPos = lineStarts[lineCount + 1];
        } else if (endPos != 0 && talkDrawPos >= stopPos) {
            logMessage("advrun.stop3",
                    "oneEnd=" + endPos + ":iTalkDrawPos=" + talkDrawPos + ":oneStop=" + stopPos + ":lineNum=" + lineCount
                            + ":clCur=" + currentLine);
            if (lineCount > currentLine + 2) {
                if (pageText.substring(lineStarts[currentLine + 2] - 1, lineStarts[currentLine + 2]).equals("\n")) {
                    if (lineCount > currentLine + 3) {
                        stopPos = lineStarts[currentLine + 3];
                    } else {
                        stopPos = lineStarts[lineCount + 1];
                    }
                } else if (lineCount > currentLine + 2) {
                    stopPos = lineStarts[currentLine + 2];
                } else {
                    stopPos = lineStarts[lineCount + 1];
                }
            } else {
                stopPos = lineStarts[lineCount + 1];
                logMessage("advrun.stop3", "st3:oneStop=" + stopPos);
            }
        }
    }

    final void startWaitCursor() {
        // Enters the tap-wait mode and starts a two-second fade-in cursor blink that reverses and
        // repeats without end.
        mode = 7;
        AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
        animation.setDuration(2000L);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        cursorView.startAnimation(animation);
        if (charTimer != 0) {
            charTimer = 0;
        }
        if (talkView != null) {
            talkView.setVisibility(View.VISIBLE);
        }
        if (cursorView != null) {
            // The cursor is hidden when auto-advance will move on by itself: always in mode 2, or
            // in mode 1 once the page has been read.
            if (skipMode != 0 && (skipMode != 1 || passed)) {
                cursorView.setVisibility(View.GONE);
            } else {
                cursorView.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean loadSnr() {
        boolean loaded = false;
        // Reads the chapter's script file. A missing file, a read error or any other failure shows
        // its own dialog, and the method returns false.
        String fileName = String.format("adv%03d.CSR", Integer.valueOf(chapter));
        int size;
        byte[] data;
        try {
            GameDataManager reader = new GameDataManager(fileName);
            size = reader.available();
            data = new byte[size];
            reader.read(data);
        } catch (FileNotFoundException e) {
            errorDetail = fileName;
            showDialog(104002);
            return loaded;
        } catch (IOException e) {
            errorDetail = fileName;
            showDialog(104003);
            return loaded;
        } catch (Exception e) {
            errorDetail = e.toString();
            showDialog(104004);
            return loaded;
        }
        // The file must start with the eight bytes "CSR1.00" plus a zero byte. Any other header
        // returns false and leaves the old script in place.
        if (new String(data, 0, 8).compareTo("CSR1.00\0") == 0) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // The int at byte 8 is where the script body starts. The label table fills bytes 12 up
            // to that point, so an offset of 28 gives four ints, or two label pairs.
            int offset = buffer.getInt(8);
            script = ByteBuffer.allocate(size - offset);
            script.order(ByteOrder.LITTLE_ENDIAN);
            script.put(data, offset, size - offset);
            labelTable = new int[(offset - 12) / 4];
            for (int i = 0; i * 4 + 12 < offset; i++) {
                labelTable[i] = buffer.getInt(i * 4 + 12);
            }
            scriptPos = 0;
            if (mode == 20) {
                // 履歴をたどってセーブ位置まで再生する
                logMessage("AduRun#laodSnr", label + ":" + page + ":len=" + labelLog.length);
                // Replay: each labelLog entry is consumed in turn. playSnr runs in mode 20 until
                // it reaches a label, a goto, a condition, the saved choice or the saved page,
                // which rebuilds the log text and choice texts without drawing or sound.
                loadLabel = label;
                loadPage = page;
                loadCalc = -1;
                for (int i = 0; i < labelLog.length; i++) {
                    int entry = labelLog[i];
                    logMessage("AdvRun#loadSnr", "i1=" + i + ":mLoadCalc=" + loadCalc + ":label=" + entry);
                    // A condition is pending. An entry of 0 means it did not jump, so play
                    // continues after it. A different label or a choice entry means the same, and
                    // the entry is handled again on the next pass. An entry equal to the target
                    // falls through to the jump below.
                    if (loadCalc >= 0 && (entry <= 0 || loadCalc != entry)) {
                        if (entry != 0) {
                            i--;
                        }
                        loadCalc = -1;
                        playSnr();
                    } else if (entry >= 0) {
                        // Jumping to a logged label skips its six-byte label instruction, so the
                        // label is not logged twice. A lone first entry with page 0 starts from
                        // offset 0 instead.
                        if (jumpToLabel(entry, false) && (labelLog.length > 1 || page > 0)) {
                            scriptPos += 6;
                        } else {
                            scriptPos = 0;
                        }
                        page = 0;
                        label = entry;
                        loadCalc = -1;
                        playSnr();
                    } else {
                        // Choice entries only rebuild the log line. The text comes from
                        // choiceStrings, which the replay filled when it passed the choice items.
                        int choice = -labelLog[i] - 1;
                        if (choiceCount > 0 && choice < choiceCount) {
                            scenarioLog.append("<br>\n<font color='#ff667f'>\uff3b" + choiceStrings[choice] + "\uff3d</font><br>\n<br>\n");
                        }
                    }
                }
                // A condition still pending after the last entry is taken as not jumped, and play
                // continues to the saved page.
                if (loadCalc >= 0) {
                    loadCalc = -1;
                    playSnr();
                }
            }
            if (bgData != null) {
                drawBackground(screenCanvas);
            }
            // After loading or a chapter change, the saved background, sprites and looping BGM are
            // put back from the restored state.
            if (bgId[0] != 0) {
                bgChanged = true;
                loadBg();
                decodeBg();
                showBackground();
            }
            if (charaSlots[0][0] != 0) {
                loadChara(0);
                charaChanged = true;
            }
            if (charaSlots[1][0] != 0) {
                loadChara(1);
                charaChanged = true;
            }
            if (bgmId > 0 && bgmEnabled) {
                GameDataManager.playLoopingBgm(String.format("bgm%02d.ogg", Integer.valueOf(bgmId)));
            }
            mode = 1;
            return true;
        }
        return loaded;
    }

    // シナリオを解釈して実行する
    private void playSnr() {
        // Every instruction is a group byte, a command byte and operands. Each handler adds the
        // instruction's length to scriptPos, which still points at the group byte, and the loop
        // repositions the buffer from it. Most visible or audible effects are gated on mode 1, so
        // the mode-20 replay only tracks state.
        script.position(scriptPos);
        int position = script.position();
        int limit = script.limit();
        for (; position < limit; position = scriptPos) {
            switch (script.get()) {
                case 1: {
                    byte cmd = script.get();
                    logMessage("advrun", "cmd2=" + (int) cmd);
                    switch (cmd) {
                        // Goto (6 bytes). During replay it stops instead of jumping, because the
                        // next labelLog entry names the label that was reached.
                        case 0: {
                            int target = script.getInt();
                            scriptPos += 6;
                            if (mode != 20) {
                                jumpToLabel(target, false);
                                break;
                            }
                            return;
                        }
                        case 1: {
                            int target = script.getInt();
                            scriptPos += 6;
                            jumpToLabel(target, true);
                            break;
                        }
                        // End of chapter. It marks the position read, sets mode 12 and queues a
                        // black background. The run loop then handles the chapter change.
                        case 2:
                            scriptPos += 2;
                            mode = 12;
                            try {
                                ProgressDbHelper.database = dbHelper.getReadableDatabase();
                                if (!(passed = ProgressDbHelper.exists("passed", chapter, label, page))) {
                                    ProgressDbHelper.insert("passed", chapter, label, page);
                                }
                            } catch (Exception e) {
                            }
                            nextBgMode = 1;
                            endPage = page;
                            return;
                        case 3:
                            scriptPos += 2;
                            break;
                        case 5:
                            scriptPos += 3;
                            break;
                        case 7: {
                            short wait = script.getShort();
                            scriptPos += 4;
                            // Timed wait in ms, read as unsigned 16-bit. It is skipped when the
                            // page shows at once and auto-advance is on.
                            if (mode == 1 && (talkWait != 0L || skipMode == 0)) {
                                mode = 10;
                                handler.postDelayed(this, wait & 0xffff);
                                return;
                            }
                            break;
                        }
                        case 8:
                            scriptPos += 4;
                            break;
                        case 10:
                            bgmId = script.get() & 0xff;
                            scriptPos += 3;
                            if (mode == 1) {
                                logMessage("AdvRun#playSnr", "bgm=" + bgmId);
                                if (bgmId == 0) {
                                    GameDataManager.stopBgm();
                                } else if (bgmEnabled) {
                                    GameDataManager.playBgm(String.format("bgm%02d.ogg", Integer.valueOf(bgmId)),
                                            endingState == 0);
                                }
                                // After a BGM change the script waits in mode 10 for the fade
                                // delay GameDataManager reports, again unless skipping at full
                                // speed.
                                if (bgmEnabled && (talkWait != 0L || skipMode == 0)) {
                                    long fadeWait = GameDataManager.getFadeDelay();
                                    if (fadeWait > 0L) {
                                        logCallerMessage("fadewait=" + fadeWait);
                                        mode = 10;
                                        handler.postDelayed(this, fadeWait);
                                        return;
                                    }
                                }
                            }
                            break;
                        case 12: {
                            short fadeTime = script.getShort();
                            scriptPos += 4;
                            if (mode == 1) {
                                // Fades the BGM out over the given time and forgets the track, so
                                // a save or load plays none.
                                GameDataManager.setBgmFadeTime(fadeTime);
                                bgmId = 0;
                                GameDataManager.stopBgm();
                            }
                            break;
                        }
                        case 20:
                            seId = script.get() & 0xff;
                            scriptPos += 3;
                            logMessage("playSe", "" + seId);
                            if (mode == 1) {
                                if (seId == 0) {
                                    sePlaying = false;
                                    GameDataManager.stopSe();
                                } else if (seEnabled) {
                                    sePlaying = true;
                                    GameDataManager.playSe(String.format("se%03d.ogg", Integer.valueOf(seId)));
                                }
                            }
                            break;
                        case 22:
                            scriptPos += 2;
                            // Waits for the current sound effect to end. onCompletion or a tap
                            // returns to mode 1.
                            if (mode == 1 && sePlaying) {
                                mode = 13;
                                return;
                            }
                            break;
                        case 30:
                            // The voice id is only stored here. playVoice starts it with the next
                            // talk instruction, and run() resets it to 0 before each playSnr pass.
                            voiceId = script.getInt();
                            scriptPos += 6;
                            break;
                        case 31:
                            scriptPos += 4;
                            break;
                        case 40:
                        case 41:
                            scriptPos += 2;
                            if (mode == 1) {
                                // Picks the highest of system variables 11–14 (command 40) or
                                // 11–15 (command 41) and stores its index minus 10 in system
                                // variable 3. With values 3, 5, 5, 2 at 11–14 the result is 2,
                                // because the strict < keeps the earlier of two equal values.
                                int best = 11;
                                int last = cmd == 40 ? 14 : 15;
                                for (int i = 12; i <= last; i++) {
                                    logMessage("\u9031\u8a08\u7b97",
                                            "st=" + best + "=" + systemVars[best] + ":ed=" + i + "=" + systemVars[i]);
                                    if (systemVars[best] < systemVars[i]) {
                                        best = i;
                                    }
                                }
                                best -= 10;
                                systemVars[3] = best;
                                logMessage("\u9031\u8a08\u7b97", "\u30c7\u30fc\u30c8=" + systemVars[3]);
                            }
                            break;
                        default:
                            // Unknown commands in this group advance past the group byte only.
                            scriptPos++;
                            break;
                    }
                    break;
                }
                case 2: {
                    byte cmd = script.get();
                    switch (cmd) {
                        case 0: {
                            // Background change (6 bytes): number and variant. During replay,
                            // background 100 stops playback with scriptPos rewound to this
                            // instruction, so normal play runs it again.
                            int bgNo = script.get() & 0xff;
                            int bgVariant = script.get() & 0xff;
                            scriptPos += 4;
                            if (mode != 1) {
                                if (bgNo == 100) {
                                    scriptPos -= 4;
                                    return;
                                }
                                break;
                            }
                            nextBgMode = 0;
                            bgMode = 0;
                            // Unless an event or cut-in background is replacing another event or
                            // cut-in, the current background is remembered, so restoreState can
                            // return to it.
                            if (bgNo >= 220 || bgId[0] < 220) {
                                savedBg[0] = bgId[0];
                                savedBg[1] = bgId[1];
                            }
                            bgId[0] = bgNo;
                            bgId[1] = bgVariant;
                            bgChanged = true;
                            loadBg();
                            // The first scene change after a shown background clears both sprite
                            // slots and redraws the work layer without them.
                            if (!charaChanged) {
                                charaChanged = true;
                                if (bgData != null) {
                                    drawBackground(workCanvas);
                                }
                                charaSlots[0][0] = 0;
                                charaSlots[1][0] = 0;
                            }
                            break;
                        }
                        case 2:
                        case 3:
                        case 4:
                        // Sprite instruction (7 bytes): character, pose and face. Command 2 puts
                        // the sprite right, 3 left, 4 centre, and 6 picks the place. A face of 30
                        // or more always forces the centre.
                        case 6: {
                            charaCleared = false;
                            int charaNo = script.get() & 0xff;
                            int pose = script.get() & 0xff;
                            int face = script.get() & 0xff;
                            scriptPos += 5;
                            if (mode == 1) {
                                charaChanged = true;
                                if (face >= 30) {
                                    cmd = 4;
                                }
                                if (cmd == 6) {
                                    // 立ち位置を自動で決める
                                    if (charaSlots[0][0] != 0 && charaSlots[0][1] == charaNo) {
                                        cmd = (byte) charaSlots[0][0];
                                    } else if (charaSlots[1][0] != 0 && charaSlots[1][1] == charaNo) {
                                        cmd = (byte) charaSlots[1][0];
                                    } else if (charaSlots[0][0] == 0) {
                                        if (charaSlots[1][0] == 0) {
                                            cmd = 4;
                                        } else {
                                            cmd = 3;
                                        }
                                    } else if (charaSlots[0][0] != 4 && charaSlots[1][0] == 0) {
                                        cmd = 2;
                                    } else {
                                        cmd = 4;
                                    }
                                }
                                // The base layer is redrawn first, except when a right sprite is
                                // added beside a non-centre left sprite with the right slot empty.
                                // In that case it is drawn over the current screen.
                                if (cmd != 2 || charaSlots[0][0] == 4 || charaSlots[1][0] != 0) {
                                    switch (bgMode) {
                                        case 1:
                                            screenBitmap.eraseColor(Color.BLACK);
                                            break;
                                        case 3:
                                            screenBitmap.eraseColor(Color.WHITE);
                                            break;
                                        default:
                                            if (bgData != null) {
                                                drawBackground(screenCanvas);
                                                break;
                                            }
                                            screenBitmap.eraseColor(Color.BLACK);
                                            break;
                                    }
                                }
                                if (cmd != 3 && cmd != 4) {
                                    if (charaSlots[0][1] == charaNo) {
                                        charaSlots[0][0] = 0;
                                    }
                                } else {
                                    // A centre sprite, or a character moving from the right slot,
                                    // clears slot 1 before taking slot 0.
                                    if (charaSlots[1][1] == charaNo || cmd == 4) {
                                        charaSlots[1][0] = 0;
                                    }
                                    charaSlots[0][0] = cmd;
                                    charaSlots[0][1] = charaNo;
                                    charaSlots[0][2] = pose;
                                    charaSlots[0][3] = face;
                                    String fileName = String.format("ch%02d%02d%02d.png", Integer.valueOf(charaNo),
                                            Integer.valueOf(pose), Integer.valueOf(face));
                                    charaData[0] = GameDataManager.readFile(fileName);
                                    if (charaData[0] == null) {
                                        charaSlots[0][0] = 0;
                                    }
                                }
                                // Slot 0 is drawn when it holds a sprite and either it was just
                                // placed or slot 1 is also in use. An odd face number picks
                                // charaCenterOddX.
                                if (charaSlots[0][0] != 0 && (cmd == 3 || cmd == 4 || charaSlots[1][0] != 0)) {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inPurgeable = true;
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(charaData[0], 0, charaData[0].length,
                                            options);
                                    screenCanvas.drawBitmap(bitmap,
                                            charaSlots[0][0] == 3 ? charaLeftX : (charaSlots[0][3] & 1) != 1 ? charaCenterX : charaCenterOddX,
                                            0.0F, null);
                                    bitmap.recycle();
                                }
                                if (cmd == 2) {
                                    charaSlots[1][0] = cmd;
                                    charaSlots[1][1] = charaNo;
                                    charaSlots[1][2] = pose;
                                    charaSlots[1][3] = face;
                                    String fileName = String.format("ch%02d%02d%02d.png", Integer.valueOf(charaNo),
                                            Integer.valueOf(pose), Integer.valueOf(face));
                                    charaData[1] = GameDataManager.readFile(fileName);
                                    if (charaData[1] == null) {
                                        charaSlots[1][0] = 0;
                                        // This break leaves the sprite switch, so a missing
                                        // right-slot image skips drawing slot 1.
                                        break;
                                    }
                                }
                                if (charaSlots[1][0] != 0) {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inPurgeable = true;
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(charaData[1], 0, charaData[1].length,
                                            options);
                                    screenCanvas.drawBitmap(bitmap, charaRightX, 0.0F, null);
                                    bitmap.recycle();
                                }
                            }
                            break;
                        }
                        case 5:
                            scriptPos += 2;
                            // Each clear flips charaCleared. The first clear records the sprite
                            // positions in savedChara for restoreState; the next one zeroes them.
                            if (!charaCleared) {
                                charaCleared = true;
                                savedChara[0] = 0;
                                savedChara[1] = 0;
                                savedChara[0] = charaSlots[0][0];
                                savedChara[1] = charaSlots[1][0];
                            } else {
                                charaCleared = false;
                                savedChara[0] = 0;
                                savedChara[1] = 0;
                            }
                            if (mode == 1) {
                                charaChanged = true;
                                switch (bgMode) {
                                    case 1:
                                        screenBitmap.eraseColor(Color.BLACK);
                                        break;
                                    case 3:
                                        screenBitmap.eraseColor(Color.WHITE);
                                        break;
                                    default:
                                        if (bgData != null) {
                                            drawBackground(screenCanvas);
                                            break;
                                        }
                                        screenBitmap.eraseColor(Color.BLACK);
                                        break;
                                }
                                charaSlots[0][0] = 0;
                                charaSlots[1][0] = 0;
                            }
                            break;
                        // Sets a face frame from group 90 with the variant read here. The talk
                        // ticker is posted only when that image exists.
                        case 7:
                            scriptPos += 3;
                            talkFrame[0] = 90;
                            talkFrame[1] = script.get() & 0xff;
                            talkFaceData = GameDataManager.readFile(String.format("stmtalkf%02d%02d.png",
                                    Integer.valueOf(90), Integer.valueOf(talkFrame[1])));
                            if (talkFaceData != null) {
                                handler.postDelayed(talkTicker, 0L);
                            }
                            break;
                        default:
                            scriptPos += 5;
                            break;
                    }
                    break;
                }
                case 3:
                    // Transition group. The opcode is kept in transitionType, so run() can pick
                    // the per-frame effect.
                    switch (transitionType = script.get()) {
                        // Command 3 sets a white background mode. Only the work layer is cleared,
                        // so the change shows with the next background display.
                        case 3:
                            scriptPos += 2;
                            if (mode == 1) {
                                bgChanged = true;
                                nextBgMode = 3;
                                bgMode = 3;
                                workBitmap.eraseColor(Color.WHITE);
                                if (!charaChanged) {
                                    charaChanged = true;
                                    charaSlots[0][0] = 0;
                                    charaSlots[1][0] = 0;
                                }
                            }
                            break;
                        case 4:
                            // Fade to the queued background over transitionTime ms in 255 steps. A
                            // 1000 ms fade first waits 1000 / 255 = 3 ms; later frames are timed
                            // in run().
                            transitionTime = script.getShort() & 0xffff;
                            scriptPos += 4;
                            if (mode == 1) {
                                if (!charaChanged) {
                                    charaChanged = true;
                                    charaSlots[0][0] = 0;
                                    charaSlots[1][0] = 0;
                                }
                                switch (nextBgMode) {
                                    case 1:
                                        workBitmap.eraseColor(Color.BLACK);
                                        break;
                                    case 3:
                                        workBitmap.eraseColor(Color.WHITE);
                                        break;
                                    default:
                                        decodeBg();
                                        break;
                                }
                                if (transitionTime != 0 && (talkWait != 0L || skipMode == 0)) {
                                    mode = 9;
                                    transitionSteps = 255;
                                    transitionStep = 1;
                                    int delay = transitionTime / 255;
                                    overlayAlpha = 255;
                                    overlayPaint.setAlpha(overlayAlpha);
                                    screenAlpha = 254;
                                    screenPaint.setAlpha(screenAlpha);
                                    talkView.setVisibility(View.GONE);
                                    transitionStart = System.currentTimeMillis();
                                    handler.postDelayed(this, delay);
                                    return;
                                }
                                // With no fade, a background following a cut to black is revealed
                                // at once through revealPending.
                                if (!bgLoaded) {
                                    revealPending = true;
                                }
                                showBackground();
                            }
                            break;
                        case 5:
                            // Fade to black, with the same 255-step timing. At full-speed skip the
                            // screen is cleared at once and the next fade-in reveals directly.
                            transitionTime = script.getShort() & 0xffff;
                            scriptPos += 4;
                            if (mode == 1) {
                                if (!charaChanged) {
                                    charaChanged = true;
                                    charaSlots[0][0] = 0;
                                    charaSlots[1][0] = 0;
                                }
                                nextBgMode = 1;
                                bgMode = 1;
                                if (transitionTime != 0 && (talkWait != 0L || skipMode == 0)) {
                                    mode = 9;
                                    transitionSteps = 255;
                                    transitionStep = 1;
                                    int delay = transitionTime / 255;
                                    workBitmap.eraseColor(Color.BLACK);
                                    overlayAlpha = 255;
                                    overlayPaint.setAlpha(overlayAlpha);
                                    screenAlpha = 254;
                                    screenPaint.setAlpha(screenAlpha);
                                    talkView.setVisibility(View.GONE);
                                    transitionStart = System.currentTimeMillis();
                                    handler.postDelayed(this, delay);
                                    return;
                                }
                                clearToBlack();
                                bgLoaded = false;
                            }
                            break;
                        case 6:
                        case 8:
                            // Soft-edged wipe to the new background: the first operand is a
                            // percentage of 1280. 25 gives a 320-pixel edge and 320 + 1280 = 1600
                            // steps, one pixel each.
                            transitionWidth = (script.get() & 0xff) * 1280 / 100;
                            transitionTime = script.getShort() & 0xffff;
                            scriptPos += 5;
                            if (mode == 1) {
                                decodeBg();
                                if (talkWait != 0L || skipMode == 0) {
                                    mode = 9;
                                    wipePos = 0;
                                    transitionStep = 0;
                                    transitionSteps = transitionWidth + 1280;
                                    if (workBitmap == null) {
                                        workBitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
                                        workBitmap.eraseColor(Color.BLACK);
                                    }
                                    if (workBitmap != null) {
                                        overlayAlpha = 255;
                                        overlayPaint.setAlpha(overlayAlpha);
                                    }
                                    talkView.setVisibility(View.GONE);
                                    transitionStart = System.currentTimeMillis();
                                    handler.postDelayed(this, 0L);
                                    return;
                                }
                                showBackground();
                            }
                            break;
                        case 7:
                        case 9:
                            // The same wipe, but the work layer is black, so the scene wipes to
                            // black.
                            transitionWidth = (script.get() & 0xff) * 1280 / 100;
                            transitionTime = script.getShort() & 0xffff;
                            scriptPos += 5;
                            if (mode == 1) {
                                decodeBg();
                                if (talkWait != 0L || skipMode == 0) {
                                    mode = 9;
                                    wipePos = 0;
                                    transitionStep = 0;
                                    transitionSteps = transitionWidth + 1280;
                                    workBitmap.eraseColor(Color.BLACK);
                                    overlayAlpha = 255;
                                    overlayPaint.setAlpha(overlayAlpha);
                                    screenAlpha = 255;
                                    screenPaint.setAlpha(screenAlpha);
                                    talkView.setVisibility(View.GONE);
                                    transitionStart = System.currentTimeMillis();
                                    handler.postDelayed(this, 0L);
                                    return;
                                }
                                clearToBlack();
                            }
                            break;
                        case 10:
                        case 11:
                            // Vertical slide over transitionWidth pixels, 720 when 0. The current
                            // screen is copied into bgBitmap, so it can slide out while workBitmap
                            // slides in.
                            transitionWidth = script.getShort() & 0xffff;
                            transitionTime = script.getShort() & 0xffff;
                            scriptPos += 6;
                            if (mode == 1) {
                                decodeBg();
                                if (talkWait != 0L || skipMode == 0) {
                                    mode = 9;
                                    if (transitionWidth == 0) {
                                        transitionWidth = 720;
                                    }
                                    if (bgBitmap == null || !bgBitmap.isMutable() || bgBitmap == workBitmap) {
                                        bgBitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
                                    }
                                    new Canvas(bgBitmap).drawBitmap(screenBitmap, 0.0F, 0.0F, null);
                                    transitionStep = 0;
                                    transitionSteps = transitionWidth;
                                    talkView.setVisibility(View.GONE);
                                    transitionStart = System.currentTimeMillis();
                                    handler.postDelayed(this, 0L);
                                    System.gc();
                                    return;
                                }
                                showBackground();
                            }
                            break;
                        case 12:
                        case 13:
                            // Horizontal slide, with a default distance of 1280.
                            transitionWidth = script.getShort() & 0xffff;
                            transitionTime = script.getShort() & 0xffff;
                            scriptPos += 6;
                            if (mode == 1) {
                                decodeBg();
                                if (talkWait != 0L || skipMode == 0) {
                                    mode = 9;
                                    if (transitionWidth == 0) {
                                        transitionWidth = 1280;
                                    }
                                    if (bgBitmap == null || !bgBitmap.isMutable() || bgBitmap == workBitmap) {
                                        bgBitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
                                    }
                                    new Canvas(bgBitmap).drawBitmap(screenBitmap, 0.0F, 0.0F, null);
                                    transitionStep = 0;
                                    transitionSteps = transitionWidth;
                                    talkView.setVisibility(View.GONE);
                                    transitionStart = System.currentTimeMillis();
                                    handler.postDelayed(this, 0L);
                                    System.gc();
                                    return;
                                }
                                showBackground();
                            }
                            break;
                        default:
                            scriptPos++;
                            break;
                    }
                    break;
                case 4:
                    switch (script.get()) {
                        case 0:
                            // Commands 0, 1, 2, 3 and 5 of this group have no effect here and are
                            // skipped by their lengths.
                            scriptPos += 3;
                            break;
                        case 1:
                            scriptPos += 6;
                            break;
                        case 2:
                            scriptPos += 2;
                            break;
                        case 3:
                            scriptPos += 2;
                            break;
                        case 5:
                            scriptPos += 2;
                            break;
                        // Choice start. Sprite positions are recorded, and outside replay a save
                        // snapshot with an empty preview is taken, so saving while choices show
                        // resumes at this choice. During replay, the saved choice ends playback.
                        case 16:
                            // 選択肢の開始
                            savedChara[0] = 0;
                            savedChara[1] = 0;
                            savedChara[0] = charaSlots[0][0];
                            savedChara[1] = charaSlots[1][0];
                            if (mode == 20) {
                                if (loadPage == 0 && label == loadLabel) {
                                    choiceCount = 0;
                                    logMessage("AdvRun#playSnr", "MODE_LOADING end");
                                    return;
                                }
                            } else {
                                cachedSaveData = null;
                                shortTalkPreview[0] = 0;
                                cachedSaveData = makeSaveData();
                            }
                            logMessage("AdvRun#playSnr", "ch=" + charaSlots[0][0] + ":" + charaSlots[1][0]);
                            scriptPos += 2;
                            systemVars[0] = 0;
                            choiceCount = 0;
                            scriptPos--;
                            // Items already chosen on an earlier play get a different text colour.
                            // The lookup key is chapter, label and item index.
                            for (int i = 0; i < 7; i++) {
                                try {
                                    ProgressDbHelper.database = dbHelper.getReadableDatabase();
                                    selectedBefore = ProgressDbHelper.exists("selected", chapter, label, i);
                                } catch (Exception e) {
                                }
                                choiceTextViews[i].setTextColor(-9221342);
                                if (selectedBefore) {
                                    choiceTextViews[i].setTextColor(-35958);
                                }
                            }
                            break;
                        case 17: {
                            // 選択肢の項目
                            scriptPos += 2;
                            // Item layout: group, command, icon byte, zero-terminated text and a
                            // four-byte target label. readTalkText leaves the buffer just past the
                            // text, so getInt reads the label.
                            byte icon = script.get();
                            if (choiceIconBitmap != null) {
                                choiceIcons[choiceCount].setImageBitmap(choiceIconBitmap);
                            }
                            scriptPos++;
                            choiceStrings[choiceCount] = readTalkText(false);
                            scriptPos--;
                            choiceTextViews[choiceCount].setText(choiceStrings[choiceCount]);
                            if (mode == 1) {
                                choiceButtons[choiceCount].setVisibility(View.VISIBLE);
                            }
                            logMessage("AdvRun", "iSelLabels=" + choiceCount);
                            choiceHistory = choiceHistory + choiceStrings[choiceCount] + "\n";
                            choiceLabels[choiceCount] = script.getInt();
                            logMessage("advrun", "\u9078\u629e\u80a2 icon=" + (int) icon + ":label=" + choiceLabels[choiceCount]);
                            int alpha = 255;
                            // A target of 0 greys the icon and dims the button to alpha 192.
                            // Enabled items are counted in system variable 0.
                            if (choiceLabels[choiceCount] == 0) {
                                choiceIcons[choiceCount].setColorFilter(-2139062144, PorterDuff.Mode.MULTIPLY);
                                alpha = 192;
                            } else {
                                systemVars[0]++;
                                choiceIcons[choiceCount].clearColorFilter();
                            }
                            try {
                                choiceButtons[choiceCount].getBackground().mutate().setAlpha(alpha);
                            } catch (Exception e) {
                            }
                            scriptPos += 4;
                            choiceCount++;
                            break;
                        }
                        case 18:
                            // 選択肢の表示
                            scriptPos += 2;
                            // Shows the list and waits for a tap in mode 8. With auto-advance on,
                            // the keep-awake flag is dropped while waiting.
                            if (mode == 1) {
                                choiceLayer.setVisibility(View.VISIBLE);
                                talkView.setVisibility(View.GONE);
                                mode = 8;
                                if (skipMode != 0) {
                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    return;
                                }
                            }
                            return;
                        default:
                            scriptPos++;
                            break;
                    }
                    break;
                case 6: {
                    // Monologue and narration flags apply to one instruction only and are reset
                    // before each one in this group.
                    monologue = false;
                    narration = false;
                    byte cmd = script.get();
                    switch (cmd) {
                        case 0: {
                            // 話者の設定
                            byte who = script.get();
                            scriptPos += 3;
                            // Maps the speaker number to a display name. 90 joins the player's two
                            // names with a space, 91 adds a fixed suffix to the given name, 0 and
                            // 98 give no name, and unlisted numbers get a fixed placeholder.
                            switch (who) {
                                case 0:
                                    speakerName = "";
                                    narration = true;
                                    break;
                                case 1:
                                    speakerName = "\u6751\u4e3b \u62d3\u99ac";
                                    break;
                                case 2:
                                    speakerName = "\u590f\u76ee \u822a\u5e73";
                                    break;
                                case 3:
                                    speakerName = "\u51a8\u58eb\u672c \u7965\u543e";
                                    break;
                                case 4:
                                    speakerName = "\u6cb3\u539f \u5321\u7950";
                                    break;
                                case 5:
                                    speakerName = "\u897f\u689d \u9cf4\u6d77";
                                    break;
                                case 10:
                                    speakerName = "\u8cb7\u3044\u7269\u5ba2";
                                    break;
                                case 11:
                                    speakerName = "\u8cb7\u3044\u7269\u5ba2\uff11";
                                    break;
                                case 12:
                                    speakerName = "\u8cb7\u3044\u7269\u5ba2\uff12";
                                    break;
                                case 13:
                                    speakerName = "\u8cb7\u3044\u7269\u5ba2\uff13";
                                    break;
                                case 14:
                                    speakerName = "\u8cb7\u3044\u7269\u5ba2\uff14";
                                    break;
                                case 15:
                                    speakerName = "\u5e38\u9023\u5ba2";
                                    break;
                                case 16:
                                    speakerName = "\u5ba2";
                                    break;
                                case 17:
                                    speakerName = "\u9ed2\u732b";
                                    break;
                                case 18:
                                    speakerName = "\u306e\u3089\u732b";
                                    break;
                                case 19:
                                    speakerName = "\u306e\u3089\u732b\uff11";
                                    break;
                                case 20:
                                    speakerName = "\u306e\u3089\u732b\uff12";
                                    break;
                                case 21:
                                    speakerName = "\u5b50\u732b";
                                    break;
                                case 22:
                                    speakerName = "\u4e09\u6bdb\u732b";
                                    break;
                                case 23:
                                    speakerName = "\u82e5\u3044\u7537\uff11";
                                    break;
                                case 24:
                                    speakerName = "\u82e5\u3044\u7537\uff12";
                                    break;
                                case 25:
                                    speakerName = "\u602a\u3057\u3044\u7537";
                                    break;
                                case 26:
                                    speakerName = "\u7537";
                                    break;
                                case 27:
                                    speakerName = "\u30aa\u30fc\u30ca\u30fc";
                                    break;
                                case 28:
                                    speakerName = "\u30db\u30b9\u30c8\u305f\u3061";
                                    break;
                                case 29:
                                    speakerName = "\u30db\u30b9\u30c8\uff11";
                                    break;
                                case 30:
                                    speakerName = "\u30db\u30b9\u30c8\uff12";
                                    break;
                                case 31:
                                    speakerName = "\u30db\u30b9\u30c8\uff13";
                                    break;
                                case 32:
                                    speakerName = "\u30db\u30b9\u30c8\uff14";
                                    break;
                                case 33:
                                    speakerName = "\u30db\u30b9\u30c8\uff15";
                                    break;
                                case 34:
                                    speakerName = "\u30db\u30b9\u30c8\uff16";
                                    break;
                                case 35:
                                    speakerName = "\u5973\u306e\u5b50";
                                    break;
                                case 36:
                                    speakerName = "\u5973\u306e\u5b50\uff11";
                                    break;
                                case 37:
                                    speakerName = "\u5973\u306e\u5b50\uff12";
                                    break;
                                case 38:
                                    speakerName = "\u5973\u306e\u5b50\uff13";
                                    break;
                                case 39:
                                    speakerName = "\u5973\u306e\u5b50\uff14";
                                    break;
                                case 40:
                                    speakerName = "\u5973\u6027";
                                    break;
                                case 41:
                                    speakerName = "\u5e97\u54e1";
                                    break;
                                case 42:
                                    speakerName = "\u30b5\u30e9\u30ea\u30fc\u30de\u30f3";
                                    break;
                                case 43:
                                    speakerName = "\u732b\u30ab\u30d5\u30a7\u5e97\u54e1";
                                    break;
                                case 44:
                                    speakerName = "\u59eb\u3061\u3083\u3093";
                                    break;
                                case 45:
                                    speakerName = "\u96a3\u4eba";
                                    break;
                                case 46:
                                    speakerName = "\u65b0\u5a66";
                                    break;
                                case 47:
                                    speakerName = "\u65b0\u90ce";
                                    break;
                                case 48:
                                    speakerName = "\u62db\u5f85\u5ba2\u30fb\u7537";
                                    break;
                                case 49:
                                    speakerName = "\u62db\u5f85\u5ba2\u30fb\u5973";
                                    break;
                                case 50:
                                    speakerName = "\u8fd1\u6240\u306e\u4e3b\u5a66";
                                    break;
                                case 51:
                                    speakerName = "\u8b66\u5bdf\u5b98";
                                    break;
                                case 52:
                                    speakerName = "\u82e5\u3044\u8b66\u5bdf\u5b98";
                                    break;
                                case 53:
                                    speakerName = "\u72af\u4eba\u306e\u7537";
                                    break;
                                case 54:
                                    speakerName = "\u304a\u3070\u3042\u3055\u3093";
                                    break;
                                case 55:
                                    speakerName = "\u4ef2\u5c45";
                                    break;
                                case 56:
                                    speakerName = "\u6599\u4ead\u306e\u5ba2";
                                    break;
                                case 57:
                                    speakerName = "\u4f1a\u793e\u54e1\uff11";
                                    break;
                                case 58:
                                    speakerName = "\u4f1a\u793e\u54e1\uff12";
                                    break;
                                case 59:
                                    speakerName = "\u30a6\u30a7\u30a4\u30bf\u30fc";
                                    break;
                                case 60:
                                    speakerName = "\u6c99\u8036";
                                    break;
                                case 61:
                                    speakerName = "\u548c\u54c9";
                                    break;
                                case 62:
                                    speakerName = "\u901a\u884c\u4eba\u30fb\u5973";
                                    break;
                                case 63:
                                    speakerName = "\u53d7\u4ed8";
                                    break;
                                case 64:
                                    speakerName = "\u307f\u304b";
                                    break;
                                case 65:
                                    speakerName = "\u6bcd\u89aa";
                                    break;
                                case 66:
                                    speakerName = "\u30d1\u30f3\u5c4b";
                                    break;
                                case 67:
                                    speakerName = "\u822a\u5e73\u306e\u6bcd";
                                    break;
                                case 68:
                                    speakerName = "\u51a8\u58eb\u672c\u306e\u7236";
                                    break;
                                case 69:
                                    speakerName = "\u51a8\u58eb\u672c\u306e\u6bcd";
                                    break;
                                case 70:
                                    speakerName = "\u590f\u76ee\u822a\u5e73\u30fb\u30e1\u30fc\u30eb";
                                    break;
                                case 71:
                                    speakerName = "\u6cb3\u539f\u306e\u624b\u7d19";
                                    break;
                                case 90:
                                    speakerName = playerFamilyName + " " + playerGivenName;
                                    break;
                                case 91:
                                    speakerName = playerGivenName + "\u306e\u6bcd";
                                    break;
                                case 98:
                                    speakerName = "";
                                    break;
                                case 99:
                                    speakerName = "\uff1f\uff1f\uff1f";
                                    break;
                                default:
                                    speakerName = "\u672a\u8a2d\u5b9a\u306e\u540d\u524d";
                                    break;
                            }
                            Paint paint = new Paint();
                            paint.setTextSize(nameTextSize);
                            Rect rect = new Rect();
                            paint.getTextBounds(speakerName, 0, speakerName.length(), rect);
                            // Centres the name in a 315-pixel area that starts 185 pixels into the
                            // scene. A name 100 pixels wide starts at screenOffsetX + 185 + 107.
                            nameX = screenOffsetX + 185.0F + (315 - rect.right) / 2;
                            // Speakers 1–5 use their own talk frame with a face. Narration and
                            // other speakers use frame 0 and the player uses none. A missing frame
                            // image ends the handler early, skipping the ticker, log header and
                            // speaker update.
                            if (who > 0 && who <= 5) {
                                talkFrame[0] = who;
                                talkFrame[1] = 0;
                                faceShown = true;
                                textColor = -9221342;
                                talkFaceData = GameDataManager.readFile(String.format("stmtalkf%02d%02d.png",
                                        Integer.valueOf(talkFrame[0]), Integer.valueOf(talkFrame[1])));
                                if (talkFaceData == null) {
                                    break;
                                }
                            } else if (who == 0) {
                                faceShown = false;
                                textColor = -9221342;
                                if (monologue) {
                                    textColor = -9221342;
                                } else {
                                    talkFrame[0] = 0;
                                    talkFrame[1] = 0;
                                    talkFaceData = GameDataManager.readFile(String.format("stmtalkf%02d%02d.png",
                                            Integer.valueOf(talkFrame[0]), Integer.valueOf(talkFrame[1])));
                                    if (talkFaceData == null) {
                                        break;
                                    }
                                }
                            } else if (who == 90) {
                                faceShown = false;
                                textColor = -9221342;
                            } else {
                                talkFrame[0] = 0;
                                talkFrame[1] = 0;
                                faceShown = false;
                                textColor = -9221342;
                                talkFaceData = GameDataManager.readFile(String.format("stmtalkf%02d%02d.png",
                                        Integer.valueOf(talkFrame[0]), Integer.valueOf(talkFrame[1])));
                                if (talkFaceData == null) {
                                    break;
                                }
                            }
                            handler.postDelayed(talkTicker, 0L);
                            textPaint.setColor(textColor);
                            monologue = false;
                            if (who > 0 && who < 9) {
                                mainCharaSpeaking = 1;
                            } else {
                                mainCharaSpeaking = 0;
                            }
                            // A speaker change adds a blank log line, unless choices were just
                            // shown, and a bracketed name header for named speakers.
                            if (speaker != who) {
                                if (choiceCount > 0) {
                                    choiceCount = 0;
                                } else {
                                    scenarioLog.append("<br>\n");
                                }
                                speaker = who;
                                if (who != 0 && speaker != 98) {
                                    scenarioLog.append("\u3010" + speakerName + "\u3011<br>\n");
                                }
                            }
                            break;
                        }
                        case 1:
                        case 3: {
                            // 台詞
                            logMessage("advrun", "serifu,iMode=" + mode);
                            // Command 3 is a monologue. Command 1 is an ordinary line.
                            if (cmd == 3) {
                                faceShown = false;
                                monologue = true;
                                textColor = -9221342;
                                textPaint.setColor(textColor);
                            }
                            // Each talk is one page. Its read state is checked before the page is
                            // shown, so auto-advance can tell read pages from new ones.
                            page++;
                            cachedSaveData = null;
                            try {
                                ProgressDbHelper.database = dbHelper.getReadableDatabase();
                                passed = ProgressDbHelper.exists("passed", chapter, label, page);
                            } catch (Exception e) {
                            }
                            // Replay stops at the saved page with page and scriptPos pointing back
                            // at this talk instruction, so normal play shows it.
                            if (mode == 20 && label == loadLabel && page == loadPage) {
                                page--;
                                return;
                            }
                            scriptPos += 2;
                            // A background or sprite change made since the last page is shown
                            // before the text.
                            if (charaChanged || bgChanged) {
                                if (bgChanged) {
                                    decodeBg();
                                }
                                showBackground();
                            }
                            if (choiceCount > 0) {
                                choiceCount = 0;
                                if (speaker != 0 && speaker != 98) {
                                    scenarioLog.append("\u3010" + speakerName + "\u3011<br>\n");
                                }
                            }
                            readTalkText(true);
                            scriptPos--;
                            logMessage("playSnr", "sbTalk.len=" + talkBuffer.length());
                            layoutTalkText();
                            calcStopPos();
                            if (mode != 20) {
                                talkView.setVisibility(View.VISIBLE);
                                // With talkWait 0 the page appears at once up to its first pause
                                // and goes straight to the tap wait. The voice then plays only
                                // when auto-advance is off, or when it skips read pages and this
                                // page is new.
                                if (talkWait == 0L) {
                                    if ((talkDrawPos = lineStarts[currentLine + 1]) < stopPos && skipMode == 0) {
                                        while (talkDrawPos < stopPos) {
                                            talkDrawPos = lineStarts[currentLine + 2];
                                            currentLine++;
                                        }
                                    } else if (talkDrawPos < stopPos) {
                                        while (talkDrawPos < lineStarts[currentLine + 2]) {
                                            talkDrawPos = lineStarts[currentLine + 2];
                                            currentLine++;
                                        }
                                    } else {
                                        talkDrawPos = stopPos;
                                    }
                                    charTimer = 0;
                                    dirtyRect = new Rect(dirtyLeft, dirtyTop, dirtyRight, dirtyBottom);
                                    startWaitCursor();
                                    if (skipMode == 0 || skipMode == 1 && !passed) {
                                        playVoice();
                                    }
                                } else {
                                    // Otherwise typing starts from the first character in mode 2
                                    // and the ticker draws it.
                                    talkDrawPos = 0;
                                    mode = 2;
                                    playVoice();
                                }
                                if (talkTicker != null) {
                                    handler.postDelayed(talkTicker, 0L);
                                }
                                return;
                            }
                            break;
                        }
                        // Label instruction (6 bytes). It first records the page just left as
                        // read, then logs the new label and restarts page counting. During replay
                        // it stops, because loadSnr jumps from label to label itself.
                        case 2: {
                            // ラベル
                            try {
                                ProgressDbHelper.database = dbHelper.getReadableDatabase();
                                if (!(passed = ProgressDbHelper.exists("passed", chapter, label, page))) {
                                    ProgressDbHelper.insert("passed", chapter, label, page);
                                }
                            } catch (Exception e) {
                            }
                            if (mode == 20) {
                                logMessage("AdvRun", "label:mode=" + mode);
                                return;
                            }
                            label = script.getInt();
                            int[] log = new int[labelLog.length + 1];
                            System.arraycopy(labelLog, 0, log, 0, labelLog.length);
                            log[labelLog.length] = label;
                            labelLog = log;
                            logMessage("AdvRun.playSnr.label", "len=" + labelLog.length + ":label=" + label);
                            page = 0;
                            scriptPos += 6;
                            break;
                        }
                        default:
                            scriptPos++;
                            break;
                    }
                    break;
                }
                case 7:
                    switch (script.get()) {
                        case 0: {
                            // 変数の操作
                            int index = script.getShort() & 0xffff;
                            byte op = script.get();
                            byte valueType = script.get();
                            int value = script.getShort() & 0xffff;
                            scriptPos += 8;
                            if (mode == 1) {
                                if (valueType == 1) {
                                    if (value >= 256) {
                                        value -= 256;
                                        value = systemVars[value];
                                    } else {
                                        value = numVars[value];
                                    }
                                }
                                int[] vars = numVars;
                                pointIndex = 0;
                                // A target of 258, for example, is system variable 2 and sets
                                // pointIndex to 1.
                                if (index >= 256) {
                                    vars = systemVars;
                                    index &= 0xff;
                                    if (index > 0 && index <= 5) {
                                        pointIndex = index - 1;
                                    }
                                }
                                switch (op) {
                                    case 0:
                                        vars[index] = value;
                                        break;
                                    // Adding plays the raise animation in mode 11 with its sound
                                    // effect and returns, so run() can show the frames before the
                                    // script goes on.
                                    case 2: {
                                        vars[index] = value + vars[index];
                                        workBitmap.eraseColor(Color.TRANSPARENT);
                                        mode = 11;
                                        overlayAlpha = 255;
                                        overlayPaint.setAlpha(overlayAlpha);
                                        handler.postDelayed(this, 0L);
                                        if (seEnabled) {
                                            sePlaying = true;
                                            GameDataManager.playSe(String.format("se%03d.ogg", Integer.valueOf(statUpSe)));
                                        }
                                        return;
                                    }
                                    case 3:
                                        vars[index] -= value;
                                        break;
                                    default:
                                        break;
                                }
                                if (vars == numVars && index == 1) {
                                    logMessage("advrun", "iSvNumbVal[1]=" + vars[index]);
                                }
                            }
                            break;
                        }
                        case 2: {
                            // 条件分岐
                            int index = 0xffff & script.getShort();
                            byte op = script.get();
                            byte valueType = script.get();
                            int value = script.getShort() & 0xffff;
                            byte call = script.get();
                            int target = script.getInt();
                            scriptPos += 13;
                            if (mode != 1) {
                                loadCalc = target;
                                return;
                            }
                            if (valueType == 1) {
                                if (value >= 256) {
                                    value -= 256;
                                    value = systemVars[value];
                                } else {
                                    value = numVars[value];
                                }
                            }
                            int current;
                            if (index >= 256) {
                                current = systemVars[index & 0xff];
                            } else {
                                current = numVars[index];
                            }
                            // Comparisons 0–5 are ==, !=, <=, >=, < and >. Any other code counts
                            // as true.
                            int result = 1;
                            switch (op) {
                                case 0:
                                    result = current == value ? 1 : 0;
                                    break;
                                case 1:
                                    result = current != value ? 1 : 0;
                                    break;
                                case 2:
                                    result = current <= value ? 1 : 0;
                                    break;
                                case 3:
                                    result = current >= value ? 1 : 0;
                                    break;
                                case 4:
                                    result = current < value ? 1 : 0;
                                    break;
                                case 5:
                                    result = current > value ? 1 : 0;
                                    break;
                                default:
                                    break;
                            }
                            // A true condition jumps or calls. A false one logs 0, so replay knows
                            // it did not jump.
                            if (result != 0) {
                                jumpToLabel(target, call == 1);
                                break;
                            }
                            int[] log = new int[labelLog.length + 1];
                            System.arraycopy(labelLog, 0, log, 0, labelLog.length);
                            log[labelLog.length] = 0;
                            labelLog = log;
                            break;
                        }
                        default:
                            scriptPos++;
                            break;
                    }
                    break;
                case 29: {
                    // A bare text group: it shows one more page straight into the tap wait,
                    // without typing or voice.
                    scriptPos++;
                    page++;
                    readTalkText(true);
                    scriptPos--;
                    startWaitCursor();
                    return;
                }
                default:
                    // Unknown group bytes are skipped one byte at a time.
                    scriptPos++;
                    break;
            }
            script.position(scriptPos);
        }
    }

    final boolean playVoice() {
        boolean started = true;
        logMessage("AdvRun#playVoice", "st0:" + voiceEnabled + ":" + speaker + ":" + voiceId);
        // No voice plays for narration (0), the player (90) or speaker 98. Any of these stops the
        // current voice instead.
        if (voiceEnabled && voiceId != 0 && speaker != 0 && speaker != 90 && speaker != 98) {
            logMessage("AdvRun#playVoice", "st1:" + voiceId);
            voicePlaying = GameDataManager.playVoice(String.format("vc%08d.ogg", Integer.valueOf(voiceId)));
        } else {
            GameDataManager.stopVoice();
            started = false;
        }
        return started;
    }

    private void loadBg() {
        // Picks a file family by background number: 200–210 event pictures, 220–249 cut-ins, 250
        // and above endings, and everything else a normal background named by number and variant.
        bgLoaded = true;
        revealPending = false;
        String fileName;
        if (bgId[0] >= 200 && bgId[0] <= 210) {
            fileName = String.format("ev%02d%02d.jpg", Integer.valueOf(bgId[0] - 200), Integer.valueOf(bgId[1]));
            // Event pictures unlock a bonus numbered from the variant, offset by earlier
            // categories. For 203, this adds dressCounts[1] and dressCounts[2], plus the last
            // count when the last category label matches a fixed string.
            int eventNo = bgId[1];
            String lastCategory = GameDataManager.dressLabels[GameDataManager.dressLabels.length - 1];
            if (bgId[0] - 200 > 0 && lastCategory.equals("\u305d\u306e\u4ed6")) {
                eventNo += GameDataManager.dressCounts[GameDataManager.dressCounts.length - 1];
            }
            if (bgId[0] - 200 > 1) {
                for (int i = 2; i <= bgId[0] - 200; i++) {
                    eventNo += GameDataManager.dressCounts[i - 1];
                }
            }
            if (eventNo > 0) {
                GameDataManager.setBonusFlag(eventNo);
            }
            if (endingState == 1) {
                endingState = 2;
            }
        } else if (bgId[0] >= 220 && bgId[0] <= 249) {
            fileName = String.format("ct%02d%02d.jpg", Integer.valueOf(bgId[0] - 220), Integer.valueOf(bgId[1]));
        } else if (bgId[0] >= 250) {
            // An ending background also takes a save snapshot once and turns auto-advance off.
            // onPause restores the setting later.
            fileName = String.format("ed%d%02d.jpg", Integer.valueOf(bgId[0] - 250), Integer.valueOf(bgId[1]));
            endingState = 1;
            if (cachedSaveData == null) {
                cachedSaveData = buildSaveData();
                savedSkipMode = skipMode;
                skipMode = 0;
            }
        } else {
            fileName = String.format("bg%03d%d.jpg", Integer.valueOf(bgId[0]), Integer.valueOf(bgId[1]));
        }
        try {
            logMessage("loadBg", fileName);
            bgData = GameDataManager.readFile(fileName);
        } catch (Exception e) {
            bgData = null;
            errorMessage = "\u30a8\u30e9\u30fc:\n" + e.toString();
            showDialog(90000);
        }
        // With per-background autosave, page is raised by one only while the save image is built,
        // so the save points at the coming page. Ending backgrounds are not autosaved.
        if (bgAutoSaveMode == 0) {
            page++;
            if (bgId[0] < 250) {
                if (chapter == prologueChapter) {
                    GameDataManager.saveData(false, 100, buildSaveData());
                } else {
                    GameDataManager.saveData(false, 0, buildSaveData());
                }
            }
            page--;
        }
    }

    private void showBackground() {
        // Shows the work layer. A newly loaded background is copied onto the screen and its queued
        // mode becomes current. At full-speed skip any fade alpha is dropped at once.
        transitionType = 0;
        if (bgChanged) {
            bgChanged = false;
            screenCanvas.drawBitmap(workBitmap, 0.0F, 0.0F, null);
            bgMode = nextBgMode;
            nextBgMode = 0;
            if (talkWait == 0L && skipMode != 0) {
                revealPending = false;
                overlayAlpha = 0;
                overlayPaint.setAlpha(overlayAlpha);
                screenAlpha = 255;
                screenPaint.setAlpha(screenAlpha);
            }
        }
        bgView.setVisibility(View.VISIBLE);
        // After a cut to black, the new background is revealed by showing the overlay fully and
        // hiding the screen layer.
        if (revealPending) {
            overlayAlpha = 255;
            overlayPaint.setAlpha(overlayAlpha);
            screenAlpha = 0;
            screenPaint.setAlpha(screenAlpha);
        }
        if (charaChanged) {
            charaChanged = false;
        }
        bgView.invalidate();
        talkView.setVisibility(View.GONE);
    }

    private void clearToBlack() {
        // Clears the screen to black and marks the background as handled, so the next talk does
        // not redraw it.
        bgChanged = false;
        transitionType = 0;
        screenBitmap.eraseColor(Color.BLACK);
        bgMode = 1;
        nextBgMode = 0;
        if (charaChanged) {
            bgView.invalidate();
            charaChanged = false;
        }
    }

    private void decodeBg() {
        logMessage("AdvRun", "DecodeBg");
        // Builds the next frame in workBitmap: background first, then slot 0 and slot 1 sprites.
        // Nothing happens when no background bytes are loaded.
        if (bgData != null) {
            bgBitmap = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            // The background image is decoded fresh only for a normal background mode outside a
            // chapter end. Otherwise workBitmap is filled with the queued colour or redrawn from
            // bgData.
            if (mode != 12 && nextBgMode == 0) {
                bgBitmap = BitmapFactory.decodeByteArray(bgData, 0, bgData.length, options);
            } else {
                bgBitmap = workBitmap;
                switch (nextBgMode) {
                    case 1:
                        bgBitmap.eraseColor(Color.BLACK);
                        break;
                    case 3:
                        bgBitmap.eraseColor(Color.WHITE);
                        break;
                    default:
                        if (bgData != null) {
                            drawBackground(workCanvas);
                            break;
                        }
                        bgBitmap.eraseColor(Color.BLACK);
                        break;
                }
            }
            workCanvas.drawBitmap(bgBitmap, 0.0F, 0.0F, null);
            if (charaSlots[0][0] != 0 && charaData[0] != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(charaData[0], 0, charaData[0].length, options);
                workCanvas.drawBitmap(bitmap,
                        charaSlots[0][0] == 3 ? charaLeftX : (charaSlots[0][3] & 1) != 1 ? charaCenterX : charaCenterOddX,
                        0.0F, null);
                bitmap.recycle();
            }
            if (charaSlots[1][0] != 0 && charaData[1] != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(charaData[1], 0, charaData[1].length, options);
                workCanvas.drawBitmap(bitmap, charaRightX, 0.0F, null);
                bitmap.recycle();
            }
        }
    }

    // ショップへ移る前に音を止める
    final void releaseResources() {
        // Stops all three sound channels and marks the exit as intended, so onPause does not send
        // the task to the back.
        GameDataManager.stopBgm();
        GameDataManager.stopVoice();
        GameDataManager.stopSe();
        leaving = true;
    }

    final void returnToMain() {
        // The main screen is started with mode 2 on a cleared back stack, and this activity is
        // finished.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        leaving = true;
        Intent intent = new Intent(getApplicationContext(), main.class);
        intent.putExtra("mode", 2);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    // 背景と立ち絵を戻してオートセーブする
    private void restoreState() {
        // Puts back the background saved before an event or cut-in picture took over, and, while
        // choices show or a chapter ends, the recorded sprite positions. It then autosaves to slot
        // 100 in the prologue and slot 0 otherwise.
        nextBgMode = 0;
        bgMode = 0;
        if (bgId[0] < 220) {
            savedBg[0] = bgId[0];
            savedBg[1] = bgId[1];
        }
        if (savedBg[0] > 0) {
            bgId[0] = savedBg[0];
            bgId[1] = savedBg[1];
            savedBg[0] = 0;
            savedBg[1] = 0;
        }
        if (mode == 8 || mode == 12) {
            if (savedChara[0] != 0) {
                charaSlots[0][0] = savedChara[0];
            }
            if (savedChara[1] != 0) {
                charaSlots[1][0] = savedChara[1];
            }
        }
        if (chapter == prologueChapter) {
            GameDataManager.saveData(false, 100, buildSaveData());
        } else {
            GameDataManager.saveData(false, 0, buildSaveData());
        }
    }

    @Override
    public final void onProgressChanged(int result) {
        // A result of -2 shows the purchase failure message. Every result then returns to the main
        // screen.
        if (result == -2) {
            errorMessage = "\u8cfc\u5165\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f";
            showDialog(90000);
        }
        Intent intent = new Intent(getApplicationContext(), main.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back finishes the activity when the key is released. Returning false leaves the event
        // for normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
            leaving = true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the options screen. An OK result stops the sound and goes back to the
        // main screen with mode 2.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            GameDataManager.stopBgm();
            GameDataManager.stopVoice();
            GameDataManager.stopSe();
            leaving = true;
            Intent intent = new Intent(getApplicationContext(), main.class);
            intent.putExtra("mode", 2);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Player type 0 is the voice. If it still reports playing, a PlaybackWatcher is created
        // with the handler to follow it; otherwise the voice wait is ended now.
        switch (GameDataManager.getPlayerType(player)) {
            case 0:
                logMessage("advrun.onCompletion", "mp0");
                try {
                    if (player.isPlaying()) {
                        new PlaybackWatcher(player, handler, this);
                        break;
                    }
                    checkVoiceDone();
                    break;
                } catch (Exception e) {
                    checkVoiceDone();
                    logMessage("advrun.onCompletion", "error");
                    e.printStackTrace();
                    break;
                }
            // Player type 1 is the sound effect. When the script was waiting for it, the script
            // resumes, unless a voice wait will resume it instead.
            case 1: {
                GameDataManager.stopSe();
                sePlaying = false;
                if (mode == 13) {
                    mode = 1;
                    if (!voiceWaitPending) {
                        handler.postDelayed(this, 0L);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The instance byte buffers are cleared, because a new instance may follow one whose
        // static state is still set.
        bgBitmap = null;
        bgData = null;
        charaData[0] = null;
        charaData[1] = null;
        talkWindowData = null;
        talkWindowNData = null;
        extraImage1 = null;
        extraImage2 = null;
        extraImage3 = null;
        extraImage4 = null;
        // Auto-advance always starts off. The menu's auto-advance item restores the choice kept in
        // savedSkipChoice.
        savedSkipChoice = skipMode;
        skipMode = 0;
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        GameDataManager.init();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (skipMode != 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setCurrentActivity(this);
        GameDataManager.setCompletionListener(this);
        scenarioLog = new StringBuffer();
        try {
            // The replacement bytes come from the current player names. A save loaded before this
            // point changes which name is spliced into the text.
            familyNameBytes = playerFamilyName.getBytes("UTF-8");
        } catch (Exception e) {
            familyNameBytes = new byte[]{-27, -65, -105, -28, -71, -125, -27, -92, -102};
        }
        try {
            givenNameBytes = playerGivenName.getBytes("UTF-8");
            givenNameChanBytes = (playerGivenName + "\u3061\u3083\u3093").getBytes("UTF-8");
        } catch (Exception e) {
            givenNameBytes = new byte[]{-29, -127, -69, -29, -127, -82, -29, -127, -117};
        }
        Display defaultDisplay = windowManager.getDefaultDisplay();
        screenWidth = defaultDisplay.getWidth();
        screenHeight = defaultDisplay.getHeight();
        charaLeftX = -130;
        charaCenterX = 190;
        charaRightX = 510;
        charaCenterOddX = 190;
        talkSpacing = 50;
        lineHeight = 30;
        menuHeight = 80;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float scaledDensity = metrics.scaledDensity;
        // Log text size in sp: 26 scene pixels × scale ÷ scaledDensity. A scale of 1.5 on a
        // density of 3 gives 13.
        logTextSize = (int) (26.0F * scale / scaledDensity);
        halfLineHeight = lineHeight / 2;
        screenPaint = new Paint();
        screenPaint.setFilterBitmap(true);
        screenPaint.setAlpha(screenAlpha);
        overlayPaint = new Paint();
        overlayPaint.setFilterBitmap(true);
        overlayPaint.setAlpha(overlayAlpha);
        textPaint = new Paint();
        namePaint = new Paint();
        textPaint.setFilterBitmap(true);
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(1000.0F);
        Rect rect = new Rect();
        // Measures a glyph at size 1000, then scales the size so the glyph is lineHeight (30)
        // pixels tall. A 900-pixel glyph gives 30 × 1000 / 900 = 33.
        textPaint.getTextBounds("\u3042", 0, 1, rect);
        textPaint.setTextSize(lineHeight * 1000 / (rect.bottom - rect.top));
        namePaint.setAntiAlias(true);
        namePaint.setColor(Color.WHITE);
        // The name size is scaled the same way to a 27-pixel glyph.
        nameTextSize = 27000 / (rect.bottom - rect.top);
        namePaint.setTextSize(nameTextSize);
        // Centres the 1280-unit scene. A screen 2400 pixels wide at scale 1.5 is 1600 units, which
        // gives a 160-unit margin.
        screenOffsetX = (screenWidth / scale - 1280.0F) / 2.0F;
        talkBaseY = 420.0F;
        textX = screenOffsetX + 276.0F + 0.0F;
        textY = talkBaseY + lineHeight + 78.0F + 36.0F;
        talkWidth = 443;
        nameY = 503.0F;
        cursorX = screenOffsetX + 1100.0F;
        cursorY = talkBaseY + 180.0F;
        // Pixel bounds for the talk area and the scene. With the same 2400-pixel screen, sceneLeft
        // is 240 and sceneRight is 2160.
        talkTop = (int) (420.0F * scale);
        sceneBottom = (int) (760.0F * scale);
        sceneLeft = (int) ((screenWidth - 1280.0F * scale) / 2.0F);
        sceneRight = (int) ((screenWidth + 1280.0F * scale) / 2.0F);
        int choiceHeight = (int) (120.0F * scale);
        int choiceWidth = (int) (840.0F * scale);
        iconMarginLeft = (int) (iconMarginLeftBase * scale);
        iconMarginRight = (int) (iconMarginRightBase * scale);
        talkWindowData = GameDataManager.readFile("stmtalk.png");
        talkWindowNData = GameDataManager.readFile("stmtalkn.png");
        byte[] controlData = GameDataManager.readFile("stmcont.png");
        // All three window images are required. If one is missing, dialog 104001 is shown and no
        // views or bitmaps are built.
        if (talkWindowData != null && talkWindowNData != null && controlData != null) {
            controlBitmap = BitmapFactory.decodeByteArray(controlData, 0, controlData.length);
            sceneOffset = (int) (screenWidth - 1280.0F * scale) / 2;
            rootLayout = new FrameLayout(appContext);
            rootLayout.setBackgroundColor(Color.BLACK);
            bgView = new AdvOverlayView(this, appContext);
            talkView = new AdvTextView(this, this);
            touchLayer = new AdvTouchView(this, appContext);
            choiceLayer = new RelativeLayout(appContext);
            logView = new AdvScrollView(this, appContext);
            cursorView = new AdvCanvasView(this, appContext);
            skipLayer = new RelativeLayout(appContext);
            RelativeLayout layout = new RelativeLayout(appContext);
            byte[] iconData = GameDataManager.readFile("stmsl01.png");
            if (iconData != null) {
                choiceIconBitmap = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
            }
            choiceButtons = new RelativeLayout[7];
            choiceIcons = new ImageView[7];
            choiceTextViews = new TextView[7];
            RelativeLayout.LayoutParams[] buttonParams = new RelativeLayout.LayoutParams[7];
            RelativeLayout.LayoutParams[] iconParams = new RelativeLayout.LayoutParams[7];
            RelativeLayout.LayoutParams[] textParams = new RelativeLayout.LayoutParams[7];
            for (int i = 0; i < 7; i++) {
                // Each button is laid out below the view with the id before its own.
                int id = i + 2;
                choiceTextSize = 36.0F * scale / scaledDensity;
                choiceButtons[i] = new RelativeLayout(appContext);
                choiceButtons[i].setId(id);
                choiceIcons[i] = new ImageView(appContext);
                choiceIcons[i].setId(id + 7);
                choiceIcons[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
                choiceTextViews[i] = new TextView(appContext);
                choiceTextViews[i].setId(id + 14);
                choiceTextViews[i].setTextSize(choiceTextSize);
                buttonParams[i] = new RelativeLayout.LayoutParams(choiceWidth, choiceHeight);
                buttonParams[i].addRule(RelativeLayout.CENTER_HORIZONTAL);
                if (id != 1) {
                    buttonParams[i].addRule(RelativeLayout.BELOW, id - 1);
                }
                int iconWidth = 0;
                int iconHeight = 0;
                if (choiceIconBitmap != null) {
                    iconWidth = (int) (choiceIconBitmap.getWidth() * scale);
                    iconHeight = (int) (choiceIconBitmap.getHeight() * scale);
                }
                iconParams[i] = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
                iconParams[i].addRule(RelativeLayout.CENTER_VERTICAL);
                iconParams[i].setMargins(iconMarginLeft, 0, iconMarginRight, 0);
                textParams[i] = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                textParams[i].addRule(RelativeLayout.CENTER_IN_PARENT);
                // Each button carries its index in a SelectClickListener. choiceLayer gets its own
                // touch handler.
                choiceButtons[i].setOnClickListener(new SelectClickListener(this, i));
                choiceTextViews[i].setTextColor(-9221342);
                choiceTextViews[i].setGravity(Gravity.CENTER_VERTICAL);
                choiceButtons[i].setBackgroundResource(R.drawable.res_btn_image);
                choiceButtons[i].setVisibility(View.GONE);
                choiceButtons[i].addView(choiceIcons[i], iconParams[i]);
                choiceButtons[i].addView(choiceTextViews[i], textParams[i]);
                layout.addView(choiceButtons[i], buttonParams[i]);
            }
            choiceLayer.setOnTouchListener(new AdvTouchListener(this));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            choiceLayer.addView(layout, params);
            byte[][] buttonData = new byte[skipButtonImageCount][];
            // Both skip-button images must load. A missing one shows dialog 104001 and returns
            // before the content view is set.
            for (int i = 0; i < skipButtonImageCount; i++) {
                buttonData[i] = GameDataManager.readFile(skipButtonImages[i]);
                if (buttonData[i] == null) {
                    showDialog(104001);
                    return;
                }
                skipButtonBitmaps[i] = BitmapFactory.decodeByteArray(buttonData[i], 0, buttonData[i].length);
                buttonData[i] = null;
            }
            int buttonWidth = (int) (skipButtonBitmaps[0].getWidth() * scale);
            int buttonHeightPx = (int) (skipButtonBitmaps[0].getHeight() * scale);
            // The skip button is placed 10 pixels in from the right edge.
            skipButtonX = screenWidth - buttonWidth - 10;
            skipButtonY = buttonHeightPx + 10;
            RelativeLayout.LayoutParams skipParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeightPx);
            skipLayer.setGravity(Gravity.RIGHT);
            skipParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            skipLayer.setOnTouchListener(new ButtonTouchListener(this));
            skipButton = new ImageView(appContext);
            skipButton.setImageBitmap(skipButtonBitmaps[0]);
            skipButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
            skipLayer.addView(skipButton, skipParams);
            talkView.setVisibility(View.GONE);
            choiceLayer.setVisibility(View.GONE);
            logView.setVisibility(View.GONE);
            cursorView.setVisibility(View.GONE);
            // The order of addView is the drawing order: background, text, cursor, touch layer,
            // log, choices, and the skip button on top.
            rootLayout.addView(bgView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rootLayout.addView(talkView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rootLayout.addView(cursorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rootLayout.addView(touchLayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rootLayout.addView(logView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rootLayout.addView(choiceLayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rootLayout.addView(skipLayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            try {
                // The shared bitmaps may survive from an earlier instance. Both are painted opaque
                // black here before any drawing.
                ensureBuffers();
                workCanvas = new Canvas(workBitmap);
                workCanvas.drawARGB(255, 0, 0, 0);
                screenCanvas = new Canvas(screenBitmap);
                screenCanvas.drawARGB(255, 0, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The database is set up on another thread. Read-state lookups that fail before it is
            // ready are swallowed.
            new Thread(new DbInitRunnable(this)).start();
            setContentView(rootLayout);
            // Mode 12 is kept so the first run() loads the next chapter. Anything else becomes a
            // load replay of the restored state.
            if (mode != 12) {
                mode = 20;
            }
            handler.postDelayed(this, 300L);
            return;
        }
        showDialog(104001);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Dialogs the base class knows take precedence. The ids below are only built when it
        // returns null.
        Dialog parentDialog = super.onCreateDialog(id);
        if (parentDialog != null) {
            dialog = parentDialog;
        } else {
            String title;
            String message;
            switch (id) {
                case 104001:
                    // Shown when required interface images are missing.
                    return new AdvImageErrorDialog(this,
                            "\u753b\u50cf\u304c\u8aad\u307f\u8fbc\u3081\u307e\u305b\u3093\u3002\n\u30aa\u30d7\u30b7\u30e7\u30f3\u753b\u9762\u3088\u308a\u300c\u30d5\u30a1\u30a4\u30eb\u7ba1\u7406\u21d2\u30b2\u30fc\u30e0\u30c7\u30fc\u30bf\u306e\u66f4\u65b0\u300d\u3092\u884c\u306a\u3063\u3066\u4e0b\u3055\u3044\u3002",
                            "OK").show(this, false);
                // Missing script file (set in loadSnr). errorDetail holds the file name.
                case 104002:
                    title = "NotFound";
                    message = errorDetail + "\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3002";
                    break;
                case 104003:
                    title = "NotRead";
                    message = errorDetail + "\u304c\u8aad\u307f\u8fbc\u3081\u307e\u305b\u3093\u3002";
                    break;
                // Any other load failure. errorDetail holds the exception text.
                case 104004:
                    title = "UnknownError";
                    message = errorDetail;
                    break;
                case 104005:
                    // 104005, 104006 and 104007 use their own dialog classes and return right
                    // away. 104006 is shown when an episode has not been downloaded.
                    return new AdvGoToShopDialog(this, "\u300c\u30b7\u30e7\u30c3\u30d7\u300d\u306b\u79fb\u52d5\u3057\u307e\u3059\u3002",
                            "OK").show(this, false);
                case 104006:
                    return new AdvDownloadRequiredDialog(this,
                            "\u30b2\u30fc\u30e0\u3092\u9032\u3081\u308b\u306b\u306f\u30b2\u30fc\u30e0\u30c7\u30fc\u30bf\u306e\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u304c\u5fc5\u8981\u3068\u306a\u308a\u307e\u3059\u3002\n\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u306f\u300c\u30aa\u30d7\u30b7\u30e7\u30f3\uff1e\u30d5\u30a1\u30a4\u30eb\u7ba1\u7406\uff1e\u66f4\u65b0\u30c1\u30a7\u30c3\u30af\u300d\u3088\u308a\u884c\u3048\u307e\u3059\u3002",
                            "OK").show(this, false);
                case 104007:
                    return new AdvSaveConfirmDialog(this,
                            "\u30bb\u30fc\u30d6\u30c7\u30fc\u30bf\u3092\u4f5c\u6210\u3057\u307e\u3059\u3001\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f",
                            "\u306f\u3044", "\u3044\u3044\u3048").show(this, false);
                // Shown when a manual save fails or throws.
                case 104008:
                    message = "\u4fdd\u5b58\u5931\u6557";
                    title = null;
                    break;
                case 104009:
                    message = "\u30b3\u30ec\u30af\u30b7\u30e7\u30f3\u3067\u304d\u307e\u305b\u3093";
                    title = null;
                    break;
                case 104010: {
                    // デバッグ情報
                    String bgFile = bgId[0] >= 200 && bgId[0] <= 210
                            ? String.format("ev%02d%02d.jpg", Integer.valueOf(bgId[0] - 200), Integer.valueOf(bgId[1]))
                            : bgId[0] >= 220 && bgId[0] <= 249
                            ? String.format("ct%02d%02d.jpg", Integer.valueOf(bgId[0] - 220), Integer.valueOf(bgId[1]))
                            : bgId[0] >= 250
                            ? String.format("ed%d%02d.jpg", Integer.valueOf(bgId[0] - 250), Integer.valueOf(bgId[1]))
                            : String.format("bg%03d%d.jpg", Integer.valueOf(bgId[0]), Integer.valueOf(bgId[1]));
                    message = "\u30e9\u30d9\u30eb\u3000\u3000\u3000\uff1a" + label
                            + "\n\u30da\u30fc\u30b8\u3000\u3000\u3000\uff1a" + page
                            + "\n\u97f3\u58f0\u756a\u53f7\u3000\u3000\uff1a"
                            + String.format("vc%08d.ogg", Integer.valueOf(voiceId))
                            + "\n\u80cc\u666f\u756a\u53f7\u3000\u3000\uff1a" + String.format(bgFile)
                            + "\n\u7acb\u3061\u7d75\uff11\u756a\u53f7\uff1a" + String.format("ch%02d%02d%02d.png",
                            Integer.valueOf(charaSlots[0][1]), Integer.valueOf(charaSlots[0][2]), Integer.valueOf(charaSlots[0][3]))
                            + "\n\u7acb\u3061\u7d75\uff12\u756a\u53f7\uff1a" + String.format("ch%02d%02d%02d.png",
                            Integer.valueOf(charaSlots[1][1]), Integer.valueOf(charaSlots[1][2]), Integer.valueOf(charaSlots[1][3])) + "\n";
                    title = null;
                    break;
                }
                // Shown by readTalkText when a talk has more lines than debug mode allows.
                case 104011:
                    message = "\uff14\u884c\u306e\u53f0\u8a5e\u304c\u3042\u308a\u307e\u3059\u3002\nadv" + chapter
                            + "\uff1a\u30e9\u30d9\u30eb " + label + "\uff1a" + page + "\u500b\u76ee\u306e\u53f0\u8a5e";
                    title = null;
                    break;
                default:
                    return dialog;
            }
            // Message-only dialogs share one builder, with an OK button and no cancel.
            dialog = new AdvMessageDialog(this).show(this, title, message, "OK", null, false);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The debug item appears only with debug logging. The save item is hidden in the prologue
        // chapter.
        if (OHActivity.debugLogging) {
            menu.add(0, menuIdDebug, 0, "debug");
        }
        if (chapter != prologueChapter) {
            menu.add(0, menuIdSave, 0, menuTitles[2]);
        }
        menu.add(0, menuIdLog, 0, menuTitles[1]);
        menu.add(0, menuIdAuto, 0, menuTitles[0]);
        menu.add(0, menuIdOption, 0, menuTitles[3]);
        menu.add(0, menuIdClose, 0, menuTitles[4]);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Pending runs of the script, text view and log view are cancelled first, so none of them
        // touches the views released below.
        handler.removeCallbacks(this);
        handler.removeCallbacks(talkView);
        handler.removeCallbacks(logView);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        workCanvas = null;
        screenCanvas = null;
        for (int i = 0; i < 7; i++) {
            if (choiceIcons != null && choiceIcons[i] != null) {
                choiceIcons[i].setImageDrawable(null);
                choiceIcons[i] = null;
            }
        }
        choiceIcons = null;
        // onCreate stops before building the views when a UI image is missing.
        if (skipButton != null) {
            skipButton.setImageDrawable(null);
        }
        skipButton = null;
        choiceIconBitmap = null;
        // The shared static bitmaps are dropped here, so the next instance allocates new ones.
        workBitmap = null;
        screenBitmap = null;
        bgBitmap = null;
        controlBitmap = null;
        skipButtonBitmaps = null;
        bgData = null;
        charaData[1] = null;
        charaData[0] = null;
        talkWindowNData = null;
        extraImage1 = null;
        extraImage2 = null;
        extraImage3 = null;
        extraImage4 = null;
        bgView = null;
        talkView = null;
        talkTicker = null;
        pendingTask = null;
        GameDataManager.setCompletionListener(null);
        // Views exist only when onCreate got past its image checks.
        if (rootLayout != null) {
            touchLayer.setOnLongClickListener(null);
            touchLayer.setOnTouchListener(null);
            rootLayout.removeAllViews();
        }
        rootLayout = null;
        touchLayer = null;
        logView = null;
        logTextView = null;
        cursorView = null;
        choiceLayer = null;
        skipLayer = null;
        charaData = null;
        talkTicker = null;
        talkDrawPos = 0;
        super.onDestroy();
        // Ending state is reset, so the next run starts without ending handling.
        if (endingState > 0) {
            endingState = 0;
        }
        logMessage("AdvRun", "onDestroy");
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        logMessage("advrun.onError", "what=" + what + ":ext=" + extra);
        // Returning false leaves error handling to the player's default behaviour.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences.Editor editor = prefs.edit();
        switch (item.getItemId()) {
            // Auto-advance: it restores the last chosen mode, or all pages when none was chosen,
            // keeps the screen on and stores the mode as "talkskip".
            case menuIdAuto: {
                // 自動送り
                if (savedSkipChoice == 0) {
                    skipMode = 2;
                } else {
                    skipMode = savedSkipChoice;
                }
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                editor.putInt("talkskip", skipMode);
                editor.commit();
                if (mode != 8) {
                    if (talkDrawPos < pageText.length()) {
                        cursorView.clearAnimation();
                        cursorView.setVisibility(View.GONE);
                        // Mid-page on a talk longer than one page, the next pause is computed as
                        // if one line further on, and typing resumes in mode 2 instead of running
                        // the script.
                        if (endPos != 0 && endPos > stopPos) {
                            currentLine++;
                            calcStopPos();
                            currentLine--;
                            if (talkWait == 0L && (talkDrawPos = lineStarts[currentLine + 1]) < stopPos && skipMode == 0) {
                                while (talkDrawPos < stopPos) {
                                    talkDrawPos = lineStarts[currentLine + 2];
                                    currentLine++;
                                }
                            }
                            mode = 2;
                            dirtyRect = new Rect(dirtyLeft, dirtyTop, dirtyRight, dirtyBottom);
                            if (talkTicker != null) {
                                handler.postDelayed(talkTicker, 0L);
                            }
                            return true;
                        }
                    }
                    mode = 1;
                }
                handler.postDelayed(this, 0L);
                break;
            }
            case menuIdLog: {
                // シナリオ履歴
                for (int pos = scenarioLog.indexOf("\n"); 1 < scenarioLog.length() - pos; pos++, pos = scenarioLog.indexOf("\n",
                        pos)) {
                }
                // Opens the log as HTML over everything. Mode 4 remembers that choices were
                // showing and mode 3 that talk was, so closing it returns to the right view.
                talkView.setVisibility(View.GONE);
                cursorView.setVisibility(View.GONE);
                choiceLayer.setVisibility(View.GONE);
                logView.setVisibility(View.VISIBLE);
                logTextView.setText(Html.fromHtml(scenarioLog.toString()));
                if (mode == 8) {
                    mode = 4;
                    break;
                }
                mode = 3;
                break;
            }
            case menuIdSave: {
                // 新規セーブ
                saveToSdcard = prefs.getBoolean("sdcard", true);
                saveNumber = prefs.getInt("savenum", 0) + 1;
                if (saveNumber >= 100) {
                    saveNumber = 1;
                }
                SaveSlotInfo[] slots = GameDataManager.listSaveData();
                for (int i = 0; i < slots.length; i++) {
                    if (slots[i].slot == saveNumber) {
                        saveNumber++;
                        i = -1;
                    }
                }
                editor.putInt("savenum", saveNumber);
                editor.putBoolean("sdcard", saveToSdcard);
                editor.commit();
                try {
                    int slot = saveNumber;
                    byte[] data = buildSaveData();
                    if (!GameDataManager.saveData(saveToSdcard, slot, data)) {
                        showDialog(104008);
                        break;
                    }
                } catch (Exception e) {
                    showDialog(104008);
                    break;
                }
                Toast.makeText(getApplicationContext(), "\u4fdd\u5b58\u3057\u307e\u3057\u305f", 500).show();
                break;
            }
            case menuIdOption:
                // オプション
                leaving = true;
                // Leaving for options keeps the sound running, because switchingToOption stops
                // onPause from ending the activity. onActivityResult handles the return.
                Option.activityRef = new WeakReference<>(this);
                switchingToOption = true;
                startActivityForResult(new Intent(getApplicationContext(), Option.class), 1);
                break;
            case 5: {
                GameDataManager.unlock(-1, null);
                break;
            }
            case menuIdDebug:
                removeDialog(104010);
                showDialog(104010);
                break;
            case 7: {
                // Deletes every save slot that is not external, then ends the process.
                SaveSlotInfo[] slots = GameDataManager.listSaveData();
                for (int i = 0; i < slots.length; i++) {
                    if (!slots[i].external) {
                        GameDataManager.deleteSaveData(false, slots[i].slot);
                    }
                }
                System.exit(-1);
                break;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Script posts stop first. The current page is then recorded as read, and the database is
        // closed.
        handler.removeCallbacks(this);
        try {
            ProgressDbHelper.database = dbHelper.getReadableDatabase();
            if (!(passed = ProgressDbHelper.exists("passed", chapter, label, page))) {
                ProgressDbHelper.insert("passed", chapter, label, page);
            }
        } catch (Exception e) {
        }
        try {
            dbHelper.close();
        } catch (Exception e) {
        }
        // Autosaves unless an ending background is up or the chapter has just ended. The prologue
        // saves to slot 100; other chapters go through restoreState.
        if (bgId[0] < 250 && mode != 12) {
            if (chapter == prologueChapter) {
                GameDataManager.saveData(false, 100, buildSaveData());
            } else {
                restoreState();
            }
        }
        super.onPause();
        // Any pause that is not a switch to options stops the sound and ends the activity. A pause
        // this activity did not start also sends the task to the back.
        if (!switchingToOption) {
            if (mode != 40) {
                mode = 0;
            }
            GameDataManager.stopBgm();
            GameDataManager.stopVoice();
            GameDataManager.stopSe();
            if (!leaving) {
                moveTaskToBack(true);
            }
            if (!isFinishing()) {
                finish();
            }
        }
        // Puts back the auto-advance setting that the ending background turned off.
        if (endingState > 0) {
            skipMode = savedSkipMode;
        }
        switchingToOption = false;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        // Recent Android (API 35 here) opens a closed options panel again only after its menu is
        // invalidated.
        invalidateOptionsMenu();
        super.onOptionsMenuClosed(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;
        // The options menu is only shown when this returns the prepared result. In most modes the
        // key acts like a tap instead: it pauses auto-advance and calls proceed().
        boolean prepared = super.onPrepareOptionsMenu(menu);
        if (mode != 11) {
            if (endingState > 0) {
                if (endingState == 2 && mode == 10) {
                    handler.postDelayed(this, 0L);
                }
            } else {
                if (skipMode == 2 || skipMode == 1) {
                    savedSkipChoice = skipMode;
                    skipMode = 0;
                }
                if (mode != 1 && !proceed()) {
                    switch (mode) {
                        // Closing the log returns to the talk or the choices and opens no menu.
                        case 3:
                        case 30: {
                            talkView.setVisibility(View.VISIBLE);
                            logView.setVisibility(View.GONE);
                            startWaitCursor();
                            handler.postDelayed(talkView, 0L);
                            return result;
                        }
                        case 4:
                        case 31:
                            choiceLayer.setVisibility(View.VISIBLE);
                            logView.setVisibility(View.GONE);
                            mode = 8;
                            return result;
                        case 5: {
                            talkView.setVisibility(View.VISIBLE);
                            logView.setVisibility(View.GONE);
                            startWaitCursor();
                            handler.postDelayed(talkView, 0L);
                            break;
                        }
                        case 6: {
                            choiceLayer.setVisibility(View.VISIBLE);
                            logView.setVisibility(View.GONE);
                            mode = 8;
                            handler.postDelayed(talkView, 0L);
                            break;
                        }
                        default:
                            break;
                    }
                    // The auto-advance item shows which mode it will restore: read pages only, or
                    // all pages.
                    MenuItem item = menu.findItem(menuIdAuto);
                    switch (savedSkipChoice) {
                        case 1: {
                            item.setTitle(menuTitles[0] + "(\u65e2\u8aad)");
                            item.setVisible(true);
                            break;
                        }
                        default: {
                            item.setTitle(menuTitles[0] + "(\u5168\u3066)");
                            item.setVisible(true);
                            break;
                        }
                    }
                    result = prepared;
                }
            }
        }
        return result;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Coming back after leaving from outside the activity returns to the main screen. A return
        // from an intended departure resumes typing if it was waiting.
        if (!leaving) {
            returnToMain();
        }
        if (mode == 7 && talkTicker != null) {
            handler.postDelayed(talkTicker, 0L);
        }
        leaving = false;
        setCurrentActivity(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        logMessage("advrun", "onStart");
    }

    @Override
    public void run() {
        // Drops any other pending run, so two posts never step the script twice.
        handler.removeCallbacks(this);
        // Loads or reloads the script: after creation in replay mode, or when a chapter end has
        // switched to the next chapter.
        if (mode == 20 || mode == 12) {
            loadSnr();
        }
        switch (mode) {
            case 9: {
                // 画面切り替え効果
                int due = 0;
                // Catches up on late frames. With 1000 ms over 255 steps, step k is due at 1000 ×
                // k / 255 ms, so after 40 ms the step moves to 11 (due at 43 ms). That frame is
                // drawn, and the rest of the wait is posted.
                do {
                    transitionStep++;
                    if (transitionStep >= transitionSteps) {
                        // At the last step the work layer is copied onto the screen, the queued
                        // background mode is applied, the overlay is hidden and the script
                        // continues.
                        screenCanvas.drawBitmap(workBitmap, 0.0F, 0.0F, null);
                        bgMode = nextBgMode;
                        nextBgMode = 0;
                        screenAlpha = 255;
                        screenPaint.setAlpha(screenAlpha);
                        overlayAlpha = 0;
                        overlayPaint.setAlpha(overlayAlpha);
                        if (charaChanged) {
                            charaChanged = false;
                        }
                        mode = 1;
                        transitionType = 0;
                        break;
                    }
                    due = transitionTime * transitionStep / transitionSteps;
                } while (due <= (int) (System.currentTimeMillis() - this.transitionStart));
                switch (transitionType) {
                    case 4:
                    case 5:
                        // Fades lower the screen alpha by one per step. At step 100 the alpha is
                        // 155.
                        screenAlpha = 255 - transitionStep;
                        screenPaint.setAlpha(screenAlpha);
                        break;
                    case 6:
                    case 7:
                        // Once the wipe has moved past its edge width, the columns behind the edge
                        // are set to 0 (fully transparent). The next transitionWidth columns are
                        // then given alpha (x × 254 / width) + 1, which runs from 1 to 254 across
                        // the edge.
                        if (transitionStep > transitionWidth) {
                            int cleared = transitionStep - transitionWidth - wipePos;
                            int[] pixels = new int[cleared * 720];
                            screenBitmap.setPixels(pixels, 0, cleared, wipePos, 0, cleared, 720);
                            wipePos = transitionStep - transitionWidth;
                            if (transitionWidth > 0) {
                                if (wipePos + transitionWidth <= 1280) {
                                    int[] edge = new int[transitionWidth * 720];
                                    screenBitmap.getPixels(edge, 0, transitionWidth, wipePos, 0, transitionWidth, 720);
                                    int total = transitionWidth * 720;
                                    for (int x = 0; x < transitionWidth; x++) {
                                        int alpha = x * 254 / transitionWidth + 1 << 24;
                                        for (int y = 0; y < total; y += transitionWidth) {
                                            edge[x + y] = edge[x + y] & 0xffffff | alpha;
                                        }
                                    }
                                    screenBitmap.setPixels(edge, 0, transitionWidth, wipePos, 0, transitionWidth, 720);
                                    break;
                                }
                                // Near the right border only the remaining 1280 - wipePos columns
                                // are ramped, still scaled by the full edge width.
                                int rest = 1280 - wipePos;
                                int[] edge = new int[rest * 720];
                                screenBitmap.getPixels(edge, 0, rest, wipePos, 0, rest, 720);
                                int total = rest * 720;
                                for (int x = 0; x < rest; x++) {
                                    int alpha = x * 254 / transitionWidth + 1 << 24;
                                    for (int y = 0; y < total; y += rest) {
                                        edge[x + y] = edge[x + y] & 0xffffff | alpha;
                                    }
                                }
                                screenBitmap.setPixels(edge, 0, rest, wipePos, 0, rest, 720);
                            }
                            break;
                        }
                        // While the edge is still entering, only its first transitionStep columns
                        // are ramped. With width 320 at step 160, alpha runs from 128 to 254.
                        if (transitionWidth > 0) {
                            int offset = transitionWidth - transitionStep;
                            int[] pixels = new int[transitionStep * 720];
                            screenBitmap.getPixels(pixels, 0, transitionStep, wipePos, 0, transitionStep, 720);
                            int total = transitionStep * 720;
                            for (int x = 0; x < transitionStep; x++) {
                                int alpha = (x + offset) * 254 / transitionWidth + 1 << 24;
                                for (int y = 0; y < total; y += transitionStep) {
                                    pixels[x + y] = pixels[x + y] & 0xffffff | alpha;
                                }
                            }
                            screenBitmap.setPixels(pixels, 0, transitionStep, wipePos, 0, transitionStep, 720);
                        }
                        break;
                    case 8:
                    case 9:
                        // The same wipe mirrored, so it runs from the right border leftwards.
                        if (transitionStep > transitionWidth) {
                            int cleared = transitionStep - transitionWidth - wipePos;
                            int[] pixels = new int[cleared * 720];
                            screenBitmap.setPixels(pixels, 0, cleared, 1280 - cleared - wipePos, 0, cleared, 720);
                            wipePos = transitionStep - transitionWidth;
                            if (transitionWidth > 0) {
                                if (wipePos + transitionWidth <= 1280) {
                                    int[] edge = new int[transitionWidth * 720];
                                    screenBitmap.getPixels(edge, 0, transitionWidth, 1280 - transitionWidth - wipePos, 0,
                                            transitionWidth, 720);
                                    int total = transitionWidth * 720;
                                    for (int x = 0; x < transitionWidth; x++) {
                                        int alpha = x * 254 / transitionWidth + 1 << 24;
                                        for (int y = 0; y < total; y += transitionWidth) {
                                            edge[transitionWidth - 1 - x + y] = edge[transitionWidth - 1 - x + y] & 0xffffff | alpha;
                                        }
                                    }
                                    screenBitmap.setPixels(edge, 0, transitionWidth, 1280 - transitionWidth - wipePos, 0,
                                            transitionWidth, 720);
                                    break;
                                }
                                int rest = 1280 - wipePos;
                                int[] edge = new int[rest * 720];
                                screenBitmap.getPixels(edge, 0, rest, 1280 - rest - wipePos, 0, rest, 720);
                                int total = rest * 720;
                                for (int x = 0; x < rest; x++) {
                                    int alpha = x * 254 / transitionWidth + 1 << 24;
                                    for (int y = 0; y < total; y += rest) {
                                        edge[rest - 1 - x + y] = edge[rest - 1 - x + y] & 0xffffff | alpha;
                                    }
                                }
                                screenBitmap.setPixels(edge, 0, rest, 1280 - rest - wipePos, 0, rest, 720);
                            }
                            break;
                        }
                        if (transitionWidth > 0) {
                            int offset = transitionWidth - transitionStep;
                            int[] pixels = new int[transitionStep * 720];
                            screenBitmap.getPixels(pixels, 0, transitionStep, 1280 - transitionStep - wipePos, 0,
                                    transitionStep, 720);
                            int total = transitionStep * 720;
                            for (int x = 0; x < transitionStep; x++) {
                                int alpha = (x + offset) * 254 / transitionWidth + 1 << 24;
                                for (int y = 0; y < total; y += transitionStep) {
                                    pixels[transitionStep - 1 - x + y] = pixels[transitionStep - 1 - x + y] & 0xffffff | alpha;
                                }
                            }
                            screenBitmap.setPixels(pixels, 0, transitionStep, 1280 - transitionStep - wipePos, 0,
                                    transitionStep, 720);
                        }
                        break;
                    case 10:
                        // Slides draw the old screen copy and the new frame offset by the step.
                        // With a 720 distance at step 360, the old frame sits at y 360 and the new
                        // one at y -360.
                        screenCanvas.drawBitmap(bgBitmap, 0.0F, transitionStep, null);
                        screenCanvas.drawBitmap(workBitmap, 0.0F, transitionStep - transitionWidth, null);
                        break;
                    case 11:
                        screenCanvas.drawBitmap(bgBitmap, 0.0F, -transitionStep, null);
                        screenCanvas.drawBitmap(workBitmap, 0.0F, transitionWidth - transitionStep, null);
                        break;
                    case 12:
                        screenCanvas.drawBitmap(bgBitmap, transitionStep, 0.0F, null);
                        screenCanvas.drawBitmap(workBitmap, transitionStep - transitionWidth, 0.0F, null);
                        break;
                    case 13:
                        screenCanvas.drawBitmap(bgBitmap, -transitionStep, 0.0F, null);
                        screenCanvas.drawBitmap(workBitmap, transitionWidth - transitionStep, 0.0F, null);
                        break;
                    default:
                        break;
                }
                bgView.invalidate();
                // While the effect is still running, the next frame is posted for the time left
                // until its due moment, or at once if that time has passed.
                if (mode != 1) {
                    int remaining = due - (int) (System.currentTimeMillis() - this.transitionStart);
                    int delay = remaining < 0 ? 0 : remaining;
                    handler.postDelayed(this, delay);
                }
                break;
            }
            case 10:
                // A timed wait has ended, so the script continues.
                mode = 1;
                break;
            case 11: {
                // パラメータ上昇の演出
                // Shows frames 1–20 of the raise animation 50 ms apart, about one second in total,
                // then hides the overlay and goes back to the script.
                if (upFrame < upFrameCount) {
                    handler.postDelayed(this, 50L);
                    upFrame++;
                    try {
                        // Each frame comes from stmup01.png through stmup20.png and is drawn
                        // centred on a transparent work layer. A frame that is missing is skipped.
                        byte[] data = GameDataManager.readFile(String.format("stmup%02d.png", Integer.valueOf(upFrame)));
                        if (data != null) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPurgeable = true;
                            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                            float left = (workCanvas.getWidth() - bitmap.getWidth()) / 2;
                            workBitmap.eraseColor(Color.TRANSPARENT);
                            workCanvas.drawBitmap(bitmap, left, 0.0F, null);
                            bitmap.recycle();
                        }
                    } catch (Exception e) {
                    }
                    bgView.invalidate();
                    break;
                }
                // After the last frame the overlay is hidden and the script continues.
                overlayAlpha = 0;
                overlayPaint.setAlpha(overlayAlpha);
                upFrame = 0;
                mode = 1;
                bgView.invalidate();
                break;
            }
            default:
                break;
        }
        while (mode == 1) {
            logMessage("AdvRun#run", "bPlayingVoice=" + voicePlaying);
            // While a voice is still playing, the script holds here. checkVoiceDone resumes it
            // after the voice ends or on a tap.
            if (voicePlaying) {
                voiceWaitPending = true;
                break;
            }
            // Each pass starts with no voice, so only a voice instruction before the next talk
            // gives it one.
            voiceId = 0;
            logMessage("advrun", "iTalkDrawPos=" + talkDrawPos + ":tmpTxt.length=" + pageText.length());
            playSnr();
            if (mode != 12) {
                continue;
            }
            // 章の終わり
            int[] savedModes = {nextBgMode, bgMode};
            if (chapter == prologueChapter) {
                // The prologue records that it has been finished, autosaves, and falls through to
                // the main screen.
                if (!prefs.getBoolean("prologue", false)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("prologue", true);
                    editor.commit();
                }
                restoreState();
            } else if (chapter % chapterBase >= firstEpisode && chapter % chapterBase < lastEpisode) {
                // Episodes 1–8 move on to the next chapter. Chapter 203, for example, is character
                // 2, moves to 204 and checks product 10200.
                int charaId = chapter / chapterBase;
                int nextChapter = chapter + 1;
                int productId = Integer.parseInt(String.format("10%d00", Integer.valueOf(charaId)));
                restoreState();
                // Only the trial episode checks the unlock. -1 opens the Trailer screen for the
                // character, and 0 asks for the game data to be downloaded.
                if (chapter % chapterBase == trialEpisode) {
                    if (GameDataManager.checkUnlocked(productId) == -1) {
                        skipLayer.setVisibility(View.GONE);
                        talkView.setVisibility(View.GONE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        leaving = true;
                        Intent intent = new Intent(getApplicationContext(), Trailer.class);
                        intent.putExtra("charaid", charaId);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    if (GameDataManager.checkUnlocked(productId) == 0) {
                        skipLayer.setVisibility(View.GONE);
                        talkView.setVisibility(View.GONE);
                        showDialog(104006);
                        return;
                    }
                }
                // The next chapter starts from label 0 with an empty log and no sprites. If it
                // loads, interpretation continues in the same loop.
                nextBgMode = savedModes[0];
                bgMode = savedModes[1];
                chapter = nextChapter;
                label = 0;
                page = 0;
                labelLog = new int[0];
                charaSlots[0][0] = 0;
                charaSlots[1][0] = 0;
                if (loadSnr()) {
                    continue;
                }
            }
            // Episode 9, chapters outside the episode range, the prologue, and a next chapter that
            // fails to load all go back to the main screen.
            returnToMain();
            break;
        }
    }
}
