/*
 * Stores Google Play orders as rows of one SQLite table, orders, and reads back the SKUs of the
 * rows whose state is PURCHASED. insertOrder writes the state as the enum's name, and
 * loadPurchasedSkus matches on that same name, so the two stay in step through
 * Consts.PurchaseState.
 */
package kr.co.sysavan.ssiap.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import kr.co.sysavan.ssiap.googlemarketv3.Consts;

/**
 * The Google Play orders that this device bought, in SQLite.
 */
public class DBForGoogle extends SQLiteOpenHelper {
	static final String DB_NAME = "ssiap_google.db";

	public DBForGoogle(Context context) {
		// Schema version 1; onCreate runs only when the database file does not exist yet.
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table has no key or unique constraint, so inserting the same order id twice keeps
		// two rows, and its SKU then appears twice in loadPurchasedSkus.
		db.execSQL("CREATE TABLE orders (order_id TEXT, sku TEXT, state TEXT, purchase_time INTEGER, developer_payload TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insertOrder(String orderId, String sku, Consts.PurchaseState state, long purchaseTime, String developerPayload) {
		getWritableDatabase().execSQL("INSERT INTO orders VALUES (?, ?, ?, ?, ?)",
				new Object[] {orderId, sku, state.name(), purchaseTime, developerPayload});
	}

	/**
	 * The skus of the PURCHASED orders.
	 */
	public ArrayList<String> loadPurchasedSkus() {
		ArrayList<String> skus = new ArrayList<String>();
		Cursor c = getReadableDatabase().rawQuery("SELECT sku FROM orders WHERE state = ?",
				new String[] {Consts.PurchaseState.PURCHASED.name()});
		// An empty table gives an empty list, not null.
		while (c.moveToNext()) {
			skus.add(c.getString(0));
		}
		c.close();
		return skus;
	}
}
