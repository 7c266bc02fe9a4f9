/*
 * Tests the remove-ads purchase, ad timing, subscriptions and the purchase library's cancel and
 * restore paths under Robolectric. Store answers come from IabHelper's grantPurchase and
 * setSkuDetails, or from RecordingStore when AndroidIaPurchaser is built directly. openColoring
 * waits until the purchaser lists its products before opening the apple, so buttons and banners
 * reflect the purchase state. The cancel tests go through CancelPurchaseActivity and read
 * CancelPurchasePrefs.
 */
package com.dorratro.sandbox

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.dorratro.inapplibrary.AndroidIaPurchaser
import com.dorratro.inapplibrary.CancelPurchaseActivity
import com.dorratro.inapplibrary.CancelPurchasePrefs
import com.dorratro.inapplibrary.IaProduct
import com.dorratro.inapplibrary.IaPurchaser
import com.dorratro.inapplibrary.StoreResolver
import com.dorratro.inapplibrary.google.GoogleBillingService
import com.dorratro.inapplibrary.google.billing.IabHelper
import com.dorratro.sandbox.sandbox.ColoringActivity
import com.dorratro.sandbox.sandbox.ui.finish.FinishActivity
import com.dorratro.sandbox.sandbox.ui.subscriptions.SubscriptionsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import rx.schedulers.Schedulers

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {

    /** The colouring screen saves every 10 s while started; stop its timer so it can't write into a later test's files. */
    @After
    fun stopBackgroundWork() = Schedulers.reset()

    /**
     * Non-null only after a screen has started the purchaser.
     */
    private fun purchaser() = app().inappHandler.purchaser!!

    /** Opens the apple from a started gallery whose purchaser has finished starting. */
    private fun openColoring(gallery: Activity = startGallery().get()): ColoringActivity {
        waitUntil { purchaser().getProducts().isNotEmpty() }
        // Each open starts the colouring screen from the intent of gallery cell 0 and asks for its
        // board.
        return open(ColoringActivity::class.java, clickCell(gallery, 0)) { board(it) != null }.get()
    }

    private fun openFinish(): FinishActivity {
        FinishActivity.start(startGallery().get(), "apple")
        return open(FinishActivity::class.java, shadowOf(app()).nextStartedActivity).get()
    }

    /** The colouring screen's remove-ads button: the last view laid over the board. */
    private fun removeAdsButton(coloring: ColoringActivity): View? =
            (board(coloring)!!.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) }.takeIf { it is android.widget.ImageView }

    @Test
    fun removeAdsShowsErrorWhileBillingAnswersUnpaid() {
        val coloring = openColoring()
        // Clicking remove ads without a granted purchase ends in the error dialog.
        removeAdsButton(coloring)!!.performClick()
        waitUntil { dialogMessage() == app().getString(R.string.error) }

        latestDialog()!!.dismiss()
        openFinish().findViewById<Button>(R.id.btn_remove_ads).performClick()
        waitUntil { dialogMessage() == app().getString(R.string.error) }
        // The finish screen's button gives the same error, and the purchase flag stays off.
        assertFalse(app().prefs.isInAppPurchased)
    }

    @Test
    fun grantedPurchaseThroughTheButtonHidesButtonBannerAndInterstitial() {
        val gallery = startGallery().get()
        val coloring = openColoring(gallery)
        val button = removeAdsButton(coloring)!!
        val banner = coloring.findViewById<View>(R.id.view_banner)
        // Granted before the click, so the purchase succeeds.
        IabHelper.grantPurchase(app(), "inapp.noads")
        button.performClick()
        waitUntil { app().prefs.isInAppPurchased }
        assertEquals(View.INVISIBLE, button.visibility)
        // The button hides as INVISIBLE, keeping its space, while the banner is GONE.
        assertEquals(View.GONE, banner.visibility)

        val reopened = openColoring(gallery)
        assertNull(reopened.findViewById(R.id.view_banner))
        // Once purchased, a new colouring screen is built with neither the banner nor the button.
        assertNull(removeAdsButton(reopened))
        val shown = interstitialsShown()
        val finish = openFinish()
        assertEquals(View.INVISIBLE, finish.findViewById<Button>(R.id.btn_remove_ads).visibility)
        // Opening the finish screen shows no interstitial while purchased.
        assertEquals(shown, interstitialsShown())
    }

    @Test
    fun adsShowOnTheirTurns() {
        app().onCreate()
        // Re-running the application's onCreate shows the first interstitial.
        waitUntil { interstitialsShown() == 1 }

        val gallery = startGallery()
        assertTrue(openColoring(gallery.get()).findViewById<View>(R.id.view_banner) != null)
        openColoring(gallery.get())
        // The next colouring screen brings no interstitial, and the one after brings the second.
        assertEquals(1, interstitialsShown())
        openColoring(gallery.get())
        assertEquals(2, interstitialsShown())

        repeat(3) { gallery.pause().resume() }
        // Three pause and resume rounds of the gallery bring the third.
        waitUntil { interstitialsShown() == 3 }
        openFinish()
        // The finish screen brings the fourth.
        waitUntil { interstitialsShown() == 4 }
    }

    @Test
    fun subscriptionsShowThreePlansAndErrorOnUnpaidPurchase() {
        // Sets each subscription's price before the gallery starts the purchaser, which reads
        // them.
        listOf("subs.free_trial" to "$1.99", "subs.one_month" to "$4.49", "subs.one_year" to "$29.99").forEach { (sku, price) ->
            IabHelper.setSkuDetails(app(), sku, price, 1000000L, "USD")
        }
        val gallery = startGallery().get()
        // Product 3 gets a price once the store details are read.
        waitUntil { purchaser().getProducts()[3].getPrice() != "" }
        val subscriptions = open(SubscriptionsActivity::class.java, clickCell(gallery, 3)).get()
        val text = { id: Int -> subscriptions.findViewById<TextView>(id).text.toString() }
        // The free-trial line names the 3 days and the trial plan's price.
        assertEquals("Free for 3 days, then $1.99", text(R.id.tv_free_trial_price))
        assertEquals("One month: $4.49", text(R.id.btn_one_month))
        assertEquals("One year: $29.99", text(R.id.btn_one_year))

        listOf(R.id.btn_free_trial, R.id.btn_one_month, R.id.btn_one_year).forEachIndexed { i, id ->
            subscriptions.findViewById<Button>(id).performClick()
            // Each plan's click ends in one more toast, checked by count before the next click.
            waitUntil { ShadowToast.shownToastCount() == i + 1 }
        }
        // The last toast is the error text.
        assertEquals(app().getString(R.string.error), ShadowToast.getTextOfLatestToast())
    }

    private fun cancelRequest(vararg keys: Int): CancelPurchaseActivity {
        val intent = Intent(app(), CancelPurchaseActivity::class.java)
        // Each given string resource becomes an extra key with the noads SKU as its value.
        keys.forEach { intent.putExtra(app().getString(it), "inapp.noads") }
        // Only created, so the activity acts on the request in onCreate.
        return Robolectric.buildActivity(CancelPurchaseActivity::class.java, intent).create().get()
    }

    @Test
    fun cancelRequestIsStoredThenRestoredAndClearedAtNextStart() {
        IabHelper.grantPurchase(app(), "inapp.noads")
        val activity = cancelRequest(R.string.inapp_library_sku_key)
        assertTrue(activity.isFinishing)
        // The request is handled at once: the activity finishes and toasts success.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Well done!"))
        val store = CancelPurchasePrefs(app())
        // The SKU waits in the prefs for the next purchaser start.
        assertEquals("inapp.noads", store.getSkuForCancel())

        startGallery()
        waitUntil { !store.isNeedToCancel() }
        // Starting the gallery restores and clears the request, leaving an empty SKU.
        assertEquals("", store.getSkuForCancel())
    }

    @Test
    fun allSkuExtraWinsOverOneSku() {
        cancelRequest(R.string.inapp_library_sku_key, R.string.inapp_library_all_sku_key)
        val store = CancelPurchasePrefs(app())
        assertTrue(store.isNeedToCancelAll())
        // With both extras the all-SKU flag is set and no single SKU is stored.
        assertEquals("", store.getSkuForCancel())
    }

    @Test
    fun purchaserStartCopiesStoreStateAndSetsPurchaseFlag() {
        IabHelper.grantPurchase(app(), "inapp.noads")
        IabHelper.setSkuDetails(app(), "inapp.noads", "$1.99", 1990000L, "USD")
        startGallery()
        waitUntil { app().prefs.isInAppPurchased }
        // Product 0 is the no-ads item.
        val noAds = purchaser().getProducts()[0]
        assertTrue(noAds.isBought())
        assertEquals("$1.99", noAds.getPrice())
        // The granted purchase and its details reach the product and set the app's purchase flag.
        assertEquals("USD", noAds.getCurrency())
    }

    /** A store that records which restore ran and answers it as told. */
    private class RecordingStore(val restoreSucceeds: Boolean) : StoreResolver {
        /**
         * Which restore ran: the product id, or all for restorePurchases.
         */
        var restored = ""

        /**
         * Connection and initialisation succeed at once; purchases and prices do nothing or return
         * empty values.
         */
        override fun connect(context: android.content.Context, products: List<IaProduct>, onSuccess: () -> Unit, onError: (Throwable) -> Unit) = onSuccess()
        override fun initialize(activity: Activity, onSuccess: () -> Unit, onError: (Throwable) -> Unit) = onSuccess()
        override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = false
        override fun purchaseProduct(activity: Activity, productId: String, productType: IaProduct.ProductType, onComplete: (String) -> Unit, onError: (String, Throwable) -> Unit) {}
        override fun restorePurchase(productId: String, callback: IaPurchaser.RestoreCallback) {
            restored = productId
            if (restoreSucceeds) callback.onSkuRestored(productId) else callback.onRestoreFailed(productId, Exception())
        }
        override fun restorePurchases(callback: IaPurchaser.RestoreCallback) {
            restored = "all"
            if (restoreSucceeds) callback.onRestored() else callback.onRestoreFailed("", Exception())
        }
        override fun getPriceOf(productId: String) = ""
        override fun getPriceAmountOf(productId: String) = 0f
        override fun getCurrencyOf(productId: String) = ""
        override fun isPurchased(productId: String) = false
    }

    @Test
    fun purchaserRestoresAllOverOneSkuAndClearsOnlyOnSuccess() {
        // A bare activity is enough for the purchaser constructor.
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val store = CancelPurchasePrefs(app())
        cancelRequest(R.string.inapp_library_sku_key)
        val failing = RecordingStore(restoreSucceeds = false)
        // Building the purchaser with a single-SKU request restores that SKU; on failure the
        // request stays.
        AndroidIaPurchaser(activity, failing, listOf(IaProduct("inapp.noads")))
        assertEquals("inapp.noads", failing.restored)
        assertTrue(store.isNeedToCancel())

        store.setNeedToCancelAll(true)
        val succeeding = RecordingStore(restoreSucceeds = true)
        // With the all flag set, the full restore runs instead and success clears the request.
        AndroidIaPurchaser(activity, succeeding, listOf(IaProduct("inapp.noads")))
        assertEquals("all", succeeding.restored)
        assertFalse(store.isNeedToCancel())
    }

    @Test
    fun billingResultReachesHelperOnlyForOkAndOwnRequestCode() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val billing = GoogleBillingService("")
        var connected = false
        billing.connect(app(), listOf(IaProduct("inapp.noads")), { connected = true }, {})
        // purchaseProduct is called only after connect reports success.
        waitUntil { connected }
        var failed = false
        billing.purchaseProduct(activity, "inapp.noads", IaProduct.ProductType.NON_CONSUMABLE, {}, { _, _ -> failed = true })
        // Waits for the purchase attempt to end in its error callback.
        waitUntil { failed }
        val code = StoreResolver.Constants.getClientCode()
        // Only RESULT_OK with the library's own client code is handled; a cancelled result or
        // another code returns false.
        assertTrue(billing.handleActivityResult(code, Activity.RESULT_OK, null))
        assertFalse(billing.handleActivityResult(code, Activity.RESULT_CANCELED, null))
        assertFalse(billing.handleActivityResult(code + 1, Activity.RESULT_OK, null))
    }
}
