/*
 * Runs the app's start-up screen. It shows a logo, checks heap size, storage, the saved disk id
 * and the downloaded file list, then opens the main activity or a dialog. Progress codes 30000 and
 * 30001 arriving through onProgressChanged lead into afterVersionCheck and proceedToMain.
 * initStorage, scanStoragePaths, isStorageReady and checkSdCard share storage state in
 * GameDataManager static fields and in the preference keys "dlpath" and "sdid". For ten seconds
 * after onCreate, the deferred flag makes chooseSdPath and proceedToMain only record
 * pendingAction, which run() performs when the delayed callback fires. Dialogs asked for before
 * the notice popup has returned are held in pendingDialogId, and onResume shows them afterwards.
 */
package jp.co.alnovio.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Random;

import jp.co.renbezo.nyanlove.AdvRun;
import jp.co.renbezo.nyanlove.IndexEntry;
import jp.co.renbezo.nyanlove.R;
import jp.co.renbezo.nyanlove.WebPopup;
import jp.co.renbezo.nyanlove.main;

/**
 * Implements Runnable so the delayed post of this in onCreate reaches run(), which ends the
 * deferral window.
 */
public class init
extends OHActivity
implements Runnable
{
    /**
     * True from onCreate until run() or clearDeferred resets it; while true, chooseSdPath and
     * proceedToMain only store pendingAction.
     */
    boolean                deferred;
    /**
     * Id of a dialog requested while no popup result was pending; onCreateDialog stores it and
     * returns no dialog, and onResume shows it after the popup comes back. 0 means none is held.
     */
    int                    pendingDialogId;
    /**
     * Gate for building real dialogs in onCreateDialog. It is set by onActivityResult and by a
     * deferral in onCreateDialog, and cleared in onCreate, onPause and on result code 1.
     */
    boolean                resultPending;
    /**
     * Action held during the deferral window: 1 reruns chooseSdPath, 2 reruns proceedToMain, any
     * other value does nothing in run().
     */
    private int            pendingAction;
    
    
    /**
     * Starts with no held action, no popup launched and no update requested; the handler must
     * exist before onCreate posts to it.
     */
    public init()
    {
        pendingCount = 0;
        needsUpdate = false;
        handler = new Handler();
        pendingAction = 0;
        stage = 0;
        resultLaunched = false;
    }



    /**
     * Compares the id in preference "sdid" with the first 32 bytes of data/disk.id under dataDir.
     * Returns 0 on a match, -1 after creating a new id for storage that has none, -3 when several
     * storage paths exist and none is saved, and -2 after raising dialog 1000 or 101000.
     * initStorage treats every negative value as failure.
     */
    public static int checkSdCard()
    {
        InputStream    is;
        
        String         diskId;
        
        // The cached id is loaded from preferences only once; null here means no id was ever
        // saved.
        if (GameDataManager.diskId == null)
            GameDataManager.diskId = PreferenceManager.getDefaultSharedPreferences(appContext).getString("sdid", null);
        
        // Stays empty when the file is absent, which is how fresh storage is told apart from
        // storage holding another id.
        diskId = "";
        
        try
        {
            byte[]  b;
            
            
            b  = new byte[32];
            is = new FileInputStream(new File(GameDataManager.dataDir + "data/disk.id"));
            
            // One read call is made into the 32-byte buffer; ids written by createDiskId are
            // exactly 32 ASCII digits.
            is.read(b);
            is.close();
            
            diskId = new String(b);
        }
        
        catch (FileNotFoundException e)
        {
            // A missing file is not an error: diskId stays empty and the fresh-storage branch
            // below handles it.
            GameDataManager.logException(e);
        }

        catch (Exception e)
        {
            // Any other read failure counts as no usable card: dialog 1000 and a failure result.
            GameDataManager.logException(e);
            
            refreshDialog(1000);
            
            return -2;
        }
        
        
        // Entered on a mismatch, or when no id was saved at all.
        if (GameDataManager.diskId == null || !GameDataManager.diskId.equals(diskId))
        {
            logCallerMessage("st1");
            
            // At least one side has an id and they differ, for example a saved id with a file
            // holding another id, or a file id while preferences hold none. The card is treated as
            // a different one, and dialog 101000 is raised.
            if (!diskId.equals("") || GameDataManager.diskId != null)
            {
                refreshDialog(101000);
                
                return -2;
            }
            
            logCallerMessage("st2");
            
            // Neither id exists. With an activity showing, no saved download path and two or more
            // candidates, the path has to be chosen before an id is written.
            if (getCurrentActivity() != null && GameDataManager.downloadPath == null && GameDataManager.storagePaths.length > 1)
            {
                logCallerMessage("st3");
                
                return -3;
            }
            
            logCallerMessage("st4");
            
            try
            {
                // The update marker must be writable before a new id is created. While it exists,
                // isDataComplete reports the data as incomplete.
                if (setUpdateMarker(true))
                {
                    logCallerMessage("st5");
                    
                    ((init)getCurrentActivity()).createDiskId();
                    
                    // -1 means a new id was written and the download dialog was requested, not
                    // that the check passed.
                    return -1;
                }
            }
            
            catch (Exception e)
            {
                logCallerMessage("st6");
                
                GameDataManager.logException(e);
            }
            
            logCallerMessage("need_sd_4");
            
            // Reached when the marker could not be created or id creation threw; this is handled
            // like a missing card.
            refreshDialog(1000);
            
            return -2;
        }
        
        // The saved id and the file id are equal.
        return 0;
    }
    
    
    
    /**
     * Parses the little-endian "file.lst" into IndexEntry objects, appends them to ydFileList and
     * publishes them as GameDataManager.fileEntries. Returns the 8-byte time from the header.
     * Returns 0 when the file is missing or its length does not fit the entry count; on a length
     * mismatch nothing is added and fileEntries keeps its old value.
     */
    public static long loadFileList(ArrayList ydFileList)
    {
        byte[]        by;
        long          nTime;
        ByteBuffer    bb;
        int           iFileMainte;
        int           iLen;
        int           iOffset;
        

        nTime       = 0;
        iFileMainte = 0;
        by          = GameDataManager.readFile("file.lst");
        
        if (by == null)
            return nTime;

        GameDataManager.logMessage("init.checkDataVer", "st1");
        
        bb = ByteBuffer.wrap(by);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        nTime = bb.getLong();
        GameDataManager.logTrace("nTime=" + nTime);
        // The count is an unsigned 16-bit value, so up to 65535 entries. For example, 3 entries
        // need 3 * 58 + 10 = 184 bytes in all.
        iLen = bb.getShort() & 0xFFFF;
        {
            IndexEntry    yiEntry;
            String        s;
            
            
            GameDataManager.logMessage("init.checkDataVer", "by.len=" + by.length + ":iLen=" + iLen + ":all=" + (iLen * 58 + 10));
            
            //  10-byte header followed by 58-byte entries
            if (by.length != iLen * 58 + 10)
                return 0;
            
            GameDataManager.logTrace("nFileListTime=" + nTime);
            // The first entry starts right after the 8-byte time and the 2-byte count.
            iOffset = 10;
            // Holds the previous name for the order check. Any non-empty first name passes, while
            // an empty first name already marks the list as unsorted, since "" compared with ""
            // gives 0.
            s       = "";
            for (int i = 0;i < iLen;i++)
            {
                int    iNameEnd;
                
                
                yiEntry = new IndexEntry();
                
                //  zero-terminated file name, at most 16 bytes
                for (iNameEnd = iOffset + 34;iNameEnd < iOffset + 50 && by[iNameEnd] != 0;iNameEnd++)
                    ;
                
                // The name length is the distance to the first zero byte, capped at 16: "abc"
                // followed by zeros gives length 3.
                yiEntry.fileName = new String(by, iOffset + 34, iNameEnd - iOffset - 34);
                // Tag and suffix are fixed width and keep any padding bytes they contain.
                yiEntry.tag      = new String(by, iOffset + 50, 8);
                yiEntry.suffix   = new String(by, iOffset + 30, 4);
                
                // Entry layout relative to iOffset: order at 0 (2 bytes), fileKey at 2 (8), size at
                // 10 (8), timestamp at 18 (8), storedSize at 26 (4), suffix at 30 (4), name at 34
                // (16), tag at 50 (8). These absolute reads do not move bb's position.
                yiEntry.size      = bb.getLong(iOffset + 10);
                yiEntry.order     = bb.getShort(iOffset);
                yiEntry.timestamp = bb.getLong(iOffset + 18);
                yiEntry.storedSize = bb.getInt(iOffset + 26);
                // The key bytes are copied, so the entry does not share the file buffer.
                yiEntry.fileKey   = new byte[8];
                
                System.arraycopy(by, iOffset + 2, yiEntry.fileKey, 0, 8);
                
                GameDataManager.logAdvance(yiEntry.fileName, "st2:" + yiEntry.storedSize);
                ydFileList.add(yiEntry);
                
                // A name not strictly greater than the one before it, such as "b" after "b" or "a"
                // after "b", marks the list for sorting and merging.
                if (iFileMainte == 0 && s.compareTo(yiEntry.fileName) >= 0)
                    iFileMainte = 1;
                
                s = yiEntry.fileName;
                
                // Entries are packed back to back with no gaps between them.
                iOffset += 58;
            }
            
            //  not sorted by name: sort and merge duplicate names
            if (iFileMainte != 0)
            {
                IndexEntry    yiWork;
                
                
                // The merge below relies on equal names being adjacent after this sort.
                Collections.sort(ydFileList, new NameOrderComparator());
                
                // The list is non-empty here, because the flag is only set inside the loop over at
                // least one entry.
                yiWork = (IndexEntry)ydFileList.get(0);
                
                for (int i = 1;i < ydFileList.size();i++)
                {
                    yiEntry = (IndexEntry)ydFileList.get(i);
                    
                    // For a run of equal names, the entry at i - 1 is kept and marked loaded, and
                    // every following entry with that name is removed. For example, names a, b, b,
                    // b, c become a, b (loaded), c.
                    if (yiWork.fileName.equals(yiEntry.fileName))
                    {
                        yiWork.loaded = true;
                        ydFileList.set(i - 1, yiWork);
                        do
                        {
                            ydFileList.remove(i);
                            
                            // A removal at the end of the list leaves nothing to read at i.
                            if (i >= ydFileList.size())
                                break;
                            
                            yiEntry = (IndexEntry)ydFileList.get(i);
                        }
                        
                        while (i < ydFileList.size() && yiWork.fileName.equals(yiEntry.fileName));
                    }
                    
                    // After a merge, yiEntry is the first differing entry, now at i, so it becomes
                    // the comparison base for i + 1. If the run reached the end, the loop ends
                    // anyway because i is no longer below the size.
                    yiWork  = yiEntry;
                }
            }
            
            // Published only after a length-valid parse, whether or not a merge took place.
            GameDataManager.fileEntries = (IndexEntry[])ydFileList.toArray(new IndexEntry[0]);
        }
        
        return nTime;
    }
    
    
    
    /**
     * Starts EntryCheckTask with the single argument "entry" for the given activity.
     */
    public static void startEntry(Activity activity)
    {
        new EntryCheckTask(activity).execute("entry");
    }
    
    
    
    /**
     * Deletes children depth-first, then the path itself. At the first child that cannot be
     * deleted it returns false and leaves the rest in place. Otherwise it returns whether the
     * final delete of path succeeded.
     */
    static boolean deleteRecursive(File path)
    {
        boolean     b;
        String[]    files;
        
        
        b = false;
        
        if (path.isDirectory())
        {
            files = path.list();
            
            for (int i = 0;i < files.length;i++)
            {
                if (!deleteRecursive(new File(path, files[i])))
                    return b;
            }
        }

        b = path.delete();
        
        return b;
    }
    
    
    //  アップデートマーカー設定・解除
    //---------------------------------------
    //  bSet　　設定する場合に真
    //

    public static boolean setUpdateMarker(boolean bSet)
    {
        File                f;
        File                fd;
        FileOutputStream    fo;


        // Setting creates dataDir and then its data/ folder one level at a time, because mkdir
        // does not create parents, and then an empty data/update file. The result is whether that
        // file exists afterwards, so a write failure that is only logged still yields false.
        // Clearing returns true once the file is gone, including when it never existed.
        if (bSet)
        {
            try
            {
                fd = new File(GameDataManager.dataDir);
                
                // Passes when the path is a directory, or is not a plain file and mkdir succeeds;
                // a plain file with that name ends the attempt with false.
                if (!(fd.isDirectory() || !fd.isFile() && fd.mkdir()))
                    return false;
                
                fd = new File(GameDataManager.dataDir + "data/");
                
                if (!(fd.isDirectory() || !fd.isFile() && fd.mkdir()))
                    return false;
                
                fo = new FileOutputStream(new File(GameDataManager.dataDir + "data/update"));
                
                fo.close();
            }

            catch (Exception ex)
            {
                GameDataManager.logException(ex);
            }
            
            f  = new File(GameDataManager.dataDir + "data/update");
            bSet = f.exists();
        }

        else
        {
            f = new File(GameDataManager.dataDir + "data/update");
            bSet = f.exists() ? f.delete() : true;
        }

        return bSet;
    }
    
    
    /**
     * Called with true for progress 30000, and with false for 30001 or from skipVersionCheck. A
     * requested update comes first: its flag is cleared so later calls do not repeat it, and if no
     * download dialog is shown the main screen opens. Otherwise false continues to proceedToMain,
     * and true starts another VersionCheckTask with 0.
     */
    private void afterVersionCheck(boolean bRefresh)
    {
        GameDataManager.logMessage("init", "afterChkAppVer:notskip=" + bRefresh + ":needupdate=" + needsUpdate);
        
        if (needsUpdate)
        {
            needsUpdate = false;
            
            if (!tryShowDownloadDialog(3))
                openMain();
        }
        
        else if (!bRefresh)
            proceedToMain();
        
        else
            new VersionCheckTask(this).execute(new Integer[] { Integer.valueOf(0) });
    }
    
    
    
    /**
     * Loads the file list on first use and records its header time as dataVersion. A failed load
     * returns 0 and leaves dataVersion as it was. Returns whether dataVersion reaches the fixed
     * minimum, so older data counts as outdated.
     */
    public static boolean checkDataVersion()
    {
        GameDataManager.logTrace("checkDataVer:" + GameDataManager.fileEntries + ":" + GameDataManager.dataVersion);
        
        if (GameDataManager.fileEntries == null)
        {
            ArrayList    list;
            long         nTime;
            
            
            list  = new ArrayList();
            nTime = loadFileList(list);
            
            // Zero stands for a missing or malformed list, and nothing is stored then.
            if (nTime != 0L)
            {
                GameDataManager.fileEntries = (IndexEntry[])list.toArray(new IndexEntry[0]);
                GameDataManager.dataVersion = nTime;
            }
        }
        
        GameDataManager.logMessage("init", "version=" + GameDataManager.dataVersion + ":1335867379");
        
        return GameDataManager.dataVersion >= 1335867379L;
    }
    
    
    
    /**
     * Ends the deferral window early. A held pendingAction is not performed here; it waits until
     * run() is called.
     */
    static void clearDeferred(init activity)
    {
        activity.deferred = false;
    }
    
    
    
    /**
     * Data counts as complete only when the version is new enough, the list is loaded, no update
     * marker exists, and every entry has a non-zero storedSize. Missing names starting with "m", "n"
     * or "st" also clear the priority-load flag.
     */
    static boolean isDataComplete()
    {
        // The value 3 holds for the whole scan. Every exit masks it with 2, so 3 leaves as 2 and
        // only the bit worth 2 is kept.
        DownloadService.fileAccessFlags = 3;
        
        // The marker file from setUpdateMarker forces an incomplete result even when every entry
        // has data.
        if (checkDataVersion() && GameDataManager.fileEntries != null
                && !new File(GameDataManager.dataDir + "data/update").exists())
        {
            boolean    bComplete;
            
            
            // Starts true and is only lowered by missing entries in this scan; outside this branch
            // it keeps its earlier value.
            DownloadService.priorityLoad = true;
            bComplete = true;
            
            for (int i = 0;i < GameDataManager.fileEntries.length;i++)
            {
                IndexEntry    yiEntry;
                
                
                yiEntry = GameDataManager.fileEntries[i];
                GameDataManager.logAdvance(yiEntry.fileName, "st1:" + yiEntry.storedSize);
                
                // A storedSize of 0 marks an entry that is not yet downloaded. The scan goes on so
                // that every missing name is checked for the priority prefixes.
                if (yiEntry.storedSize == 0)
                {
                    // For example, a missing "stage01" or "music" entry lowers priorityLoad, while
                    // a missing "bg01" only makes the data incomplete.
                    if (yiEntry.fileName.startsWith("m") || yiEntry.fileName.startsWith("n") || yiEntry.fileName.startsWith("st"))
                        DownloadService.priorityLoad = false;
                    
                    bComplete = false;
                }
            }
            
            if (bComplete)
            {
                DownloadService.fileAccessFlags &= 2;
                
                return true;
            }
        }
        
        GameDataManager.logMessage("init", "update in init()");
        DownloadService.fileAccessFlags &= 2;
        
        return false;
    }
    
    
    
    /**
     * Opens WebPopup with request code 1 and sets resultLaunched, which onResume uses to continue
     * afterwards. When a dialog id is held but resultPending has been cleared, for example by
     * onPause, the activity finishes instead. Does nothing while the activity is finishing.
     */
    static void openWebPopup(init activity)
    {
        if (!activity.isFinishing())
        {
            Intent    intent;
            
            
            intent = new Intent(activity.getApplicationContext(), WebPopup.class);
            
            if (!activity.resultPending && activity.pendingDialogId != 0)
                activity.finish();
            
            else
            {
                activity.startActivityForResult(intent, 1);
                activity.resultLaunched = true;
            }
        }
    }
    
    
    
    /**
     * Continues as if the check had answered 30001: an outstanding update still takes priority,
     * otherwise proceedToMain runs.
     */
    static void skipVersionCheck(init activity)
    {
        activity.afterVersionCheck(false);
    }
    
    
    
    /**
     * Clearing dataDir makes the next initStorage call run the full setup instead of the quick
     * path; SelectPath reports back through onActivityResult with request code 0.
     */
    final void chooseSdPath()
    {
        if (deferred)
            pendingAction = 1;
        
        else
        {
            GameDataManager.dataDir = null;
            startActivityForResult(new Intent(getApplicationContext(), SelectPath.class), 0);
        }
    }
    
    
    /**
     * Final step of start-up, held while deferred. If no download dialog is shown, a waiting
     * notice popup opens first; otherwise the main activity starts in mode 6 and this one
     * finishes. While a popup result is expected, nothing happens, and onResume calls this again
     * later.
     */
    final void proceedToMain()
    {
        logCallerMessage("step2");
        
        if (deferred)
            pendingAction = 2;
        
        else
        {
            logCallerMessage("step3");
            
            if (!tryShowDownloadDialog(1))
            {
                logCallerMessage("step4");
                
                // The version checks have answered: the notice popup comes first, its return
                // calls this again.
                if (pendingCount > 0)
                {
                    pendingCount = 0;
                    openWebPopup(this);
                }
                
                else if (!resultLaunched)
                {
                    Intent    intent;
                    
                    
                    intent = new Intent(getApplicationContext(), main.class);
                    intent.putExtra("mode", 6);
                    startActivity(intent);
                    // Clears the shared current-activity reference, so static checks such as
                    // isStorageReady and checkSdCard no longer see this activity.
                    setCurrentActivity(null);
                    
                    logCallerMessage("finish");
                    finish();
                }
            }
        }
    }
    
    
    
    /**
     * Returns true when storage is usable and the disk id matches. The first call also measures
     * the screen, loads preferences and scans storage paths. Later calls, with dataDir and downloadPath
     * set, skip straight to the checks.
     */
    final boolean initStorage()
    {
        String                s;
        PackageManager        pmg;
        NotificationManager   nn;
        
        
        // Notification id 1 is cancelled on every call.
        nn = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        nn.cancel(1);
        
        try
        {
            pmg = getPackageManager();
            pmg.getApplicationInfo(getPackageName(), 0);
        }

        catch (Exception e)
        {
            GameDataManager.logException(e);
        }

        catch (Error e)
        {
            GameDataManager.logException(e);
        }
        
        logCallerMessage("st1");
        
        // Quick path when storage is already set up: dataDir and downloadPath are both known, so
        // only readiness and the disk id are checked.
        if (GameDataManager.dataDir != null && GameDataManager.downloadPath != null)
        {
            logCallerMessage("st2+");
            
            // GameDataManager gets a handler the first time one is needed, bound to this calling
            // thread.
            if (GameDataManager.handler == null)
                GameDataManager.handler = new Handler();
            
            if (!isStorageReady())
            {
                logCallerMessage("st3");
                
                return false;
            }
            
            logCallerMessage("st3+");
            
            if (checkSdCard() < 0)
            {
                logCallerMessage("st4");
                
                return false;
            }
            
            logCallerMessage("st5");
            
            return true;
        }
        
        logCallerMessage("st2");
        
        {
            WindowManager    wm;
            Display          disp;
            float            fWidth;
            float            fHeight;
            float            iScale;


            wm       = (WindowManager)getApplicationContext().getSystemService(WINDOW_SERVICE);
            disp     = wm.getDefaultDisplay();
            fWidth   = disp.getWidth();
            fHeight  = disp.getHeight();
            
            //  画面サイズに比例するパラメータ設定
            //--------------------------------------------------------
            iScale  = fWidth < fHeight ? fWidth : fHeight;
            // The scale is the shorter screen side over 720: 1080 x 1920 gives 1080 / 720 = 1.5,
            // and 480 x 800 gives about 0.667.
            iScale /= 720f;
            
            GameDataManager.screenScale = iScale;
            logCallerMessage("iScale=" + iScale);
            
            GameDataManager.packageName    = getApplicationContext().getPackageName();
            
            {
                int i;
                
                
                s = "https://data.server.example/app/getdata.php?";
                // Searches for a colon after the scheme. In this address none follows index 8, so
                // i is -1 and both builds use the full string.
                i = s.indexOf(":", 8);
                
                //  debug build: drop the port part of the address
                if (debugLogging && i >= 0)
                    GameDataManager.cryptkey = (s.substring(0, i) + s.substring(i + 4)).getBytes();
                else
                    GameDataManager.cryptkey = s.getBytes();
            }
            
            {
                SharedPreferences    sp;
                
                
                sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                
                // dlpath stays null until scanStoragePaths saves one; dlsel defaults to 1 and
                // dlcomp to 0.
                GameDataManager.downloadPath = sp.getString("dlpath", null);
                
                downloadSelection = sp.getInt("dlsel", 1);
                downloadComplete  = sp.getInt("dlcomp", 0);
                GameDataManager.logMessage("init.setAppVal", "dlpath=" + GameDataManager.downloadPath);
            }
            
            // appContext must be set before scanStoragePaths and checkSdCard, which read
            // preferences through it.
            appContext = getApplicationContext();
            
            // False means two or more storage candidates and no saved path; initStorage then fails
            // without testing readiness.
            if (!scanStoragePaths())
            {
                logCallerMessage("st6");
                
                return false;
            }
        }
        
        // The same readiness and id checks as the quick path, now using the paths just resolved.
        logCallerMessage("st2+");
        
        if (GameDataManager.handler == null)
            GameDataManager.handler = new Handler();
        
        if (!isStorageReady())
        {
            logCallerMessage("st3");
            
            return false;
        }
        
        logCallerMessage("st3+");
        
        if (checkSdCard() < 0)
        {
            logCallerMessage("st4");
            
            return false;
        }
        
        logCallerMessage("st5");
        
        return true;
    }



    /**
     * Primary storage counts as ready when it is mounted, even read-only; other storage counts as
     * ready when its LOST.DIR folder exists. Failing that, a disk.id matching the saved id still
     * counts. Otherwise it clears storageRoot and dataDir, so the next initStorage call runs the
     * full setup.
     */
    private static boolean isStorageReady()
    {
        if (GameDataManager.usesPrimaryStorage)
        {
            String    s;
            
            
            s = Environment.getExternalStorageState();
            
            if (s.equalsIgnoreCase("mounted") || s.equalsIgnoreCase("mounted_ro"))
                return true;
        }
        
        else
        {
            File    fTest;
            
            
            fTest = new File(GameDataManager.storageRoot + "/LOST.DIR");
            
            if (fTest.isDirectory())
                return true;
        }
        
        // Callers with no activity on screen get false, without any dialog and without the paths
        // being reset.
        if (getCurrentActivity() == null)
            return false;

        if (GameDataManager.dataDir != null)
        {
            InputStream    is;
            File           fData;
            
            
            if (GameDataManager.diskId == null)
                GameDataManager.diskId = PreferenceManager.getDefaultSharedPreferences(appContext).getString("sdid", null);
            
            if (GameDataManager.diskId != null)
            {
                try
                {
                    byte[]    b;
                    
                    
                    b   = new byte[32];
                    fData = new File(GameDataManager.dataDir + "data/disk.id");
                    is  = new FileInputStream(fData);
                    
                    is.read(b);
                    is.close();
                    
                    // Storage that fails the mount test but still holds this install's id is
                    // accepted.
                    if (GameDataManager.diskId.equals(new String(b)))
                        return true;
                }
                
                catch (Exception e)
                {
                    GameDataManager.logException(e);
                }
            }
        }
        
        // The missing-card dialog appears only when a path was saved or there is at most one
        // candidate; with several candidates and none saved, no dialog is raised here.
        if (GameDataManager.downloadPath != null || GameDataManager.storagePaths.length <= 1)
            refreshDialog(1000);
        
        // Forgetting these makes the next initStorage call scan storage again.
        GameDataManager.storageRoot = null;
        GameDataManager.dataDir  = null;
        
        return false;
    }



    /**
     * Builds storagePaths from the primary storage path, environment variables and per-model paths.
     * Entries placed at insertIndex rank just after the primary path. Returns false only when no
     * path is saved and two or more candidates exist.
     */
    private static boolean scanStoragePaths()
    {
        Map<String, String>    env;
        ArrayList              list;
        // Position where secondary paths are inserted: 1 when the primary path was added, else 0.
        int                    insertIndex = 0;
        
        
        list = new ArrayList();
        
        GameDataManager.storageRoot = Environment.getExternalStorageDirectory().getPath();
        
        if (GameDataManager.storageRoot != null && GameDataManager.storageRoot.length() > 0)
        {
            list.add(GameDataManager.storageRoot);
            insertIndex++;
        }
        
        env = System.getenv();
        
        // EXTERNAL_* values are appended. SECOND_*_STORAGE and SECONDARY_*_STORAGE values go to
        // insertIndex, so each one found pushes earlier ones back. Other /mnt/ values whose key
        // lacks PATH and whose value contains sd, card or ext are appended. Keys containing USB
        // and values equal to the primary path are skipped.
        for (String key : env.keySet())
        {
            String    v;
            
            
            v = env.get(key);
            
            if (key.indexOf("USB") >= 0 || GameDataManager.storageRoot.equals(v))
                continue;
            
            if (key.startsWith("EXTERNAL_"))
                list.add(v);
            
            else if (key.endsWith("_STORAGE") && (key.startsWith("SECOND_") || key.startsWith("SECONDARY_")))
                list.add(insertIndex, v);
            
            else if (key.indexOf("PATH") == -1 && v.startsWith("/mnt/") && v.toLowerCase().matches(".*(sd|card|ext).*"))
                list.add(v);
        }
        
        //  split entries holding several paths
        for (int i = 0;i < list.size();i++)
        {
            String    v;
            
            
            v = (String)list.get(i);
            
            // The parts are appended at the end and contain no colon, so they are visited later
            // without being split again. For example, "/mnt/sdcard2:/mnt/usbdisk" leaves only
            // "/mnt/sdcard2".
            if (v.indexOf(":") >= 0)
            {
                String[]    parts;
                
                
                // i is stepped back so the element shifted into position i is not skipped.
                list.remove(i);
                i--;
                
                parts = v.split(":");
                
                for (int j = 0;j < parts.length;j++)
                {
                    v = parts[j];
                    
                    if (v.startsWith("/mnt/") && v.toLowerCase().indexOf("usb") == -1 && v.toLowerCase().matches(".*(sd|card|ext).*"))
                        list.add(v);
                }
            }
        }
        
        //  device specific storage paths
        if (Build.MODEL.equals("IS12S"))
        {
            // On this model the external card also becomes the primary root, so it is adopted when
            // no path is saved.
            GameDataManager.storageRoot = "/mnt/ext_card";
            list.add(insertIndex, "/mnt/ext_card");
        }
        
        else if (Build.MODEL.equals("SO-03D") || Build.MODEL.equals("SO-04D"))
            list.add(insertIndex, "/mnt/sdcard/external_sd");
        
        else if (Build.MODEL.equals("SC-06D"))
            list.add(insertIndex, "/mnt/extSdCard");
        
        else if (Build.MODEL.equals("edenTABET701"))
            list.add(insertIndex, "/mnt/sdcard");
        
        //  drop duplicates and paths that are no directories
        for (int i = 0;i < list.size();i++)
        {
            String    path;
            
            
            path = (String)list.get(i);
            
            // Later duplicates of path are removed first. Then path itself is dropped if it is not a
            // directory, and i is stepped back.
            if (i < list.size() - 1)
            {
                for (int j = i + 1;j < list.size();j++)
                {
                    String    other;
                    
                    
                    other = (String)list.get(j);
                    
                    if (other.equals(path))
                    {
                        list.remove(j);
                        j--;
                    }
                }
            }
            
            // Checked after the duplicates are gone, so a missing path listed twice is dropped in
            // one pass.
            if (!(new java.io.File(path)).isDirectory())
            {
                list.remove(i);
                i--;
            }
        }
        
        // Resulting order: the primary path first, then entries inserted at insertIndex, then
        // appended ones.
        GameDataManager.storagePaths = (String[])list.toArray(new String[0]);
        
        logCallerMessage(GameDataManager.downloadPath);
        
        // A saved path that is no longer a directory is replaced by the first candidate whose
        // disk.id equals the saved id; when none matches, the saved path stays.
        if (GameDataManager.downloadPath != null && !((new java.io.File(GameDataManager.downloadPath)).isDirectory()))
        {
            String    savedId;
            
            
            savedId = GameDataManager.diskId;
            
            if (savedId == null)
                savedId = PreferenceManager.getDefaultSharedPreferences(appContext).getString("sdid", null);
            
            //  look for the storage holding the saved disk id
            for (int i = 0;i < GameDataManager.storagePaths.length;i++)
            {
                try
                {
                    byte[]          b;
                    InputStream     is;
                    
                    
                    b  = new byte[32];
                    is = new FileInputStream(new File(GameDataManager.storagePaths[i] + "/jp.co.renbezo.nyanlove/data/disk.id"));
                    is.read(b);
                    is.close();
                    
                    // savedId can be null here when no id was ever saved. The exception is then
                    // swallowed per candidate.
                    if (savedId.equals(new String(b)))
                    {
                        Editor    ed;
                        
                        
                        // The path that was found is saved at once, so later launches use it
                        // directly.
                        GameDataManager.downloadPath = GameDataManager.storagePaths[i];
                        ed = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                        ed.putString("dlpath", GameDataManager.downloadPath);
                        ed.commit();
                        break;
                    }
                }
                
                catch (Exception e)
                {
                }
            }
        }
        
        // With no saved path, the primary storage is adopted and saved. usesPrimaryStorage marks that
        // isStorageReady should test the mount state rather than LOST.DIR.
        if (GameDataManager.downloadPath == null)
        {
            // With no primary root either, downloadPath stays null and the result depends only on
            // the candidate count.
            if (GameDataManager.storageRoot != null)
            {
                Editor    ed;
                
                
                ed = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                ed.putString("dlpath", GameDataManager.storageRoot);
                ed.commit();
                
                GameDataManager.downloadPath     = GameDataManager.storageRoot;
                GameDataManager.usesPrimaryStorage = true;
            }
        }
        
        else if (GameDataManager.storageRoot != null && GameDataManager.storageRoot.equals(GameDataManager.downloadPath))
            GameDataManager.usesPrimaryStorage = true;
        
        else
            GameDataManager.storageRoot = GameDataManager.downloadPath;
        
        // Otherwise a saved non-primary path has become the root, so isStorageReady tests LOST.DIR
        // under it. dataDir is the package folder under the root: /mnt/extSdCard gives
        // /mnt/extSdCard/jp.co.renbezo.nyanlove/.
        if (GameDataManager.storageRoot != null)
            GameDataManager.dataDir = GameDataManager.storageRoot + "/jp.co.renbezo.nyanlove/";
        
        // For example, no saved path, no primary root and candidates A and B give false; a single
        // candidate gives true.
        return (GameDataManager.downloadPath != null || GameDataManager.storagePaths.length < 2);
    }
    
    
    
    /**
     * Index 0 goes on to the main screen only when priorityLoad is set, and finishes otherwise.
     * For other choices, a new disk id is created when isDownloadDeferred holds, finishing if the
     * write fails; without deferral, the main screen opens in mode 1.
     */
    @Override
    protected final void onDownloadSelected(int index)
    {
        super.onDownloadSelected(index);
        
        if (index == 0)
        {
            if (DownloadService.priorityLoad)
                proceedToMain();
            
            else
                finish();
        }
        
        else if (isDownloadDeferred())
        {
            try
            {
                createDiskId();
            }
            
            catch (Exception e)
            {
                GameDataManager.logException(e);
                finish();
            }
        }
        
        else
            openMain();
    }



    /**
     * Codes 30000 and 30001 end the version check, with and without a further check; every other
     * code goes to the base class.
     */
    @Override
    public final void onProgressChanged(int progress)
    {
        switch (progress)
        {
            case 30000:
                afterVersionCheck(true);
                
                break;
            
            case 30001:
                afterVersionCheck(false);
                
                break;
    
            default:
                super.onProgressChanged(progress);
                
                break;
        }
    }



    //  ランダムなディスクIDを生成し、設定とSDに保存
    //
    final void createDiskId() throws IOException
    {
        byte[]                b;
        Random                rr;
        Editor                ed;
        FileOutputStream      fo;

        
        // Each of the 32 bytes is an ASCII digit: the random int is masked to 24 bits, reduced mod
        // 10 and offset by 48. For example, 1234567 % 10 = 7 gives 55, which is '7'.
        b  = new byte[32];
        rr = new Random();
        
        {
            int    i;
            
            
            for (i = 0;i < 32;i++)
                b[i] = (byte)((rr.nextInt() & 16777215) % 10 + 48);
        }
        
        // Digit-only bytes make the string exactly 32 characters, matching the 32-byte reads in
        // checkSdCard and isStorageReady.
        GameDataManager.diskId = new String(b);
        
        // Preferences are written before the file, so if the file write throws, the IOException
        // reaches the caller with the new id already saved.
        ed = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        
        ed.putString("sdid", GameDataManager.diskId);
        ed.commit();
        
        // data/ under dataDir must already exist, since FileOutputStream does not create folders;
        // checkSdCard makes sure of this through setUpdateMarker first.
        fo = new FileOutputStream(new File(GameDataManager.dataDir + "data/disk.id"));
        
        fo.write(GameDataManager.diskId.getBytes());
        fo.close();
        
        // The return value is ignored; the download dialog is requested for the newly marked
        // storage.
        tryShowDownloadDialog(1);
    }

    
    
    /**
     * Starts main in mode 1 with FLAG_ACTIVITY_CLEAR_TOP and ends this screen. Unlike
     * proceedToMain, it ignores the deferral window and any waiting popup.
     */
    final void openMain()
    {
        Intent    intent;
        
        
        intent = new Intent(getApplicationContext(), main.class);
        intent.putExtra("mode", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        GameDataManager.logMessage("init.loaded", "finish6");
        finish();
    }
    
    
    
    /**
     * Full-screen logo created in onCreate; its drawable is released in onDestroy.
     */
    ImageView    logoView;
    
    
    
    /**
     * Logo images; onCreate shows the first one.
     */
    static final int[]    logoResources = {
        R.drawable.res_logo_xing,
        R.drawable.res_logo_alnovio,
        R.drawable.res_logo_app,
    };



    /**
     * True from launching WebPopup until onResume handles the return. Meanwhile onStart skips the
     * start-up checks and proceedToMain does not open main.
     */
    boolean    resultLaunched;
    
    
    
    /**
     * Every request code is handled the same way. Marking a result as pending lets the held dialog
     * be built for real when onResume shows it; result code 1 closes the app instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        GameDataManager.logMessage("init.onActivityResult", "st0");
        
        resultPending = true;
        
        if (resultCode == 1)
        {
            GameDataManager.logMessage("init.onActivityResult", "st1");
            logCallerMessage("finish");
            resultPending    = false;
            pendingDialogId = 0;
            
            finish();
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        finishOnError      = true;
        // Starts with no popup result, so the first dialog request is held in pendingDialogId
        // rather than built.
        resultPending      = false;
        // The application's debuggable flag decides debugLogging, which also changes the request
        // address above.
        debugLogging       = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
        
        GameDataManager.attachContext(getApplicationContext());
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before the setContentView call below, which Android
        // enforces.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Releases the static AdvRun bitmaps so the gc request can reclaim their memory before the
        // logo loads.
        AdvRun.workBitmap  = null;
        AdvRun.screenBitmap = null;
        
        System.gc();
        
        logoView = new ImageView(getApplicationContext());
        logoView.setImageResource(logoResources[0]);
        logoView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        {
            RelativeLayout               relativelayout;
            android.widget.RelativeLayout.LayoutParams    layoutparams;
            
            
            relativelayout = new RelativeLayout(getApplicationContext());
            setContentView(relativelayout);
            
            layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutparams.addRule(RelativeLayout.CENTER_IN_PARENT);
            
            relativelayout.addView(logoView, layoutparams);
        }
        
        // The slideshow step runs after 3 s. The deferral window closes through run() after 10 s,
        // so main cannot open sooner unless clearDeferred is called.
        handler.postDelayed(new SlideshowRunnable(this), 3000L);
        deferred = true;
        handler.postDelayed(this, 10000L);
        
        System.gc();
    }

    
    
    /**
     * Builds a dialog only when a popup result is pending or a held id exists. Otherwise the id is
     * held, resultPending is set and null is returned, so the dialog is shown later from onResume.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog                dialog;
        
        
        dialog = null;
        
        if (resultPending || pendingDialogId > 0)
        {
            switch (id)
            {
                case 100:
                    // 100: the server could not be reached.
                    dialog = new InitServerErrorDialog(this).show(
                            this,
                            "サーバーに接続できませんでした。",
                            "OK", null, true);
                    
                    break;
    
                case 1000:
                    // 1000: no SD card; the buttons offer choosing the path again or quitting.
                    dialog = new InitNoSdCardDialog(this,
                            "ＳＤカードが挿入されていません。\nこのアプリにはＳＤカードが必要です。\n\nＯＳをアップデートした場合、ＳＤのパスが変わり認識できなくなっている可能性があります。",
                            "SDのパスを選択し直す",
                            "終了").show(this, true);
                    
                    break;
    
                case 101000:
                    // 101000: this card is not the one the data was downloaded to; the buttons
                    // offer re-downloading or choosing the card again.
                    dialog = new InitOtherSdCardDialog(this,
                            "ゲームデータをダウンロードしたSDカードではありません。\nこのSDにダウンロードし直す場合は「再ダウンロード」を、\nＳＤフォルダを選択し直す場合は「ＳＤの選択」を、\nゲームを終了しSDを差し替える時は端末の戻るボタンを押して下さい。",
                            "再ダウンロード",
                            "ＳＤの選択").show(this, false);
                    
                    break;
    
                case 101001:
                    // 101001: old-version data is to be deleted before a new download.
                    dialog = new InitDeleteOldDataDialog(this,
                            "旧バージョンで保存されたダウンロードデータに不具合がございましたため、旧バージョンデータを削除後、再ダウンロードを行ないます。\n削除後、アプリは終了されます。再起動を行なうとデータのダウンロードを開始します。",
                            "削除する",
                            "削除せず終了する"
                    ).show(this, true);
                    
                    // A null result from show finishes the app and forgets the storage paths, so
                    // the next launch scans them again.
                    if (dialog == null)
                    {
                        logCallerMessage("finish");
                        finish();
                        GameDataManager.storageRoot = null;
                        GameDataManager.dataDir  = null;
                    }
                    
                    break;
                
                case 101002:
                    dialog = new InitDeleteFailedDialog(this).show(
                            this,
                            "削除失敗しました。",
                            "OK", null, true);
                    
                    break;
    
                case 101003:
                    // Cancels the queued run(), so the timer neither clears deferred nor performs
                    // a held action while the update prompt is up.
                    handler.removeCallbacks(this);
                    
                    dialog = new InitAppUpdateDialog(this,
                            "最新版のアプリがGooglePlayにアップされています。\nGooglePlayより更新を行なって下さい。\n\n※アプリが最新版でなかった場合、購入されたゲームデータが正常にダウンロードできません。",
                            "GooglePlayに接続",
                            "更新せずにアプリを起動"
                    ).show(this, true);
                    
                    if (dialog == null)
                    {
                        logCallerMessage("finish");
                        finish();
                    }
                    
                    break;
    
                case 101004:
                    handler.removeCallbacks(this);
                    
                    // 101004: newer game data is available; the buttons start the download or
                    // launch without it.
                    dialog = new InitDataUpdateDialog(this,
                            "最新版のゲームデータがアップされています。\nダウンロードを行ないますか？\n※ダウンロード開始後は完了するまでゲームはできません。\n",
                            "ダウンロード開始",
                            "ダウンロードせずにアプリを起動"
                    ).show(this, true);
                    
                    if (dialog == null)
                    {
                        logCallerMessage("finish");
                        finish();
                    }
                    
                    break;
    
                case 101005:
                    // 101005: not enough memory to start.
                    dialog = new InitLowMemoryDialog(this).show(
                            this,
                            "メモリ不足で起動ができません。\nRAM容量が1GByte未満の端末には対応していません。\n1GByte以上の場合は、端末購入後にインストールした全てのサービスを停止させてみて下さい。",
                            "アプリを終了",
                            null, true);
                    
                    break;
    
                default:
                    dialog = super.onCreateDialog(id);
                    
                    break;
            }
        }

        else
        {
            // For example, showDialog(101005) from onStart arrives here first, is held, and
            // appears after the popup returns.
            pendingDialogId = id;
            resultPending      = true;
            
            // The version checks answered with a dialog: the popup opens now, the dialog follows.
            if (pendingCount > 0)
            {
                pendingCount = 0;
                openWebPopup(this);
            }
        }
        
        return dialog;
    }



    /**
     * Handler used for the slideshow step and for the 10 s run() callback.
     */
    final Handler    handler;
    
    
    
    /**
     * called on activity destroyed
     */
    
    @Override
    public void onDestroy()
    {
        GameDataManager.logMessage("init", "onDestroy");
        super.onDestroy();
        // The logo drawable is dropped after the base class has run its teardown.
        logoView.setImageDrawable(null);
    }
    
    
    
    /**
     * called on activity paused
     */
    
    @Override
    public void onPause()
    {
        GameDataManager.logMessage("init.onPause", "st0");
        // After this, a dialog request made while paused or after returning is held again instead
        // of built.
        super.onPause();
        // clear resultPending flag
        resultPending = false;
    }



    // 1 while the start-up version checks run; the notice popup waits for their answer.
    int    pendingCount;
    
    
    
    @Override
    public void onResume()
    {
        logCallerMethod();
        super.onResume();
        GameDataManager.logCaller("pp=" + resultLaunched + ":sd=" + pendingDialogId);
        
        // Returning from WebPopup: with no held dialog, start-up continues through proceedToMain.
        // Otherwise the held dialog is shown, and resultPending, set by onActivityResult, lets
        // onCreateDialog build it.
        if (resultLaunched)
        {
            resultLaunched = false;
            
            if (pendingDialogId == 0)
                proceedToMain();
            
            else
            {
                showDialog(pendingDialogId);
                // Cleared only after showDialog, whose onCreateDialog call can still see the id.
                pendingDialogId = 0;
            }
        }
    }
    
    
    
    @Override
    public void onStart()
    {
        super.onStart();
        
        // Skipped when returning from WebPopup, so the checks do not run a second time.
        if (!resultLaunched)
        {
            tryShowDownloadDialog(0);
            logCallerMethod();
            
            // A heap limit below 48,000,000 bytes blocks start-up, unless the first Google account
            // and the device model both match one fixed pair.
            if (Runtime.getRuntime().maxMemory() < 48000000L)
            {
                AccountManager    aMan;
                Account[]         accounts;
                String            sAcc;
                
                
                aMan = AccountManager.get(getApplicationContext());
                accounts = aMan.getAccountsByType("com.google");
                sAcc = accounts.length > 0 ? accounts[0].name : "";
                
                if (!sAcc.equals("tester@mail.example") || !Build.MODEL.equals("N-06C"))
                {
                    logCallerMessage(Runtime.getRuntime().maxMemory() + ":" + sAcc + ":" + Build.MODEL);
                    
                    // The dialog is held here and the popup opened explicitly; the low-memory
                    // dialog appears once the popup returns.
                    showDialog(101005);
                    openWebPopup(this);
                    
                    return;
                }
            }
            
            // Normal path: the start-up check task runs with no arguments.
            new StartupCheckTask(this).execute(new Integer[0]);
        }
    }



    @Override
    public void onStop()
    {
        // The start-up screen is not kept in the background: once it is stopped, it finishes.
        if (!isFinishing())
        {
            finish();
        }
        
        GameDataManager.logMessage("init.onStop", "st0");
        super.onStop();
    }
    
    
    
    int    stage;
    /**
     * Read by afterVersionCheck, which clears it before acting on it.
     */
    boolean    needsUpdate;



    /**
     * Timer callback posted in onCreate. It ends the deferral window and performs the last action
     * recorded during it.
     */
    @Override
    public void run()
    {
        deferred = false;
        
        switch (pendingAction)
        {
            case 1:
                chooseSdPath();
                
                break;
    
            case 2:
                proceedToMain();
                break;
    
            default:
                break;
        }
    }
}
