/*
 * Plays a full-screen movie, shown first by a timed skip message when "wait" or "info" extras are
 * present. In the message phase, run() is posted on a Handler: it waits, fades white text in and
 * out through fade_level, then relaunches the same intent with those extras set to 0. In that
 * relaunch, the video is written to the private file "movie.mp4", either copied from one raw
 * resource or joined from numbered parts. Completion, a touch or Back goes through finishMovie,
 * which deletes the file and starts main with the "next" mode.
 */
package jp.co.renbezo.nyanlove;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.alnovio.common.GameDataManager;
import jp.co.alnovio.common.OHActivity;

public class Movie extends OHActivity implements MediaPlayer.OnCompletionListener, View.OnTouchListener, Runnable{
	private TextView messageView;
	private VideoView videoView;
	private File movieFile;
	private Intent startIntent;
	private int waitMillis;
	private int infoMillis;

	/**
	 * Alpha of the message text, from 0x00 to 0xFF in steps of 0x33; fade_in tells whether run()
	 * lowers it (true) or raises it (false).
	 */
	private int fade_level = 0;
	private boolean fade_in = false;
	
	private final Handler mHandler = new Handler();

	// 戻るキーで終了した場合、onPause で次の画面へ進む
	private boolean backPressed = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		

		String movieName;
		int movieCount;
		int movieRawId;
		
		// commit writes synchronously, so the "opmovie" flag is already false when this screen
		// continues.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("opmovie", false);
		edit.commit();
		
		setCurrentActivity(this);
		
		startIntent = getIntent();
		
        waitMillis = getIntent().getIntExtra("wait", 0);
        infoMillis = getIntent().getIntExtra("info", 0);
		// Message phase: the screen is only a black TextView, and touching it skips straight to
		// main through onTouch.
		if(waitMillis > 0 || infoMillis > 0) {
	        messageView = new TextView(getApplicationContext());
	        messageView.setOnTouchListener(this);
			messageView.setGravity(Gravity.CENTER);
			messageView.setTextSize(20);
			messageView.setBackgroundColor(Color.BLACK);
	        setContentView(messageView);
					
			if(waitMillis > 0) {
				mHandler.postDelayed(this, waitMillis);
			}
			else {
				updateCountdown();
			}
			return;	
			
		}

		// Video phase: a non-zero "rawid" wins over the "filename" and "filevol" split-file
		// extras.
		movieRawId = getIntent().getIntExtra("rawid", 0);
		movieName = getIntent().getStringExtra("filename");
		movieCount = getIntent().getIntExtra("filevol", 0);
		
