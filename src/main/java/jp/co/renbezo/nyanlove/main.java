/*
 * Routing activity. onCreate shows a black full-screen view with no title. onStart finishes the
 * activity held in lastMainActivityRef, if there is one. It then picks the next screen from the
 * intent extra mode: privacy, download, title, AdvRun, album index, voice, or one of three Movie
 * setups. It starts that screen in a new task and finishes itself, whatever the mode.
 */
package jp.co.renbezo.nyanlove;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import jp.co.alnovio.common.GameDataManager;
import jp.co.alnovio.common.OHActivity;
import jp.co.alnovio.common.download;
import jp.co.alnovio.common.privacy;

public class main extends OHActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d("main", "pid=" + android.os.Process.myPid());
    Window window = getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // The window feature must be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    View view = new View(this.getApplicationContext());
    view.setBackgroundColor(Color.BLACK);
    setContentView(view);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	    System.gc();
		// Both checks are needed: the reference itself may be null, and so may its target.
		if ((lastMainActivityRef != null) && (lastMainActivityRef.get() != null)) {
      ((OHActivity)lastMainActivityRef.get()).finish();
    }
    Intent intent = null;
    this.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // mode defaults to 0, so a launch without the extra goes to privacy. Values outside 0–8 leave
    // intent null, so nothing is started.
    switch (getIntent().getIntExtra("mode", 0)) {
      case 0: {
        intent = new Intent(getApplicationContext(), privacy.class);
        break;
      }
      case 1: {
        intent = new Intent(getApplicationContext(), download.class);
        break;
      }
      case 2: {
        intent = new Intent(getApplicationContext(), TitleActivity.class);
        break;
      }
      case 3: {
        intent = new Intent(getApplicationContext(), AdvRun.class);
        break;
      }
      case 4: {
        intent = new Intent(getApplicationContext(), AlbumIndex.class);
        break;
      }
      case 5: {
        intent = new Intent(getApplicationContext(), Voice.class);
        break;
      }
      case 6: {
        try {
        	// A GameDataManager is constructed for each of m001.mp4 through m012.mp4. An exception
        	// from any of them falls back to TitleActivity instead of the movie.
        	for(int i=1;i<=12;i++){
        		new GameDataManager(String.format("m%03d.mp4", i));
        	}
	        intent = new Intent(getApplicationContext(), Movie.class);
	        // filename is passed as the unformatted pattern, and filevol matches the 12 files
	        // checked above.
	        intent.putExtra("filename", "m%03d.mp4");
	        intent.putExtra("filevol", 12);
	        intent.putExtra("next", 2);
	        intent.putExtra("info", 2000);
        } catch (Exception e) {
        	intent = new Intent(getApplicationContext(), TitleActivity.class);
        }
        break;
      }
      case 7: {
        intent = new Intent(getApplicationContext(), Movie.class);
        intent.putExtra("wait", 2000);
        intent.putExtra("next", 3);
        break;
      }
      case 8: {
        intent = new Intent(getApplicationContext(), Movie.class);
        intent.putExtra("next", 2);
        break;
      }
    }
    if (intent != null) {
    	// setFlags replaces any existing flags with CLEAR_TOP. Adding NEW_TASK together with
    	// MULTIPLE_TASK then makes the target start in a new task.
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
      startActivity(intent);
    }
    // main finishes in every case, including unknown modes where nothing was started.
    finish();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
}
