package jp.co.renbezo.nyanlove;

/**
 * One row of a list screen (album, voice list, file management, extras): its picture bytes, a
 * time stamp, a status in index, the row's id or position in count, and its title.
 */
public final class ListItem {
	public byte[] data;
	/**
	 * Plain mutable holder whose public fields each list screen fills.
	 */
	public long stamp;
	public int index;
	public int count;
	public String title;
}
