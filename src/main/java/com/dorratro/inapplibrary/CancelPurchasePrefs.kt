/*
 * Persists the pending-cancellation state in private SharedPreferences under three keys, so it
 * outlives the activity that wrote it until AndroidIaPurchaser reads it.
 */
package com.dorratro.inapplibrary

import android.content.Context
import android.content.SharedPreferences

class CancelPurchasePrefs(context: Context) : CancelPurchaseStore {
  companion object {
    private const val PREFS_FILE_NAME = "CANCEL_PURCHASE_PREFS"
    private const val KEY_NEED_TO_CANCEL = "NEED_TO_CANCEL"
    private const val SKU_FOR_CANCEL = "SKU_FOR_CANCEL"
    private const val KEY_NEED_TO_CANCEL_ALL = "NEED_TO_CANCEL_ALL"
  }

  private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)

  override fun isNeedToCancel(): Boolean = prefs.getBoolean(KEY_NEED_TO_CANCEL, false)
  override fun isNeedToCancelAll(): Boolean = prefs.getBoolean(KEY_NEED_TO_CANCEL_ALL, false)

  override fun getSkuForCancel(): String = prefs.getString(SKU_FOR_CANCEL, "")!!

  /**
   * apply() writes to disk asynchronously, but readers in the same process see the new value at
   * once through the in-memory preferences.
   */
  override fun setNeedToCancel(needToCancel: Boolean) {
    prefs.edit().putBoolean(KEY_NEED_TO_CANCEL, needToCancel).apply()
  }

  /**
   * These two setters are not part of CancelPurchaseStore and are reached only through this
   * concrete class.
   */
  fun setNeedToCancelAll(needToCancelAll: Boolean) {
    prefs.edit().putBoolean(KEY_NEED_TO_CANCEL_ALL, needToCancelAll).apply()
  }

  fun setSkuForCancel(sku: String) {
    prefs.edit().putString(SKU_FOR_CANCEL, sku).apply()
  }

  /**
   * All three keys are written in one edit, so a reset never leaves a stale SKU beside cleared
   * flags.
   */
  override fun clear() {
    prefs.edit()
        .putBoolean(KEY_NEED_TO_CANCEL, false)
        .putBoolean(KEY_NEED_TO_CANCEL_ALL, false)
        .putString(SKU_FOR_CANCEL, "")
        .apply()
  }
}
