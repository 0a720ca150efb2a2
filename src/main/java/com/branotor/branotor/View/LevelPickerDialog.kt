/*
 * A bottom sheet that lists difficulty levels, marks the current one with an icon and reports
 * which level the user taps. The caller passes levels and the current choice through addItems
 * before the view is built. onCreateView then inflates the sheet, and fillItems builds one row per
 * entry, turning a null entry into a dashed separator instead of a clickable row. A tap goes
 * through rowClickListener, which updates selectedLevel, redraws the icons with checkSelection,
 * tells itemClickListener and dismisses the sheet shortly after. Holders in itemsViewsArr share
 * their indexes with items.
 */
package com.branotor.branotor.View

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.branotor.branotor.Common.localized
import com.branotor.branotor.Models.DifficultyLevel
import com.branotor.branotor.R

class LevelPickerDialog : BottomSheetDialogFragment() {

    /**
     * Entries may be null, and each null is drawn as a separator. Index i here is the same row as
     * itemsViewsArr[i].
     */
    private val items: ArrayList<DifficultyLevel?> = arrayListOf()
    var selectedLevel: DifficultyLevel? = null
    /**
     * Outside callback told which level was chosen; rowClickListener below is the internal row
     * handler that calls it.
     */
    var itemClickListener: ItemClickListener? = null
    var levelDialogEventListener: LevelDialogEventListener? = null
    var itemsViewsArr: ArrayList<ViewHolder> = arrayListOf()

    lateinit var levelPickerHint: TextView
    lateinit var rootView: View
    lateinit var itemsContainer: LinearLayout

    /**
     * Call this before the view is created, because only onCreateView reads items. Levels are
     * appended, so a second call shows every level twice.
     */
    fun addItems(items: ArrayList<DifficultyLevel?>, selectedLevel: DifficultyLevel){
        this.selectedLevel = selectedLevel
        this.items.addAll(items)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        rootView = inflater.inflate(R.layout.dialog_level_picker, container, false)
        itemsContainer = rootView.findViewById(R.id.items_container)

        levelPickerHint = rootView.findViewById(R.id.level_picker_hint)
        levelPickerHint.text = "LevelPicker_Hint".localized()



        fillItems()

        return rootView
    }

    fun fillItems(){
        for(i in 0 until items.size)
            {
               val item = items[i]
                val inflater = LayoutInflater.from(requireContext())
                val itemView = inflater.inflate(R.layout.item_level, null)!!
                val holder = ViewHolder(itemView)
                // A null entry gets no click or touch listener, so a separator can never be
                // chosen.
                if(item != null) {
                    holder.rootLt.visibility = View.VISIBLE
                    holder.dashLine.visibility = View.GONE
                    holder.rootLt.setOnClickListener {
                        // The row keeps its index rather than the level, and rowClickListener
                        // looks the level up in items when the row is clicked.
                        rowClickListener(i)
                    }

                    // Dim the row while it is pressed
                    holder.rootLt.setOnTouchListener { v, event ->
                        when (event.action) {
                            MotionEvent.ACTION_DOWN -> {
                                holder.rootLt.clearAnimation()
                                holder.rootLt.animate().alpha(0.5f).setDuration(200).setInterpolator(DecelerateInterpolator());
                            }
                            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                                holder.rootLt.clearAnimation()
                                holder.rootLt.animate().alpha(1f).setDuration(200).setInterpolator(DecelerateInterpolator());
                            }
                        }
                        // Returning false leaves the touch unconsumed, so the click listener above
                        // still fires after the dimming.
                        false
                    }
                }else{
                    holder.rootLt.visibility = View.GONE
                    holder.dashLine.visibility = View.VISIBLE
                }
                holder.text.text = item?.localized() ?: ""

                // This test is true both for a null entry and for a level that has no second line,
                // so either way the second line is hidden.
                if(item?.secondLine == null){
                    holder.textSecond.visibility = View.GONE
                }else{
                    holder.textSecond.text = item.secondLine
                    holder.textSecond.visibility = View.VISIBLE
                }

                holder.text.isSelected = true

                itemsViewsArr.add(holder)
                itemsContainer.addView(itemView)
            }
        // This runs once, after every row has a holder, because checkSelection indexes
        // itemsViewsArr by position in items.
        checkSelection()
    }

    /**
     * Compares each entry with selectedLevel using equals. Every matching row shows the icon, so
     * duplicate levels each get one. If selectedLevel is null, separators match as well, but their
     * whole row is hidden.
     */
    fun checkSelection(){
        items.forEachIndexed { i, item ->
            if(item == selectedLevel){
                itemsViewsArr[i].selectedIcon.visibility = View.VISIBLE
            }else{
                itemsViewsArr[i].selectedIcon.visibility = View.GONE
            }
        }
    }

    /**
     * The selection and icons change first so the tick visibly moves, then the listener is told.
     * The sheet closes 200 ms later on the thread that handled the click.
     */
    var rowClickListener: (Int) -> Unit = { position: Int ->
        selectedLevel = items[position]
        checkSelection()
        itemClickListener?.onItemClick(items[position])
        Handler().postDelayed({
            dismiss()
        }, 200)

    }

    inner class ViewHolder(item: View){
        var text: TextView = item.findViewById(R.id.text)
        var textSecond: TextView = item.findViewById(R.id.text_second)
        var dashLine: View = item.findViewById(R.id.dash_line)
        var rootLt: View = item.findViewById(R.id.root_lt)
        var selectedIcon: View = item.findViewById(R.id.selected_icon)
    }

    interface ItemClickListener{
        fun onItemClick(item: DifficultyLevel?)
    }

    interface LevelDialogEventListener{
        fun onDismiss()
    }

    /**
     * The outside listener hears about the dismissal before the fragment's own dismiss handling
     * runs.
     */
    override fun onDismiss(dialog: DialogInterface) {
        levelDialogEventListener?.onDismiss()
        super.onDismiss(dialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }


    companion object{
        val TAG = "LevelDialog"
        fun newInstance() = LevelPickerDialog()
    }

}
