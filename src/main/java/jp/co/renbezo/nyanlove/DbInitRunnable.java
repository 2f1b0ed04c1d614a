/*
 * When run, creates a ProgressDbHelper on the application context and stores it in the static
 * AdvRun.dbHelper.
 */
package jp.co.renbezo.nyanlove;

/*
 * Creates the database helper.
 */
final class DbInitRunnable implements Runnable {

	final AdvRun run;

	DbInitRunnable(AdvRun run) {
		this.run = run;
	}

	public final void run() {
		AdvRun.dbHelper = new ProgressDbHelper(run.getApplicationContext());
	}
}
