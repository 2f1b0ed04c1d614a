/*
 * Turns a tap on a list row into a SelectPath dialog id offset by 200000, so row 3 opens dialog
 * 200003.
 */
package jp.co.alnovio.common;

import android.view.View;
import android.widget.AdapterView;

final class SelectItemListener implements AdapterView.OnItemClickListener
{
	final SelectPath selectPath;
	
	SelectItemListener(SelectPath selectPath)
	{
		this.selectPath = selectPath;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id)
	{
		selectPath.showDialog(200000 + position);
	}
}
