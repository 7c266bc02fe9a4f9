package kotlinx.android.synthetic.main.activity_my_works

import android.app.Activity
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import com.dorratro.sandbox.R

/*
 * The views of layout/activity_my_works, by id (written by hand: the generating compiler plugin is
 * not available).
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.drawer_layout: DrawerLayout get() = findViewById(R.id.drawer_layout)
val Activity.nav_view: NavigationView get() = findViewById(R.id.nav_view)
val Activity.works_list: RecyclerView get() = findViewById(R.id.works_list)
