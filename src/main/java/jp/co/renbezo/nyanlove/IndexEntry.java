package jp.co.renbezo.nyanlove;

/**
 * One row of the file index, which GameDataManager.fileEntries keeps sorted by fileName.
 */
public final class IndexEntry {
	public String fileName;
	public int order;
	public long size;
	public String tag;
	public String suffix;
	public long timestamp;
	public int storedSize;
	public boolean loaded;
	public byte[] fileKey;
}
