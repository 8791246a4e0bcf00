/*
 * Keeps entitlement receipts in a local SQLite table keyed by receipt id, so they survive
 * restarts. The helper builds the table the first time the file is opened. open() must run before
 * any insert or query, since both use the database handle it stores. Inserts replace a row that
 * has the same receipt id. Reads group a user's rows by sku and keep only the row with the newest
 * purchase date.
 */
package com.garsazo.billing.amazon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garsazo.billing.amazon.AmazonIapManager.EntitlementRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The device's store of Amazon entitlement receipts: one row per receipt id, kept between runs.
 */
public class EntitlementsDataSource extends SQLiteOpenHelper
{
    /**
     * onCreate runs only when no database file of this name exists yet, so a changed schema
     * reaches existing installs only through a raised DATABASE_VERSION and onUpgrade.
     */
    private static final String DATABASE_NAME = "amazon_entitlements.db";
    private static final int DATABASE_VERSION = 1;
    
    private static final String TABLE_ENTITLEMENTS = "entitlements";
    private static final String COLUMN_RECEIPT_ID = "receipt_id";
    private static final String COLUMN_USER_ID = "user_id";
    private static final String COLUMN_SKU = "sku";
    private static final String COLUMN_PURCHASE_DATE = "purchase_date";
    private static final String COLUMN_CANCEL_DATE = "cancel_date";
    /**
     * The query reads cursor columns by index 0 to 4, so this array must stay in the order receipt
     * id, user id, sku, purchase date, cancel date.
     */
    private static final String[] COLUMNS = { COLUMN_RECEIPT_ID, COLUMN_USER_ID, COLUMN_SKU,
            COLUMN_PURCHASE_DATE, COLUMN_CANCEL_DATE };
    
    /**
     * Null until open() is called; every insert and query goes through it.
     */
    private SQLiteDatabase database;
    
    public EntitlementsDataSource(final Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(final SQLiteDatabase db)
    {
        // The receipt id is the primary key, and that is what lets CONFLICT_REPLACE in the insert
        // overwrite a repeated receipt instead of failing.
        db.execSQL("CREATE TABLE " + TABLE_ENTITLEMENTS + " ("
                + COLUMN_RECEIPT_ID + " TEXT PRIMARY KEY, "
                + COLUMN_USER_ID + " TEXT NOT NULL, "
                + COLUMN_SKU + " TEXT NOT NULL, "
                + COLUMN_PURCHASE_DATE + " INTEGER, "
                + COLUMN_CANCEL_DATE + " INTEGER)");
    }
    
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
        // only one version so far
    }
    
    public void open()
    {
        database = getWritableDatabase();
    }
    
    /**
     * Stores a receipt, replacing the row of the same receipt id if it came before.
     */
    public void insertOrUpdateEntitlementRecord(final String receiptId, final String userId, final String sku,
            final long purchaseDate, final long cancelDate)
    {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_RECEIPT_ID, receiptId);
        values.put(COLUMN_USER_ID, userId);
        values.put(COLUMN_SKU, sku);
        values.put(COLUMN_PURCHASE_DATE, purchaseDate);
        values.put(COLUMN_CANCEL_DATE, cancelDate);
        // CONFLICT_REPLACE deletes the row with the same receipt id and inserts this one. A
        // receipt stored twice, for example first with one cancel date and then with another,
        // keeps only its latest values.
        database.insertWithOnConflict(TABLE_ENTITLEMENTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    
    /**
     * Returns the latest record of the given sku for the user, or of each of the user's skus when
     * sku is null.
     */
    public EntitlementRecord[] getLatestEntitlementRecordBySku(final String userId, final String sku)
    {
        String selection = COLUMN_USER_ID + " = ?";
        String[] selectionArgs = { userId };
        if (sku != null) {
            selection += " AND " + COLUMN_SKU + " = ?";
            selectionArgs = new String[] { userId, sku };
        }
        
        final ArrayList<EntitlementRecord> records = new ArrayList<EntitlementRecord>();
        final Set<String> skusSeen = new HashSet<String>();
        // The dedup below relies on sorting by purchase date, newest first. For rows A (sku x,
        // date 200) and B (sku x, date 100), A arrives first and is kept, and B is skipped.
        final Cursor cursor = database.query(TABLE_ENTITLEMENTS, COLUMNS, selection, selectionArgs,
                null, null, COLUMN_PURCHASE_DATE + " DESC");
        try {
            while (cursor.moveToNext()) {
                // newest first, so the first row of each sku is its latest
                if (skusSeen.add(cursor.getString(2))) {
                    final EntitlementRecord record = new EntitlementRecord();
                    record.setReceiptId(cursor.getString(0));
                    record.setUserId(cursor.getString(1));
                    record.setSku(cursor.getString(2));
                    record.setPurchaseDate(cursor.getLong(3));
                    record.setCancelDate(cursor.getLong(4));
                    records.add(record);
                }
            }
        } finally {
            // Closed in finally so the cursor is released even if a read throws.
            cursor.close();
        }
        // When no row matches, the result is a zero-length array, never null.
        return records.toArray(new EntitlementRecord[records.size()]);
    }
}
