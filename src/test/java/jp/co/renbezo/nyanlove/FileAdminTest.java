package jp.co.renbezo.nyanlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Device;
import host.Host;
import host.Launcher;
import jp.co.alnovio.common.FileAdmin;

/** File management (Option's ファイル管理): update check, storage check and move, server backup and restore. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Launcher.QUALIFIERS, shadows = Device.ManagedDialogs.class)
public class FileAdminTest {
	@Before
	public void setUp() {
		Host.setUp();
	}

	/** The title's オプション, then ファイル管理. */
	private static Launcher fileAdmin() {
		Launcher phone = Installed.title();
		phone.command("tapat 880 616");
		phone.command("wait 300");
		System.out.println(phone.screen());
		phone.command("tap ファイル管理");
		assertEquals(phone.screen(), FileAdmin.class, phone.top().getClass());
		return phone;
	}

	static void dump(android.view.View v, String ind) {
		int[] p = new int[2];
		v.getLocationInWindow(p);
		System.out.println("DUMP" + ind + v.getClass().getSimpleName() + " " + p[0] + "," + p[1] + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility() + " click=" + v.isClickable() + " en=" + v.isEnabled() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
	}

	@Test
	public void backupRowsAreForRouteBuyersOnly() {
		Launcher phone = fileAdmin();
		System.out.println(phone.screen());
		phone.command("wait 100");
		phone.command("tap サーバーへのバックアップ保存");
		assertTrue(phone.screen(), phone.screen().contains("シナリオ購入者専用の機能となります。"));
		phone.command("tap OK");
		phone.command("tap サーバーからのバックアップ読込み");
		assertTrue(phone.screen(), phone.screen().contains("シナリオ購入者専用の機能となります。"));
		phone.command("tap OK");
		System.out.println("STEP update check");
		phone.command("tap 更新チェック");
		System.out.println(phone.screen());
		phone.command("tap ボイスありデータをチェック");
		for (int i = 0; i < 20; i++) {
			System.out.println(phone.screen());
			phone.command("wait 500");
		}
		System.out.println("STEP storage");
		System.out.println(phone.screen());
		phone.command("tapat 880 616");
		phone.command("wait 300");
		phone.command("tap ファイル管理");
		phone.command("wait 100");
		phone.command("tap データ格納先の変更・確認");
		System.out.println(phone.screen());
		phone.command("wait 100");
		phone.command("tap 現在の格納先");
		System.out.println(phone.screen());
		phone.command("tap OK");
		for (int i = 0; i < 10; i++) {
			System.out.println(phone.screen());
			phone.command("wait 500");
		}
	}
}
