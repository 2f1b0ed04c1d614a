package jp.co.alnovio.common;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Restores saved files from the server once the purchase restore finishes, returning a code that
 * onPostExecute maps to a dialog.
 */
final class FileSyncTask extends AsyncTask<String, Void, Integer>
{
  WeakReference adminRef;

  private Integer syncFiles(String[] paramArrayOfString) {
    PurchaseTask.startRestore();
    // Busy-waits on the purchase result; a cancel is the only way out before resultCode becomes
    // nonzero.
    while (PurchaseTask.resultCode == 0)
      if (isCancelled()) {
        return -1;
      }
    if (isCancelled()) {
      return -1;
    }
    if (PurchaseTask.resultCode < 0) {
      return -10;
    }
    String str = GameDataManager.lastError;
    byte[] arrayOfByte;
    try
    {
      arrayOfByte = FileAdmin.requestServer("mode=" + paramArrayOfString[0] + str, false);
      if ((arrayOfByte == null) || (arrayOfByte.length <= 0)) {
        return -4;
      }
    }
    catch (Exception localException)
    {
      return -5;
    }
    String localObject2 = new String(arrayOfByte);
    // A reply starting with "-" is an error code; anything else is the file list.
    if (!localObject2.startsWith("-")) {
      // Each line of the list is "fileName,time".
      int j = new String(arrayOfByte).indexOf("\n");
      String arrayOfString = new String(arrayOfByte);
      int start = 0;
      // Text after the last newline is never read, so the list must end with a newline.
      while (j != -1) {
        String[] arrayOfString2 = arrayOfString.substring(start, j).split(",");
        String localObject1 = arrayOfString2[0];
        long l = Long.parseLong(arrayOfString2[1]);
        start = j + 1;
        j = arrayOfString.indexOf("\n", start);
        try
        {
          byte[] arrayOfByte2 = FileAdmin.requestServer("mode=" + paramArrayOfString[0] + str + "&fn=" + localObject1, false);
          if (arrayOfByte2 == null) {
            return -3;
          }
          byte[] arrayOfByte1 = FileAdmin.decodeBase64(new String(arrayOfByte2).getBytes());
          // Every other file is restored with its time; system.dat is applied to the system data
          // instead.
          if (!localObject1.equals("system.dat")) {
            FileAdmin.applyEntry(localObject1, l, arrayOfByte1);
            continue;
          }
          FileAdmin.mergeFlags(arrayOfByte1);
        }
        catch (Exception localException)
        {
          return -10;
        }
      }
      return 0;
    }
    // Only the first comma field is the code; -601 maps differently depending on whether data was
    // ever sent.
    int i = Integer.parseInt(localObject2.split(",")[0]);
    if (i == -1)
      return -6;
    if (i == -2)
      return -7;
    if ((FileAdmin.sendTime != 0L) && (i == -601))
      return -20;
    if ((FileAdmin.sendTime == 0L) && (i == -601))
      return -6;
    return -8;
  }

  FileSyncTask(FileAdmin paramFileAdmin)
  {
    this.adminRef = new WeakReference(paramFileAdmin);
  }

  protected final Integer doInBackground(String... paramArrayOfString)
  {
    return syncFiles(paramArrayOfString);
  }

  /**
   * Runs on the UI thread; the admin is held weakly so the task does not keep it alive.
   */
  protected final void onPostExecute(Integer paramInteger)
  {
    FileAdmin localFileAdmin = (FileAdmin)this.adminRef.get();
    // A screen left or collected before the restore ends has no window to show the result on.
    if ((localFileAdmin == null) || localFileAdmin.isFinishing()) {
      return;
    }
    switch (paramInteger.intValue())
    {
    case -20:
      localFileAdmin.showDialog(170011);
      break;
    case -9:
      localFileAdmin.showDialog(170010);
      break;
    case -7:
      localFileAdmin.showDialog(170011);
      break;
    case -6:
      localFileAdmin.showDialog(170014);
      break;
    case -4:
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
