/*
 * Renders a two-level category menu in an ExpandableListView, where header entries are the groups
 * and each body list holds one group's children. Each entry is drawn with a name, an item count
 * and a circular thumbnail. The method named like the class sets every lateinit field that the
 * view methods read, so it must be called before the list uses the adapter. Clicks go to
 * OnCategorieClick: children and a group's "see all" area open a category, while a group header
 * either toggles expansion or calls advance when it has no subNodes. Expansion follows the shared
 * validateHideGroup flag and each item's selected field, and getGroupView applies them after
 * notifyDataSetChanged.
 */
package com.caldatra.Adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.caldatra.Interfaces.OnCategorieClick
import com.caldatra.Network.MenuResponse
import com.caldatra.R
import com.caldatra.Utils.Utilities

class SubNodesExpandableAdapter : BaseExpandableListAdapter() {

    lateinit var context: Context
    lateinit var listener : OnCategorieClick
    lateinit var header : List<MenuResponse>
    lateinit var body : List<List<MenuResponse>>
    lateinit var expandableListView : ExpandableListView
    /**
     * Set as a side effect of getChildrenCount and read by onGroupExpanded. It stays uninitialized
     * until getChildrenCount has run.
     */
    lateinit var selected : MenuResponse

    /**
     * An ordinary method, not a constructor. It fills the lateinit fields, and body needs one list
     * per header entry because children are looked up as body[groupPosition].
     */
    fun SubNodesExpandableAdapter(context: Context, expandableListView: ExpandableListView, header: List<MenuResponse>, body: List<List<MenuResponse>>, listener: OnCategorieClick) {
        this.context = context
        this.expandableListView = expandableListView
        this.header = header
        this.body = body
        this.listener = listener

    }


    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChild(groupPosition: Int, childPosition: Int): MenuResponse =  body[groupPosition][childPosition]

    /**
     * Ids are the positions themselves, so they match the same entries only while the lists keep
     * their order.
     */
    override fun hasStableIds(): Boolean = true

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {

        val item = getChild(groupPosition, childPosition)
        // Reuses the recycled row when one is given; otherwise it inflates a new row without a
        // parent.
        var convertView = convertView?: LayoutInflater.from(context).inflate(R.layout.item_categories,null)

        val mTvItem = convertView!!.findViewById(R.id.tvCategoryTitle) as TextView
        val imgCategory = convertView.findViewById(R.id.imgCategorie) as ImageView
        val imgGo = convertView.findViewById(R.id.imgGoCategorie) as ImageView
        val relative = convertView.findViewById(R.id.rlHeader) as RelativeLayout
        val linear = convertView.findViewById(R.id.itemLinear) as LinearLayout

        //generar el nombre
        mTvItem.text = TextUtils.concat(Utilities().generateSpannableBlack(context,item.description!!+" ("),Utilities().generateSpannableSecondaryBold(context,Utilities().numberFormat(item.count)),
                Utilities().generateSpannableBlack(context,")"))

        //Glide
        val url = context.getString(R.string.picturesThumbsUrl)
        val options2 = RequestOptions()
        options2.diskCacheStrategy(DiskCacheStrategy.ALL)
        options2.centerCrop()
        options2.transform(CircleCrop())

        //Cargando con glide la imagen de la categoria
        Glide.with(context).load(url+item.image).apply(options2).transform(CircleCrop()).into(imgCategory)

        imgGo.setOnClickListener {
            item?.let { it1 -> listener.onCategorieClick(it1) }
        }
        linear.setOnClickListener {
            item?.let { it1 -> listener.onCategorieClick(it1) }
        }

        // Children with a zero count stay in the list but are set to GONE, so they take no space.
        // Any other count restores visibility, which matters because a recycled row may have been
        // hidden before. A null count throws here.
        if(item.count!! == 0){
            convertView.visibility = View.GONE
            relative.visibility = View.GONE
            linear.visibility = View.GONE
        }else{
            convertView.visibility = View.VISIBLE
            relative.visibility = View.VISIBLE
            linear.visibility = View.VISIBLE
        }
        expandableListView.setDivider(null)
        return convertView
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // Remembers the group whose children were counted last. onGroupExpanded reports this
        // value, not its own groupPosition.
        selected = header[groupPosition]
        return body[groupPosition].size

    }

    override fun getGroup(groupPosition: Int): MenuResponse {
        return try {
            header[groupPosition]
        } catch (e: Exception) {
            // An out-of-range position falls back to the first header; with an empty header list
            // this also throws.
            header[0]
        }

    }

    /**
     * A single flag for the whole list. True means one group is opened in focus mode; false means
     * every group shows its header and stays collapsed.
     */
    var validateHideGroup = false

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun onGroupExpanded(groupPosition: Int) {
        super.onGroupExpanded(groupPosition)
        listener.expand(selected!!)
    }

