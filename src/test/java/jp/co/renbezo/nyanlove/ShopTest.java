package jp.co.renbezo.nyanlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Billing;
import host.Device;
import host.Host;
import host.Launcher;
import jp.co.alnovio.common.GameDataManager;

/** The shop (PurchaseChar): products, prices from Play, button states from ownership, buying and leaving. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Launcher.QUALIFIERS, shadows = Device.ManagedDialogs.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // AdvRun sizes its text from measured glyph bounds
public class ShopTest {
	@Before
	public void setUp() {
		Host.setUp();
	}

	private static Launcher shop() {
		Launcher phone = Installed.title();
		phone.command("tapat 640 616"); // ショップ
		// The shop comes to the front after a delay: at most 20 waits of 250 ms.
		for (int i = 0; i < 20 && !(phone.top() instanceof PurchaseChar); i++) phone.command("wait 250");
		assertEquals(phone.screen(), PurchaseChar.class, phone.top().getClass());
		return phone;
	}

	/** Each product's name and its button text, stepping through the shop by taps on the right edge. */
	private static List<String> products(Launcher phone) {
		List<String> shown = new ArrayList<>();
		// Seven products: five routes and two sets.
		for (int i = 0; i < 7; i++) {
			PurchaseChar shop = (PurchaseChar) phone.top();
			// Products fill two slots in turn: even indexes show in slot 0, odd indexes in slot 1.
			int slot = shop.currentIndex % 2 == 0 ? 0 : 1;
			shown.add(shop.nameViews[slot].getText() + " " + shop.buyButtons[slot].getText()
					+ (shop.buyButtons[slot].isClickable() ? "" : " (off)"));
			phone.command("tapat 1200 300");
		}
		return shown;
	}

	/** Taps the story on while it shows that chapter and no choice. */
	private static void readOn(Launcher phone, int chapter) {
		// Stops when the chapter changes, when AdvRun leaves, or when the choice 猫をなでる shows. At
		// most 30 taps.
		for (int i = 0; i < 30 && phone.top() instanceof AdvRun && AdvRun.chapter == chapter && !phone.screen().contains("猫をなでる"); i++) {
			phone.command("tapat 640 600");
			phone.command("wait 1000");
		}
	}

	private static void buyTakuma(Launcher phone) {
		phone.command("tap 購入（￥525）");
		assertTrue(phone.screen(), phone.screen().contains("購入しますか？"));
		phone.command("tap はい");
	}

	@Test
	public void unpaidShopListsTheProductsAndPlaysBuyScreenIsCancelled() {
		Launcher phone = shop();
		// With nothing owned, each route is ￥525, the 4-character set cannot be bought, and the
		// full set is ￥2,100.
		assertEquals(Arrays.asList("村主拓馬-本編- 購入（￥525）", "夏目航平-本編- 購入（￥525）", "冨士本祥吾-本編- 購入（￥525）",
				"河原匡祐-本編- 購入（￥525）", "西條鳴海-本編- 購入（￥525）", "残り4キャラセット 購入できません (off)",
				"全キャラセット 購入（￥2,100）"), products(phone));

		buyTakuma(phone);
		// The launcher answers Play's buy screen with "cancelled"; the shop stays in front meanwhile
		assertTrue(ReflectionHelpers.getField(phone, "events").toString().contains("(Play's buy screen: cancelled)"));
		assertEquals(phone.screen(), PurchaseChar.class, phone.top().getClass());
		// -1 for 10100: route 1 is still not unlocked.
		assertEquals(-1, GameDataManager.checkUnlocked(10100));
		assertTrue(phone.screen(), phone.screen().contains("[購入（￥525）]"));

		phone.command("tap 戻る");
		assertEquals(phone.screen(), TitleActivity.class, phone.top().getClass());
	}

	@Test
	public void recordedPurchaseIsRegisteredItsDataLoadedAndTheTrialGoesOn() {
		Launcher phone = shop();
		// The purchase is recorded after the shop opens and before the buy, so this buy is
		// answered with a purchase.
		Billing.recordPurchase("nyanlove_story_takuma");
		buyTakuma(phone);
		for (int i = 0; i < 40 && !phone.screen().contains("購入済み"); i++) phone.command("wait 250");
		// Owning one route turns the full set off and opens the 4-character set at ￥1,800.
		assertEquals(Arrays.asList("村主拓馬-本編- 購入済み (off)", "夏目航平-本編- 購入（￥525）", "冨士本祥吾-本編- 購入（￥525）",
				"河原匡祐-本編- 購入（￥525）", "西條鳴海-本編- 購入（￥525）", "残り4キャラセット 購入（￥1,800）",
				"全キャラセット 購入できません (off)"), products(phone));

		// Route 1 is owned but its episodes are not on the device yet
		phone.command("tap 戻る");
		assertTrue(phone.screen(), phone.screen().contains("購入したルートをプレイするためには"));
		phone.command("tap ボイスありでダウンロード");
		// The route's download gets at most 120 waits of 500 ms.
		for (int i = 0; i < 120 && !(phone.top() instanceof TitleActivity); i++) phone.command("wait 500");
		assertEquals(phone.screen(), TitleActivity.class, phone.top().getClass());
		// 1 for 10100 once route 1's data is on the device.
		assertEquals(1, GameDataManager.checkUnlocked(10100));

		// The story's purchase check: after the prologue, route 1's trial episode goes on to episode 2, not to the Trailer
		phone.command("tapat 160 616"); // はじめから
		phone.command("wait 300");
		// The new game starts with NewGameActivity's default names.
		phone.command("tapat 770 446");
		phone.command("tap はい");
		readOn(phone, 1);
		phone.command("tap 猫をなでる");
		readOn(phone, 1);
		assertEquals(phone.screen(), TitleActivity.class, phone.top().getClass());
		phone.command("tapat 400 616"); // 本編
		phone.command("wait 300");
		phone.command("tap はじめから");
		phone.command("tapat 180 330");
		phone.command("tap はい");
		phone.command("wait 1000");
		assertEquals(101, AdvRun.chapter);
		readOn(phone, 101);
		assertEquals(phone.screen(), AdvRun.class, phone.top().getClass());
		assertEquals(102, AdvRun.chapter);
	}
}
