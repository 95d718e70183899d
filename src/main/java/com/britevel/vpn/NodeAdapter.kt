/*
 * Spinner adapter that restyles the stock rows: the closed spinner shows a compact row, and the
 * open list shows taller padded rows, both at 16sp in MainActivity.INK.
 */
package com.britevel.vpn

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class NodeAdapter(private val activity: MainActivity, items: List<String>) :
    ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): TextView {
        // The stock layout inflates a single TextView, so the cast holds and the return type can
        // narrow.
        val tv = super.getView(position, convertView, parent) as TextView
        tv.textSize = 16f
        tv.setTextColor(MainActivity.INK)
        tv.setPadding(activity.dp(14), 0, activity.dp(14), 0)
        return tv
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): TextView {
        val tv = super.getDropDownView(position, convertView, parent) as TextView
        tv.textSize = 16f
        tv.setTextColor(MainActivity.INK)
        // Vertical padding makes drop-down rows taller than the closed row, which has none.
        tv.setPadding(activity.dp(16), activity.dp(14), activity.dp(16), activity.dp(14))
        return tv
    }
}
