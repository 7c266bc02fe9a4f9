/*
 * An Android activity that loads one coloring artwork by name, turns its bitmap into a numbered
 * pixel grid and a matching palette, and lets the user paint cells. Loading is asynchronous:
 * onCreate subscribes to the repository, and only when the Coloring arrives does loadArtwork build
 * gameView, the palette and the ad views. Progress is written back through a ColoringSaver on a
 * 10-second tick while started, on stop, and before back navigation, and the exiting flag keeps
 * onStop from saving again after back. Banner, interstitial and remove-ads button are set up only
 * while the purchase flag in prefs is unset.
 */
package com.dorratro.sandbox.sandbox

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageView
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.dorratro.inapplibrary.IaProduct
import com.dorratro.inapplibrary.IaPurchaser.PurchaseCallback
import com.dorratro.sandbox.R
import com.dorratro.sandbox.sandbox.b.DrawingBuffer
import com.dorratro.sandbox.sandbox.util.ColorMapper
import com.dorratro.sandbox.sandbox.c.ImmersiveHelper
import com.dorratro.sandbox.sandbox.c.applySchedulers
import com.dorratro.sandbox.sandbox.c.dpToPx
import com.dorratro.sandbox.sandbox.ui.finish.FinishActivity
import com.dorratro.sandbox.sandbox.ui.myworks.Coloring
import com.dorratro.sandbox.sandbox.view.ColorPaletteAdapter
import com.dorratro.sandbox.sandbox.view.ColorsView
import com.dorratro.sandbox.sandbox.view.PixelGridView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.subscribeBy
import java.util.concurrent.TimeUnit

/**
 * Запускать через [ColoringActivity.Navigator].
 */
class ColoringActivity : AppCompatActivity() {

    /**
     * Builds the launch intent; the keys "has_process" and "name" must match the ones
     * createArtworkSource reads, which requires "name" to be present.
     */
    companion object Navigator {
        fun launch(context: Context, hasProcess: Boolean, name: String) {
            context.startActivity(
                    Intent(context, ColoringActivity::class.java)
                            .putExtra("has_process", hasProcess)
                            .putExtra("name", name)
            )
        }
    }

    /**
     * Assigned in createArtworkSource from the intent and passed to FinishActivity on finish or on
     * the OK menu item.
     */
    private lateinit var artworkName: String
    private lateinit var coloringApp: ColoringApplication
    private lateinit var repository: ColoringRepository
    private var progressSaver: ColoringSaver? = null
    /**
     * Null until the repository emits, so saves before then skip the grid; each save overwrites
     * its array with the grid's colored cells.
     */
    private var work: Coloring? = null
    private var completed: Boolean = false
    /**
     * Set by onBackPressed so the onStop that follows does not start a second save; onStart clears
     * it again.
     */
    private var exiting: Boolean = false
    /**
     * Counts every onResume, including the first after onCreate; every fourth one may show an
     * interstitial.
     */
    private var resumeCount: Int = 0
    private var tickSubscription: Subscription? = null

    private lateinit var contentLayout: RelativeLayout
    private lateinit var bottomLayout: LinearLayout
    private lateinit var gameView: PixelGridView
    private var palette: ColorPaletteAdapter? = null
    private var bannerAd: AdView? = null
    private var removeAdsView: View? = null

    /**
     * Receives every painted cell with its color from CellEventHandler.
     */
    private val history = DrawingBuffer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        coloringApp = application as ColoringApplication
        repository = coloringApp.repository
        progressSaver = ColoringSaver(repository)
        // The persisted count raised here is read later in setupAds to decide whether an
        // interstitial shows on this start.
        coloringApp.prefs.incrementColoringStartCount()
        contentLayout = RelativeLayout(this)
        bottomLayout = LinearLayout(this).also {
            it.orientation = LinearLayout.VERTICAL
        }

        // The content layout stays empty until the coloring arrives; loadArtwork then fills it,
        // and the error handler adds nothing.
        createArtworkSource()
                .applySchedulers()
                .subscribeBy(
                        { coloring ->
                            work = coloring
                            loadArtwork(coloring)
                        },
                        { })

        ImmersiveHelper.setupImmersiveMode(this)

