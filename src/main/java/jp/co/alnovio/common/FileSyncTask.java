/*
 * Restores save data from the server in the background, then shows a result dialog on the weakly
 * held FileAdmin screen. syncFiles first starts PurchaseTask's restore and waits for a nonzero
 * resultCode. It then fetches a file list and each listed file, decodes every body from Base64 and
 * applies it through FileAdmin. onPostExecute maps the returned code to a dialog id; codes without
 * their own case, such as -5, -8 and -10, show dialog 100.
 */
package jp.co.alnovio.common;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

final class FileSyncTask extends AsyncTask<String, Void, Integer>
{
  WeakReference adminRef;

  private Integer syncFiles(String[] params) {
    PurchaseTask.startRestore();
    // Spins until the restore sets a nonzero resultCode; cancelling the task is the only way out
    // before that, and it gives -1.
    while (PurchaseTask.resultCode == 0)
      if (isCancelled()) {
        return -1;
      }
    if (isCancelled()) {
      return -1;
    }
    // A negative restore result stops here with -10, which is shown as dialog 100.
    if (PurchaseTask.resultCode < 0) {
      return -10;
    }
    // The text held in GameDataManager.lastError is appended to every request as query text.
    String memberQuery = GameDataManager.lastError;
    byte[] reply;
    try
    {
      reply = FileAdmin.requestServer("mode=" + params[0] + memberQuery, false);
      // A null or empty list reply gives -4, and an exception from the request gives -5.
      if ((reply == null) || (reply.length <= 0)) {
        return -4;
      }
    }
    catch (Exception e)
    {
      return -5;
    }
    String replyText = new String(reply);
    if (!replyText.startsWith("-")) {
      // Each line of the list is "fileName,time".
      int lineEnd = new String(reply).indexOf("\n");
      String listText = new String(reply);
      int start = 0;
      // Only lines ending in a newline are read; text after the last newline is ignored.
      while (lineEnd != -1) {
        String[] fields = listText.substring(start, lineEnd).split(",");
        String fileName = fields[0];
        long time = Long.parseLong(fields[1]);
        start = lineEnd + 1;
        lineEnd = listText.indexOf("\n", start);
        try
        {
          byte[] encoded = FileAdmin.requestServer("mode=" + params[0] + memberQuery + "&fn=" + fileName, false);
          if (encoded == null) {
            return -3;
          }
          byte[] data = FileAdmin.decodeBase64(new String(encoded).getBytes());
          // system.dat is merged through mergeFlags, and every other name goes to applyEntry with
          // its listed time.
          if (!fileName.equals("system.dat")) {
            FileAdmin.applyEntry(fileName, time, data);
            continue;
          }
          FileAdmin.mergeFlags(data);
        }
        catch (Exception e)
        {
          return -10;
        }
      }
      return 0;
    }
    // An error reply carries its code in the first comma field. For example, "-601,x" gives -20
    // after an upload has set sendTime, and gives -6 while sendTime is still 0.
    int code = Integer.parseInt(replyText.split(",")[0]);
    if (code == -1)
      return -6;
    if (code == -2)
      return -7;
    if ((FileAdmin.sendTime != 0L) && (code == -601))
      return -20;
    if ((FileAdmin.sendTime == 0L) && (code == -601))
      return -6;
    return -8;
  }

  FileSyncTask(FileAdmin admin)
  {
    this.adminRef = new WeakReference(admin);
  }

  protected final Integer doInBackground(String... params)
  {
    return syncFiles(params);
  }

  protected final void onPostExecute(Integer result)
  {
    FileAdmin admin = (FileAdmin)this.adminRef.get();
    // A screen left or collected before the restore ends has no window to show the result on.
    if ((admin == null) || admin.isFinishing()) {
      return;
    }
    // Some codes share a dialog: -20 and -7 both show 170011, and -6 and -4 both show 170014.
    switch (result.intValue())
    {
    case -20:
      admin.showDialog(170011);
      break;
    case -9:
      admin.showDialog(170010);
      break;
    case -7:
      admin.showDialog(170011);
      break;
    case -6:
      admin.showDialog(170014);
      break;
    case -4:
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
