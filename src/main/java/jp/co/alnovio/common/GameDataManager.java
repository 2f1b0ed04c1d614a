/*
 * Serves the game's data set, save slots, unlock record and sound. Entries are located by binary
 * search in the sorted fileEntries index and stored AES-encrypted under a per-file 8 byte key,
 * either whole or, for large ogg files, as an encrypted header block followed by plain data. An
 * instance wraps one opened entry: the constructor decrypts it into buffer, and read, available
 * and close then hand it out, streaming the rest of a header-only entry from the still open file.
 * The write methods update the IndexEntry they are given by ordinal, and writeFileList_p
 * serializes such entries into fileListBuffer and file.lst; fileEntries, fileListBuffer, cryptkey
 * and dataDir must be set before any of this runs. BGM, voice and sound effects are played by
 * copying a decrypted entry to a temporary ogg file that MediaPlayer reads, with BGM changes faded
 * in steps posted on handler.
 */
package jp.co.alnovio.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.renbezo.nyanlove.AppConfig;
import jp.co.renbezo.nyanlove.IndexEntry;
import jp.co.renbezo.nyanlove.SaveSlotInfo;

public final class GameDataManager
{
	/**
	 * Voice groups parsed by loadCatalog from the lines between "*voices" and "*album";
	 * albumLabels holds one label per group in the same order. playById also indexes it for ids
	 * 40000 to 49999.
	 */
	public static CatalogEntry[][] albums;
	public static String[] albumLabels;
	/**
	 * Groups parsed from the lines between "*album" and "*dress"; each entry's fileName joins all
	 * of its file columns with commas.
	 */
	public static CatalogEntry[][] dressGroups;
	public static String[] dressLabels;
	/**
	 * Entries parsed from the lines between "*dress" and "*item"; the same entries also form the
	 * first group of itemGroups.
	 */
	public static CatalogEntry[] itemEntries;
	public static CatalogEntry[][] itemGroups;
	public static String[] itemGroupLabels;
	/**
	 * Total number of file columns in each labelled dress group, in group order; it stays null
	 * when that section has only one labelled group, since a count is only pushed when a later
	 * label closes a group.
	 */
	public static int[] dressCounts;
	/**
	 * Catalog text read by loadCatalog, one element per line with comma separated columns; a line
	 * whose first column is empty is a group label.
	 */
	public static String[] catalogLines;
	/**
	 * Decrypted system.dat contents; writeSystem sets it, readFile hands out clones of it, and a
	 * failed read of system.dat clears it.
	 */
	static byte[] systemData;
	/**
	 * Built once by initEntryGroups as a single group of blank entries.
	 */
	public static CatalogEntry[][] entryGroups;
	public static String currentBgm;
	/**
	 * File and loop flag queued by playBgm while the current BGM fades out; finishFade clears the
	 * file.
	 */
	static String nextBgmFile;
	static boolean nextBgmLoop;
	public static Handler handler;
	/**
	 * Modification time of the save last read by readSaveData; collectSaveData copies it into each
	 * slot it lists.
	 */
	public static long lastSaveTime;
	public static float screenScale;
	public static boolean initialized;
	public static String userText;
	public static int selectedIndex;
	public static String[] storagePaths = null;
	public static String libPath = null;
	public static String saveSet = null;
	public static String dataDir = null;
	public static String dataSet = null;
	public static boolean ignoreErrors = false;
	public static String destinationRoot = null;
	public static String packageName = null;
	// Storage state kept by init: the active storage root, the root saved as "dlpath", the disk id
	// saved as "sdid", and whether the root is the primary external storage.
	public static String storageRoot = null;
	public static String downloadPath = null;
	public static String diskId = null;
	public static boolean usesPrimaryStorage = false;
	// "&mid=N" from the server's purchase registration, appended to later requests; null before.
	public static String lastError = null;
	// Campaign state from the server's "entry" check: 1 while a campaign runs.
	public static int campaignState = 0;
	/**
	 * Key for system.dat, file.lst, saves and the stored item text; encrypt and decrypt derive a
	 * 16 or 32 byte AES key from its length.
	 */
	public static byte[] cryptkey = null;
	public static long dataVersion = 0L;
	/**
	 * Decrypted file.lst contents: a 10 byte header followed by one 58 byte record per entry,
	 * which writeFileList_p patches in place.
	 */
	public static byte[] fileListBuffer = null;
	/**
	 * Must stay sorted by fileName, because open finds names by binary search; the write methods
	 * index it by ordinal.
	 */
	public static IndexEntry[] fileEntries = null;
	public static long lastSaved = 0L;
	public static int[] slotIds = null;
	public static byte[] scratch = null;
	/**
	 * Id most recently passed to unlock for a purchase.
	 */
	static int pendingUnlock = 0;
	private static String loadedBgm = null;
	public static MediaPlayer bgmPlayer = null;
	private static String currentSe = null;
	private static String currentVoice = null;
	private static AudioTrack seTrack = null;
	private static MediaPlayer sePlayer = null;
	private static MediaPlayer voicePlayer = null;
	private static MediaPlayer.OnCompletionListener completionListener = null;
	/**
	 * Number used in the next temporary bgmN.ogg name; after a stop it is one past the last file
	 * that could not be deleted, so such a file is never reused.
	 */
	private static int iBgmNo = 0;
	private static int iSeNo = 0;
	private static int iVoiceNo = 0;
	/**
	 * Fade levels run from 0 to maxVolume, and a level v sets the player volume to v*v/10000; the
	 * full level 35 gives 0.1225, the value of bgmVolume.
	 */
	public static int maxVolume = 35;
	public static float bgmVolume = 0.1225F;
	static int bgmFadetime = 100;
	/**
	 * Current fade level; each fade step lowers it by volumeDelta, so a fade from 35 takes ten
	 * steps of 3.5.
	 */
	static float volume = maxVolume;
	static float fullVolume = maxVolume;
	static float volumeDelta = maxVolume / 10.0F;
	private static boolean soundEnabled = true;
	private static BgmFadeTimer fadeTask = new BgmFadeTimer();

	/**
	 * Index in fileEntries of the entry this instance opened; -1 for names not looked up there.
	 */
	public int fileind = -1;
	/**
	 * Left open by the constructor only for an entry with an encrypted header block, so read can
	 * stream the rest of the file.
	 */
	private FileInputStream fis = null;
	/**
	 * Bytes taken by the length prefix and the encrypted header block.
	 */
	private int headLen = 0;
	/**
	 * Bytes handed out so far; it keeps counting past buffer into the stream.
	 */
	private int pos = 0;
	/**
	 * Decrypted content, or only the decrypted header for a header-block entry.
	 */
	private byte[] buffer = null;

	/**
	 * Opens and decrypts the entry at once; failures, checked ones included, escape from the
	 * constructor.
	 */
	public GameDataManager(String file_name)
	{
		open(file_name, false);
	}

	/**
	 * Any value of the byte parameter selects the cached "_" copy under destinationRoot.
	 */
	public GameDataManager(String file_name, byte cached)
	{
		open(file_name, true);
	}

	// 1: unlocked and readable, 0: unlocked but unreadable, -1: not unlocked
	public static int playById(int ind, boolean skip)
	{
		// Read from system.dat each call, so a just finished unlock is seen without a reload.
		int[] aiUnlocked = readUnlockedIds();

		switch (ind)
		{
		case 10100:
		case 10200:
		case 10300:
		case 10400:
		case 10500:
			{
				// Maps the id to a script number, for example 10100 to 109 and 10500 to 509,
				// giving "adv109.CSR".
				int num = ind - 10000 + 9;
				for (int i = 0; i < aiUnlocked.length; i++)
				{
					// An entry matches when it equals ind or is 10800 or 10900; with skip set, a
					// 10800 entry is passed over.
					if ((aiUnlocked[i] != ind) && (aiUnlocked[i] != 10800) && (aiUnlocked[i] != 10900) ||
							skip && (aiUnlocked[i] == 10800) && (ind != 10800))
					{
						continue;
					}
					try
					{
						// Opening and closing the script proves it exists and decrypts; any
						// failure makes the id count as unlocked but unreadable.
						new GameDataManager("adv" + String.format("%03d", Integer.valueOf(num)) + ".CSR").close();
						return 1;
					}
					catch (Exception e)
					{
						return 0;
					}
				}
				break;
			}
		default:
			for (int i = 0; i < aiUnlocked.length; i++)
			{
				if (aiUnlocked[i] == ind)
				{
					if ((ind >= 40000) && (ind <= 49999))
					{
						// Digits after 40000 give album and entry from 1; for example 40203
						// selects albums[1][2].
						int iAlbum = ((ind - 40000) / 100) - 1;
						int iEntry = ((ind - 40000) % 100) - 1;
						try
						{
							new GameDataManager(albums[iAlbum][iEntry].fileName).close();
							return 1;
						}
						catch (Exception e)
						{
							return 0;
						}
					}
					// Unlocked ids outside the album range have no file to check and report 0.
					return 0;
				}
			}
			break;
		}
		return -1;
	}

	/**
	 * Players are told apart by identity: 0 voice, 1 sound effect, 2 BGM, -1 any other player.
	 */
	public static int getPlayerType(MediaPlayer player)
	{
		return player == voicePlayer ? 0 : player == sePlayer ? 1 : player == bgmPlayer ? 2 : -1;
	}

