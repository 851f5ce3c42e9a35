/*
 * Shows a bottom sheet for picking a day in the current year or the year before, using two year
 * buttons, twelve month buttons and a horizontally snapping list of days. show writes the starting
 * date into the arguments; onCreate reads it, onAttach takes the colors and the host callbacks,
 * and onViewCreated wires the views. Each year or month click changes the shared selection fields
 * and calls updateButtons, which enables months, recolors buttons and refills the day adapter. The
 * day list reports its settled position through the layout manager, and the host's
 * OnSelectedListener hears the new date only after a drag or a click.
 */
package liang.lollipop.lpunch.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.Calendar
import liang.lollipop.lpunch.R
import liang.lollipop.lpunch.utils.alpha
import liang.lollipop.lpunch.utils.dateToColor
import liang.lollipop.lpunch.utils.format
import liang.lollipop.lpunch.utils.banner.LBannerLayoutManager
import liang.lollipop.lpunch.utils.banner.Orientation
import liang.lollipop.lpunch.utils.banner.ScrollState
import liang.lollipop.skin.SkinActivity
import liang.lollipop.skin.SkinInfo
import liang.lollipop.skin.SkinUpdateCallback

/**
 * 日期选择控件
 */
class DateSelectedFragment : BottomSheetDialogFragment(), View.OnClickListener,
    SkinUpdateCallback {

    companion object {
        private const val ARG_YEAR = "YEAR"
        private const val ARG_MONTH = "MONTH"
        private const val ARG_DAY = "DAY"

        /**
         * A new fragment has no arguments yet, so a fresh Bundle is normally created. The
         * constructor is public, so the framework can make the fragment again when its
         * activity is recreated.
         */
        fun show(fragmentManager: FragmentManager, year: Int, month: Int, day: Int, tag: String = "DateSelected") {
            // The month is stored as given and later compared with Calendar.MONTH + 1, so callers
            // pass months 1 to 12; any year other than the current one ends up shown as last year.
            val dialog = DateSelectedFragment()
            val bundle = dialog.arguments ?: Bundle()
            bundle.putInt(ARG_YEAR, year)
            bundle.putInt(ARG_MONTH, month)
            bundle.putInt(ARG_DAY, day)
            dialog.arguments = bundle
            dialog.show(fragmentManager, tag)
        }
    }

    /**
     * One shared scratch Calendar: updateButtons moves it to the last day of the selected month,
     * so each reader resets it to the current time first.
     */
    private val calendar by lazy {
        Calendar.getInstance()
    }

    /**
     * Only two years can be shown: true means the current year, false the year before it.
     */
    private var isThisYear = true
    /**
     * Set by a drag of the day list or by any click; until then a settle of the day list, such as
     * the scroll from onResume, does not reach the listener.
     */
    private var isTouched = false

    /**
     * Month is 1-based (1 to 12) and day is the day of month; position i of the day list is day i
     * + 1.
     */
    private var selectedYear = 0
    private var selectedMonth = 0
    private var selectedDay = 0

    /**
     * True from the end of onViewCreated until onDestroyView; gates the selection callback and
     * redraws after a skin change.
     */
    private var isViewCreated = false

    private var onSelectedListener: OnSelectedListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_date_selected, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        calendar.timeInMillis = System.currentTimeMillis()
        val thisYear = calendar.get(Calendar.YEAR)
        var hasArg = false
        arguments?.let {
            selectedYear = it.getInt(ARG_YEAR)
            selectedMonth = it.getInt(ARG_MONTH)
            selectedDay = it.getInt(ARG_DAY)
            // Any argument year other than the current one becomes last year; a year three back,
            // for example, is shown as the year before the current one, with its month and day
            // kept.
            if (selectedYear != thisYear) {
                isThisYear = false
                selectedYear = thisYear - 1
            }
            hasArg = true
        }
        // Without arguments the picker starts at today; Calendar.MONTH is 0-based, hence the + 1.
        if (!hasArg) {
            selectedYear = thisYear
            selectedMonth = calendar.get(Calendar.MONTH) + 1
            selectedDay = calendar.get(Calendar.DAY_OF_MONTH)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.lastYear).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.thisYear).setOnClickListener(this)
        monthArray.forEach {
            it.setOnClickListener(this)
        }
        requireView().findViewById<RecyclerView>(R.id.dayGroup).layoutManager =
            LBannerLayoutManager().apply {
            orientation = Orientation.HORIZONTAL
            // On IDLE the day becomes index + 1, and the listener is told only if index was not -1
            // (selectedDay != 0), the view is set up and the user has dragged or clicked.
            onSelectedChange { index, state ->
                if (state == ScrollState.DRAGGING) {
                    isTouched = true
                }
                if (state == ScrollState.IDLE) {
                    selectedDay = index + 1
                    if (selectedDay != 0 && isViewCreated &&
                        isTouched) {
                        onSelectedListener?.onDateSelected(
                            selectedYear, selectedMonth, selectedDay
                        )
                    }
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.dayGroup).adapter = dateAdapter
        LinearSnapHelper().attachToRecyclerView(
            requireView().findViewById(R.id.dayGroup)
        )
        // First fill of the day list and button colors; it needs monthArray and the adapter set
        // just above.
        updateButtons()
        isViewCreated = true
    }

    override fun onResume() {
        super.onResume()
        // Scrolls the day list to the starting day at position selectedDay - 1.
        requireView().findViewById<RecyclerView>(R.id.dayGroup).smoothScrollToPosition(selectedDay - 1)
    }

    private val dateAdapter by lazy {
        DateAdapter(layoutInflater)
    }

    private fun updateButtons() {
        calendar.timeInMillis = System.currentTimeMillis()
        // Last year opens all twelve months; the current year opens months up to the present one,
        // so in April months 5 to 12 are disabled.
        val thisMonth = if (isThisYear) {
            calendar.get(Calendar.MONTH) + 1
        } else {
            12
        }
        monthArray.forEachIndexed { index, textView ->
            updateMonth(textView, index + 1, thisMonth)
        }
        requireView().findViewById<TextView>(R.id.thisYear)
            .setTextColor(if (isThisYear) selectedColor else defaultColor )
        requireView().findViewById<TextView>(R.id.lastYear)
            .setTextColor(if (isThisYear) defaultColor else selectedColor )
        // In the current month of this year the list ends at today, so later days cannot be
        // picked; any other month gets its full length.
        val thisDay = if (isThisYear && thisMonth == selectedMonth) {
            calendar.get(Calendar.DAY_OF_MONTH)
        } else {
            // selectedMonth is 1-based, so this is the first day of the next month; one day back is the last day of the selected month
            calendar.set(selectedYear, selectedMonth, 1)
            calendar.add(Calendar.DAY_OF_MONTH, -1)
            // Example: selectedMonth 2 in a year without a leap day sets March 1, steps back to
            // February 28 and yields 28.
            calendar.get(Calendar.DAY_OF_MONTH)
        }
        dateAdapter.onDateChange(selectedYear, selectedMonth, thisDay)
        // If the chosen day is at or past the end of the new list, scroll to the last offered day;
        // the IDLE callback then sets selectedDay to it.
        if (selectedDay >= thisDay) {
            requireView().findViewById<RecyclerView>(R.id.dayGroup).smoothScrollToPosition(thisDay - 1)
        }
    }

    private fun updateMonth(view: TextView, month: Int, thisMonth: Int) {
        // A month is enabled only if it is not after thisMonth; among enabled months, only the
        // selected one gets selectedColor.
        view.isEnabled = thisMonth >= month
        if (thisMonth < month) {
            view.setTextColor(disableColor)
        } else {
            if (month == selectedMonth) {
                view.setTextColor(selectedColor)
            } else {
                view.setTextColor(defaultColor)
            }
        }
    }

    /**
     * Resolved from the current view on first use, so it must not be touched before onViewCreated;
     * index i holds the button for month i + 1, which onClick relies on through indexOf.
     */
    private val monthArray by lazy {
        arrayOf(
            requireView().findViewById<TextView>(R.id.month1),
            requireView().findViewById(R.id.month2),
            requireView().findViewById(R.id.month3),
            requireView().findViewById(R.id.month4),
            requireView().findViewById(R.id.month5),
            requireView().findViewById(R.id.month6),
            requireView().findViewById(R.id.month7),
            requireView().findViewById(R.id.month8),
            requireView().findViewById(R.id.month9),
            requireView().findViewById(R.id.month10),
            requireView().findViewById(R.id.month11),
            requireView().findViewById(R.id.month12),
        )
    }

    override fun onClick(v: View?) {
        if (v == requireView().findViewById<TextView>(R.id.lastYear)) {
            // Switching to last year keeps the month, since all twelve months are open there.
            isThisYear = false
            calendar.timeInMillis = System.currentTimeMillis()
            selectedYear = calendar.get(Calendar.YEAR) - 1
        } else if (v == requireView().findViewById<TextView>(R.id.thisYear)) {
            isThisYear = true
            calendar.timeInMillis = System.currentTimeMillis()
            selectedYear = calendar.get(Calendar.YEAR)
            // A month chosen in last year may lie ahead of this one: fall back to this month.
            selectedMonth = minOf(selectedMonth, calendar.get(Calendar.MONTH) + 1)
        } else {
            // Other views are looked up among the month buttons; -1 means none matched and leaves
            // the month unchanged.
            val index = monthArray.indexOf(v)
            if (index >= 0) {
                selectedMonth = index + 1
            }
        }
        // Marks the user as active so the next settle of the day list reports the date.
        isTouched = true
        updateButtons()
    }

    private var disableColor = 0
    private var defaultColor = 0
    private var selectedColor = 0

    /**
     * Runs before onCreate and onViewCreated, so the three colors are ready for the first
     * updateButtons; the host becomes skin source and listener only if it implements those types.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        disableColor = ContextCompat.getColor(context, R.color.dateBtnDisable)
        selectedColor = ContextCompat.getColor(context, R.color.dateBtnSelected)
        defaultColor = ContextCompat.getColor(context, R.color.dateBtnDefault)
        if (context is SkinActivity) {
            context.addSkinUpdateCallback(this)
        }
        if (context is OnSelectedListener) {
            onSelectedListener = context
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops skin updates and the day callback from working on a view that is gone.
        isViewCreated = false
    }

    override fun onDetach() {
        super.onDetach()
        (context as? SkinActivity)?.removeSkinUpdateCallback(this)
    }

    override fun onSkinUpdate(skin: SkinInfo) {
        // A skin change replaces only the selected color; the disabled and default colors stay as
        // read in onAttach.
        selectedColor = skin.colorPrimary
        if (isViewCreated) {
            updateButtons()
        }
    }

    /**
     * One item per offered day; onDateChange sets year, month and count, then rebinds every item.
     */
    private class DateAdapter(
        private val layoutInflater: LayoutInflater
    ): RecyclerView.Adapter<ItemHolder>() {

        private var year: Int = 0
        private var month: Int = 0

        private var dayCount: Int = 0

        fun onDateChange(year: Int, month: Int, totalDay: Int) {
            this.year = year
            this.month = month
            this.dayCount = totalDay
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
            return ItemHolder.create(layoutInflater, parent)
        }

        override fun getItemCount(): Int {
            return dayCount
        }

        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            // Position 0 is day 1.
            holder.onBind(year, month, position + 1)
        }

    }

    /**
     * Holders are made only through create, which inflates the day item into the parent without
     * attaching it.
     */
    private class ItemHolder private constructor(item: View): RecyclerView.ViewHolder(item) {

        private val dayView = item.findViewById<TextView>(R.id.dayView)

        fun onBind(year: Int, month: Int, day: Int) {
            // The background color is derived from the full date by dateToColor and passed through
            // alpha before use.
            val color = dateToColor(year, month, day)
            dayView.setBackgroundColor(color.alpha())
            dayView.text = day.format()
        }

        companion object {
            fun create(layoutInflater: LayoutInflater, parent: ViewGroup): ItemHolder {
                val view = layoutInflater.inflate(R.layout.item_date_select, parent, false)
                return ItemHolder(view)
            }
        }

    }

    /**
     * Implemented by the host activity to receive the picked date: year is the current or last
     * year, month 1 to 12, day of month.
     */
    interface OnSelectedListener {
        fun onDateSelected(year: Int, month: Int, day: Int)
    }

}
