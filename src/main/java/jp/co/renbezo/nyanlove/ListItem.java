package jp.co.renbezo.nyanlove;

/**
 * Holds one save entry's bytes with its stamp, index, count and title.
 */
public final class ListItem {
	public byte[] data;
	public long stamp;
	public int index;
	public int count;
	public String title;
}
