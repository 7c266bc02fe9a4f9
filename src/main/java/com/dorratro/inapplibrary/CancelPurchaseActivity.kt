/*
 * Records a cancellation request from an incoming intent into CancelPurchasePrefs, shows a toast
 * and finishes at once; the purchaser acts on the request at its next initialization.
 */
package com.dorratro.inapplibrary

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

class CancelPurchaseActivity: Activity() {

  public override fun onCreate(bundle: Bundle?) {
    super.onCreate(bundle)
    handleIntent(intent)
  }

  public override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    handleIntent(intent)
  }

  private fun handleIntent(intent: Intent) {
    val store = CancelPurchasePrefs(this)
    val skuKey = getString(R.string.inapp_library_sku_key)
    val allSkuKey = getString(R.string.inapp_library_all_sku_key)

    if (intent.hasExtra(skuKey)) {
      clearStore(store)
      store.setSkuForCancel(intent.getStringExtra(skuKey))
      showToast()
    }

    // Checked after the single-SKU extra, so when both extras are present the clear here discards
    // the SKU and only cancel-all remains.
    if (intent.hasExtra(allSkuKey)) {
      clearStore(store)
      store.setNeedToCancelAll(true)
      showToast()
    }
    finish()
  }

  private fun showToast() {
    Toast.makeText(this
        , "Well done! Launch the app for finish canceling."
        , Toast.LENGTH_LONG
    ).show()
  }

  /**
   * Each request first resets earlier flags, then marks a cancellation as pending.
   */
  private fun clearStore(store: CancelPurchaseStore) {
    store.clear()
    store.setNeedToCancel(true)
  }
}
