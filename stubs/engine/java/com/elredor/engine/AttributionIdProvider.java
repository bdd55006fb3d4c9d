/*
 * Stand-in for the Facebook app's attribution id provider
 * (content://com.facebook.katana.provider.AttributionIdProvider): answers its one column "aid"
 * with the id that the app holds, and no row while it holds none.
 */
package com.elredor.engine;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class AttributionIdProvider extends ContentProvider {
  /** The attribution id of this device, or null. */
  public volatile String attributionId;

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    MatrixCursor cursor = new MatrixCursor(new String[] {"aid"});
    if (attributionId != null) {
      cursor.addRow(new Object[] {attributionId});
    }
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
