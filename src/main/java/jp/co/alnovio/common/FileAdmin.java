/*
 * Runs a four-row file-management menu and backs save data up to a remote server or restores it
 * from there. onCreate reads the last send time from default preferences, sums dress counts into
 * totalSize and sets licensed if any listed code is unlocked. Selecting a row opens the path
 * screen or an update check, or, for licensed users only, the upload or restore confirmation.
 * prepareUpload rebuilds the static name, byte and timestamp tables from the current save slots
 * and then starts a background send task; startRestore starts a sync task. The static fields are
 * shared state, and requestServer, applyEntry and mergeFlags are package-level entry points.
 */
package jp.co.alnovio.common;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.SparseArray;

import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

import jp.co.renbezo.nyanlove.AdvRun;
import jp.co.renbezo.nyanlove.OHListActivity;
import jp.co.renbezo.nyanlove.ListItem;
import jp.co.renbezo.nyanlove.SaveSlotInfo;
import jp.co.renbezo.nyanlove.main;

public class FileAdmin extends OHListActivity {
    /**
     * Turns an upload time into the saved-date label under the upload row; it expects
     * milliseconds.
     */
    private final SimpleDateFormat dateFormat
            = new SimpleDateFormat("保存日：yyyy年MM月dd日");
    private final int defaultCode = 10100;
    /**
     * onCreate probes these codes, and one unlocked code is enough to set licensed.
     */
    private final int[] codes = {
            10000,
            10100,
            10200,
            10300,
            10400,
            10500,
            10600
    };

    /**
     * Gates the upload and restore rows; when it is false, both show the purchaser-only message.
     */
    private boolean licensed = false;

    static SharedPreferences prefs;
    /**
     * Time of the last upload in seconds, read from the "send" preference; 0 means no upload yet
     * and hides the date label.
     */
    static long sendTime;
    /**
     * A single-element list holding a map from entry name to file bytes, built only when null.
     */
    static ArrayList dataMaps;
    /**
     * Index 0 is always system.dat; save slots follow from 1 in the order listSaveData returns
     * them.
     */
    static SparseArray saveNames;
    static ArrayList timestampMaps;
    /**
     * Length of the merged flag array in mergeFlags, computed in onCreate as the sum of
     * dressCounts.
     */
    static int totalSize;
    private static final String[] menuLabels = {
            "更新チェック",
            "データ格納先の変更・確認",
            "サーバーへのバックアップ保存",
            "サーバーからのバックアップ読込み"
    };

    /**
     * Uses the URL-safe alphabet with no line breaks; decodeBase64 uses the same flags and
     * reverses it.
     */
    static String encodeBase64(byte[] data) {
        return new String(Base64.encode(data, Base64.URL_SAFE | Base64.NO_WRAP));
    }

    /**
     * Each table is nulled before its build call because the build methods do nothing when a table
     * already exists, so a second upload would otherwise send stale bytes. Entry names pad the
     * slot to three digits and add F for external saves; for example, external slot 7 gives
     * nyl007.SAVF.
     */
    static void prepareUpload(FileAdmin admin) {
        saveNames = null;
        saveNames = new SparseArray();
        saveNames.put(0, "system.dat");
        SaveSlotInfo[] saves = GameDataManager.listSaveData();
        for (int i = 0; i < saves.length; i++) {
            saveNames.put(i + 1, String.format("nyl%03d.SAV", new Object[]{
                    Integer.valueOf(saves[i].slot)
            }) + (saves[i].external ? "F" : ""));
        }
        dataMaps = null;
        buildDataMap();
        timestampMaps = null;
        buildTimestampMap();
        new SendDataTask(admin).execute(new String[]{"svup"});
    }

    static boolean applyEntry(String entryName, long uploadedAt, byte[] payload) {
        return restoreEntry(entryName, uploadedAt, payload);
    }

    static byte[] requestServer(String queryString, boolean postMode) {
        return fetchServerData(queryString, postMode);
    }

    static void startRestore(FileAdmin admin) {
        new FileSyncTask(admin).execute(new String[]{"save"});
    }

    static byte[] decodeBase64(byte[] data) {
        return Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * The expected layout is one unsigned count byte, then that many little-endian 16-bit ids,
     * then one byte per flag. For example, a first byte of 2 means ids in bytes 1 to 4 and flags
     * from byte 5 onward. It returns false only for null input.
     */
    static boolean mergeFlags(byte[] received) {
        if (received == null) {
            return false;
        }
        ByteBuffer buffer = ByteBuffer.wrap(received);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int count = buffer.get() & 0xff;
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = buffer.getShort() & 0xffff;
        }
        GameDataManager.mergeUnlocked(ids);
        // header is one count byte followed by that many 16-bit ids
        int headerSize = (received[0] & 0xff) * 2 + 1;
        byte[] remoteFlags = new byte[received.length - headerSize];
        System.arraycopy(received, headerSize, remoteFlags, 0, received.length - headerSize);
        byte[] localFlags = GameDataManager.readBonusData();
        byte[] merged = new byte[totalSize];
        // An index ends up as 1 if either the local or the remote copy holds 1 there; any other
        // value becomes 0, and indices at or beyond totalSize are dropped from both sides.
        for (int i = 0; i < totalSize; i++) {
            if (localFlags != null && localFlags.length > i && localFlags[i] == 1) {
                merged[i] = localFlags[i];
            }
            if (remoteFlags.length > i && remoteFlags[i] == 1) {
                merged[i] = remoteFlags[i];
            }
        }
        // Rewrites the system file with the current unlocked ids and the merged flags.
        GameDataManager.writeSystem(GameDataManager.readUnlockedIds(), merged);
        return true;
    }

