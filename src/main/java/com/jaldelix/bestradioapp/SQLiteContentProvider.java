/*
 * Abstract ContentProvider base whose only state is a private per-thread Boolean.
 */
package com.jaldelix.bestradioapp;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
