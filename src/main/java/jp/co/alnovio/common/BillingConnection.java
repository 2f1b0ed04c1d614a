/*
 * Bridges the billing service binding to a PurchaseTask: connecting stores the binder's
 * IInAppBillingService proxy in the task's billingService field, and disconnecting clears it back
 * to null.
 */
package jp.co.alnovio.common;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

final class BillingConnection implements ServiceConnection
{
	final PurchaseTask task;
	
	BillingConnection(PurchaseTask obj)
	{
		task = obj;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		task.billingService = IInAppBillingService.Stub.asInterface(service);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		task.billingService = null;
	}
}
