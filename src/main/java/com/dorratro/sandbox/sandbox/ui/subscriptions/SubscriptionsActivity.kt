/*
 * Screen for choosing a subscription. onCreate sets immersive mode and the layout, tints the up
 * arrow black, shows the launcher icon through SmoothDrawableWrapper, and wires the three buttons
 * to the presenter. setupView builds a PurchasePresenter from the application's in-app handler and
 * prefs, and createPresenter hands that same instance to MvpActivity. The presenter calls back
 * through close, showError and showProducts.
 */
package com.dorratro.sandbox.sandbox.ui.subscriptions

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.dorratro.inapplibrary.IaProduct
import com.dorratro.sandbox.R
import com.dorratro.sandbox.sandbox.ColoringApplication
import com.dorratro.sandbox.sandbox.SmoothDrawableWrapper
import com.dorratro.sandbox.sandbox.base.MvpActivity
import com.dorratro.sandbox.sandbox.c.ImmersiveHelper

class SubscriptionsActivity : MvpActivity<SubscriptionsContract.View>(), SubscriptionsContract.View {

    private lateinit var presenter: SubscriptionsContract.Presenter

    @SuppressLint("PrivateResource")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveHelper.setupImmersiveMode(this)
        setContentView(R.layout.activity_subscriptions)

        val upArrow =
            ContextCompat.getDrawable(this, R.drawable.ic_arrow_up_24dp)
        // SRC_ATOP paints black only where the arrow has pixels, so its shape and transparency
        // stay as they are.
        upArrow?.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP)
        supportActionBar?.setHomeAsUpIndicator(upArrow)

        ContextCompat.getDrawable(this, R.mipmap.ic_launcher)?.let { drawable ->
            findViewById<ImageView>(R.id.iv_logo).setImageDrawable(
                SmoothDrawableWrapper(drawable)
            )
        }

        // The click handlers read the lateinit presenter only when clicked, so setupView just has
        // to run before the first click.
        findViewById<Button>(R.id.btn_free_trial).setOnClickListener {
            presenter.purchaseFreeTrial()
        }
        findViewById<Button>(R.id.btn_one_month).setOnClickListener {
            presenter.purchaseOneMonth()
        }

        findViewById<Button>(R.id.btn_one_year).setOnClickListener {
            presenter.purchaseOneYear()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // ImmersiveHelper receives hasFocus, so immersive mode is applied again each time the
        // window gains or loses focus.
        ImmersiveHelper.applyImmersive(this, hasFocus)
    }

    override fun setupView() {
        (application as ColoringApplication).let {
            // A null purchaser makes the presenter close this screen when the view is attached.
            presenter = PurchasePresenter(it.inappHandler.purchaser, it.prefs)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Activity results also go to the application's in-app handler, with this activity passed
        // in.
        super.onActivityResult(requestCode, resultCode, data)
        (application as ColoringApplication).inappHandler.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun close() {
        // The presenter calls this when it has no purchaser, so the screen closes instead of
        // showing buttons that cannot buy.
        finish()
    }

    override fun showError() {
        Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show()
    }

    override fun showProducts(products: List<IaProduct>) {
        // Indexes 0 to 2 are read here, so the list needs at least three entries or this throws
        // IndexOutOfBoundsException.
        findViewById<TextView>(R.id.tv_free_trial_price).text = String.format(getString(R.string.subscriptions_free_trial_price), products[0].getPrice())
        // Each price is put into a string resource, so the button text follows the store price
        // from the product list.
        findViewById<Button>(R.id.btn_one_month).text = String.format(getString(R.string.subscriptions_one_month), products[1].getPrice())
        findViewById<Button>(R.id.btn_one_year).text = String.format(getString(R.string.subscriptions_one_year), products[2].getPrice())
    }

    /**
     * Returns the field set in setupView. If called earlier, the lateinit throws
     * UninitializedPropertyAccessException.
     */
    override fun createPresenter() = presenter
}
