/*
 * Maps each product type to its Play billing SKU type string: subscriptions become "subs", both
 * consumable kinds become "inapp".
 */
@file:JvmName("SkuTypeMapper")

package com.dorratro.inapplibrary.google.util

import com.dorratro.inapplibrary.IaProduct

fun IaProduct.ProductType.toSkuType(): String {
    return when (this) {
        IaProduct.ProductType.SUBSCRIPTION -> "subs"
        IaProduct.ProductType.CONSUMABLE -> "inapp"
        IaProduct.ProductType.NON_CONSUMABLE -> "inapp"
    }
}
