/*
 * Supplies Series rows to a list view, treating a null list as empty, and shows each entry in a
 * FeaturedPodcastsSeriesItem bound to that series.
 */
package com.melrolin.sponsored

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.melrolin.models.playerfm.Series

class FeaturedPodcastsAdapter(val series: List<Series>?) :
    BaseAdapter() {

    override fun getCount(): Int {
        return series?.size ?: 0
    }

    override fun getItem(position: Int): Series? {
        return series?.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the recycled view only when it is already a series item; otherwise it builds a
        // new one.
        val view = convertView as? FeaturedPodcastsSeriesItem
            ?: FeaturedPodcastsSeriesItem(parent.context)
        view.bind(getItem(position) as Series)
        return view
    }
}
