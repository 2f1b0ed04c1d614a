/*
 * Runs in-app billing work off the UI thread for four flows, each started by one of the static
 * start methods: check, update, purchase and restore. onPreExecute binds the billing service, and
 * doInBackground may first fetch a version and catalog header from the server. It then polls until
 * BillingConnection supplies the service, loads prices, runs the buy intent in the purchase flow,
 * posts every owned purchase with its signature to the server, and maps the returned product names
 * to numeric ids. While its background thread waits, the purchase result comes in through
 * onPurchaseResult, which writes into the task held in the static running field. onPostExecute or
 * onCancelled unbinds, clears running, and either reports a status code to the current activity
 * or, for restore, leaves the outcome in the static resultCode.
 */
package jp.co.alnovio.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.net.ssl.SSLProtocolException;

import jp.co.renbezo.nyanlove.PurchaseChar;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.vending.billing.IInAppBillingService;

/**
 * doInBackground returns an Integer status: negatives are failures (-1 billing unsupported, -3
 * service never bound, -14 no purchase result, -31 no server reply and others), 0 is success, and
 * 1 means the requested storyId came back as owned.
 */
public final class PurchaseTask extends AsyncTask
{
	/**
	 * BillingConnection sets and clears this from the service callbacks, and the background loop
	 * polls it until it is non-null.
	 */
	IInAppBillingService billingService;
	/**
	 * onPurchaseResult writes into this task. Each start method replaces it, and the task clears
	 * it when it finishes or is cancelled.
	 */
	static PurchaseTask running = null;
	
	int mode = 0; // 1:check 2:update 3:purchase 5:restore
	/**
	 * Numeric id to buy in mode 3 and to look for among the returned purchases; every other start
	 * method passes 0.
	 */
	int storyId;
	
	/**
	 * Maps numeric id to store product name; loadProducts builds it on first use.
	 */
	SparseArray productIds = null;
	
	/**
	 * Ids the server reported as owned. It stays null on the restore and error exits, which return
	 * before the mapping.
	 */
	ArrayList purchasedIds;
	String productId;
	
	/**
	 * True when the server's first line holds a version code above this app's versionCode.
	 */
	boolean updateAvailable = false;
	/**
	 * Together with purchaseData, this is the handshake with onPurchaseResult: the background
	 * thread spins until this turns true, then reads purchaseData.
	 */
	boolean purchaseDone;
	Intent purchaseData;
	
	/**
	 * Store title and price strings keyed by numeric id. They are filled from the SKU details and
	 * used for the purchase event.
	 */
	SparseArray titles = new SparseArray();
	SparseArray prices = new SparseArray();
	
	ServiceConnection serviceConnection = new BillingConnection(this);
	/**
	 * Read at construction, so OHActivity.appContext must already be set before any start method
	 * runs.
	 */
	String packageName = OHActivity.appContext.getPackageName();
	
	/**
	 * Restore outcome. startRestore resets it to 0, and a finished restore always leaves it
	 * nonzero: a server code, a negative status, -1 on cancel, or -2 when nothing was reported.
	 */
	public static int resultCode = 0;
		
	/**
	 * Tasks are made only through the static start methods, and every id field starts unset.
	 */
	private PurchaseTask(int storyId, int mode)
	{
		this.storyId = storyId;
		this.mode = mode;
		this.purchasedIds = null;
		this.productId = null;
		this.productIds = null;
	}
	
