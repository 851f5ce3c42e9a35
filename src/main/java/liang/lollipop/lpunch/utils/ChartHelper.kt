/*
 * Turns CountInfo lists into the value lists that the snail, bar and line chart drawables consume,
 * scaling each count to a fraction of a period. The snail and bar helpers map entries one to one.
 * The line helper groups entries by color, adds an entry for each color that lacks one of the last
 * twelve months, and sorts each group with the time comparator. It then divides each month's count
 * by that month's day count.
 */
package liang.lollipop.lpunch.utils

import android.util.SparseArray
import java.util.Calendar
import java.util.Collections
import kotlin.math.min
import liang.lollipop.lpunch.data.CountInfo
import liang.lollipop.lpunch.drawable.BarChartDrawable
import liang.lollipop.lpunch.drawable.LineChartDrawable
import liang.lollipop.lpunch.drawable.SnailsDrawable

object ChartHelper {

    object SnailsChart{

        /**
         * Each count is divided by the seven days of a week, so a count of 7 gives 1.0.
         */
        fun weekData(infoList:List<CountInfo>):ArrayList<SnailsDrawable.Snails>{
            val list = ArrayList<SnailsDrawable.Snails>()
            for (countInfo in infoList) {
                list.add(SnailsDrawable.Snails(countInfo.count / 7f , countInfo.color))
            }
            return list
        }

    }

    object BarChart{

        /**
         * Divides by 31 for every month, so 15 gives about 0.48 whatever the month's length; the
         * raw count is also passed on.
         */
        fun monthData(infoList: List<CountInfo>):ArrayList<BarChartDrawable.BarInfo>{
            val list = ArrayList<BarChartDrawable.BarInfo>()
            for (countInfo in infoList) {
                list.add(BarChartDrawable.BarInfo(countInfo.count / 31f , countInfo.color ,
                        countInfo.count))
            }
            return list
        }

    }

    object LineChart{

        /**
         * 自动获得12个月的数据
         */
        fun format12MonthData(infoList: List<CountInfo>): ArrayList<LineChartDrawable.LineInfo> {
            // Each distinct color becomes one chart line, keyed by the color value.
            val sortedMonthData = SparseArray<ArrayList<CountInfo>>()
            for (countInfo in infoList) {
                if (sortedMonthData.get(countInfo.color) == null) {
                    sortedMonthData.put(countInfo.color , ArrayList())
                }
                sortedMonthData.get(countInfo.color)?.add(countInfo)
            }
            val calendar = Calendar.getInstance()
            // Calendar.MONTH is 0-based; adding 1 matches the 1-based month used in the time key
            // and by getDaySize.
            var targetMonth = calendar.get(Calendar.MONTH) + 1
            var targetYear = calendar.get(Calendar.YEAR)
            val monthSizeMap = IntArray(12)
            // Slot 11 holds the current month and slot 0 the month eleven months earlier.
            for (i in 11 downTo 0) {
                val currentMonth = targetYear * 100 + targetMonth
                // getDaySize changes the calendar's date, so the loop keeps its own year and month
                // instead of reading them back from the calendar.
                val dataSize = getDaySize(calendar , targetYear , targetMonth)
                monthSizeMap[i] = dataSize
                for (index in 0 until sortedMonthData.size()) {
                    val multiDrawableData = sortedMonthData.valueAt(index)
                    var hasThisMonth = false
                    for (infoItem in multiDrawableData) {
                        if (infoItem.time == currentMonth) {
                            hasThisMonth = true
                            break
                        }
                    }
                    // Every color gets an entry for every one of the twelve months, so each line
                    // has all its positions.
                    if (!hasThisMonth) {
                        val color = sortedMonthData.keyAt(index)
                        val item = CountInfo()
                        item.color = color
                        item.time = currentMonth
                        multiDrawableData.add(item)
                    }
                }
                targetMonth--
                // 注意边界判断
                if (targetMonth < 1) {
                    targetYear--
                    targetMonth = 12
                }
            }
            for (index in 0 until sortedMonthData.size()) {
                // Positions must follow time order before slicing, since the index below is paired
                // with monthSizeMap.
                Collections.sort(sortedMonthData.valueAt(index) , CountInfo.timeComparator)
            }

            val result = ArrayList<LineChartDrawable.LineInfo>()

            for (index in 0 until  sortedMonthData.size()) {
                // The query reaches back to the same month last year; only the 12 newest slots
                // line up with monthSizeMap.
                val multiDrawableData = sortedMonthData.valueAt(index).takeLast(12)
                val color = sortedMonthData.keyAt(index)

                val data = FloatArray(12)
                for (month in 0 until min(multiDrawableData.size , 12)) {
                    // Normalises by the month's real day count: 15 in a 30-day month gives 0.5.
                    data[month] = multiDrawableData[month].count * 1f / monthSizeMap[month]
                }

                result.add(LineChartDrawable.LineInfo(data , color))
            }
            return result
        }

        /**
         * month is 1-based; the first day of the following month (0-based index == month)
         * minus one day gives the last day of the given month
         */
        private fun getDaySize(calendar: Calendar,year: Int,month:Int): Int {
            calendar.set(year , month , 1)
            calendar.add(Calendar.DAY_OF_MONTH , -1)
            return calendar[Calendar.DAY_OF_MONTH]
        }

    }

}