		try {
			videoView = new VideoView(getApplicationContext());
			setContentView(videoView);
			videoView.requestFocus();
			videoView.setOnCompletionListener(this);
			videoView.setOnTouchListener(this);	

			// リソース1個から再生する場合
			if (movieRawId != 0) {
				InputStream in = getResources().openRawResource(movieRawId);
				copyStreamToFile(this, in, "movie.mp4");
			}
				
			// ファイル分割から結合して再生する場合
			else {
				// Without a name or a positive part count, nothing can play, so the screen moves
				// on to main at once.
				if( movieName == null || movieCount <= 0) {
					finishMovie(true);
					return;
				}
				concatenateParts(this, movieName, movieCount, "movie.mp4");
			}
			// openFileOutput writes into getFilesDir(), so this path points at the file just
			// written.
			movieFile = new File(getFilesDir(), "movie.mp4");
			String path = movieFile.getPath();
			videoView.setVideoPath(path);
			videoView.start();
		
		} catch (Exception e) {
			// Any failure while preparing playback is logged and treated as a normal end, so the
			// user still reaches main.
			logException(e);
			finishMovie( true);
			
		}
	}
	
	private void updateCountdown() {
		messageView.setText("画面タップでムービーをスキップします");
		// With more than 1500 ms, the text starts invisible (black on black) and run() fades it in
		// over 500 ms, 100 ms per step, then holds it for infoMillis minus 1000.
		if( infoMillis > 1500 ) {
			messageView.setTextColor(Color.BLACK);
			mHandler.postDelayed(this, 100);
		}
		else if( infoMillis > 600 ) {
			// Starting at 0xCC, a single step reaches 0xFF. Adding 500 keeps the hold of
			// infoMillis minus 1000 above 100 ms; 1000 becomes 1500, giving a 500 ms hold.
			messageView.setTextColor(Color.BLACK);
			fade_level = 0xCC;
			infoMillis += 500;
			mHandler.post(this);
		}
		else {
			// At 600 ms or less, the text is shown fully white for infoMillis, and the next run()
			// sees fade_level 0 and relaunches at once.
			messageView.setTextColor(Color.WHITE);
			fade_in = true;
			fade_level = 0x00;
			mHandler.postDelayed(this, infoMillis);
		}
	}
	
	/**
	 * InputStream から指定された名前に書き込む
	 * @param ctx コンテキスト
	 * @param in InputStream
	 * @param desc 書き込むファイル名
	 */
	private static void copyStreamToFile(Context ctx, InputStream in, String desc) throws IOException
	{
		OutputStream fout = null;
		byte[] bytes = new byte[1024];
		
		try
		{
			// MODE_PRIVATE replaces any earlier "movie.mp4" rather than appending to it.
			fout = ctx.openFileOutput(desc, Context.MODE_PRIVATE);	
			
			int read = 0;
			// Copies in 1 KB chunks until read returns 0 or -1. On failure, both streams are
			// closed and the exception is rethrown to onCreate.
			while( (read = in.read(bytes)) > 0 )
			{
				fout.write(bytes, 0, read);
			}
			
			fout.close();
			in.close();
		}
		catch (Exception e)
		{
			// ストリームがあれば閉じる
			try {
				if (in != null)	in.close();
				if (fout != null) fout.close();
			} catch (Exception ignore) { };
			throw e;
		}
		
	}
	
	/**
	 * 分割ファイル (basename を 1..count で書式化した名前) を連結して desc に書き込む
	 * @param ctx コンテキスト
	 * @param basename 分割ファイル名の書式
	 * @param count ファイル分割数N
	 * @param desc 出力ファイル名
	 */
	private static void concatenateParts(Context ctx, String basename, int count, String desc) throws Exception {
		OutputStream fout = null;
		
		// The output stays open across all parts, so they are appended in order; basename "part%d"
		// with count 3 reads part1, part2, then part3.
		fout = ctx.openFileOutput(desc, Context.MODE_PRIVATE);	
		
		for (int i = 1; i<=count; i++) {
			GameDataManager in = null;
			try {
				String filepart = String.format(basename, i);
				in = new GameDataManager(filepart);
				int read = 0;					
				// The buffer is sized to what the part reports as available, and the loop stops
				// once that many bytes are written or read returns 0 or less.
				int ava = in.available();
				byte bytes[] = new byte[ava];
				while( ava > 0  && (read = in.read(bytes)) > 0 )
				{
					fout.write(bytes, 0, read);
					ava -= read;
				}
				in.close();	
			}
			catch (OutOfMemoryError e) {
				// An OutOfMemoryError is passed on without closing streams; other exceptions close
				// the part and the output before being rethrown.
				throw e;
			}
			catch (Exception e)	{
				try {
					if (in != null) in.close();
					if (fout != null) fout.close();
				} catch (Exception ignore) { };
				throw e;
			}
		}				
		fout.close();
	}
	
	private void finishMovie(boolean normalEnd) {
		// Stops any pending fade or countdown step so run() cannot relaunch the activity after
		// this point.
		mHandler.removeCallbacks(this);
		if( videoView != null ) {
			videoView.stopPlayback();
			videoView = null;
		}

		if( movieFile != null ) {
			movieFile.delete();
		}
		
		// The "next" extra, defaulting to 2, is passed to main as its "mode".
		if (normalEnd) {
				 Intent i = new Intent(getApplicationContext(), main.class);
	             i.putExtra("mode", startIntent.getIntExtra("next", 2));
	             startActivity(i);

		}
		
		// finishMovie also runs from onPause after finish() has already started, so this guard
		// stops a second finish call.
		if( ! isFinishing() ) {
			finish();
		}
	}

	public void onCompletion(MediaPlayer mp) {
		finishMovie( true);
	}
	
	public boolean onTouch(View v, MotionEvent e) {
		// Any touch, in either phase, counts as a skip to main.
		finishMovie( true);
		return false;
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			// finish leads to onPause, which sees backPressed and sends the user on to main, as a
			// touch would.
			backPressed = true;
                finish();
		}
		return false;
	}
	
	public void onPause() {
		super.onPause();
		// A pause from anything other than Back, including the relaunch in run(), ends this screen
		// without starting main.
		finishMovie( backPressed);
	}
	
	@Override
	public void run() {
		mHandler.removeCallbacks(this);
		// First call after the wait delay: "wait" is zeroed in the intent so the relaunch skips
		// the wait phase.
		if( waitMillis > 0 ) {
			waitMillis = 0;
			startIntent.putExtra( "wait", 0);
			if( infoMillis > 0 ) {
				updateCountdown();
			}
			else {
				startActivity( startIntent);
				finish();
			}
			return;
		}
		else if( fade_in ) {
			// A fade-out that has reached 0 ends the message phase; the intent is relaunched with
			// "info" 0, so it plays the video.
			if( fade_level <= 0 ) {
				startIntent.putExtra( "info", 0);
				startActivity( startIntent);
				finish();
				return;
			}
			// Fading out from 0xFF gives 0xCC, 0x99, 0x66 and 0x33 at 100 ms intervals. At 0, a
			// plain black view is shown for 200 ms before the relaunch.
			fade_level -= 0x33;
			if( fade_level <= 0 ) {
				View v = new View( getApplicationContext());
				v.setBackgroundColor( Color.BLACK);
				setContentView( v);
				mHandler.postDelayed(this, 200);
				return;
			}
			// fade_level becomes the alpha byte over white, so 0xCC gives 0xCCFFFFFF.
			messageView.setTextColor( (fade_level << 24) | 0x00FFFFFF);
		}
		else {
			fade_level += 0x33;
			messageView.setTextColor( (fade_level << 24) | 0x00FFFFFF);
			// Steps of 0x33 from 0 or 0xCC land exactly on 0xFF, which starts the hold and
			// switches run() to fading out.
			if( fade_level == 0xFF ) {
				fade_in = true;
				mHandler.postDelayed(this, infoMillis - 1000);
				return;
			}
		}
		mHandler.postDelayed(this, 100);
	}
}
