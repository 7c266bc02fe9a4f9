/*
 * Shows the user's colorings in a two-column grid with a navigation drawer, and acts as the view
 * for a presenter built in setupView. The presenter pushes ColoringItem lists into the adapter
 * through showColorings. Taps return through onItemClick to the presenter, which answers with
 * openColoring, openSubscriptions or openStore. Ad state is shared with the application: in
 * onCreate, non-premium users take the application's interstitial, which onResume may show, while
 * premium users have it cleared.
 */
package com.dorratro.sandbox.sandbox.ui.myworks

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.GridLayoutManager
import android.view.Gravity
import android.view.MenuItem
import com.dorratro.sandbox.R
import com.dorratro.sandbox.sandbox.ColoringActivity
import com.dorratro.sandbox.sandbox.ColoringApplication
import com.dorratro.sandbox.sandbox.base.Contract
import com.dorratro.sandbox.sandbox.base.MvpActivity
import com.dorratro.sandbox.sandbox.c.ImmersiveHelper
import com.dorratro.sandbox.sandbox.ui.myworks.adapter.MyWorksAdapter
import com.dorratro.sandbox.sandbox.ui.myworks.adapter.MyWorksAdapter.ItemClickListener
import com.dorratro.sandbox.sandbox.ui.subscriptions.SubscriptionsActivity
import com.google.android.gms.ads.InterstitialAd
import kotlinx.android.synthetic.main.activity_my_works.*

class MyWorksActivity : MvpActivity<MyWorksContract.View>(), NavigationView.OnNavigationItemSelectedListener, ItemClickListener, MyWorksContract.View {

    private lateinit var presenter: MyWorksContract.Presenter
    private lateinit var coloringApp: ColoringApplication
    // Counts onResume calls for this instance; the first resume makes it 1, so the ad can first
    // appear on the fourth.
    private var resumeCount: Int = 0

    // Stays null for purchasers, so the show check in onResume never passes for them.
    private var interstitialAd: InterstitialAd? = null

    // Two columns: the promo cell, which the presenter puts at index 2, lands at the start of the
    // second row.
    private val layoutManager = GridLayoutManager(this, 2)
    private var adapter = MyWorksAdapter(this, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveHelper.setupImmersiveMode(this)
        setContentView(R.layout.activity_my_works)

        setSupportActionBar(toolbar)
        val toggle = ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)

        // Must be set before loadInterstitialAd runs below, because that method and onResume read
        // prefs and the shared ad from it.
        coloringApp = application as ColoringApplication
        setupRecyclerView()
        initSdks()
        loadInterstitialAd()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        ImmersiveHelper.applyImmersive(this, hasFocus)
    }

    override fun onResume() {
        super.onResume()
        resumeCount++
        // Non-premium users see a loaded interstitial on every fourth resume
        if(!coloringApp.prefs.isInAppPurchased && resumeCount%4 == 0 && interstitialAd?.isLoaded == true) interstitialAd?.show()
    }

    override fun openSubscriptions() {
        startActivity(Intent(this, SubscriptionsActivity::class.java))
    }

    // Tries the store app's market URI first and falls back to the web store page when no activity
    // handles it; both carry the same referrer.
    override fun openStore(packageName: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName&referrer=utm_source%3Dworks_promotion")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName&referrer=utm_source%3Dworks_promotion")))
        }
    }

    override fun onItemClick(position: Int) {
        // The position indexes the adapter's full list, promo cell included, so the presenter can
        // receive either kind of ColoringItem.
        presenter.onColoringClick(adapter.items[position])
    }

    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(Gravity.START)) {
            drawer_layout.closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun showColorings(colorings: List<ColoringItem>) {
        adapter.setItems(colorings)
    }

    override fun openColoring(name: String, hasArray: Boolean) {
        ColoringActivity.Navigator.launch(this, hasArray, name)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Opens this app's own store page; if nothing handles the market URI, the press only
            // closes the drawer.
            R.id.nav_rate -> {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                } catch (e: ActivityNotFoundException){
                }
            }
            R.id.nav_share -> {
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                // The share text is the localized message followed by a fixed link, offered
                // through a system chooser.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text) + " https://share.example/app")
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)))
            }
        }
        // Every selection closes the drawer, and returning true marks the item as selected.
        drawer_layout.closeDrawer(Gravity.START)
        return true
    }

    // Builds the presenter from the application's repository and mapper; it must run before
    // createPresenter, or reading the lateinit field throws.
    override fun setupView() {
        val application = application as ColoringApplication
        val repository = application.repository
        val model = MyWorksModel(repository)
        val mapper = application.mapper
        presenter = MyWorksPresenter(model, mapper)
    }

    override fun createPresenter(): Contract.Presenter<MyWorksContract.View> {
        return presenter
    }

    private fun setupRecyclerView() {
        works_list.layoutManager = layoutManager
        works_list.adapter = adapter
    }

    private fun initSdks() {
        com.a.a.b.a(this)
        com.a.a.b.b(this)
    }


    private fun loadInterstitialAd() {
        // Others copy the shared ad reference, which may be null or not yet loaded; purchasers
        // clear the application's copy, so later readers of it find null.
        if(!coloringApp.prefs.isInAppPurchased){
            interstitialAd = coloringApp.interstitialAd
        }else{
            coloringApp.interstitialAd = null
        }
    }
}
