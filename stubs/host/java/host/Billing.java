// Stand-in for Google Play's in-app billing service (version 3, the methods the app calls), bound in-process under
// Robolectric. It answers unpaid: no purchases unless a test's own call records one, and a buy screen that the
// launcher or test cancels. Prices and titles are Play's product settings in stubs/gamedata/server.properties.
package host;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

public final class Billing extends IInAppBillingService.Stub {
	/** The action of Play's buy screen that getBuyIntent's PendingIntent starts (answered with RESULT_CANCELED). */
	public static final String BUY_ACTION = "com.android.vending.billing.PURCHASE";
	private static final List<String[]> purchases = new ArrayList<>();	// {sku, time, token}

	private final Application app;

	private Billing(Application app) {
		this.app = app;
	}

	/** Makes the app's bindService (action ...InAppBillingService.BIND, package com.android.vending) reach this service; no purchases yet. */
	public static void install(Application app) {
		synchronized (purchases) {
			purchases.clear();
		}
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), new Billing(app));
	}

	/** Records a purchase of the SKU, as if bought on Play; getPurchases returns it from now on. */
	public static void recordPurchase(String sku) {
		synchronized (purchases) {
			purchases.add(new String[] { sku, String.valueOf(System.currentTimeMillis()), UUID.randomUUID().toString() });
		}
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && type.equals("inapp") ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Properties products = new Properties();
		File file = new File(System.getProperty("host.gamedata", "stubs/gamedata"), "server.properties");
		try (Reader in = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
			products.load(in);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		ArrayList<String> details = new ArrayList<>();
		try {
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				details.add(new JSONObject().put("productId", sku).put("type", type)
						.put("price", products.getProperty("play.price." + sku, products.getProperty("play.price")))
						.put("title", products.getProperty("play.title." + sku, sku)).put("description", products.getProperty("play.title." + sku, sku))
						.toString());
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	/**
	 * Play's buy screen for the SKU: an activity intent (BUY_ACTION, package com.android.vending) that is cancelled.
	 * A SKU already bought gets Play's answer 7 (ITEM_ALREADY_OWNED) and no buy screen.
	 */
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent buy = new Intent(BUY_ACTION).setPackage("com.android.vending").putExtra("packageName", packageName).putExtra("sku", sku);
		Bundle b = new Bundle();
		synchronized (purchases) {
			for (String[] p : purchases) {
				if (p[0].equals(sku)) {
					b.putInt("RESPONSE_CODE", 7);
					return b;
				}
			}
		}
		b.putInt("RESPONSE_CODE", 0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, buy, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	/** The recorded purchases: their data (JSON) and Play's signatures, which the game server checks at reg. */
	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// continuationToken is ignored and all purchases come in one answer without
		// INAPP_CONTINUATION_TOKEN, unlike Play, which splits a long list across calls.
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		synchronized (purchases) {
			for (String[] p : purchases) {
				try {
					String json = new JSONObject().put("orderId", "GPA." + p[2].substring(0, 8)).put("packageName", packageName)
							.put("productId", p[0]).put("purchaseTime", Long.parseLong(p[1])).put("purchaseState", 0)
							.put("purchaseToken", p[2]).toString();
					data.add(json);
					signatures.add(GameServer.sign(json));
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}
}
