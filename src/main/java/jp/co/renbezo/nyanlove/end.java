/*
 * Activity with a black content view. Each time it resumes, it checks the intent extra mode. With
 * mode 1 it shows a dialog with a fixed message and an OK button. Otherwise it ends the process
 * with System.exit(-1). onCreateDialog builds that dialog and attaches an EndDismissListener that
 * holds this activity.
 */
package jp.co.renbezo.nyanlove;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import jp.co.alnovio.common.GameDataManager;

/**
 * Shows a dummy purchase dialog when started with mode 1,
 * otherwise exits the process.
 */
public class end extends Activity {
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    String TAG = "end";
    GameDataManager.logMessage(TAG, "onCreate");
    super.onCreate(savedInstanceState);
    //We want an opaque black background
    View view = new View(this.getApplicationContext());
    view.setBackgroundColor(Color.BLACK);
    setContentView(view);
  }
	
  @Override
  public Dialog onCreateDialog(int id) {
    String TAG = "end";
    Dialog dlg = null;
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage("ダミーの購入画面です。");
    builder.setPositiveButton("OK", null);
    AlertDialog dialog = builder.create();
    GameDataManager.logMessage(TAG, "dlg=" + dialog);
    // If no dialog came back, the activity finishes and null is returned.
    if (dialog == null) {
      finish();
    } else {
      dialog.setOnDismissListener(new EndDismissListener(this));
      dlg = dialog;
    }
    return dlg;
  }
	
  @Override
  public void onResume() {
    super.onResume();
    // mode defaults to 0, so an intent without the extra ends the process.
    if (this.getIntent().getIntExtra("mode", 0) == 1) {
      // The first showDialog(0) builds the dialog through onCreateDialog, and later calls with id
      // 0 reuse the managed dialog.
      showDialog(0);
    } else {
      System.exit(-1);
    }
  }

}
