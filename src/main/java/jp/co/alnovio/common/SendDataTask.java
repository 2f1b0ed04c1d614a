/*
 * Uploads every name in FileAdmin.saveNames in the background and reports the outcome on the
 * weakly held FileAdmin screen. Like FileSyncTask, it first waits for PurchaseTask's restore to
 * set a nonzero resultCode. Each record comes from the first maps of FileAdmin.dataMaps and
 * timestampMaps, is Base64 encoded and is sent with its time, and the reply is parsed as a server
 * time. The last time returned goes into FileAdmin.sendTime and the "send" preference, which
 * FileSyncTask reads when handling code -601.
 */
package jp.co.alnovio.common;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.HashMap;

final class SendDataTask extends AsyncTask<String, Void, Integer>
{
  WeakReference adminRef;

  private Integer sendDataRecords(String[] params) {
    PurchaseTask.startRestore();
    while (PurchaseTask.resultCode == 0)
      if (isCancelled()) {
        return -1;
      }
    if (isCancelled()) {
      return -1;
    }
    if (PurchaseTask.resultCode >= 0) {
      String memberQuery = GameDataManager.lastError;
      int i = 0;
      long serverTime = 0L;
      while (i < FileAdmin.saveNames.size()) {
        try
        {
          String encoded = new String(FileAdmin.encodeBase64((byte[])((HashMap)FileAdmin.dataMaps.get(0)).get(FileAdmin.saveNames.get(i))));
          serverTime = Long.parseLong(new String(FileAdmin.requestServer("mode=" + params[0] + "&fn=" + (String)FileAdmin.saveNames.get(i) + "&time=" + ((HashMap)FileAdmin.timestampMaps.get(0)).get(FileAdmin.saveNames.get(i)) + memberQuery + "&data=" + encoded, true)));
          // A non-positive reply stops the upload at this record with -4; the records before it
          // have already been sent.
          if (serverTime <= 0L) {
            return -4;
          }
          i++;
        }
        catch (Exception e)
        {
          // Any failure here, including a reply that is not a number, gives -5, which is shown as
          // dialog 100.
          return -5;
        }
      }
      // With an empty saveNames list no request is made, so sendTime and the preference become 0
      // and the result is still 0.
      FileAdmin.sendTime = serverTime;
      SharedPreferences.Editor editor = FileAdmin.prefs.edit();
      editor.putLong("send", FileAdmin.sendTime);
      editor.commit();
      return 0;
    }
    return -10;
  }

  SendDataTask(FileAdmin admin)
  {
    this.adminRef = new WeakReference(admin);
  }

  protected final Integer doInBackground(String... params)
  {
    return sendDataRecords(params);
  }

  protected final void onPostExecute(Integer result)
  {
    FileAdmin admin = (FileAdmin)this.adminRef.get();
    // A screen left or collected before the upload ends has no window to show the result on.
    if ((admin == null) || admin.isFinishing()) {
      return;
    }
    // -9 shows no dialog, while -4, -5 and -10 have no case of their own and show dialog 100.
    switch (result.intValue())
    {
    case -9:
      break;
    case -7:
      admin.showDialog(170011);
      break;
    case -6:
      admin.showDialog(170014);
      break;
    case -3:
      admin.showDialog(170016);
      break;
    case -2:
      admin.showDialog(170015);
      break;
    case -1:
      admin.showDialog(170013);
      break;
    case 0:
      admin.showDialog(170012);
      break;
    case 1:
      admin.showDialog(170013);
      break;
    default:
      admin.showDialog(100);
      break;
    }
  }
}
