package com.dorratro.sandbox.sandbox

import com.dorratro.sandbox.R

/**
 * The layouts' view ids that the adapters and screens look up by name.
 */
object ViewIds {
    object Id {
        const val iv_coloring = R.id.iv_coloring
        const val tv_type = R.id.tv_type
        const val iv_logo = R.id.iv_logo
        const val btn_free_trial = R.id.btn_free_trial
        const val btn_one_month = R.id.btn_one_month
        const val btn_one_year = R.id.btn_one_year
        const val tv_free_trial_price = R.id.tv_free_trial_price
    }
}
