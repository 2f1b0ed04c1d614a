/*
 * A one-button dialog whose confirm leaves AdvRun for PurchaseChar. It clears keep-screen-on,
 * releases AdvRun's resources, starts PurchaseChar and finishes AdvRun.
 */
package jp.co.renbezo.nyanlove;

import android.content.Intent;
import jp.co.alnovio.common.OHDialog;

final class AdvGoToShopDialog extends OHDialog {

	final AdvRun run;

	AdvGoToShopDialog(AdvRun run, String message, String positiveText) {
		super(message, positiveText, null);
		this.run = run;
	}

	@Override
	public final void onConfirm() {
		run.getWindow().clearFlags(
				android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		run.releaseResources();
		Intent intent = new Intent(run.getApplicationContext(),
				PurchaseChar.class);
		// With CLEAR_TOP, activities above an existing PurchaseChar in the task are removed
		// instead of a second copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		run.startActivity(intent);
		run.finish();
	}
}
