package jp.co.renbezo.nyanlove;

/**
 * Settings of this build. reportLevel 0 only logs game-data files that cannot be read; any other
 * value also shows the user the read-error dialogs (101 and 90000).
 */
public final class AppConfig {
	/**
	 * The default of 1 shows read errors to the user as dialogs.
	 */
	public static int reportLevel = 1;
}