	public static void loadCatalog()
	{
		// Parses only once; a non-null albums means every catalog array is already built.
		if (albums == null)
		{
			ArrayList<CatalogEntry> entries = new ArrayList<>();
			ArrayList<String> labels = new ArrayList<>();
			ArrayList<CatalogEntry[]> groups = new ArrayList<>();
			ArrayList<Integer> counts = new ArrayList<>();

			int line;
			// Skips everything up to and including the "*voices" line.
			for (line = 0; line < catalogLines.length && !catalogLines[line].startsWith("*voices"); line++)
			{
			}
			line++;
			for (; line < catalogLines.length; line++)
			{
				if (catalogLines[line].startsWith("*album"))
				{
					// The "*album" line ends the voice section: the open group is closed and the
					// groups and labels become albums and albumLabels.
					groups.add(entries.toArray(new CatalogEntry[0]));
					entries.clear();
					albums = groups.toArray(new CatalogEntry[0][]);
					for (int i = 0; i < albums[0].length; i++)
					{
						// Logs each name of the first voice group.
						logCaller("voicename=" + albums[0][i].name);
					}
					groups.clear();
					albumLabels = labels.toArray(new String[0]);
					labels.clear();
					break;
				}
				String[] cols = catalogLines[line].split(",");
				// A label line closes the group being collected, unless it is empty, and starts a
				// new one.
				if (cols[0].equals(""))
				{
					labels.add(cols[1]);
					if (entries.size() > 0)
					{
						groups.add(entries.toArray(new CatalogEntry[0]));
						entries.clear();
					}
				}
				else
				{
					CatalogEntry entry = new CatalogEntry();
					entry.kind = 0;
					entry.id = Integer.parseInt(cols[0]);
					entry.title = cols[1];
					entry.fileName = cols[2];
					entry.name = cols[3];
					entries.add(entry);
				}
			}

			// Dress lines run from after "*album" up to "*dress", with columns name, image and
			// then any number of file names.
			int dressLine = line + 1;
			int fileCount = 0;
			while (dressLine < catalogLines.length)
			{
				if (!catalogLines[dressLine].startsWith("*dress"))
				{
					String[] cols = catalogLines[dressLine].split(",");
					if (!cols[0].equals(""))
					{
						CatalogEntry entry = new CatalogEntry();
						entry.name = cols[0];
						entry.image = cols[1];
						// Example: "n,img,a.ogg,b.ogg" gives fileName "a.ogg,b.ogg" and adds 2 to
						// fileCount.
						for (int i = 0; i < cols.length - 2; i++)
						{
							if (i == 0)
							{
								entry.fileName = cols[i + 2];
							}
							else
							{
								entry.fileName = entry.fileName + "," + cols[i + 2];
							}
							fileCount++;
						}
						entries.add(entry);
					}
					else
					{
						labels.add(cols[1]);
						if (entries.size() > 0)
						{
							groups.add(entries.toArray(new CatalogEntry[0]));
							entries.clear();
						}
						// Pushes the closed group's file count; the first label has no count
						// before it, so nothing is pushed for it.
						if (fileCount > 0)
						{
							counts.add(Integer.valueOf(fileCount));
							fileCount = 0;
						}
					}
					dressLine++;
					continue;
				}
				groups.add(entries.toArray(new CatalogEntry[0]));
				entries.clear();
				dressGroups = groups.toArray(new CatalogEntry[0][]);
				groups.clear();
				dressLabels = labels.toArray(new String[0]);
				labels.clear();
				if (counts.size() > 0)
				{
					// Adds the last group's count, so dressCounts lines up with dressLabels.
					if (fileCount > 0)
					{
						counts.add(Integer.valueOf(fileCount));
					}
					dressCounts = new int[counts.size()];
					for (int i = 0; i < counts.size(); i++)
					{
						dressCounts[i] = counts.get(i);
					}
				}
				// This label pairs with the first item group, which the item lines below fill.
				labels.add("\u8863\u88c5");
				break;
			}

			int itemLine;
			// Item lines up to "*item" fill entries with kind 0; column 6 is not read here.
			for (itemLine = dressLine + 1; itemLine < catalogLines.length && !catalogLines[itemLine].startsWith("*item"); itemLine++)
			{
				String[] cols = catalogLines[itemLine].split(",");
				CatalogEntry entry = new CatalogEntry();
				entry.kind = 0;
				entry.id = Integer.parseInt(cols[0]);
				entry.title = cols[1];
				entry.fileName = cols[2];
				entry.text = cols[3];
				entry.image = cols[4];
				entry.value = Integer.parseInt(cols[7]);
				entry.name = cols[5];
				entries.add(entry);
			}
			// entries is not cleared here, so these same items become the first group once the
			// "*item" section starts.
			itemEntries = entries.toArray(new CatalogEntry[0]);

			while (true)
			{
				// Past the "*item" line each label closes the open group; at the end of the text
				// the last group is closed and the arrays are set.
				itemLine++;
				if (itemLine >= catalogLines.length)
				{
					groups.add(entries.toArray(new CatalogEntry[0]));
					itemGroups = groups.toArray(new CatalogEntry[0][]);
					itemGroupLabels = labels.toArray(new String[0]);
					return;
				}
				String[] cols = catalogLines[itemLine].split(",");
				// Logs each item line with its first two columns.
				OHActivity.logMessage("TitleActivity", catalogLines[itemLine] + ":" + cols[0] + ":" + cols[1]);
				if (cols[0].equals(""))
				{
					labels.add(cols[1]);
					groups.add(entries.toArray(new CatalogEntry[0]));
					entries.clear();
					continue;
				}
				CatalogEntry entry = new CatalogEntry();
				// Items in this section take kind from column 2 and value from column 6.
				entry.id = Integer.parseInt(cols[0]);
				entry.title = cols[1];
				entry.kind = Integer.parseInt(cols[2]);
				entry.text = cols[3];
				entry.image = cols[4];
				entry.value = Integer.parseInt(cols[6]);
				entry.name = cols[5];
				entries.add(entry);
			}
		}
	}

	public static void setBgmFadeTime(int fadeTime)
	{
		// Milliseconds between fade steps; getFadeDelay also uses it.
		bgmFadetime = fadeTime;
	}

	// The BGM fade runs on handler, which init makes; a screen started without init makes it here.
	public static void init()
	{
		if (handler == null)
			handler = new Handler();
	}

	// Called by the fade timer once the next BGM has been loaded.
	static void finishFade()
	{
		nextBgmFile = null;
	}

	public static void attachContext(Context context)
	{
		// Only passes the context to DebugLog so it can load the user name.
		DebugLog.loadUserName(context);
	}

	public static void setCompletionListener(MediaPlayer.OnCompletionListener compListener)
	{
		completionListener = compListener;
	}

	/**
	 * Index 1 depends on call depth. Calling this through another helper reports the wrong frame.
	 */
	public static void logCaller(String s)
	{
		// Frame 0 is this method, frame 1 is its caller.
		StackTraceElement ste = new Throwable().getStackTrace()[1];
		String className = ste.getClassName();
		int n = className.lastIndexOf(".");
		if (n >= 0)
		{
			className = className.substring(n + 1);
		}

		OHActivity.logMessage(className, ste.getMethodName() + ":" + s);
	}

	public static void logMessage(String source, String message)
	{
		OHActivity.logMessage(source, message);
	}

	public static void logError(Throwable e)
	{
		DebugLog.logException(e);
	}

	/**
	 * Writes the stamp little endian into bytes 0 to 7; with writeEntryCount's short at 8 and 9 it
	 * fills 10 bytes, the size of the header writeFileList_p skips.
	 */
	public static void writeTimestamp(byte[] buffer, long stmp)
	{
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		bb.putLong(0, stmp);
	}

	public static void writeEntryCount(byte[] buf, short val)
	{
		ByteBuffer bb = ByteBuffer.wrap(buf);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		bb.putShort(8, val);
	}

	public static void initEntryGroups(String[] items)
	{
		// Built only once; later calls keep the first list.
		if (GameDataManager.entryGroups == null)
		{
			ArrayList<CatalogEntry> groupItems = new ArrayList<CatalogEntry>();
			ArrayList<CatalogEntry[]> wholeGroups = new ArrayList<CatalogEntry[]>();

			for (int i = 0; i < items.length; i++)
			{
				groupItems.add(new CatalogEntry());
			}

			wholeGroups.add(groupItems.toArray(new CatalogEntry[0]));
			GameDataManager.entryGroups = wholeGroups.toArray(new CatalogEntry[0][0]);
		}
	}

	/**
	 * A negative id rewrites system.dat with no unlocked ids, keeping the bonus bytes. Otherwise
	 * the unlock runs in PurchaseTask and true means only that it started.
	 */
	public static boolean unlock(int id, OHActivity activity)
	{
		OHActivity.logMessage("OHLib", "unlock:" + id);
		boolean bRet;
		if (id < 0)
		{
			// readBonusData is read before writeSystem replaces system.dat, so the bonus bytes
			// carry over.
			bRet = writeSystem(null, readBonusData());
		}
		else
		{
			// Kept for the purchase flow, which runs in PurchaseTask; the current activity is set
			// first so that flow can reach it.
			pendingUnlock = id;
			OHActivity.setCurrentActivity(activity);
			PurchaseTask.startPurchase(id);
			bRet = true;
		}
		return bRet;
	}

	public static boolean writeFileList_p(int ordinal, boolean writeOut, IndexEntry[] entries)
	{
		boolean bRet = false;

		// A null array falls back to the shared index.
		if (entries == null)
			entries = fileEntries;

		// Ordinal -1 only writes the whole buffer out. Otherwise one record is updated and the
		// file is written only when writeOut is true.
		if (ordinal == -1)
		{
			// Writes fileListBuffer as it is, encrypted with cryptkey, to app-private storage.
			bRet = writeRawFile(fileListBuffer, "file.lst");
		}
		else
		{
			IndexEntry ist = entries[ordinal];

			ByteBuffer bytb = ByteBuffer.wrap(fileListBuffer);
			bytb.order(ByteOrder.LITTLE_ENDIAN);

			// each record is 58 bytes, after a 10 byte header
			int iSeek = (ordinal * 58) + 10;

			bytb.putShort(iSeek + 0, (short) ist.order);
			System.arraycopy(ist.fileKey, 0, fileListBuffer, iSeek + 2, 8);
			bytb.putLong(iSeek + 10, ist.size);
			bytb.putLong(iSeek + 18, ist.timestamp);
			bytb.putInt(iSeek + 26, ist.storedSize);
			logAdvance(ist.fileName, "st13:" + ist.storedSize);

			try
			{
				byte[] bytName = ist.fileName.getBytes("UTF8");
				// The name field spans the 16 bytes before the tag at offset 50; the tag must give
				// at least 8 bytes.
				System.arraycopy(bytName, 0, fileListBuffer, iSeek + 34, bytName.length);
				System.arraycopy(bytName, bytName.length - 4, fileListBuffer, iSeek + 30, 4);
				System.arraycopy(ist.tag.getBytes("UTF8"), 0, fileListBuffer, iSeek + 50, 8);

				// Lets a caller update many records and write file.lst once.
				bRet = writeOut ? writeRawFile(fileListBuffer, "file.lst") : true;
			}
			catch (Exception e)
			{
				logException(e);
			}
		}

		return bRet;
	}

