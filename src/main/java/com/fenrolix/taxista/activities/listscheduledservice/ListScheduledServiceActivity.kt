/*
 * Shows MensajesFragment and ServiciosProgramadosFragment as two pages of a pager with a tab
 * strip, opening on the second page. The adapter is filled, attached and positioned, then linked
 * to the tabs, and the icons are set last.
 */
package com.fenrolix.taxista.activities.listscheduledservice

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.fenrolix.taxista.R
import com.fenrolix.taxista.Utils.ThemeUtils
import com.fenrolix.taxista.Utils.Utility
import com.fenrolix.taxista.fragments.MensajesFragment
import com.fenrolix.taxista.fragments.ServiciosProgramadosFragment
import kotlinx.android.synthetic.main.activity_list_scheduled_service.*

class ListScheduledServiceActivity : AppCompatActivity(R.layout.activity_list_scheduled_service) {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate, which inflates the layout given to the
        // constructor, so the views are built with that theme.
        ThemeUtils.onActivityCreateSetTheme(this)
        super.onCreate(savedInstanceState)
        Utility.setKeepScreen(this)

        btn_back.setOnClickListener { onBackPressed() }
        setViewPager()
    }

    private fun setViewPager() {
        val manager = supportFragmentManager

        val adapter = ListScheduledPagerAdapter(manager)
        adapter.addFragment(MensajesFragment())
        adapter.addFragment(ServiciosProgramadosFragment())

        viewpager_list_scheduled.adapter = adapter
        // Index 1 is ServiciosProgramadosFragment, so the screen opens there; false skips the
        // scroll animation.
        viewpager_list_scheduled.setCurrentItem(1, false)
        // setupWithViewPager creates the tabs from the adapter's page titles, which are empty
        // here, so the icons can only be set after this call.
        tabs_list_scheduled.setupWithViewPager(viewpager_list_scheduled, true)

        with(tabs_list_scheduled) {
            getTabAt(0)?.setIcon(R.drawable.ic_baseline_mail_24)
            getTabAt(1)?.setIcon(R.drawable.ic_baseline_watch_later_24)
        }
    }
}
