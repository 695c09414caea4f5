/*
 * Serves the pager a fixed list of fragments in the order addFragment was called, with count and
 * lookup read straight from that list; the activity fills it before attaching the adapter.
 */
package com.fenrolix.taxista.activities.listscheduledservice

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class ListScheduledPagerAdapter(manager: FragmentManager) :
    FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val listFragment: ArrayList<Fragment> = ArrayList()

    override fun getCount(): Int {
        return listFragment.size
    }

    override fun getItem(position: Int): Fragment {
        return listFragment[position]
    }

    /**
     * Every page gets an empty title, because the tabs are labelled with icons by the hosting
     * activity instead.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return ""
    }

    fun addFragment(fragment: Fragment) {
        listFragment.add(fragment)
    }
}