	public static boolean playBgm(String file_name, boolean bIsLoop)
	{
		if (GameDataManager.bgmPlayer == null)
		{
			// With no player the BGM starts at once, with no fade.
			loadBgm(file_name, bIsLoop);

			currentBgm = file_name;
			nextBgmFile = null;
		}
		else if ((currentBgm == null) || (file_name == null) || !currentBgm.equals(file_name))
		{
			// First fade step: the level drops by one step, for example 35 to 31.5, giving a
			// player volume of 31.5*31.5/10000, about 0.099.
			volume -= volumeDelta;

			float fVol = (volume * volume) / 10000.0f;

			GameDataManager.bgmPlayer.setVolume(fVol, fVol);

			// fadeTask continues the fade after bgmFadetime milliseconds and loads nextBgmFile; a
			// null file fades the BGM toward a stop.
			currentBgm = null;
			nextBgmFile = file_name;
			nextBgmLoop = bIsLoop;

			handler.postDelayed(fadeTask, bgmFadetime);

			// The same file while a player exists changes nothing.
			OHActivity.logMessage("OHLib", "playBgm");
		}

		return true;
	}

	public static boolean saveData(boolean external, int slot, byte[] data)
	{
		// A modification time of 0 leaves the file's time as written.
		return writeSaveData(external, slot, data, 0L);
	}

	public static boolean saveDataWithTime(boolean external, int slot, byte[] data, long modified)
	{
		return writeSaveData(external, slot, data, modified);
	}

