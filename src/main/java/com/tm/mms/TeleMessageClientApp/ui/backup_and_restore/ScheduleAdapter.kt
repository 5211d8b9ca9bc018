/*
 * Feeds a list of ScheduleBackup values into a single-choice list view, one row per entry, each
 * labelled with that entry's string resource.
 */
package com.tm.mms.TeleMessageClientApp.ui.backup_and_restore

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView

import java.util.ArrayList

/**
 * list is a var, so it can be replaced; getCount and getView read it again on each call.
 */
class ScheduleAdapter constructor(val mContext: Context, var list: ArrayList<ScheduleBackup>) : BaseAdapter() {

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Each call inflates a new platform single-choice row, whose text1 is a CheckedTextView
        // that the list can check.
        val view = inflater.inflate(android.R.layout.simple_list_item_single_choice, null)

        val text: CheckedTextView = view.findViewById(android.R.id.text1)!!
        text.text = mContext.getString(list[position].periodicStringRes)

        return view
    }

}
