package jp.co.alnovio.common;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.HashMap;

final class SendDataTask extends AsyncTask<String, Void, Integer>
{
  WeakReference adminRef;

  /**
   * Uploads each saved record in saveNames order after the purchase restore completes, then stores
   * the server time of the last upload.
   */
  private Integer sendDataRecords(String[] paramArrayOfString) {
    PurchaseTask.startRestore();
    while (PurchaseTask.resultCode == 0)
      if (isCancelled()) {
        return -1;
      }
    if (isCancelled()) {
      return -1;
    }
    if (PurchaseTask.resultCode >= 0) {
      String str = GameDataManager.lastError;
      int i = 0;
      long l = 0L;
      // Any failed record stops the upload, and sendTime is left unchanged.
      while (i < FileAdmin.saveNames.size()) {
        try
        {
          String localObject1 = new String(FileAdmin.encodeBase64((byte[])((HashMap)FileAdmin.dataMaps.get(0)).get(FileAdmin.saveNames.get(i))));
          l = Long.parseLong(new String(FileAdmin.requestServer("mode=" + paramArrayOfString[0] + "&fn=" + (String)FileAdmin.saveNames.get(i) + "&time=" + ((HashMap)FileAdmin.timestampMaps.get(0)).get(FileAdmin.saveNames.get(i)) + str + "&data=" + localObject1, true)));
          // The server replies with a time; zero or less counts as a rejected upload.
          if (l <= 0L) {
            return -4;
          }
          i++;
        }
        catch (Exception localException)
        {
          return -5;
        }
      }
      // With an empty saveNames this stores 0, the same value as never sent.
      FileAdmin.sendTime = l;
      SharedPreferences.Editor localEditor = FileAdmin.prefs.edit();
      localEditor.putLong("send", FileAdmin.sendTime);
      localEditor.commit();
      return 0;
    }
    return -10;
  }

  SendDataTask(FileAdmin paramFileAdmin)
  {
    this.adminRef = new WeakReference(paramFileAdmin);
  }

  protected final Integer doInBackground(String... paramArrayOfString)
  {
    return sendDataRecords(paramArrayOfString);
  }

  protected final void onPostExecute(Integer paramInteger)
  {
    FileAdmin localFileAdmin = (FileAdmin)this.adminRef.get();
    // A screen left or collected before the upload ends has no window to show the result on.
    if ((localFileAdmin == null) || localFileAdmin.isFinishing()) {
      return;
    }
    switch (paramInteger.intValue())
    {
    // -9 closes without showing a dialog.
    case -9:
      break;
    case -7:
      localFileAdmin.showDialog(170011);
      break;
    case -6:
      localFileAdmin.showDialog(170014);
      break;
    case -3:
      localFileAdmin.showDialog(170016);
      break;
    case -2:
      localFileAdmin.showDialog(170015);
      break;
    case -1:
      localFileAdmin.showDialog(170013);
      break;
    case 0:
      localFileAdmin.showDialog(170012);
      break;
    case 1:
      localFileAdmin.showDialog(170013);
      break;
    default:
      localFileAdmin.showDialog(100);
      break;
    }
  }
}