	/**
	 * Stores the entry's content unencrypted in the same layout writeFile uses, then updates the
	 * IndexEntry's storedSize, timestamp and key. Returns false on a failed write or failed check;
	 * an IOException is rethrown only when free space is smaller than the data.
	 */
	public static boolean writeFileNoEncrypt(byte[] bytcon, int ordinal) throws IOException
	{
		boolean bRet = false;

		OHActivity.logMessage("OHLib.#writeFileNoEnc", "ord=" + ordinal);

		FileOutputStream strmOut = null;
		int iLenVal = 0;

		try
		{
			IndexEntry stFl = fileEntries[ordinal];

			OHActivity.logMessage("OHLib#writeFileNoEnc", "fname=" + stFl.fileName + ":len=" + bytcon.length);

			byte[] bytTmp = stFl.fileKey;
			byte[] bytLen;

			// large ogg files keep their first 1024 bytes in a length-prefixed header block
			if (stFl.suffix.equals(".ogg") && bytcon.length >= 1000000)
			{
				// Here the header block holds the first 1024 bytes without encryption, so its
				// prefix is 1024, stored as 00 04 00 00.
				byte[] bufh = new byte[1024];

				System.arraycopy(bytcon, 0, bufh, 0, 1024);

				int iLen = bufh.length;

				OHActivity.logMessage("writeFileNoEnc", "bufh.len=" + iLen + "4");

				bytLen = new byte[iLen + 4];

				bytLen[0] = (byte) (iLen & 0xFF);
				bytLen[1] = (byte) ((iLen / 256) & 0xFF);
				bytLen[2] = (byte) ((iLen / 65536) & 0xFF);
				bytLen[3] = (byte) ((iLen / 16777216) & 0xFF);

				System.arraycopy(bufh, 0, bytLen, 4, iLen);
			}
			else
			{
				bytLen = null;
			}

			// A nonzero order means older content sits in a file named by that number; it is
			// removed and order reset so later opens look up the name.
			if (stFl.order != 0)
			{
				File fldel = new File(dataDir + "data/" + stFl.order);

				if (fldel.exists())
					fldel.delete();

				stFl.order = 0;
			}

			File fout = new File(dataDir + "data/" + stFl.fileName);

			if (fout.exists())
			{
				if (fout.delete())
				{
					OHActivity.logMessage("writeFileNoEnc", "delete ok");
				}
				else
				{
					OHActivity.logMessage("writeFileNoEnc", "delete error");
				}
			}

			// ogg, png and jpg entries are written under their "_" name, others under their own
			// name, which is the path open tries first.
			String strTmpName = toCachedName(stFl.fileName);
			if (strTmpName.endsWith("_"))
			{
				fout = new File(dataDir + "data/" + strTmpName);
				if (fout.exists())
				{
					if (fout.delete())
					{
						OHActivity.logMessage("writeFileNoEnc", "delete ok. " + strTmpName);
					}
					else
					{
						OHActivity.logMessage("writeFileNoEnc", "delete error. " + strTmpName);
					}
				}
			}

			strmOut = new FileOutputStream(fout);

			OHActivity.logMessage("writeFileNoEnc", "openStream=" + strmOut + ":" + fout.getPath() + ":" + bytLen);

			if (bytLen == null)
			{
				// A zero length prefix tells open there is no header block.
				iLenVal = bytcon.length + 4;

				strmOut.write(new byte[4]);

				OHActivity.logMessage("writeFileNoEnc", "write:st1:len=" + bytcon.length);

				strmOut.write(bytcon);

				OHActivity.logMessage("writeFileNoEnc", "write:st2");
			}
			else
			{
				// Prefix and header plus everything after the first 1024 bytes, used below to
				// compare with free space.
				iLenVal = bytLen.length + bytcon.length - 1024;

				strmOut.write(bytLen);

				OHActivity.logMessage("writeFileNoEnc", "write:st3=" + bytLen.length);

				// The first 1024 bytes are already in the header block.
				strmOut.write(bytcon, 1024, bytcon.length - 1024);

				OHActivity.logMessage("writeFileNoEnc", "write:st4=" + (bytcon.length - 1024));
			}

			strmOut.close();

			// storedSize is the real length on disk, including the prefix, so checkFile can
			// compare against it.
			File flVerify = new File(fout.getPath());

			stFl.storedSize = (int) flVerify.length();

			logAdvance(stFl.fileName, "st4:" + stFl.storedSize);

			OHActivity.logMessage("OHLib#writeFileNoEnc", "verify:fl=" + flVerify + ":size=" + stFl.storedSize);

			if (stFl.fileKey[0] == 0)
				System.arraycopy(bytTmp, 0, stFl.fileKey, 0, 8);

			// read the written file back to check it
			try
			{
				GameDataManager reader = new GameDataManager(stFl.fileName);

				// Only images are decoded; other types only need to open, which checks the lookup
				// and decryption.
				if (!stFl.suffix.equals(".jpg") && !stFl.suffix.equals(".png"))
				{
					reader.close();
				}
				else
				{
					byte[] buf = new byte[reader.available()];

					reader.read(buf);

					reader.close();

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPurgeable = true;

					Bitmap bmp = BitmapFactory.decodeByteArray(buf, 0, buf.length, options);

					// An image that does not decode leaves storedSize at 0, so checkFile reports
					// the entry as bad.
					if (bmp == null)
					{
						logAdvance(stFl.fileName, "st5");
						stFl.storedSize = 0;
						return bRet;
					}

					bmp.recycle();
				}
			}
			catch (Exception e)
			{
				stFl.storedSize = 0;
				logAdvance(stFl.fileName, "st6");
				logException(e);
				return bRet;
			}
			catch (OutOfMemoryError e)
			{
				OHActivity.logMessage("OHLib#writeFileNoEnc", "memoryOverFname=" + stFl.fileName);
			}

			// The stored timestamp must match the file's time for checkFile, which allows 1000 ms
			// either way.
			stFl.timestamp = flVerify.lastModified();
			stFl.storedSize = (int) flVerify.length();

			logAdvance(stFl.fileName, "st7:" + stFl.storedSize);

			if (stFl.fileKey[0] == 0)
				System.arraycopy(bytTmp, 0, stFl.fileKey, 0, 8);

			bRet = true;
		}
		catch (IOException e)
		{
			if (strmOut != null)
			{
				try
				{
					strmOut.close();
				}
				catch (Exception e2)
				{
					logException(e);
				}
			}

			// Free bytes = available blocks times block size; with enough space the error is only
			// logged and false returned.
			StatFs stbu = new StatFs(dataDir);

			int iUseBlos = stbu.getAvailableBlocks();

			// only rethrow when the storage is full
			if (iLenVal > (stbu.getBlockSize() * iUseBlos))
			{
				throw e;
			}
		}
		catch (Exception e)
		{
			logException(e);

			if (strmOut != null)
			{
				try
				{
					strmOut.close();
				}
				catch (Exception e2)
				{
					logException(e2);
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			OHActivity.logMessage("OHLib#writeFileNoEnc", "fname=" + fileEntries[ordinal].fileName);
			logException(e);

			if (strmOut != null)
			{
				try
				{
					strmOut.close();
				}
				catch (Exception e2)
				{
					logException(e2);
				}
			}
		}

		return bRet;
	}

	public static boolean writeRawFile(byte[] data, String name)
	{
		// Returns true only when the file was fully written; dataDir and its "data/" folder are
		// made first if they do not exist.
		boolean bRet = false;

		OHActivity.logMessage("writeFile", "st0:" + name + ":" + data);

		File dir = new File(dataDir);
		if (dir.isDirectory() || !dir.isFile() && dir.mkdir())
		{
			File dataSub = new File(dataDir + "data/");
			if (dataSub.isDirectory() || !dataSub.isFile() && dataSub.mkdir())
			{
				FileOutputStream strmOut = null;
				try
				{
					if (name.equals("file.lst"))
					{
						// file.lst is encrypted with cryptkey, goes to app-private storage and is
						// synced to the device before returning.
						byte[] buf = encrypt(cryptkey, data);
						strmOut = OHActivity.appContext.openFileOutput("file.lst", Context.MODE_PRIVATE);
						strmOut.write(buf);
						strmOut.flush();
						strmOut.getFD().sync();
						strmOut.close();
						bRet = true;
					}
					else
					{
						File fout = new File(dataDir + name);
						strmOut = new FileOutputStream(fout);
						strmOut.write(data);
						strmOut.close();
						// Other files go raw into dataDir with their time set to 0.
						fout.setLastModified(0L);
						bRet = true;
					}
				}
				catch (Exception e)
				{
					OHActivity.logMessage("OHLib", "writeFile");
					logException(e);

					if (strmOut != null)
					{
						try
						{
							strmOut.close();
						}
						catch (Exception e2)
						{
							logException(e2);
						}
					}
				}
			}
		}

		return bRet;
	}

	/**
	 * Stores the union of the given ids and those already in system.dat, given ids first. Example:
	 * stored {1,2,3} and given {2,5}: 2 matches, two stored ids remain, and {2,5,1,3} is written.
	 * Returns false only when a needed write fails.
	 */
	public static boolean mergeUnlocked(int[] aiUnlocked)
	{
		boolean bRet = false;

		int[] aiStored = readUnlockedIds();
		int iRemain = aiStored.length;

		for (int i = 0; i < aiStored.length; i++)
		{
			int iStored = aiStored[i];
			OHActivity.logMessage("OHLib", "unlock:unlocked=" + iStored);
			for (int j = 0; j < aiUnlocked.length; j++)
			{
				if (iStored == aiUnlocked[j])
				{
					iRemain--;
					// Marks the stored id as already present so it is not appended again.
					aiStored[i] = -1;
					break;
				}
			}
		}

		boolean bUnchanged;
		if (iRemain > 0)
		{
			int[] aiMerged = new int[aiUnlocked.length + iRemain];
			System.arraycopy(aiUnlocked, 0, aiMerged, 0, aiUnlocked.length);
			int iNext = aiUnlocked.length;
			for (int i = 0; i < aiStored.length; i++)
			{
				if (aiStored[i] != -1)
				{
					aiMerged[iNext] = aiStored[i];
					iNext++;
				}
			}
			bUnchanged = false;
			aiUnlocked = aiMerged;
		}
		else
		{
			// Every stored id is present, so nothing changed only when both lengths match; stored
			// {2} and given {2,5} still writes.
			bUnchanged = aiUnlocked.length == aiStored.length;
		}

		if (!bUnchanged && !writeSystem(aiUnlocked, readBonusData()))
		{
			// A failed write shows dialog 4.
			OHActivity.refreshDialog(4);
		}
		else
		{
			bRet = true;
		}

		return bRet;
	}

	public static boolean writeSystem(int[] aiUnlocked, byte[] bufBonus)
	{
		// Replaces system.dat; returns false when encryption or writing fails, but systemData is
		// already updated by then.
		boolean bSuccess = false;

		if (aiUnlocked == null)
			aiUnlocked = new int[0];

		if (bufBonus == null)
			bufBonus = new byte[0];

		// layout: count byte, unlocked ids as shorts, bonus bytes
		byte[] buf = new byte[aiUnlocked.length * 2 + 1 + bufBonus.length];

		ByteBuffer bb = ByteBuffer.wrap(buf);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		// The count takes one byte and each id 16 bits, so only 255 ids and ids up to 65535
		// survive. Example: {10100, 40203} with one bonus byte gives 2*2+1+1 = 6 bytes.
		bb.put((byte) (aiUnlocked.length & 0xFF));

		for (int i = 0; i < aiUnlocked.length; i++)
		{
			OHActivity.logMessage("OHLib", "writeSystem:unlocked=" + (int) (short) (aiUnlocked[i] & 0xFFFF));

			bb.putShort((short) (aiUnlocked[i] & 0xFFFF));
		}

		System.arraycopy(bufBonus, 0, buf, aiUnlocked.length * 2 + 1, bufBonus.length);

		GameDataManager.systemData = buf;

		try
		{
			byte[] bufEnc = encrypt(cryptkey, buf);

			FileOutputStream fos = OHActivity.appContext.openFileOutput("system.dat", Context.MODE_PRIVATE);

			fos.write(bufEnc);

			fos.close();

			bSuccess = true;
		}
		catch (Exception e)
		{
			logException(e);
		}

		return bSuccess;
	}

	public static byte[] loadData(boolean external, int slot)
	{
		return readSaveData(external, slot);
	}

	/**
	 * Returns the IV followed by the cipher text, or null on failure. The key is derived from the
	 * given bytes: fewer than 16 means the first 8 mirrored into 16, so "ABCDEFGH" becomes
	 * "ABCDEFGHHGFEDCBA"; 16 to 31 means the first 16 (AES-128); 32 or more means the first 32
	 * (AES-256).
	 */
	private static byte[] encrypt(byte[] pbytCrypt, byte[] buf)
	{
		try
		{
			byte[] bytCrypt;
			if (pbytCrypt.length < 16)
			{
				bytCrypt = new byte[16];

				for (int i = 0; i < 8; i++)
				{
					byte bytTmp = pbytCrypt[i];

					bytCrypt[15 - i] = bytTmp;
					bytCrypt[i] = bytTmp;
				}
			}
			else if (pbytCrypt.length < 32)
			{
				bytCrypt = new byte[16];

				System.arraycopy(pbytCrypt, 0, bytCrypt, 0, 16);
			}
			else
			{
				bytCrypt = new byte[32];

				System.arraycopy(pbytCrypt, 0, bytCrypt, 0, 32);
			}

			SecretKeySpec specKey = new SecretKeySpec(bytCrypt, "AES");

			Cipher encryptionCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			encryptionCipher.init(Cipher.ENCRYPT_MODE, specKey);

			// No IV is passed, so the cipher makes a random one that must travel with the data.
			byte[] bytIV = encryptionCipher.getIV();

			byte[] bufTmp = encryptionCipher.doFinal(buf);

			// output is the IV followed by the cipher text
			byte[] bytCry = new byte[bufTmp.length + 16];

			System.arraycopy(bytIV, 0, bytCry, 0, 16);

			System.arraycopy(bufTmp, 0, bytCry, 16, bufTmp.length);

			return bytCry;
		}
		catch (Exception e)
		{
			OHActivity.logMessage("OHLib", "encrypt");
			logException(e);
			return null;
		}
	}

	public static int checkUnlocked(int ind)
	{
		return playById(ind, false);
	}

	public static void flushLog()
	{
		DebugLog.uploadLog();
	}

	public static void logTrace(String s)
	{
		// Frame 1 is the caller, whose class and method name start the line.
		StackTraceElement ste = new Throwable().getStackTrace()[1];
		String className = ste.getClassName();
		int n = className.lastIndexOf(".");
		if (n >= 0)
		{
			className = className.substring(n + 1);
		}

		DebugLog.log(className + "\t" + ste.getMethodName() + "\t" + s);
	}

	public static void logAdvance(String fileName, String s)
	{
		// Tracing is limited to this one entry, at each step of its write and read.
		if (fileName.equals("adv001.CSR"))
		{
			StackTraceElement ste = new Throwable().getStackTrace()[1];
			String className = ste.getClassName();
			int n = className.lastIndexOf(".");
			if (n >= 0)
			{
				className = className.substring(n + 1);
			}

			DebugLog.log(className + "\t" + ste.getMethodName() + "\t" + s);
		}
	}

	public static void logException(Throwable e)
	{
		// Prints the stack trace and also records it through DebugLog.
		e.printStackTrace();

		DebugLog.logException(e);
	}

	public static boolean loadBgm(String file_name, boolean bIsLoop)
	{
		// Returns true once playback has been set up or the same BGM is already loaded, false when
		// loading fails.
		boolean bCurExists = false;

		if (file_name == null)
		{
			// A null name stops and releases the player and removes the temporary files.
			if (GameDataManager.bgmPlayer != null)
			{
				GameDataManager.bgmPlayer.setVolume(0.0F, 0.0F);
				GameDataManager.bgmPlayer.stop();
				GameDataManager.bgmPlayer.release();
				GameDataManager.bgmPlayer = null;
			}

			int iFailDel = -1;

			for (int i = 0; i <= iBgmNo; i++)
			{
				File flTmp = OHActivity.appContext.getFileStreamPath("bgm" + i + ".ogg");

				if (flTmp.exists() && !flTmp.delete())
					iFailDel = i;
			}

			// Example: iBgmNo is 2 and bgm1.ogg cannot be deleted: the next file is bgm2.ogg, so
			// the undeleted file is not rewritten.
			iBgmNo = iFailDel + 1;
			return true;
		}

		if (file_name.equals(loadedBgm) && GameDataManager.bgmPlayer != null)
		{
			bCurExists = true;
		}
		else
		{
			if (GameDataManager.bgmPlayer != null)
				GameDataManager.bgmPlayer.stop();

			if (GameDataManager.bgmPlayer == null)
				GameDataManager.bgmPlayer = new MediaPlayer();

			// A reused player must be reset before it accepts a new data source.
			GameDataManager.bgmPlayer.reset();

			try
			{
				GameDataManager mgr = new GameDataManager(file_name);

				// available is the whole decrypted length, header-block entries included, so the
				// copy loop reads until all of it is written.
				int iTotal = mgr.available();

				File flOgg = OHActivity.appContext.getFileStreamPath("bgm" + iBgmNo + ".ogg");

				FileOutputStream fos = OHActivity.getCurrentActivity().openFileOutput("bgm" + iBgmNo + ".ogg", Context.MODE_PRIVATE);

				byte[] buf = new byte[65536];
				int iRdLen;

				for (int iLen = 0; iLen < iTotal; iLen += iRdLen)
				{
					iRdLen = mgr.read(buf);

					fos.write(buf, 0, iRdLen);
				}

				mgr.close();

				fos.close();

				System.gc();

				Uri uri = Uri.fromFile(flOgg);

				GameDataManager.bgmPlayer.setDataSource(OHActivity.appContext, uri);
				GameDataManager.bgmPlayer.setLooping(bIsLoop);
				GameDataManager.bgmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// The listener starts the player once prepared: looping BGM plays at bgmVolume,
				// other BGM at 0.36.
				GameDataManager.bgmPlayer.setOnPreparedListener(new PlayerStartListener(GameDataManager.bgmPlayer, bIsLoop ? bgmVolume : 0.36F));
				// Preparation is asynchronous, so true means only that playback was started.
				GameDataManager.bgmPlayer.prepareAsync();

				return true;
			}
			catch (Exception e)
			{
				logException(e);
			}
		}

		return bCurExists;
	}

	public static boolean deleteSaveData(boolean external, int slot)
	{
		// Example: slot 7 names "nyl007.SAV"; internal saves are deleted from app-private storage.
		String name = String.format("nyl%03d.SAV", Integer.valueOf(slot));
		return external ? new File(dataDir + name).delete() : OHActivity.appContext.deleteFile(name);
	}

	private static boolean writeSaveData(boolean external, int slot, byte[] data, long modified)
	{
		String name = String.format("nyl%03d.SAV", Integer.valueOf(slot));

		// Saves shorter than 893 bytes are refused and false is returned.
		if (data.length >= 893)
		{
			// weighted checksum of the first 540 bytes, stored at 540-541
			int iSum = 0;
			for (int i = 0; i < 540; i++)
			{
				// Bytes count as signed and are weighted 1 to 7 in turn. Example: bytes 5 and -2
				// and the rest zero give 5*1 + -2*2 = 1, stored as 01 00.
				iSum += data[i] * (i % 7 + 1);
			}
			int iCheck = 0xFFFF & iSum;
			// The checksum is written into the caller's array before encryption.
			data[540] = (byte) (iCheck & 0xFF);
			data[541] = (byte) ((iCheck / 256) & 0xFF);

			FileOutputStream fos = null;
			try
			{
				byte[] buf = encrypt(cryptkey, data);
				File file;
				if (external)
				{
					file = new File(dataDir + name);
					fos = new FileOutputStream(file);
				}
				else
				{
					file = OHActivity.appContext.getFileStreamPath(name);
					// Internal saves go to app-private storage, which readSaveData reaches through
					// a "." prefix.
					fos = OHActivity.appContext.openFileOutput(name, Context.MODE_PRIVATE);
				}
				fos.write(buf);
				fos.close();
				if (modified != 0L)
				{
					file.setLastModified(modified);
				}
				return true;
			}
			catch (Exception e)
			{
				OHActivity.logMessage("saveData:" + name, e.toString());
				try
				{
					if (fos != null)
						fos.close();
				}
				catch (IOException e1)
				{
				}
				return false;
			}
		}

		return false;
	}

	/**
	 * Like writeFileNoEncrypt, but the content is encrypted under the entry's own 8 byte key, a
	 * new key being made if the entry has none; "stmup" names stay unencrypted, as open reads them
	 * raw.
	 */
	public static boolean writeFile(byte[] bytcon, int ordinal) throws IOException
	{
		boolean bRet = false;

		OHActivity.logMessage("OHLib.#writeFile", "ord=" + ordinal);

		FileOutputStream strmOut = null;
		int iLenVal = 0;

		try
		{
			IndexEntry stFl = fileEntries[ordinal];

			OHActivity.logMessage("OHLib#writeFile", "fname=" + stFl.fileName + ":len=" + bytcon.length);

			logCaller("stFl=" + stFl);
			logCaller("stFl.sauth=" + stFl.fileKey);

			byte[] sauth;
			// A first byte of 0 means the entry has no key yet. A new 8 byte key is then made, and
			// stFl.fileKey is updated only once the file has been written.
			if (stFl.fileKey[0] == 0)
			{
				// new 8 character alphanumeric key for this file
				sauth = new byte[8];
				SecureRandom random = new SecureRandom();
				for (int i = 0; i < 8; i++)
				{
					// Maps 0-61 to ASCII: 0-9 to "0"-"9" (+48), 10-35 to "A"-"Z" (+55), 36-61 to
					// "a"-"z" (+61).
					int num = random.nextInt(62);
					if (num < 10)
						num += 48;
					else if (num < 36)
						num += 55;
					else
						num += 61;
					sauth[i] = (byte) num;
				}
			}
			else
			{
				sauth = stFl.fileKey;
			}

			byte[] bytLen;

			// large ogg files only get their first 1024 bytes encrypted
			if (stFl.suffix.equals(".ogg") && bytcon.length >= 1000000)
			{
				byte[] buf1000h = new byte[1024];

				System.arraycopy(bytcon, 0, buf1000h, 0, 1024);

				// 1024 bytes encrypt to 1056 with the IV, so the prefix stored is 1056, that is 20
				// 04 00 00.
				byte[] bufh = encrypt(sauth, buf1000h);

				int iLen = bufh.length;

				OHActivity.logMessage("writeFile", "bufh.len=" + iLen + "4");

				bytLen = new byte[iLen + 4];

				bytLen[0] = (byte) (iLen & 0xFF);
				bytLen[1] = (byte) ((iLen / 256) & 0xFF);
				bytLen[2] = (byte) ((iLen / 65536) & 0xFF);
				bytLen[3] = (byte) ((iLen / 16777216) & 0xFF);

				System.arraycopy(bufh, 0, bytLen, 4, iLen);
			}
			else if (!stFl.fileName.startsWith("stmup"))
			{
				// The whole content is encrypted, so open decrypts it in one piece after the zero
				// prefix.
				bytcon = encrypt(sauth, bytcon);
				bytLen = null;
			}
			else
			{
				bytLen = null;
			}

			if (stFl.order != 0)
			{
				File fldel = new File(dataDir + "data/" + stFl.order);

				if (fldel.exists())
					fldel.delete();

				stFl.order = 0;
			}

			File fout = new File(dataDir + "data/" + stFl.fileName);

			if (fout.exists())
			{
				if (fout.delete())
				{
					OHActivity.logMessage("writeFile", "delete ok");
				}
				else
				{
					OHActivity.logMessage("writeFile", "delete error");
				}
			}

			String strTmpName = toCachedName(stFl.fileName);
			if (strTmpName.endsWith("_"))
			{
				fout = new File(dataDir + "data/" + strTmpName);
				if (fout.exists())
				{
					if (fout.delete())
					{
						OHActivity.logMessage("writeFile", "delete ok. " + strTmpName);
					}
					else
					{
						OHActivity.logMessage("writeFile", "delete error. " + strTmpName);
					}
				}
			}

			strmOut = new FileOutputStream(fout);

			OHActivity.logMessage("writeFile", "openStream=" + strmOut + ":" + fout.getPath() + ":" + bytLen);

			if (bytLen == null)
			{
				iLenVal = bytcon.length + 4;

				strmOut.write(new byte[4]);

				OHActivity.logMessage("writeFile", "write:st1:len=" + bytcon.length);

				strmOut.write(bytcon);

				OHActivity.logMessage("writeFile", "write:st2");
			}
			else
			{
				iLenVal = bytLen.length + bytcon.length - 1024;

				strmOut.write(bytLen);

				OHActivity.logMessage("writeFile", "write:st3=" + bytLen.length);

				strmOut.write(bytcon, 1024, bytcon.length - 1024);

				OHActivity.logMessage("writeFile", "write:st4=" + (bytcon.length - 1024));
			}

			strmOut.close();

			File flVerify = new File(fout.getPath());

			stFl.storedSize = (int) flVerify.length();

			logAdvance(stFl.fileName, "st9:" + stFl.storedSize);

			OHActivity.logMessage("OHLib#writeFile", "verify:fl=" + flVerify + ":size=" + stFl.storedSize);

			// The new key is stored before the read-back below, which decrypts with fileKey.
			if (stFl.fileKey[0] == 0)
				System.arraycopy(sauth, 0, stFl.fileKey, 0, 8);

			// read the written file back to check it
			try
			{
				// Reopens by name with the updated IndexEntry, proving the key and path match what
				// was written.
				GameDataManager reader = new GameDataManager(stFl.fileName);

				if (!stFl.suffix.equals(".jpg") && !stFl.suffix.equals(".png"))
				{
					reader.close();
				}
				else
				{
					byte[] buf = new byte[reader.available()];

					reader.read(buf);

					reader.close();

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPurgeable = true;

					Bitmap bmp = BitmapFactory.decodeByteArray(buf, 0, buf.length, options);

					if (bmp == null)
					{
						stFl.storedSize = 0;
						logAdvance(stFl.fileName, "st10");
						return bRet;
					}

					bmp.recycle();
				}
			}
			catch (Exception e)
			{
				stFl.storedSize = 0;
				logAdvance(stFl.fileName, "st11");
				logException(e);
				return bRet;
			}
			catch (OutOfMemoryError e)
			{
				OHActivity.logMessage("OHLib#writeFile", "memoryOverFname=" + stFl.fileName);
			}

			stFl.timestamp = flVerify.lastModified();
			stFl.storedSize = (int) flVerify.length();

			logAdvance(stFl.fileName, "st12:" + stFl.storedSize);

			if (stFl.fileKey[0] == 0)
				System.arraycopy(sauth, 0, stFl.fileKey, 0, 8);

			bRet = true;
		}
		catch (IOException e)
		{
			if (strmOut != null)
			{
				try
				{
					strmOut.close();
				}
				catch (Exception e2)
				{
					logException(e);
				}
			}

			// Free bytes = available blocks times block size; with enough space the error is only
			// logged and false returned.
			StatFs stbu = new StatFs(dataDir);

			int iUseBlos = stbu.getAvailableBlocks();

			// only rethrow when the storage is full
			if (iLenVal > (stbu.getBlockSize() * iUseBlos))
			{
				throw e;
			}
		}
		catch (Exception e)
		{
			logException(e);

			if (strmOut != null)
			{
				try
				{
					strmOut.close();
				}
				catch (Exception e2)
				{
					logException(e2);
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			OHActivity.logMessage("OHLib#writeFile", "fname=" + fileEntries[ordinal].fileName);
			logException(e);

			if (strmOut != null)
			{
				try
				{
					strmOut.close();
				}
				catch (Exception e2)
				{
					logException(e2);
				}
			}
		}

		return bRet;
	}

	/**
	 * Uses the same key derivation as encrypt and takes the IV from the first 16 bytes. A
	 * BadPaddingException means a wrong key or damaged data and is passed on; other failures
	 * return null.
	 */
	private static byte[] decrypt(byte[] pbytCrypt, byte[] buf) throws BadPaddingException
	{
		byte[] bufTmp = null;

		// retried only when memory runs out
		for (int i = 0; i < 8; i++)
		{
			try
			{
				byte[] bytCrypt;

				if (pbytCrypt.length < 16)
				{
					bytCrypt = new byte[16];

					for (int j = 0; j < 8; j++)
					{
						byte bytTmp = pbytCrypt[j];

						bytCrypt[15 - j] = bytTmp;
						bytCrypt[j] = bytTmp;
					}
				}
				else if (pbytCrypt.length < 32)
				{
					bytCrypt = new byte[16];

					System.arraycopy(pbytCrypt, 0, bytCrypt, 0, 16);
				}
				else
				{
					bytCrypt = new byte[32];

					System.arraycopy(pbytCrypt, 0, bytCrypt, 0, 32);
				}

				SecretKeySpec specKey = new SecretKeySpec(bytCrypt, "AES");

				Cipher decryptionCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

				byte[] bytIV = new byte[16];

				System.arraycopy(buf, 0, bytIV, 0, 16);

				decryptionCipher.init(Cipher.DECRYPT_MODE, specKey, new IvParameterSpec(bytIV));

				bufTmp = decryptionCipher.doFinal(buf, 16, buf.length - 16);
			}
			catch (BadPaddingException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				logException(e);
			}
			catch (OutOfMemoryError e)
			{
				// Sets a memory error message and shows dialog 90000 before each retry.
				OHActivity.getCurrentActivity().errorMessage = "メモリーが不足しています。\n設定：アプリケーションの管理よりアプリを終了し、再起動してみて下さい。";
				OHActivity.refreshDialog(90000);
				logException(e);
				continue;
			}
			break;
		}

		return bufTmp;
	}

	public static void syncDebugLogSetting()
	{
		DebugLog.syncDebugLogSetting();
	}

	/**
	 * Index 0 rewrites system.dat with no bonus bytes. Otherwise bit 0 of byte index-1 is set:
	 * with one bonus byte, index 3 grows the bytes to 3 with zeros and sets byte 2. A bit that is
	 * already set returns true without a write.
	 */
	public static boolean setBonusFlag(int index)
	{
		boolean bRet;
		if (index == 0)
		{
			bRet = writeSystem(readUnlockedIds(), null);
		}
		else
		{
			byte[] bonus = readBonusData();
			if (bonus.length >= index)
			{
				if ((bonus[index - 1] & 1) != 0)
				{
					return true;
				}
			}
			else
			{
				byte[] grown = new byte[index];
				System.arraycopy(bonus, 0, grown, 0, bonus.length);
				Arrays.fill(grown, bonus.length, index, (byte) 0);
				bonus = grown;
			}
			bonus[index - 1] |= 1;
			bRet = writeSystem(readUnlockedIds(), bonus);
		}
		return bRet;
	}

	public static byte[] readFile(String name)
	{
		byte[] result = null;

		// The cache is cloned, so callers can change the result without touching systemData.
		if (name.equals("system.dat") && systemData != null)
		{
			result = systemData.clone();
		}
		else
		{
			try
			{
				GameDataManager mgr = new GameDataManager(name);
				// For a header-block entry this is only the decrypted header.
				byte[] data = mgr.buffer;
				mgr.close();

				// Images, except "stmup" ones, are decoded to prove the data is usable.
				if (!name.startsWith("stmup") && (name.endsWith(".png") || name.endsWith(".jpg")))
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPurgeable = true;

					Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);

					// With reporting on, an undecodable image is logged to "readerror", added to
					// failedFiles, shows dialog 101 and returns null.
					if (bmp == null && AppConfig.reportLevel != 0)
					{
						logReadError(name);
						OHActivity activity = OHActivity.getCurrentActivity();
						if (activity != null)
						{
							activity.failedFiles.add(name);
							OHActivity.refreshDialog(101);
						}
						return result;
					}

					bmp.recycle();
				}

				return data;
			}
			catch (Exception e)
			{
				logException(e);

				// Names that may legitimately be missing, such as system.dat, file.lst, saves and
				// some prefixes, fail without logging or a dialog.
				if (!name.equals("system.dat") && !name.equals("file.lst") && !name.endsWith(".SAV") && !name.endsWith(".SCT")
						&& !name.startsWith("vc") && !name.startsWith("stmbt") && !name.startsWith("stmsp")
						&& OHActivity.getCurrentActivity() != null)
				{
					logReadError(name);
					OHActivity activity = OHActivity.getCurrentActivity();
					if (activity != null && AppConfig.reportLevel != 0)
					{
						activity.errorMessage = "\u30d5\u30a1\u30a4\u30eb" + name
								+ "\u304c\u8aad\u307f\u8fbc\u3081\u307e\u305b\u3093\u3002\n\u30aa\u30d7\u30b7\u30e7\u30f3\u753b\u9762\u3088\u308a\u300c\u66f4\u65b0\u30c1\u30a7\u30c3\u30af\u21d2\u30b2\u30fc\u30e0\u30c7\u30fc\u30bf\u306e\u66f4\u65b0\u300d\u3092\u884c\u306a\u3063\u3066\u4e0b\u3055\u3044\u3002\n\u3053\u306e\u30a8\u30e9\u30fc\u304c\u983b\u767a\u3059\u308b\u5834\u5408\u306f\u3001\u300c\u66f4\u65b0\u30c1\u30a7\u30c3\u30af\u21d2\u30c7\u30fc\u30bf\u683c\u7d0d\u5148\u306e\u5909\u66f4\u30fb\u78ba\u8a8d\u300d\u306b\u3088\u308a\u5168\u30d5\u30a1\u30a4\u30eb\u306e\u8aad\u307f\u51fa\u3057\u78ba\u8a8d\u3092\u884c\u306a\u3063\u3066\u307f\u3066\u4e0b\u3055\u3044\u3002";
						activity.showDialog(90000);
					}
				}
			}
			catch (OutOfMemoryError e)
			{
				logException(e);
			}

			// A failed read of system.dat drops the cache so the next read tries the file again.
			if (name.equals("system.dat"))
			{
				systemData = null;
			}
		}

		return result;
	}

	/**
	 * Returns null when the checksum written by writeSaveData does not match.
	 */
	private static byte[] readSaveData(boolean external, int slot)
	{
		String name = String.format("nyl%03d.SAV", Integer.valueOf(slot));
		byte[] data;
		if (external)
		{
			data = readFile(name);
			lastSaveTime = new File(dataDir + name).lastModified();
		}
		else
		{
			// The "." prefix makes open read the file from app-private storage.
			data = readFile("." + name);
			lastSaveTime = OHActivity.appContext.getFileStreamPath(name).lastModified();
		}

		int iSum = 0;
		for (int i = 0; i < 540; i++)
		{
			iSum += data[i] * (i % 7 + 1);
		}
		return (0xFFFF & iSum) != (data[540] & 0xFF | (data[541] & 0xFF) * 256) ? null : data;
	}

	public static String[] loadItemText(String text, boolean refresh)
	{
		// The text is kept in default preferences as Base64 of the encrypted bytes.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OHActivity.appContext);
		byte[] key = cryptkey;
		String stored = prefs.getString("itemtext", null);

		// A stored text wins unless refresh is set; if it fails to decrypt, the given text is
		// used.
		if (stored != null && stored.length() > 0 && !refresh)
		{
			try
			{
				byte[] enc = Base64.decode(stored, Base64.DEFAULT);
				text = new String(decrypt(key, enc), "UTF-8");
			}
			catch (UnsupportedEncodingException | BadPaddingException e)
			{
				// keep the given text
			}
		}
		else if (text != null && text.length() > 0)
		{
			// A new non-empty text is stored, so later calls can run without it.
			try
			{
				String enc = Base64.encodeToString(encrypt(key, text.getBytes("UTF-8")), Base64.DEFAULT);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("itemtext", enc);
				editor.commit();
			}
			catch (UnsupportedEncodingException e)
			{
				// text is not stored
			}
		}

		// Lines split on "\n"; null when there is no text at all.
		return text == null ? null : text.split("\n");
	}

	public static void logReadError(String name)
	{
		FileOutputStream strmOut = null;
		try
		{
			// Appends "name," to the private "readerror" file, so it lists failed names across
			// runs.
			strmOut = OHActivity.appContext.openFileOutput("readerror", Context.MODE_APPEND);
			strmOut.write((name + ",").getBytes());
			strmOut.close();
		}
		catch (Exception e)
		{
			logException(e);

			if (strmOut != null)
			{
				try
				{
					strmOut.close();
				}
				catch (Exception e2)
				{
					// nothing more to do
				}
			}
		}
	}

	/**
	 * Opens one entry for reading and leaves the content in buffer. Named entries are looked up in
	 * fileEntries and read from the data directory. "system.dat" and "file.lst" come from
	 * app-private storage. ".SAV"/".SCT" names come from the data directory, or from private
	 * storage when they start with ".". All of these are decrypted unless the name starts with
	 * "stmup". Checked exceptions escape through rethrow.
	 */
	private void open(String file_name, boolean cached)
	{
		try
		{
			try
			{
				int iLen = 0;
				byte[] key;
				int length;

				if (!"system.dat".equals(file_name) && !"file.lst".equals(file_name))
				{
					if (!file_name.endsWith(".SAV") && !file_name.endsWith(".SCT"))
					{
						// Bit 0 of fileAccessFlags is set while a lookup runs. Every exit clears it
						// with "&= 2" and keeps bit 1.
						DownloadService.fileAccessFlags = 3;

						OHActivity.logMessage("OHLib.Open", "stFileList=" + fileEntries);

						int end = fileEntries.length;

						OHActivity.logMessage("OHLib.Open", "fname=" + file_name);

						// binary search in the sorted file list
						int i = 0;
						int start = 0;
						while (true)
						{
							int result = fileEntries[i].fileName.compareTo(file_name);
							if (result == 0)
							{
								break;
							}
							if (result < 0)
							{
								start = i;
							}
							else
							{
								end = i;
							}
							int next = (start + end) / 2;
							if (next == i)
							{
								DownloadService.fileAccessFlags &= 2;

								throw new FileNotFoundException("ファイル " + file_name + " が見つかりません。");
							}
							i = next;
						}

						OHActivity.logMessage("OHLib", "Open:idx=" + i + ":" + fileEntries[i].fileName);

						String cachedName = toCachedName(fileEntries[i].fileName);

						// A cached open reads the "_" named copy under destinationRoot. Otherwise a
						// nonzero order means the content lives in a file named by that number.
						if (cached)
						{
							fis = new FileInputStream(new File(destinationRoot + "/jp.co.renbezo.nyanlove/data/" + cachedName));
						}
						else if (fileEntries[i].order == 0)
						{
							File file = new File(dataDir + "data/" + cachedName);

							if (file.exists())
							{
								OHActivity.logMessage("OHLib", "file=" + file.getPath());
								fis = new FileInputStream(file);
							}
							else
							{
								OHActivity.logMessage("OHLib", "file=" + dataDir + "data/" + fileEntries[i].fileName);
								fis = new FileInputStream(new File(dataDir + "data/" + fileEntries[i].fileName));
							}
						}
						else
						{
							fis = new FileInputStream(new File(dataDir + "data/" + fileEntries[i].order));
						}

						// Listed entries use their own key and the size recorded at write time.
						key = fileEntries[i].fileKey;
						length = fileEntries[i].storedSize;
						logAdvance(fileEntries[i].fileName, "st1:" + fileEntries[i].storedSize);

						fileind = i;

						DownloadService.fileAccessFlags &= 2;

						OHActivity.logMessage("OHLib", "idx=" + i + ":len=" + length);

						// 4 byte little endian length of an encrypted header block, 0 if none
						byte[] bufLen = new byte[4];

						fis.read(bufLen);

						// Example: prefix 20 04 00 00 gives 32 + 4*256 = 1056.
						int iLow = (bufLen[0] & 0xFF) + (bufLen[1] & 0xFF) * 256 + (bufLen[2] & 0xFF) * 65536;
						int iHeadLen = (bufLen[3] & 0xFF) * 16777216 + iLow;

						if (iHeadLen != 0)
						{
							// A header longer than the whole stored size marks a damaged entry.
							if (iHeadLen > length)
							{
								throw new Exception();
							}

							byte[] bufHead = new byte[iHeadLen];
							fis.read(bufHead);
							// fis stays open after the header, so read streams the rest of the
							// file unchanged.
							buffer = decrypt(key, bufHead);
							headLen = iHeadLen + 4;
							pos = 0;
							return;
						}

						// The 4 byte zero prefix is already read, so storedSize - 4 bytes remain.
						length -= 4;
					}
					else
					{
						if (file_name.substring(0, 1).equals("."))
						{
							fis = OHActivity.appContext.openFileInput(file_name.substring(1));
						}
						else
						{
							fis = new FileInputStream(new File(dataDir + file_name));
						}

						key = cryptkey;

						// Files outside the index use cryptkey and their whole current length.
						length = fis.available();
					}
				}
				else
				{
					fis = OHActivity.appContext.openFileInput(file_name);

					key = cryptkey;

					length = fis.available();
				}

				OHActivity.logMessage("OHLib", "len=" + length);

				byte[] buf = new byte[length];
				int iRdLen;

				for (; iLen < length; iLen += iRdLen)
				{
					iRdLen = fis.read(buf, iLen, length - iLen);

					// Stops early when the stream ends before length bytes.
					if (iRdLen < 0)
						break;
				}

				fis.close();
				fis = null;

				if (file_name.startsWith("stmup"))
				{
					buffer = buf;
				}
				else
				{
					buffer = decrypt(key, buf);
				}

				pos = 0;
				return;
			}
			catch (BadPaddingException e)
			{
				logException(e);

				try
				{
					// Records the name in "readerror", as logReadError does, then passes the error
					// on.
					FileOutputStream strmOut = OHActivity.appContext.openFileOutput("readerror", Context.MODE_APPEND);
					strmOut.write((file_name + ",").getBytes());
					strmOut.close();
				}
				catch (Exception e1)
				{
					logException(e1);
				}

				throw e;
			}
			catch (Exception e)
			{
				// Clears the lookup bit on every failure, so the flag never stays set.
				DownloadService.fileAccessFlags &= 2;
				throw e;
			}
			catch (OutOfMemoryError e)
			{
				DownloadService.fileAccessFlags &= 2;
				throw e;
			}
		}
		catch (Throwable thrown)
		{
			// Lets checked exceptions leave the constructor without being declared.
			throw rethrow(thrown);
		}
	}

	public static boolean hasBonusFlag(int index)
	{
		byte[] bonus = readBonusData();
		// Index counts from 1, as in setBonusFlag; a byte past the end reads as unset.
		return bonus.length >= index && (bonus[index - 1] & 1) != 0;
	}

	/**
	 * True when the file on disk has exactly storedSize bytes and a time within 1000 ms of
	 * timestamp; for timestamp 5000, times 4000 to 6000 pass. The path is the numbered file when
	 * order is nonzero, else the "_" or plain name that the write methods use.
	 */
	public static boolean checkFile(int ordinal)
	{
		IndexEntry stFl = fileEntries[ordinal];
		File file;
		if (stFl.order != 0)
		{
			file = new File(dataDir + "data/" + stFl.order);
		}
		else
		{
			file = new File(dataDir + "data/" + toCachedName(stFl.fileName));
		}

		logAdvance(stFl.fileName, "st2:" + stFl.storedSize);

		// Extra trace for the one traced entry when it fails the check.
		if (stFl.fileName.equals("adv001.CSR") && !(file.length() == stFl.storedSize
				&& file.lastModified() >= stFl.timestamp - 1000L && file.lastModified() <= stFl.timestamp + 1000L))
		{
			logTrace("chkFile:adv001.CSR:fl.len=" + file.length() + ":ssize=" + stFl.storedSize + ":lastmod=" + file.lastModified()
					+ ":stime=" + stFl.timestamp);
		}

		return file.length() == stFl.storedSize && file.lastModified() >= stFl.timestamp - 1000L && file.lastModified() <= stFl.timestamp + 1000L;
	}

	public static boolean playLoopingBgm(String file_name)
	{
		return playBgm(file_name, true);
	}

	/**
	 * Returns the entry's key as text, making and storing a new one at once if the entry has none;
	 * unlike writeFile, the key is kept even if no file is written.
	 */
	public static String getAuth(int ordinal)
	{
		byte[] sauth = null;

		try
		{
			IndexEntry stFl = fileEntries[ordinal];

			if (stFl.fileKey[0] == 0)
			{
				sauth = new byte[8];
				SecureRandom random = new SecureRandom();
				for (int i = 0; i < 8; i++)
				{
					int num = random.nextInt(62);
					if (num < 10)
						num += 48;
					else if (num < 36)
						num += 55;
					else
						num += 61;
					sauth[i] = (byte) num;
				}
				System.arraycopy(sauth, 0, stFl.fileKey, 0, 8);

				OHActivity.logMessage("OHLib#writeFile", "auth created");
			}
			else
			{
				sauth = stFl.fileKey;
			}
		}
		catch (Exception e)
		{
			logException(e);
		}
		catch (OutOfMemoryError e)
		{
			OHActivity.logMessage("OHLib#writeFile", "fname=" + fileEntries[ordinal].fileName);
			logException(e);
		}

		return new String(sauth);
	}

	public static boolean stopBgm()
	{
		return playBgm(null, false);
	}

	public static boolean playVoice(String file_name)
	{
		boolean bCurExists = false;

		OHActivity.logMessage("playVoice", "" + file_name);

		// A null name stops and releases the voice player and removes its temporary files, keeping
		// the same index rule as loadBgm.
		if (file_name == null)
		{
			if (GameDataManager.voicePlayer != null)
			{
				GameDataManager.voicePlayer.stop();
				GameDataManager.voicePlayer.release();
				GameDataManager.voicePlayer = null;
			}

			int iFailDel = -1;

			for (int i = 0; i <= iVoiceNo; i++)
			{
				File flTmp = OHActivity.appContext.getFileStreamPath("vc" + i + ".ogg");

				if (flTmp.exists() && !flTmp.delete())
					iFailDel = i;
			}

			iVoiceNo = iFailDel + 1;
			return true;
		}

		// The same voice restarts from the start without reloading.
		if (file_name.equals(currentVoice) && GameDataManager.voicePlayer != null)
		{
			GameDataManager.voicePlayer.pause();
			GameDataManager.voicePlayer.seekTo(0);
			GameDataManager.voicePlayer.start();

			bCurExists = true;
		}
		else
		{
			if (GameDataManager.voicePlayer != null)
				GameDataManager.voicePlayer.stop();

			// A running sound effect is stopped before a new voice when BGM and sound effect
			// players both exist.
			if ((GameDataManager.bgmPlayer != null) && (GameDataManager.sePlayer != null))
				playSe(null);

			if (GameDataManager.voicePlayer == null)
				GameDataManager.voicePlayer = new MediaPlayer();

			GameDataManager.voicePlayer.reset();

			try
			{
				GameDataManager mgr = new GameDataManager(file_name);

				int iTotal = mgr.available();

				File flVoice = OHActivity.appContext.getFileStreamPath("vc" + iVoiceNo + ".ogg");

				FileOutputStream fos = OHActivity.getCurrentActivity().openFileOutput("vc" + iVoiceNo + ".ogg", Context.MODE_PRIVATE);

				byte[] buf = new byte[65536];
				int iRdLen;

				for (int iLen = 0; iLen < iTotal; iLen += iRdLen)
				{
					iRdLen = mgr.read(buf);

					fos.write(buf, 0, iRdLen);
				}

				mgr.close();

				fos.close();

				System.gc();

				Uri uri = Uri.fromFile(flVoice);

				GameDataManager.voicePlayer.reset();
				GameDataManager.voicePlayer.setDataSource(OHActivity.appContext, uri);
				GameDataManager.voicePlayer.setLooping(false);
				GameDataManager.voicePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				GameDataManager.voicePlayer.setOnCompletionListener(completionListener);
				// Voices start at full volume once prepared, and completionListener is told when
				// they end.
				GameDataManager.voicePlayer.setOnPreparedListener(new PlayerStartListener(GameDataManager.voicePlayer, 1.0F));
				GameDataManager.voicePlayer.prepareAsync();

				return true;
			}
			catch (Exception e)
			{
				logException(e);
			}
		}

		return bCurExists;
	}

	// delay until the current fade-out has finished
	public static long getFadeDelay()
	{
		// Example: level 17.5, step 3.5 and 100 ms per step give 17.5/3.5*100 = 500 ms; at full
		// level or below one step there is no delay.
		return volume != fullVolume && !(volume < volumeDelta) ? (long) (volume / volumeDelta * bgmFadetime) : 0L;
	}

	public static boolean playSe(String file_name)
	{
		boolean bCurExists = false;

		OHActivity.logMessage("playSe", "" + file_name);

		// A null name also releases the AudioTrack if one exists.
		if (file_name == null)
		{
			if (GameDataManager.seTrack != null)
			{
				if (seTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
					seTrack.stop();
				seTrack.release();
				seTrack = null;
			}

			if (GameDataManager.sePlayer != null)
			{
				GameDataManager.sePlayer.stop();
				GameDataManager.sePlayer.release();
				GameDataManager.sePlayer = null;
			}

			int iFailDel = -1;

			for (int i = 0; i <= iSeNo; i++)
			{
				File flTmp = OHActivity.appContext.getFileStreamPath("se" + i + ".ogg");

				if (flTmp.exists() && !flTmp.delete())
					iFailDel = i;
			}

			iSeNo = iFailDel + 1;
			return true;
		}

		// The same effect restarts from the start without reloading.
		if (file_name.equals(currentSe) && GameDataManager.sePlayer != null)
		{
			GameDataManager.sePlayer.pause();
			GameDataManager.sePlayer.seekTo(0);
			GameDataManager.sePlayer.start();

			bCurExists = true;
		}
		else
		{
			if (GameDataManager.sePlayer != null)
				GameDataManager.sePlayer.stop();

			if (GameDataManager.sePlayer == null)
				GameDataManager.sePlayer = new MediaPlayer();

			GameDataManager.sePlayer.reset();

			try
			{
				GameDataManager mgr = new GameDataManager(file_name);

				int iTotal = mgr.available();

				File flSe = OHActivity.appContext.getFileStreamPath("se" + iSeNo + ".ogg");

				FileOutputStream fos = OHActivity.getCurrentActivity().openFileOutput("se" + iSeNo + ".ogg", Context.MODE_PRIVATE);

				byte[] buf = new byte[65536];
				int iRdLen;

				for (int iLen = 0; iLen < iTotal; iLen += iRdLen)
				{
					iRdLen = mgr.read(buf);

					fos.write(buf, 0, iRdLen);
				}

				mgr.close();

				fos.close();

				System.gc();

				Uri uri = Uri.fromFile(flSe);

				GameDataManager.sePlayer.reset();
				GameDataManager.sePlayer.setDataSource(OHActivity.appContext, uri);
				GameDataManager.sePlayer.setLooping(false);
				GameDataManager.sePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				GameDataManager.sePlayer.setVolume(0.25F, 0.25F);
				// Sound effects are prepared synchronously and start at once at volume 0.25.
				GameDataManager.sePlayer.prepare();
				GameDataManager.sePlayer.setOnCompletionListener(completionListener);
				GameDataManager.sePlayer.start();

				return true;
			}
			catch (Exception e)
			{
				logException(e);
			}
		}

		return bCurExists;
	}

	// ogg, png and jpg files are stored with their last character replaced by "_"
	public static String toCachedName(String src)
	{
		// Example: "bgm01.ogg" becomes "bgm01.og_"; other names are returned unchanged.
		return src.endsWith(".ogg") || src.endsWith(".png") || src.endsWith(".jpg")
				? src.substring(0, src.length() - 1) + "_" : src;
	}

	public static boolean stopVoice()
	{
		return playVoice(null);
	}

	public static boolean stopSe()
	{
		return playSe(null);
	}

	public static SaveSlotInfo[] listSaveData()
	{
		return collectSaveData();
	}

	public static int[] readUnlockedIds()
	{
		int[] aiUnlocked;
		try
		{
			byte[] data = readFile("system.dat");
			// A missing system.dat reads as a count of 0, giving an empty array.
			ByteBuffer bb = ByteBuffer.wrap(data == null ? new byte[] {0} : data);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			// Count byte, then that many little endian shorts read as 0 to 65535; short data
			// throws and yields an empty array.
			int count = bb.get() & 0xFF;
			aiUnlocked = new int[count];
			for (int i = 0; i < count; i++)
			{
				aiUnlocked[i] = bb.getShort() & 0xFFFF;
			}
			return aiUnlocked;
		}
		catch (Exception e)
		{
			logException(e);
			aiUnlocked = new int[0];
		}
		return aiUnlocked;
	}

	public static byte[] readBonusData()
	{
		byte[] bonus;
		try
		{
			byte[] read = readFile("system.dat");
			byte[] data = read == null ? new byte[] {0} : read;
			// The bonus bytes start after the count byte and the ids. Example: 6 bytes with count
			// 2 give offset 5 and one bonus byte; a missing file gives an empty array.
			int offset = (data[0] & 0xFF) * 2 + 1;
			bonus = new byte[data.length - offset];
			System.arraycopy(data, offset, bonus, 0, data.length - offset);
		}
		catch (Exception e)
		{
			logException(e);
			// Any failure returns null, not an empty array.
			bonus = null;
		}
		return bonus;
	}

	public static String getAccountNames()
	{
		String result;
		if (OHActivity.appContext == null)
		{
			result = null;
		}
		else
		{
			// Names of all accounts of this type, joined by commas and URL-encoded, so a comma
			// becomes "%2C"; an empty string when there are none, null without a context.
			Account[] accounts = AccountManager.get(OHActivity.appContext).getAccountsByType("com.google");
			String names = "";
			if (accounts.length > 0)
			{
				names = accounts[0].name;
				for (int i = 1; i < accounts.length; i++)
				{
					names = names + ',' + accounts[i].name;
				}
			}
			result = URLEncoder.encode(names);
		}
		return result;
	}

	private static SaveSlotInfo[] collectSaveData()
	{
		String[][] lists = {new File(dataDir).list(), OHActivity.appContext.fileList()};
		// Sized for every listed file; only valid saves fill it, and it is trimmed below.
		SaveSlotInfo[] slots = new SaveSlotInfo[lists[0].length + lists[1].length];
		boolean external = false;
		int count = 0;

		// internal files first, then external ones
		while (true)
		{
			String[] names = lists[external ? 0 : 1];
			for (int i = 0; i < names.length; i++)
			{
				String name = names[i];
				// Only names of the form nylNNN.SAV count, and NNN is the slot.
				if (Pattern.compile("^nyl\\d\\d\\d\\.SAV$").matcher(name).matches())
				{
					int slot = Integer.parseInt(name.substring(3, 6));
					try
					{
						// Saves whose checksum fails give null and are skipped; this call also
						// sets lastSaveTime.
						byte[] data = readSaveData(external, slot);
						if (data != null)
						{
							slots[count] = new SaveSlotInfo();
							slots[count].external = external;
							slots[count].slot = slot;
							slots[count].savedAt = lastSaveTime;
							ByteBuffer bb = ByteBuffer.wrap(data);
							bb.order(ByteOrder.LITTLE_ENDIAN);
							// A save starts with chapter (short), label (int), page (short) and
							// speaker (byte), all little endian.
							slots[count].chapter = bb.getShort() & 0xFFFF;
							slots[count].label = bb.getInt();
							slots[count].page = bb.getShort() & 0xFFFF;
							slots[count].speaker = bb.get() & 0xFF;
							int end;
							// The title is at most 66 bytes from offset 758, ending at the first
							// zero byte.
							for (end = 758; end < 824 && data[end] != 0; end++)
							{
							}
							slots[count].title = new String(data, 758, end - 758);
							count++;
						}
					}
					catch (Exception e)
					{
						logException(e);
					}
				}
			}
			if (external)
			{
				SaveSlotInfo[] result = new SaveSlotInfo[count];
				for (int i = 0; i < result.length; i++)
				{
					result[i] = slots[i];
				}
				// SaveSlotInfo acts as its own comparator for the order of the result.
				Arrays.sort(result, new SaveSlotInfo());
				return result;
			}
			external = true;
		}
	}

	/**
	 * Fills bufRet from buffer first and then, for a header-block entry, from the open stream.
	 * Example: a 1024 byte header and a 65536 byte bufRet give 1024 from buffer and up to 64512
	 * from the file.
	 */
	public final int read(byte[] bufRet) throws IOException
	{
		logCaller("buflen=" + bufRet.length + ":byFbuflen=" + buffer.length);

		int iRet;

		if (pos < buffer.length)
		{
			iRet = buffer.length - pos;

			// When buffer alone fills bufRet, or there is no stream, only buffer is used.
			if (iRet >= bufRet.length || fis == null)
			{
				if (iRet >= bufRet.length)
				{
					iRet = bufRet.length;
				}

				OHActivity.logMessage("OHLib#read", "byFbuf.len=" + buffer.length + ":iFpos=" + pos + ":buf.len=" + bufRet.length);

				System.arraycopy(buffer, pos, bufRet, 0, iRet);

				pos += iRet;

				return iRet;
			}

			System.arraycopy(buffer, pos, bufRet, 0, iRet);
			pos += iRet;
		}
		else
		{
			iRet = 0;
		}

		logCaller("buf=" + bufRet + ":fis=" + fis);

		int iRdLen = fis.read(bufRet, iRet, bufRet.length - iRet);

		// pos keeps counting past buffer, so later calls skip straight to the stream.
		pos += iRdLen;
		iRet += iRdLen;

		return iRet;
	}

	public final int available() throws IOException
	{
		// Decrypted bytes plus what is left in the stream; 0 once closed.
		return buffer == null ? 0 : fis == null ? buffer.length : buffer.length + fis.available();
	}

	public final void close() throws IOException
	{
		// The stream is closed before buffer is dropped, so an instance cannot be read after
		// close.
		if (fis != null)
		{
			fis.close();
			fis = null;
		}

		buffer = null;
		pos = 0;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast is not checked at run time, so any Throwable passes through, and the return
		// type lets callers write "throw rethrow(x)".
		throw (T) thrown;
	}
}
