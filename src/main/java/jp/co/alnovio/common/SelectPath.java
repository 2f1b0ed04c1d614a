/*
 * Lists every path in GameDataManager.storagePaths with its free space so the user can choose
 * where game data goes. Row clicks go to SelectItemListener. Dialog ids from 200000 upward map
 * back to a path index and show a confirmation that carries the path, and 103001 reports that the
 * setting could not be saved.
 */
package jp.co.alnovio.common;

import android.app.Dialog;
import android.os.Bundle;
import android.os.StatFs;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class SelectPath
        extends OHActivity
{
    @Override protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;

        if (dialogId == 103001) {
            dialog = (new SavePathFailedDialog(this, "設定が保存できませんでした。\nアプリを終了します。", "OK")).show(this, true);
        } else if (dialogId >= 200000) {
            // The id minus 200000 is the path index; for example, 200002 gives storagePaths[2],
            // which is also passed to the dialog.
            String path = GameDataManager.storagePaths[dialogId - 200000];
            dialog = (new SavePathDialog(this, new StringBuilder(String.valueOf(path)).append("\nに保存します。").toString(), "OK", "取消", path)).show(this, false);
        } else {
            dialog = super.onCreateDialog(dialogId);
        }

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        GameDataManager.logMessage("SelectPath", "onCreate");
        super.onCreate(savedInstanceState);

        // Works on a copy so the size text can be appended without changing storagePaths.
        String[] displayed = new String[GameDataManager.storagePaths.length];
        System.arraycopy(GameDataManager.storagePaths, 0, displayed, 0, GameDataManager.storagePaths.length);
        for (int i = 0; i < displayed.length; i++) {
            StatFs statFs = new StatFs(displayed[i]);
            // The cast to long before multiplying keeps the product of block count and block size
            // from overflowing int.
            long size = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
            displayed[i] = new StringBuilder(String.valueOf(displayed[i])).append("　　空き容量：").toString();
            // Sizes are scaled to tenths and then split into whole and tenth digits; for example,
            // 1610612736 bytes gives 15, shown as "1.5GB". The comparisons are strict, so exactly
            // 1 GiB shows as "1024.0MB".
            if (size > 1073741824L) {
                size = size * 10L / 1073741824L;
                displayed[i] = new StringBuilder(String.valueOf(displayed[i])).append(size / 10L).append(".").append(size % 10L).append("GB").toString();
            } else if (size > 1048576L) {
                size = size * 10L / 1048576L;
                displayed[i] = new StringBuilder(String.valueOf(displayed[i])).append(size / 10L).append(".").append(size % 10L).append("MB").toString();
            } else {
                // Anything at or below 1 MiB is shown in KB; for example, 512000 bytes gives 5000,
                // shown as "500.0KB".
                size = size * 10L / 1024L;
                displayed[i] = new StringBuilder(String.valueOf(displayed[i])).append(size / 10L).append(".").append(size % 10L).append("KB").toString();
            }

        }

        // Rows keep the order of storagePaths, so a row's position is its path index.
        ArrayAdapter adapter = new ArrayAdapter<>(appContext, android.R.layout.simple_list_item_1, displayed);
        ListView listView = new ListView(appContext);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new SelectItemListener(this));

        TextView textView = new TextView(appContext);
        textView.setText("ゲームのデータファイルをダウンロードします。\n保存先を選択して下さい。\n※SDではないフォルダを選択した場合、ゲームが正常に動作しない事があります。\nその場合は、アプリケーション情報よりデータを消去するか、インストールをし直して下さい。");

        LinearLayout ll = new LinearLayout(appContext);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(textView);
        ll.addView(listView);

        setContentView(ll);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