    /**
     * Characters 3 to 5 of the name give the slot; for example, "nyl012.SAVF" gives slot 12 with
     * flagged true. uploadedAt is in seconds and becomes milliseconds. A name that doesn't parse,
     * such as "system.dat" ("tem"), throws and returns true without writing anything.
     */
    private static boolean restoreEntry(String entryName, long uploadedAt, byte[] payload) {
        try {
            int savedSlot = Integer.parseInt(entryName.substring(3, 6));
            boolean flagged = entryName.endsWith("F");
            return GameDataManager.saveDataWithTime(flagged, savedSlot, payload, uploadedAt * 1000L);
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * Any failure gives null, so that slot's map entry holds null instead of bytes.
     */
    private static byte[] loadEntryBytes (int slot, boolean flagged) {
        try {
            return GameDataManager.loadData(flagged, slot);
        } catch(Exception e) {
             return null;
        }
    }

    /**
     * In POST mode it sends queryString as the body to the bare URL, making up to 16 attempts; in
     * GET mode it appends queryString to the URL and tries once. It returns the body of the first
     * 200 response that has a positive Content-Length, and null otherwise. Each failed attempt
     * prints its exception and moves on to the next.
     */
    private static byte[] fetchServerData(String queryString, boolean postMode) {
        try {
            URL postTarget = new URL("https://gameserver.example/nyanlove-jo/getdata.php?");
            URL secureGet = new URL("https://gameserver.example/nyanlove-jo/getdata.php?" + queryString);

            int retryCount = postMode ? 16 : 1;

            for (int i = 0; i < retryCount; i++) {
                HttpURLConnection linkConn;

                try {
                    linkConn = (HttpURLConnection)(postMode ? postTarget : secureGet).openConnection();
                    linkConn.setConnectTimeout(30000);
                    linkConn.setReadTimeout(30000);
                    if (postMode) {
                        linkConn.setRequestMethod("POST");
                        linkConn.setDoOutput(true);
                    }
                    else {
                        linkConn.setRequestMethod("GET");
                        linkConn.setDoOutput(false);
                    }
                    linkConn.setDoInput(true);
                    if (postMode) {
                        PrintStream out = new PrintStream(linkConn.getOutputStream());
                        out.print(queryString);
                        out.close();
                    }
                    int status = linkConn.getResponseCode();

                    int length = linkConn.getContentLength();
                    // A response with no declared length (getContentLength returns -1) counts as a
                    // failed attempt.
                    if (status == 200 && length > 0) {
                        byte[] response = new byte[length];
                        DataInputStream res = new DataInputStream(linkConn.getInputStream());
                        // read can return fewer bytes than requested, so the loop repeats until
                        // the buffer is full.
                        for (int offset = 0; offset < length; ) {
                            offset += res.read(response, offset, length - offset);
                        }
                        res.close();
                        linkConn.disconnect();
                        return response;
                    }
                    linkConn.disconnect();

                } catch(SSLProtocolException sslProtocolException) {
                    sslProtocolException.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (MalformedURLException malformedURLException) {
            malformedURLException.printStackTrace();
        }
        return null;
    }

    static void buildDataMap() {
        if (dataMaps == null) {
            HashMap map = new HashMap();
            map.put("system.dat", GameDataManager.readFile("system.dat"));
            SaveSlotInfo[] saves = GameDataManager.listSaveData();
            for (int i = 0; i < saves.length; i++) {
                map.put(String.format("nyl%03d.SAV", new Object[]{
                        Integer.valueOf(saves[i].slot)
                }) + ((saves[i]).external ? "F" : ""), loadEntryBytes((saves[i]).slot, (saves[i]).external));
            }
            dataMaps = new ArrayList();

            dataMaps.add(map);
        }
    }

    static void buildTimestampMap() {
        if (timestampMaps == null) {
            HashMap map = new HashMap();
            // system.dat is stamped with the current time, while each slot uses its own savedAt;
            // both are converted to seconds.
            map.put("system.dat", System.currentTimeMillis() / 1000L);
            SaveSlotInfo[] saves = GameDataManager.listSaveData();
            for (int i = 0; i < saves.length; i++) {
                map.put(String.format("nyl%03d.SAV", new Object[]{
                        Integer.valueOf(saves[i].slot)
                }) + ((saves[i]).external ? "F" : ""), (saves[i].savedAt / 1000L));
            }
            timestampMaps = new ArrayList();

            timestampMaps.add(map);
        }
    }

    @Override
    public final String getCellText(int position, int viewId, ListItem item) {
        switch (viewId) {
            case 16448:
                // The date shows only on row 2, and only after an upload has been recorded.
                if (position == 2 && sendTime != 0L)
                    return this.dateFormat.format(Long.valueOf(sendTime * 1000L));
                break;
            case 16400:
                return this.menuLabels[position];
        }
        return null;
    }

    @Override
    protected final void onDownloadSelected(int menuIndex) {
        super.onDownloadSelected(menuIndex);
        // Any index above 0 relaunches main in mode 1 and closes this screen; index 0 leaves the
        // screen open.
        if (menuIndex > 0) {
            AdvRun.mode = 0;
            Intent intent = new Intent(getApplicationContext(), main.class);
            intent.putExtra("mode", 1);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected final void loadItems(int index, List items) {
        // Rows come from entryGroups[0], which onCreate fills from menuLabels. Row k gets label
        // menuLabels[k] and count k, so entryGroups[0] can't be longer than the four labels.
        for (int k = 0; k < GameDataManager.entryGroups[0].length; k++) {
            ListItem item = new ListItem();
            item.data = null;
            item.title = this.menuLabels[k];
            item.index = 2;
            item.count = k;
            item.stamp = sendTime;

            items.add(item);
        }
    }

    @Override
    public final byte[] getImageBytes(ListItem target) {
        return null;
    }

    @Override
    public final void onItemSelected(int position, int id, ListItem item) {
        switch (id) {
            case 1:
                startActivity(new Intent(getApplicationContext(), FaChgPath.class));
                break;
            case 0:
                tryShowDownloadDialog(6);
                break;
            case 2:
                // Without a license, ids 2 and 3 show the purchaser-only message instead of the
                // upload or restore confirmation.
                if (! licensed) {
                    showDialog(170101);
                } else {
                    showDialog(170001);
                }
                break;
            case 3:
                if (! licensed) {
                    showDialog(170101);
                } else {
                    showDialog(170005);
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int code) {
        String text = null;
        switch (code) {
            case 170001:
                return (new FileAdminUploadDialog(this, "セーブデータをサーバへ転送します。\nよろしいですか？\n※データの保存期間は30日となります。", "接続", "取消")).show(this, false);
            case 170005:
                return (new FileAdminRestoreDialog(this, "サーバからセーブデータを読み込みます。\n上書きされますがよろしいですか？", "接続", "取消")).show(this, false);
            case 170101:
                text = "シナリオ購入者専用の機能となります。";
                break;
            case 101008:
                return (new FileAdminUpdateCheckDialog(this, "サーバに接続し、ゲームデータの更新をチェックします。ゲームはダウンロードし終えるまでは出来なくなります。チェックし、ダウンロードしますか。", "接続", "取消")).show(this, false);
            case 170002:
                text = "セーブデータの送信準備しています。\n画面を消さずにお待ち下さい。";
                break;
            case 100:
                text = "サーバーに接続できませんでした。";
                break;
            case 170004:
                text = "サーバへのバックアップ保存に失敗しました。";
                break;
            case 170006:
                text = "セーブデータの受信準備しています。\n画面を消さずにお待ち下さい。";
                break;
            case 170003:
                text = "セーブデータを送信しています。\n画面を消さずにお待ち下さい。";
                break;
            case 170007:
                text = "ゲームデータの更新を確認しています。\n画面を消さずにお待ち下さい。";
                break;
            case 170008:
                text = "ゲームデータをダウンロードしています。\n画面を消さずにお待ち下さい。";
                break;
            case 170009:
                text = "セーブデータを受信しています。\n画面を消さずにお待ち下さい。";
                break;
            case 170010:
                text = "サーバからのバックアップ読込みに失敗しました。";
                break;
            case 170011:
                text = "バックアップの保存期間の30日を過ぎたので読み込みできません。";
                break;
            case 170012:
                text = "保存できました。";
                break;
            case 170013:
                text = "取り消しました。";
                break;
            case 170014:
                text = "データが見つかりません。";
                break;
            case 170015:
                text = "ユーザ情報が取得できませんでした。";
                break;
            case 170016:
                text = "原因不明のエラーが出ました。";
                break;
        }
        if (text != null) {
            return (new FileAdminMessageDialog(this)).show(this, text, "OK", null, false);
        }

        return super.onCreateDialog(code);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        FileAdmin.prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        FileAdmin.sendTime = FileAdmin.prefs.getLong("send", 0L);

        // Reset before summing because the static value survives from earlier instances of this
        // screen.
        totalSize = 0;
        for (int i = 0; i < GameDataManager.dressCounts.length; i++) {
            totalSize += GameDataManager.dressCounts[i];
        }

        // The loop stops at the first code that checkUnlocked reports as unlocked (a result of 0
        // or more).
        for (int i = 0; !licensed && i < this.codes.length; i++) {
            licensed = (GameDataManager.checkUnlocked(this.codes[i]) >= 0);
        }
        setTitleText("ファイル管理");
        // This must run before attachList, because loadItems reads entryGroups.
        GameDataManager.initEntryGroups(this.menuLabels);
        attachList((String[]) null);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen finishes it, so coming back always passes through onCreate again.
        if (!isFinishing()) finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
