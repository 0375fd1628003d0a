/*
 * A content provider used only for its onCreate hook, which registers a SendActionReceiver for one
 * broadcast action. Every data method returns 0 or null and stores nothing, so queries, inserts,
 * updates and deletes through this provider never yield or change data.
 */
package com.torverel.trumpet.broadcasts;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import receivers.SendActionReceiver;

public final class MM_ContentProvider extends ContentProvider {
    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // The cast fails unless getContext() is an Application; registering on it ties the
        // receiver to the application rather than to a component.
        final Application application = (Application) getContext();

        final SendActionReceiver sendActionReceiver = new SendActionReceiver();
        application.registerReceiver(sendActionReceiver, new IntentFilter("com.torverel.ivorysdk.SEND"));

        // Returning true reports that the provider started successfully.
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
