/*
 * SQLite helper for a version-1 database "nyanlove" with two tables. passed holds chapter, label
 * and pages reached, and selected holds chapter, label and a selection number. insert writes
 * through AdvRun.dbHelper and closes that connection each time. exists reads through the static
 * database field, which must be opened elsewhere before it is called.
 */
package jp.co.renbezo.nyanlove;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ProgressDbHelper extends SQLiteOpenHelper {
	public static SQLiteDatabase database;
	private long rowId;
	
	public ProgressDbHelper(Context context) {
		super(context, "nyanlove", null, 1);
	}
	
	public static void insert(String tname, int chapter, int label, int value) {
		SQLiteDatabase wdb = AdvRun.dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("chapter", chapter);
		values.put("label", label);
		// tname is compared by reference with ==, so it only matches when it is the same string
		// object as the literal. A tname that matches neither table inserts nothing but still
		// closes the database.
		if (tname == "passed") {
			values.put("pages", value);
			wdb.insert("passed", "", values);
		} else if (tname == "selected") {
			values.put("selnum", value);
			wdb.insert("selected", "", values);
		}
		wdb.close();
	}
	
	public static boolean exists(String tname, int chapter, int label, int value) {
		String query = null;
		if (tname == "passed") {
			// passed matches when the stored page count is at least value, so stored pages 12
			// satisfy value 10. selected needs an exact selnum match.
			query = "select * from passed where ( chapter = " + chapter + " and label = " + label + " and pages >= " + value + ");";
		} else if (tname == "selected") {
			query = "select * from selected where ( chapter = " + chapter + " and label = " + label + " and selnum = " + value + ");";
		}
		Cursor cr = database.rawQuery(query, null);
        cr.moveToFirst();
        // Any non-zero count of matching rows makes the result true.
        int count = cr.getCount();
        cr.close();
        return count != 0;
	}
	
	@Override
	public final void onCreate(SQLiteDatabase db) {
		rowId = 0L;
		db.execSQL("create table if not exists passed( _id integer primary key autoincrement, chapter integer, label integer, pages integer )");
		db.execSQL("create table if not exists selected( _id integer primary key autoincrement, chapter integer, label integer, selnum integer )");
	}
	
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