        setContentView(contentLayout)
        styleHomeIndicator()
    }

    override fun onResume() {
        super.onResume()

        resumeCount++

        val prefs = coloringApp.prefs
        // Example: resumes 4, 8, 12 show a loaded interstitial; resumes 1 to 3 never do, and
        // nothing shows once the purchase flag is set.
        if (!prefs.isInAppPurchased && (resumeCount % 4 == 0)) {
            coloringApp.interstitialAd?.let {
                if (it.isLoaded) {
                    it.show()
                }
            }
        }

        // bannerAd stays null until setupAds stores it, so early resumes and purchased users skip
        // this.
        bannerAd?.resume()
    }

    override fun onPause() {
        super.onPause()
        bannerAd?.pause()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_coloring_controls, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // Opens the finish screen directly; no save runs on this path.
            R.id.control_ok -> FinishActivity.start(this, artworkName)

            R.id.control_erase -> {
                // After confirmation, clears the palette selection and the grid's coloring;
                // history is left as it is.
                AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_clear_coloring_title)
                        .setMessage(R.string.dialog_clear_coloring_msg)
                        .setPositiveButton(android.R.string.yes, { _, _ ->
                            palette?.getSelectedItems()?.clear()
                            palette?.notifyDataSetChanged()
                            gameView.clearColoring()
                            gameView.invalidate()
                        })
                        .setNegativeButton(android.R.string.no, { _, _ -> })
                        .show()
            }
        }

        // Both handled items still fall through, so the returned value always comes from the
        // superclass.
        return super.onOptionsItemSelected(item)
    }

    private fun styleHomeIndicator() {
        // Tints the up arrow black; if the drawable cannot be loaded, null is passed as the
        // indicator.
        val up = ContextCompat.getDrawable(this, R.drawable.ic_arrow_up_24dp)?.apply {
            setColorFilter(
                    Color.BLACK,
                    PorterDuff.Mode.SRC_ATOP
            )
        }
        supportActionBar?.setHomeAsUpIndicator(up)
    }

    private fun loadArtwork(coloring: Coloring) {
        // Assumes the coloring's drawable is a BitmapDrawable; any other type throws
        // ClassCastException here.
        val drawable = coloring.drawable as BitmapDrawable
        val bitmap: Bitmap = drawable.bitmap

        // gameView is first assigned here, and work is set just before this call, so the save
        // methods, which touch gameView only when work exists, never reach it uninitialized.
        gameView = PixelGridView(this).apply {
            id = R.id.view_game
            setBitmaps(bitmap, ColorMapper.createMask(bitmap), coloring.array)

            // Software rendering before KitKat
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }
        }

        val colors: List<Int> = bitmap.let {
            val pixels = IntArray(it.width * it.height)
            it.getPixels(pixels, 0, it.width, 0, 0, it.width, it.height)
            // Keeps one entry per color that is neither white nor transparent, in the row order of
            // its first pixel.
            pixels.toList().filter { it != Color.WHITE && it != Color.TRANSPARENT }.distinct()
        }

        // Numbers colors from 1 so that 0 in the color map marks a white or transparent cell; for
        // colors [red, blue] this gives (1, red) and (2, blue).
        val indexedColors = colors.mapIndexed { i, color -> i + 1 to color }
        val colorsResult = buildColorMap(bitmap.width, bitmap.height, bitmap, indexedColors)
        // TRANSPARENT is inserted at position 0 so palette position i matches color number i:
        // [TRANSPARENT, red, blue].
        val palette = ColorPaletteAdapter(ArrayList(colors).apply { add(0, Color.TRANSPARENT) })

        palette.setOnColorClickListener(object : ColorPaletteAdapter.OnColorClickListener {
            override fun onColorClick(color: Int) {
                gameView.setDrawingColor(color)
            }
        })

        gameView.apply {
            setCellListener(CellEventHandler())
            // Passes the per-cell number grid and the count of numbered cells built by
            // buildColorMap.
            setColorNumbers(colorsResult.first, colorsResult.second)
        }

        val colorsView = ColorsView(this).apply {
            id = R.id.view_colors_switch
            setAdapter(palette)
            ViewCompat.setBackground(this, ContextCompat.getDrawable(this@ColoringActivity, R.drawable.ic_colors_list_bg))
        }

        // Top padding equals the theme's action bar height, or 0 when the attribute does not
        // resolve.
        contentLayout.setPadding(0, getActionBarHeight(), 0, 0)
        contentLayout.addView(gameView)
        // The palette goes first in the vertical bottom panel, so a banner added later by setupAds
        // sits below it.
        bottomLayout.addView(colorsView, getColorsLayoutParams())
        contentLayout.addView(bottomLayout, getBottomLayoutParams())

        this.palette = palette
        this.setupAds()
    }

    private fun getActionBarHeight(): Int {
        return TypedValue().let {
            // When the attribute resolves, its complex dimension data is converted to pixels with
            // the current display metrics.
            if (theme.resolveAttribute(android.R.attr.actionBarSize, it, true)) {
                TypedValue.complexToDimensionPixelSize(it.data, resources.displayMetrics)
            } else {
                0
            }
        }
    }

    private fun setupAds() {
        if (!coloringApp.prefs.isInAppPurchased) {
            val banner = AdView(this).apply {
                id = R.id.view_banner
                adUnitId = getString(R.string.admob_banner_id)
                adSize = AdSize.BANNER
                loadAd(AdRequest.Builder().build())
                ViewCompat.setBackground(this, ColorDrawable(Color.WHITE))
            }

            bottomLayout.addView(banner, getBannerLayoutParams())

            // Everything in this block, including storing bannerAd and adding the remove-ads
            // button, happens only when the application holds an interstitial.
            coloringApp.interstitialAd?.let { interstitialAd ->
                val coloringStarts = coloringApp.prefs.coloringStartCount
                // The start count was already raised in onCreate, so starts 3, 6, 9 show the
                // interstitial and starts 1 and 2 do not.
                val showInterstitial = coloringStarts % 3 == 0

                if (showInterstitial) {
                    interstitialAd.show()
                }

                val removeAds = AppCompatImageView(this).also {
                    it.setImageResource(R.drawable.ic_remove_ads)

                    it.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // Purchase results may arrive through onActivityResult, which forwards
                            // them to the same in-app handler.
                            coloringApp.inappHandler.purchase(
                                    this@ColoringActivity,
                                    IaProduct("inapp.noads"),
                                    "coloring_remove_ads",
                                    object : PurchaseCallback {
                                        override fun onSuccess(product: IaProduct) {
                                            // Persists the flag so later onResume and setupAds
                                            // calls skip ads, drops the shared interstitial, hides
                                            // the button and tears down the banner.
                                            coloringApp.prefs.isInAppPurchased = true
                                            coloringApp.interstitialAd = null
                                            removeAdsView?.visibility = View.INVISIBLE
                                            banner.visibility = View.GONE
                                            banner.destroy()
                                            contentLayout.requestLayout()
                                        }

                                        override fun onFailure(
                                                product: IaProduct,
                                                error: Throwable
                                        ) {
                                            // Any purchase failure shows a generic error message
                                            // with a single dismissing OK button.
                                            AlertDialog.Builder(this@ColoringActivity)
                                                    .setMessage(R.string.error)
                                                    .setPositiveButton(
                                                            android.R.string.ok,
                                                            { dialog, _ -> dialog.dismiss() }
                                                    )
                                                    .show()
                                        }
                                    }
                            )
                        }
                    })
                }

                this@ColoringActivity.removeAdsView = removeAds
                this@ColoringActivity.bannerAd = banner

                // 16 dp on every side, with the button pinned to the top-right corner of the
                // content layout, over the grid.
                val dpInPx = this@ColoringActivity.dpToPx(16f).toInt()
                val params = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                params.setMargins(dpInPx, dpInPx, dpInPx, dpInPx)
                contentLayout.addView(removeAds, params)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        exiting = false

        // Creates a ticker only when none exists; onStop unsubscribes and nulls it, so each start
        // gets a fresh one.
        if (tickSubscription == null) {
            // Saves every 10 seconds while started, reading the grid on the main thread. The tick
            // value and its interval are ignored.
            tickSubscription =
                    rx.Observable.interval(10L, TimeUnit.SECONDS)
                            .timeInterval()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeBy(
                                    { saveProgress() },
                                    { it.printStackTrace() }
                            )
        }
    }

    override fun onStop() {
        super.onStop()
        // The ticker stops before the final save so no periodic save runs after the activity is
        // stopped.
        tickSubscription?.unsubscribe()
        tickSubscription = null

        // After a back press, onBackPressed has already started a save, so only other stops save
        // here.
        if (!exiting) {
            saveThenRun { }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        bannerAd?.destroy()
        bannerAd = null
    }

    override fun onBackPressed() {
        exiting = true
        // super.onBackPressed runs only when the saver invokes the block, so the activity leaves
        // after the save; with no loaded work it runs at once.
        saveThenRun { super.onBackPressed() }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        ImmersiveHelper.applyImmersive(this, hasFocus)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        coloringApp.inappHandler
                .onActivityResult(this, requestCode, resultCode, data)
    }

    /**
     * Save coloring state and run [block].
     */
    private fun saveThenRun(block: () -> Unit) {
        // With loaded work, copies the grid into it and hands block to saveAndNotify; the return
        // skips the direct call below, which runs only when nothing is loaded.
        work?.let {
            it.array = gameView.getColoredCells()
            progressSaver?.saveAndNotify(it, block)
            return
        }

        block()
    }

    /**
     * Same copy as saveThenRun, but saves without a callback; the 10-second ticker calls this on
     * the main thread.
     */
    private fun saveProgress() {
        work?.let {
            it.array = gameView.getColoredCells()
            progressSaver?.save(it)
        }
    }

    private fun buildColorMap(
            w: Int,
            h: Int,
            bitmap: Bitmap,
            indexedColors: List<Pair<Int, Int>>
    ): Pair<Array<IntArray>, Int> {
        // Indexed [x][y], w columns of h cells each; cells of white or transparent pixels keep 0.
        val result = Array(w) { IntArray(h) }
        var count = 0

        for (x in 0 until w) {
            for (y in 0 until h) {
                val pixel = bitmap.getPixel(x, y)

                if (pixel != Color.WHITE && pixel != Color.TRANSPARENT) {
                    // The lookup always finds a match because indexedColors was built from the
                    // same bitmap with the same white and transparent filter; with [(1, red), (2,
                    // blue)] a blue pixel gets 2. The search is linear for each pixel.
                    result[x][y] = indexedColors.first { (_, color) -> pixel == color }.first
                    count++
                }
            }
        }

        // The count is the number of numbered cells; a 3 by 2 bitmap with four colored pixels
        // returns 4.
        return result to count
    }

    fun getColorsLayoutParams(): LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )

    fun getBottomLayoutParams(): RelativeLayout.LayoutParams =
            RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            ).also {
                // Anchors the palette and banner panel to the bottom of the content layout, over
                // the grid.
                it.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }

    fun getBannerLayoutParams(): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Routes grid events to the drawing history, the persisted counters, the palette selection and
     * the finish screen.
     */
    private inner class CellEventHandler : PixelGridView.CellListener {

        override fun onCellPainted(x: Int, y: Int, color: Int) {
            history.addPoint(x, y, color)
            val prefs = coloringApp.prefs
            prefs.incrementColoredCellsCount()

            // The tip shows only when the persisted count equals exactly 5 after this cell, not on
            // any later cell.
            if (prefs.coloredCellsCount == 5) {
                showLongTapTip()
            }
        }

        override fun onPaintingStarted() {
            completed = false
        }

        override fun onColorPicked(color: Int) {
            // Keeps the palette selection in step with a color picked on the grid.
            palette?.selectColor(color)
        }

        override fun onCompleted() {
            // Opens the finish screen as soon as the grid reports completion, without saving first
            // on this path.
            completed = true
            FinishActivity.start(
                    this@ColoringActivity,
                    artworkName
            )
        }
    }

    private fun createArtworkSource(): rx.Observable<Coloring> {
        // The !! throws if the activity was started without a "name" extra; Navigator.launch
        // always sets it, and "has_process" defaults to false.
        artworkName = intent.getStringExtra("name")!!
        val hasProcess = intent.getBooleanExtra("has_process", false)

        return repository.loadColoring(artworkName, hasProcess)
    }

    private fun showLongTapTip() {
        // Uses the coloring dialog theme; the OK button has no listener and only closes the
        // dialog.
        val dialog = AlertDialog.Builder(this, R.style.ColoringAlertDialogTheme)

        dialog.setMessage(getString(R.string.long_tap_tip))
                .setPositiveButton(android.R.string.ok, null)

        dialog.create().show()
    }
}