	/**
	 * Sends data in the query string for GET, or as the body for POST. Returns the body of the
	 * first reply with status 200 and a positive Content-Length, otherwise null. POST is tried up
	 * to 16 times and GET once; each exception is printed and counts as a failed attempt.
	 */
	private static String fetchData(String data, boolean httpPost)
	{
		String response = null;
		HttpURLConnection conn;
        URL url = null;
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
		try
		{
			if(httpPost)
			{
		        url = new URL("https://app.example/nyanlove-jo/getdata.php?");
			} else
			{
		        url = new URL("https://app.example/nyanlove-jo/getdata.php?" + data);
			}
		} catch (MalformedURLException e1)
		{
			e1.printStackTrace();
			return null;
		}
		OHActivity.logCallerMessage("st8");
		int count = 0;
        if(httpPost) count = 16; else count = 1;
		for(int i = 0; i < count; i++) // retry count
		{
			OHActivity.logCallerMessage("st81");
        	try
			{
        		conn = (HttpURLConnection)url.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				if(httpPost)
				{
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
				} else
				{
					conn.setRequestMethod("GET");
					conn.setDoOutput(false);
				}
				conn.setDoInput(true);
				if(httpPost)
				{
					OHActivity.logCallerMessage("st82");
					PrintStream writeStream = new PrintStream(conn.getOutputStream());
					writeStream.print(data);
		            writeStream.close();
				}
				OHActivity.logCallerMessage("st83");
	            int httpResult = conn.getResponseCode();
	            int size = conn.getContentLength();
	            // A missing length (-1) or an empty body counts as a failed attempt, because the
	            // buffer is sized from the length.
	            if(httpResult == HttpURLConnection.HTTP_OK && size > 0)
	            {
	            	OHActivity.logCallerMessage("st85");
		            byte[] buffer = new byte[size];
		            inputStream = conn.getInputStream();
		            dataInputStream = new DataInputStream(inputStream);
		            int readLen = 0;
		            // read can return fewer bytes than asked for, so keep reading into the rest of
		            // the buffer until size bytes are in.
		            while(readLen < size)
		            {
		            	readLen += dataInputStream.read(buffer, readLen, size - readLen);
		            }
		            dataInputStream.close();
		            conn.disconnect();
	                OHActivity.logCallerMessage("st86");
		            response = new String(buffer);
		            break;
		        } else
		        {
		        	OHActivity.logCallerMessage("st84");
		        	conn.disconnect();
		        }
			} catch (UnknownHostException e)
			{
				e.printStackTrace();
			} catch (SSLProtocolException e)
			{
				e.printStackTrace();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
        }
		return response;
	}
	
	public static void startCheck()
	{
		running = new PurchaseTask(0, 1);
		running.execute();
	}
	
	public static void startPurchase(int id)
	{
		running = new PurchaseTask(id, 3);
		running.execute();
	}
	
	/**
	 * Takes the activity result of the buy intent. Anything but RESULT_OK leaves purchaseData
	 * null, which doInBackground turns into -14. Nothing happens when no task is running.
	 */
	public static void onPurchaseResult(int resultCode, Intent intent)
	{
		if(running != null)
		{
			if(resultCode == Activity.RESULT_OK) running.purchaseData = intent; else running.purchaseData = null;
			
			// Set last, because the background thread reads purchaseData as soon as it sees this
			// flag.
			running.purchaseDone = true;
		}
	}
	
	/**
	 * Unboxes the Integer list into an int array and returns whatever
	 * GameDataManager.mergeUnlocked reports.
	 */
	private static boolean verifyIds(ArrayList pids)
	{
		int[] ids = new int[pids.size()];
		for(int i = 0; i < ids.length; i++) ids[i] = (Integer)pids.get(i);
		return GameDataManager.mergeUnlocked(ids);
	}
	
	public static void startUpdate()
	{
		OHActivity.logCallerMessage("update");
		running = new PurchaseTask(0, 2);
		running.execute();
	}
	
	/**
	 * Forwards a status code to the current activity; the code is dropped when there is none.
	 */
	private static void showResult(int statusCode)
	{
		OHActivity activity = OHActivity.getCurrentActivity();
		if(activity != null) activity.onProgressChanged(statusCode);
	}
	
	public static void startRestore()
	{
		resultCode = 0;
		running = new PurchaseTask(0, 5);
		// the waiting backup task holds the serial executor, so this one runs on the pool
		running.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected final Object doInBackground(Object... params)
	{
		GameDataManager.syncDebugLogSetting();
		// The init header is fetched for a check, and for an update only when the catalog text has
		// not been loaded yet.
		if(mode == 1 || (mode == 2 && GameDataManager.catalogLines == null))
		{
	        PackageManager manager = OHActivity.appContext.getPackageManager();
	        PackageInfo info;
			int verSelf = 0;
			int verRemote = 0;
			boolean updateRes = false;
			String result = null;
			try
			{
				info = manager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
				result = fetchData("mode=init", false);
				if(result == null)
				{
					updateAvailable = false;
				} else
				{
					// Reply layout: the first line is the remote app version code and the second
					// the resource version. For example, "12\n5\n..." with versionCode 10 and
					// stored initver 3 sets updateAvailable, saves initver 5 and sets updateRes.
					int idx = result.indexOf("\n");
					String data = (idx >= 0)?result.substring(0, idx):result;
					OHActivity.logCallerMessage("ver=" + data);
					verSelf = info.versionCode;
					verRemote = Integer.parseInt(data);
					updateAvailable = (verSelf < verRemote);
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(OHActivity.appContext);
					int verResLocal = preferences.getInt("initver", 0);
					// Takes the text between the first and second newline. In the example idx is
					// 2, so this reads result.substring(3, 4), which is "5".
					String numString = result.substring(idx + 1, idx + 1 + result.substring(idx + 1, result.length()).indexOf("\n"));
					verRemote = Integer.parseInt(numString);
					if(verResLocal < verRemote) updateRes = true;
					if(updateRes)
					{
						SharedPreferences.Editor editor = preferences.edit();
						editor.putInt("initver", Integer.parseInt(numString));
						editor.commit();
					}
					result = result.substring(result.substring(idx + 1, result.length()).indexOf("\n") + 1, result.length());
				}
			} catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
				updateAvailable = false;
			} finally
			{
				// Placed in finally so the catalog loads even when the fetch returned null or the
				// package lookup threw; in those cases result is null and updateRes false.
				GameDataManager.catalogLines = GameDataManager.loadItemText(result, updateRes);
			}
		}
		final int POLL_MAX = 600;
		if(mode == 3)
		{
			loadProducts();
			// productId stays null if storyId has no entry, and the buy step below is then
			// skipped.
			productId = (String)productIds.get(storyId);
		}
		OHActivity.logCallerMessage("st1");
		// wait until the billing service is bound
		for(int i = 0; ; i++)
		{
			// BillingConnection fills this in after the bind in onPreExecute; until then each pass
			// sleeps 100 ms.
			if(billingService != null)
			{
				OHActivity.logCallerMessage("st2");
				try
				{
					// Uses API version 3 for in-app items; any nonzero response means billing is
					// unavailable.
					if(billingService.isBillingSupported(3, packageName, "inapp") != 0) return -1;
				} catch (RemoteException e)
				{
					e.printStackTrace();
					return -2;
				}
				
				ArrayList skuList = new ArrayList();
				loadProducts();
				for(int j = 0; j < productIds.size(); j++)
				{
					String s = (String)productIds.valueAt(j);
					// Ids starting with "voice" are left out of the price query.
					if(!s.startsWith("voice")) skuList.add(s);
				}
				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
				Bundle b;
				try
				{
					b = billingService.getSkuDetails(3, packageName, "inapp", querySkus);
					if(b.getInt("RESPONSE_CODE") == 0)
					{
						ArrayList<String> responseList = b.getStringArrayList("DETAILS_LIST");
						// prices is rebuilt on each query, with one slot per priceKeys entry; nc
						// counts the keys that got a price.
						PurchaseChar.prices = new String[PurchaseChar.priceKeys.length];
						int nc = 0;
						for(String thisResponse : responseList)
						{
							JSONObject object;
							object = new JSONObject(thisResponse);
							OHActivity.logCallerMessage("productId = " + object.getString("productId"));
							OHActivity.logCallerMessage("type = " + object.getString("type"));
							OHActivity.logCallerMessage("price = " + object.getString("price"));
							OHActivity.logCallerMessage("title = " + object.getString("title"));
							OHActivity.logCallerMessage("description = " + object.getString("description"));
							String item = object.getString("productId");
							for(int j = 0; j < PurchaseChar.priceKeys.length; j++)
							{
								if(item.equals(PurchaseChar.priceKeys[j]))
								{
									PurchaseChar.prices[j] = object.getString("price");
									nc++;
									break;
								}
							}
							for(int j = 0; j < productIds.size(); j++)
							{
								if(item.equals((String)productIds.valueAt(j)))
								{
									int id = productIds.keyAt(j);
									titles.put(id, object.getString("title"));
									prices.put(id, object.getString("price"));
									break;
								}
							}
						}
						// Unless every key got a price, the array is set to null rather than left
						// partly filled.
						if(nc != PurchaseChar.priceKeys.length) PurchaseChar.prices = null;
					}
				} catch (RemoteException e)
				{
					e.printStackTrace();
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				OHActivity.logCallerMessage("st3:" + productId);
				// Buy step, mode 3 only. The while(true) runs once and uses break to leave early,
				// falling through to the purchase sync.
				if(productId != null)
				{
					purchaseDone = false;
					while(true)
					{
						PendingIntent pendingIntent = null;
						try
						{
							b = billingService.getBuyIntent(3, packageName, productId, "inapp", null);
							pendingIntent = b.getParcelable("BUY_INTENT");
							// With no buy intent, the loop logs and goes on to the purchase sync
							// without waiting.
							if(pendingIntent == null)
							{
								GameDataManager.logCaller("st100:" + packageName + ":" + productId);
								break;
							}
							OHActivity activity = OHActivity.getCurrentActivity();
							if(activity == null) return -11;
							GameDataManager.logCaller("st31");
							// Request code 10000; the result comes back through onPurchaseResult.
							activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 10000, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
						} catch (RemoteException e)
						{
							e.printStackTrace();
							return -12;
						} catch (IntentSender.SendIntentException e)
						{
							e.printStackTrace();
							return -13;
						}
						GameDataManager.logCaller("st32");
						// There is no timeout: the thread polls every 100 ms until
						// onPurchaseResult sets purchaseDone.
						while(!purchaseDone)
						{
							try
							{
								Thread.sleep(100);
							} catch(Exception e)
							{
							}
						}
						GameDataManager.logCaller("st33");
						if(purchaseData == null) return -14;
						GameDataManager.logCaller("st34");
						GameDataManager.logCaller("INAPP_PURCHASE_DATA=" + purchaseData.getStringExtra("INAPP_PURCHASE_DATA"));
						if(purchaseData.getStringExtra("INAPP_PURCHASE_DATA") == null) return -14;
						try
						{
							JSONObject jso = new JSONObject(purchaseData.getStringExtra("INAPP_PURCHASE_DATA"));
							final String productId = jso.getString("productId");
							GameDataManager.logCaller("st35");
							// The returned purchase must be for the product that was requested,
							// otherwise the result is -15.
							if(!productId.equals(this.productId))
							{
								GameDataManager.logCaller("st36");
								return -15;
							}
						} catch (JSONException e)
						{
							GameDataManager.logCaller("st37");
							e.printStackTrace();
							return -16;
						}
						break;
					}
					GameDataManager.logCaller("st38");
					// For story ids only, a purchase event with the store title and price is
					// started.
					if(storyId >= 10100 && storyId <= 10900)
					{
						String thisTitle = "";
						for(int j = 0; j < titles.size(); j++)
						{
							if(storyId == titles.keyAt(j))
							{
								thisTitle = (String)titles.valueAt(j);
								break;
							}
						}
						float price = 0;
						for(int j = 0; j < prices.size(); j++)
						{
							if(storyId == prices.keyAt(j))
							{
								String pricestr = (String)prices.valueAt(j);
								// Keeps only digits and dots, so "¥1,200" becomes "1200" and
								// parses to 1200.0.
								price = Float.parseFloat(pricestr.replaceAll("[^0-9.]", ""));
								break;
							}
						}
						// The event is sent only when both a title and a positive price were
						// found.
						if(thisTitle != "" && thisTitle.length() > 0 && price > 0)
						{
							it.dorlatro.sdk.startup.EventData event = new it.dorlatro.sdk.startup.EventData(thisTitle, price, "JPY");
							it.dorlatro.sdk.startup.InitTask task = new it.dorlatro.sdk.startup.InitTask(event);
							task.start();
							OHActivity.logCallerMessage("tl = " + thisTitle);
							OHActivity.logCallerMessage("prc = " + price);
						}
					}
				}
				OHActivity.logCallerMessage("st4");
				// Account names are sent as uid; without them the sync stops with -20.
				String accounts = GameDataManager.getAccountNames();
				if(accounts == null) return -20;
				OHActivity.logCallerMessage("st5");
				try
				{
					// Lists every owned in-app item with its signature. This runs in every mode
					// once the service is ready.
					b = billingService.getPurchases(3, packageName, "inapp", null);
				} catch (RemoteException e)
				{
					e.printStackTrace();
					return -21;
				}
				if(b.getInt("RESPONSE_CODE") == 0)
				{
					OHActivity.logCallerMessage("st6");
					ArrayList purchaseDataList = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList signatureList = b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					
					String datstr = "";
					String signstr = "";
					
					// Both lists are joined with commas, so entries a and b give "a,b". With no
					// purchases, both strings stay empty.
					if(purchaseDataList.size() > 0)
					{
						datstr = (String)purchaseDataList.get(0);
						for(int j = 1; j < purchaseDataList.size(); j++) datstr += "," + (String)purchaseDataList.get(j);
						signstr = (String)signatureList.get(0);
						for(int j = 1; j < signatureList.size(); j++) signstr += "," + (String)signatureList.get(j);
					}
					
					OHActivity.logCallerMessage("st7:" + datstr + ":" + signstr);
					
					// Only purch and auth are URL-encoded. fetchData tries this POST up to 16
					// times.
					String records = fetchData("mode=reg&uid=" + accounts + "&purch=" + URLEncoder.encode(datstr) + "&auth=" + URLEncoder.encode(signstr), true);
					
					OHActivity.logCallerMessage("st9:" + records);
					
					if(records == null) return -31;
					else if(records.equals("-"))
					{
						// A reply of "-" means no purchase records: unlock(-1, null) is called,
						// the owned list is empty and the result is 0.
						GameDataManager.lastError = null;
						GameDataManager.unlock(-1, null);
						purchasedIds = new ArrayList();
						return 0;
					}
					
					OHActivity.logCallerMessage("st10");
					
					// Reply layout: the first field is a status and the rest are store product
					// names, as in "mid=42,x,y".
					String[] orders = records.split(",");
					// split drops trailing empty strings, so "," yields an empty array. It is
					// replaced with one empty field so that orders[0] exists.
					if(records.equals(",") || orders.length <= 0) orders = new String[]{""};
					// An empty status or one starting with "-" is not an error. Any other status
					// is kept in lastError with a leading "&".
					if(orders[0].equals("") || orders[0].startsWith("-"))
					{
						if(mode == 5) return 0;
					} else
					{
						GameDataManager.lastError = "&" + orders[0];
						OHActivity.logCallerMessage("orders[0]=" + orders[0]);
						if(mode == 5)
						{
							// Restore stores the status as a number, so "mid=42" gives 42; restore
							// never maps product names.
							if(orders[0].startsWith("mid=")) resultCode = Integer.parseInt(orders[0].substring(4)); else resultCode = Integer.parseInt(orders[0]);
							return 0;
						}
					}
					
					purchasedIds = new ArrayList();
					OHActivity.logCallerMessage("st11");
					boolean unlocked = false;
					loadProducts();
					// Starts at 1 to skip the status field; names not found in productIds are
					// ignored.
					for(int j = 1; j < orders.length; j++)
					{
						for(int k = 0; k < productIds.size(); k++)
						{
							if(orders[j].equals((String)productIds.valueAt(k)))
							{
								int id = productIds.keyAt(k);
								purchasedIds.add(id);
								if(id == storyId) unlocked = true;
								break;
							}
						}
					}
					// Returns 1 only when the requested storyId is among the owned ids; the
					// purchase flow needs this to succeed.
					if(unlocked) return 1; else return 0;
				}
				// -22 means getPurchases gave a nonzero response code.
				return -22;
			}
			try
			{
				Thread.sleep(100);
			} catch (Exception e)
			{
			}
			// The check comes after the sleep, so the wait ends after 601 sleeps of 100 ms, about
			// 60 s, and then returns -3.
			if(i >= POLL_MAX) break;
		}
		return -3;
	}
	
	/**
	 * Builds the id-to-name map once per task: the fixed story ids first, then every album and
	 * item-group entry from the loaded catalog. A catalog entry whose id is already present
	 * replaces the earlier name.
	 */
	private void loadProducts()
	{
		if(productIds == null)
		{
			productIds = new SparseArray();
			productIds.put(10100, "nyanlove_story_takuma");
			productIds.put(10200, "nyanlove_story_kouhei");
			productIds.put(10300, "nyanlove_story_shougo");
			productIds.put(10400, "nyanlove_story_kyousuke");
			productIds.put(10500, "nyanlove_story_narumi");
			productIds.put(10800, "nyanlove_story_four");
			productIds.put(10900, "nyanlove_story_all");
			
			GameDataManager.loadCatalog();
			CatalogEntry entries[];
			for(int i = 0; i < GameDataManager.albums.length; i++)
			{
				entries = GameDataManager.albums[i];
				for(int j = 0; j < entries.length; j++) productIds.put(entries[j].id, entries[j].name);
			}
			for(int i = 0; i < GameDataManager.itemGroups.length; i++)
			{
				entries = GameDataManager.itemGroups[i];
				for(int j = 0; j < entries.length; j++) productIds.put(entries[j].id, entries[j].name);
			}
		}
	}

	@Override
	protected final void onPreExecute()
	{
		billingService = null;
		// Binds explicitly to the com.android.vending package. BillingConnection then sets
		// billingService, which doInBackground polls.
		OHActivity.appContext.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected final void onProgressUpdate(Object... values)
	{
	}

	@Override
	protected final void onCancelled()
	{
		if(serviceConnection != null)
		{
			OHActivity.appContext.unbindService(serviceConnection);
		}
		OHActivity activity = OHActivity.getCurrentActivity();
		if(activity != null) activity.onProgressChanged(30001);
		running = null;
		// A restore still at 0 becomes -1, so its outcome is never left at 0.
		if(mode == 5 && PurchaseTask.resultCode == 0) PurchaseTask.resultCode = -1;
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		Integer resultValue = (Integer)result;
		// Cleared before the result is handled, so a late onPurchaseResult no longer reaches this
		// task.
		running = null;
		if(serviceConnection != null)
		{
			OHActivity.appContext.unbindService(serviceConnection);
		}
		if(mode == 5)
		{
			// Restore: a negative status is stored. Otherwise a server code already stored is
			// kept, and a code still at 0 becomes -2.
			if(resultValue < 0)
			{
				PurchaseTask.resultCode = resultValue;
			} else
			{
				if(PurchaseTask.resultCode == 0) PurchaseTask.resultCode = -2;
			}
		} else if(resultValue < 0)
		{
			// Any failure in the check, update or purchase flow shows status 30001.
			showResult(30001);
		} else
		{
			OHActivity.logCallerMessage("mode=" + mode);
			switch(mode)
			{
			case 1:
				verifyIds(purchasedIds);
				// When an update is available and an activity exists, dialog 101003 is shown
				// instead of status 30000.
				if(updateAvailable)
				{
					OHActivity activity = OHActivity.getCurrentActivity();
					if(activity != null)
					{
						activity.showDialog(101003);
						break;
					}
				}
				showResult(30000);
				break;
			case 2:
				if(verifyIds(purchasedIds))
				{
					// The update goes on only when merging the owned ids succeeds: it reads
					// file.lst and starts DownloadService, through the activity when one exists.
					GameDataManager.fileListBuffer = GameDataManager.readFile("file.lst");
					OHActivity activity = OHActivity.getCurrentActivity();
					if(activity != null)
					{
						activity.startService(new Intent(OHActivity.getCurrentActivity(), DownloadService.class));
					} else
					{
						OHActivity.appContext.startService(new Intent(OHActivity.appContext, DownloadService.class));
					}
				} else
				{
					showResult(-2);
				}
				break;
			case 3:
				// The purchase succeeds (200) only when the bought story was in the server's list
				// and the merge succeeded; otherwise the status is -2.
				if(resultValue > 0 && verifyIds(purchasedIds))
				{
					showResult(200);
				} else
				{
					showResult(-2);
				}
				break;
			}
		}
	}
}
