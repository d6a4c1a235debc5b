package com.ixbelor.pro.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/** The main screen's pager adapter; it has no pages yet. */
class ViewPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
    override fun getItemCount() = 0

    /**
     * Never called while getItemCount is zero; any position is out of range.
     */
    override fun createFragment(position: Int): Fragment =
        throw IndexOutOfBoundsException("No page at $position")
}