    override fun onGroupCollapsed(groupPosition: Int) {
        super.onGroupCollapsed(groupPosition)
        this.listener.collapsed()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val item = getGroup(groupPosition)

        var convertView = convertView

        if(convertView == null){
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = inflater.inflate(R.layout.list_group_subnodes,null)
        }

        val textView = convertView!!.findViewById(R.id.tvSubNodeTitle) as TextView
        val imgBrand = convertView.findViewById(R.id.imgSubNode) as ImageView
        val linear = convertView.findViewById(R.id.itemContainer) as LinearLayout


        //generar nombre
        textView.text = TextUtils.concat(Utilities().generateSpannableBlack(context,item!!.description!!+" ("),Utilities().generateSpannableSecondaryBold(context,Utilities().numberFormat(item.count)),
                Utilities().generateSpannableBlack(context,")"))

        //Glide
        val url = context.getString(R.string.picturesThumbsUrl)
        val options2 = RequestOptions()
        options2.diskCacheStrategy(DiskCacheStrategy.ALL)
        options2.centerCrop()
        options2.transform(CircleCrop())

        //Cargando con glide la imagen de la categoria
        Glide.with(context).load(url+item.image).apply(options2).transform(CircleCrop()).into(imgBrand)



        val listIndicator = convertView.findViewById(R.id.llIndicator) as LinearLayout
        val linearHeader = convertView.findViewById(R.id.rlHeaderTest) as RelativeLayout
        val tvTitleHeader = convertView.findViewById(R.id.tvCategorieNameHeader) as TextView
        val tvItemsHeader = convertView.findViewById(R.id.tvCountItems) as TextView
        val linearContainer = convertView.findViewById(R.id.containerHeader2) as LinearLayout

        val titleHeader = getGroup(groupPosition).description!!
        tvTitleHeader.text = titleHeader


        //generar nombre
        tvItemsHeader.text = TextUtils.concat(Utilities().generateSpannableBlack(context,"Ver todo ("),Utilities().generateSpannableSecondaryBold(context,Utilities().numberFormat(getGroup(groupPosition).count!!)),
                Utilities().generateSpannableBlack(context,")"))

        tvItemsHeader.setOnClickListener {
            listener.onCategorieClick(getGroup(groupPosition))
        }

        linearContainer.setOnClickListener {
            listener.onCategorieClick(getGroup(groupPosition))
        }

        linearHeader.setOnClickListener {
            // Groups with subNodes toggle. Opening sets the flag and marks this item selected, and
            // closing clears both; the redraw from notifyDataSetChanged then applies the result
            // below. Groups without subNodes call advance instead.
            if (item.subNodes.size > 0) {
                if (expandableListView.isGroupExpanded(groupPosition)) {
                    validateHideGroup = false
                    item.selected = false
                } else {
                    validateHideGroup = true
                    item.selected = true
                }

                notifyDataSetChanged()
            } else {
                item.let { it1 -> listener.advance(it1) }
            }
        }

        listIndicator.setOnClickListener {
            if (item.subNodes.size > 0) {
                // The indicator always leaves the flag false, so the redraw collapses every group
                // and shows all headers again. selected is cleared only when the group was
                // expanded.
                if (expandableListView.isGroupExpanded(groupPosition)) {
                    validateHideGroup = false
                    item.selected = false
                } else {
                    validateHideGroup = false
                }

                notifyDataSetChanged()
            } else {
                item?.let { it1 -> listener.advance(it1) }
            }
        }

        // Worked case: tapping group 2's header while it is collapsed sets the flag and group 2's
        // selected field. On redraw, group 2 shows its indicator, hides its header and expands,
        // while every other group hides both rows. Tapping the indicator then clears the flag, and
        // all groups collapse with their headers visible.
        if (validateHideGroup) {
            if (item.selected) {
                listIndicator.visibility = View.VISIBLE
                linearHeader.visibility = View.GONE
                expandableListView.expandGroup(groupPosition)

            } else {
                listIndicator.visibility = View.GONE
                linearHeader.visibility = View.GONE
            }
        } else {
            listIndicator.visibility = View.GONE
            linearHeader.visibility = View.VISIBLE
            item.selected = false
            expandableListView.collapseGroup(groupPosition)
        }

        expandableListView.setDivider(null)

        return convertView
    }

    override fun getGroupCount(): Int = header.size

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    fun changeHideGroup() {
        // Flipping the flag redraws every group. If it is turned on while no group is selected,
        // all headers and indicators are hidden.
        validateHideGroup = !validateHideGroup
        notifyDataSetChanged()
    }
}
