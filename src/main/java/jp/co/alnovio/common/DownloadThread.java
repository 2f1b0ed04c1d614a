/*
 * Background worker for DownloadService that loads the local file list, refreshes version and list
 * data from the server when due, then downloads and verifies files, reports any failure and stops
 * the service. The low bit of the shared static DownloadService.fileAccessFlags gates each pass.
 * The service's startCount, lowered once per list load, is checked between steps: a positive value
 * sends the loop back to reload the list. A loaded list is published into
 * GameDataManager.fileEntries and dataVersion.
 */
package jp.co.alnovio.common;

import java.io.File;
import java.util.ArrayList;

import jp.co.renbezo.nyanlove.IndexEntry;

final class DownloadThread extends Thread
{
  final DownloadService service;

  public final void run()
  {
    while (true)
    {
      // Runs only while the low bit of fileAccessFlags is clear; otherwise polls once per second.
      if ((DownloadService.fileAccessFlags & 1) <= 0)
      {
        ArrayList entries = new ArrayList();
        // A return of 0 is treated as no list; that path checks the files directory instead.
        long listTime = init.loadFileList(entries);
        if (listTime != 0L)
        {
          IndexEntry[] loadedEntries = (IndexEntry[])entries.toArray(new IndexEntry[0]);
          // A positive fileAccessFlags here discards the loaded list and keeps only the low bit, so the
          // loop goes round again.
          if (DownloadService.fileAccessFlags > 0)
            DownloadService.fileAccessFlags &= 1;
          else
          {
            GameDataManager.fileEntries = loadedEntries;
            GameDataManager.dataVersion = listTime;
            String[] fileNames = OHActivity.appContext.getFilesDir().list();
            if (fileNames != null)
            {
              for (int i = 0; i < fileNames.length; i++)
                GameDataManager.logCaller("dir:" + i + "=" + fileNames[i]);
            }
            this.service.startCount--;
          }
        }
        else
        {
          File filesDir = OHActivity.appContext.getFilesDir();
          String[] fileNames = filesDir.list();
          GameDataManager.logCaller("getFileDir=" + filesDir.isDirectory() + ":" + (fileNames != null ? Integer.valueOf(fileNames.length) : "null"));
          // Without a files directory the service reports -20009 and stops at once, skipping every
          // server step.
          if (!filesDir.isDirectory()) {
            this.service.state = ProgressStage.READ_LIST;
            DownloadService.notifyProgress(this.service, -20009);
            this.service.stopSelf();
            return;
          }
          if (fileNames != null)
          {
            for (int j = 0; j < fileNames.length; j++)
              GameDataManager.logCaller("dir:" + j + "=" + fileNames[j]);
          }
          this.service.startCount--;
        }
        // A count still above zero reloads the list before any server work starts.
        if (this.service.startCount > 0)
          continue;
        // Breaking out of stop jumps to the failure report; breaking out of restart skips the
        // remaining server steps and goes to the startCount check at the end of stop.
        stop:
        {
          restart:
          {
            // Refresh from the server when never done or older than one hour.
            if ((this.service.serverTime == 0L) || (this.service.serverTime < System.currentTimeMillis() - 3600000L))
            {
              // Each failing server step jumps to the report with whatever state that step left in
              // service.state.
              if (!this.service.fetchVersion())
                break stop;
              if (this.service.startCount > 0)
                break restart;
              DownloadService.logEntries("st00:");
              if (!this.service.fetchList())
                break stop;
              if (this.service.startCount > 0)
                break restart;
              DownloadService.logEntries("st01:");
              // The marker is written before checkEntries and rebuildIndex; if writing it fails, the
              // state is set so the report names a save failure.
              if (!init.setUpdateMarker(true)) {
                this.service.state = ProgressStage.SAVE_FILE;
                break stop;
              }
              if (this.service.startCount > 0)
                break restart;
              DownloadService.logEntries("st02:");
              DownloadService.checkEntries(this.service);
              DownloadService.logEntries("st03:");
              DownloadService.rebuildIndex(this.service);
              DownloadService.logEntries("st04:");
              // The refresh time is recorded only after rebuildIndex returns, so a failed step leaves
              // it stale and the next start retries.
              this.service.serverTime = System.currentTimeMillis();
            }
            // Runs on every pass even when the refresh is skipped; with serverTime set 30 minutes
            // ago, only this step runs.
            if (!DownloadService.downloadAndVerify(this.service))
              break stop;
          }
          // A normal finish and break restart both land here; a positive count reloads the list,
          // and otherwise control falls into the report.
          if (this.service.startCount > 0)
            continue;
        }
        GameDataManager.flushLog();
        // States without a case post no progress code; the service is stopped either way.
        switch (this.service.state)
        {
        case DOWNLOAD:
          DownloadService.notifyProgress(this.service, DownloadService.DL_PROG_DOWNLOAD_ERR);
          break;
        case SAVE_FILE:
          DownloadService.notifyProgress(this.service, DownloadService.DL_PROG_SAVE_ERR);
          break;
        case DISK_LESS:
          DownloadService.notifyProgress(this.service, -20006);
          break;
        case NET_CONNECT:
          DownloadService.notifyProgress(this.service, DownloadService.DL_PROG_NET_ERR);
          break;
        case MEM_LESS:
          DownloadService.notifyProgress(this.service, DownloadService.DL_PROG_CHKSLOT_ERR);
          break;
        case VERIFY:
          DownloadService.notifyProgress(this.service, -20007);
          break;
        case LOAD_LIST:
          DownloadService.notifyProgress(this.service, -20008);
          break;
        default:
          break;
        }
        this.service.stopSelf();
        return;
      }
      try
      {
        Thread.sleep(1000L);
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  DownloadThread(DownloadService service)
  {
    this.service = service;
  }
}
