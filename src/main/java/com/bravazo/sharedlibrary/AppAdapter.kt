/*
 * Lists sibling apps for a list widget using three parallel lists, where index i holds one app's
 * package id, display name and icon resource. The init block appends to all three lists together
 * and skips each app whose SharedConstants flag is true, so the lists start out the same length.
 * getCount uses ids, getItem returns the package id, and getView binds the name and icon at the
 * same index.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

class AppAdapter(var context: Context) :
    BaseAdapter() {
    /**
     * Public and mutable, so any outside change must also touch names and icons at the same index;
     * otherwise getView indexes past an end or pairs the wrong entries.
     */
    var ids: ArrayList<String> = ArrayList()

    var names : ArrayList<String> = ArrayList()

    var icons : ArrayList<Int> = ArrayList()

    init {
        if (!SharedConstants.isGFolio) {
            ids.add("com.bravazo.gfolio")
            names.add(context.resources.getString(R.string.app_gfolio))
            icons.add(R.drawable.gfolio)
        }
        // This entry gets a different package id when AMAZON_STORE is set. For example, if only
        // isGFolio is true, this becomes position 0.
        if (!SharedConstants.isPixfolio) {
            if (SharedConstants.AMAZON_STORE) {
                ids.add("com.bravazo.picfolio")
            } else {
                ids.add("com.bravazo.photos2")
            }
            names.add(context.resources.getString(R.string.app_pixfolio))
            icons.add(R.drawable.picfolio)
        }
        if (!SharedConstants.isSkyfolio) {
            ids.add("com.bravazo.skyfolio")
            names.add(context.resources.getString(R.string.app_skyfolio))
            icons.add(R.drawable.portfolio)
        }
        if (!SharedConstants.isNFolio) {
            ids.add("com.bravazo.nfolio")
            names.add(context.resources.getString(R.string.nFolio))
            icons.add(R.drawable.fotofolio2)
        }
        if (!SharedConstants.isDFolio) {
            ids.add("com.bravazo.dropfolio")
            names.add(context.resources.getString(R.string.app_dfolio))
            icons.add(R.drawable.dfolio)
        }
    }


    override fun getCount(): Int {
        return ids.size
    }

    override fun getItem(position: Int): Any {
        return ids[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var vi = convertView
        // A recycled view is reused as is; otherwise app_item is inflated with no parent.
        if (vi == null)
            vi =
                (context.applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                    .inflate(R.layout.app_item, null)

        // The id is replaced by the position on every bind, recycled views included.
        vi!!.id = position

        var name = vi.findViewById<TextView>(R.id.item_name)!!
        name.text = names[position]

        var icon = vi.findViewById<ImageView>(R.id.icon)!!
        icon.setImageDrawable(context.resources.getDrawable(icons[position]))

        return vi
    }

}
