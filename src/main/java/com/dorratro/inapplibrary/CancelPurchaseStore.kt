/*
 * Abstracts the pending-cancellation state that AndroidIaPurchaser reads and clears.
 */
package com.dorratro.inapplibrary

interface CancelPurchaseStore {
  fun isNeedToCancel(): Boolean
  fun isNeedToCancelAll(): Boolean
  fun getSkuForCancel(): String
  fun setNeedToCancel(needToCancel: Boolean)
  fun clear()
}
