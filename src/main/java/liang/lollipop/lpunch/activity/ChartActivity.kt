/*
 * Shows stored records as three charts: a week snails chart with its legend, a bar chart for this
 * month and a line chart of twelve months. onCreate opens a writable DBHelper operator, gives each
 * chart view the same animation duration and starts three loads. Each load raises the loading
 * indicator, queries the database in a doAsync task, formats the rows with ChartHelper and passes
 * the result to its view inside uiThread, then lowers the indicator. onDestroy closes the
 * operator.
 */
package liang.lollipop.lpunch.activity

import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.Guideline

import liang.lollipop.lpunch.R
import liang.lollipop.lpunch.utils.ChartHelper
import liang.lollipop.lpunch.utils.DBHelper
import liang.lollipop.lpunch.view.BackgroundView
import liang.lollipop.lpunch.view.BarChartView
import liang.lollipop.lpunch.view.ContentLoadingProgressBar
import liang.lollipop.lpunch.view.LineChartView
import liang.lollipop.lpunch.view.SnailsLegendView
import liang.lollipop.lpunch.view.SnailsView

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ChartActivity : BaseActivity(), View.OnClickListener {

    companion object {

        /**
         * One shared value, so all three chart animations run for the same length of time.
         */
        private const val animationDuration = 1600L

    }

    /**
     * Set in onCreate before any query starts and closed in onDestroy; being lateinit, any read
     * before onCreate throws.
     */
    private lateinit var helper: DBHelper.DBOperate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chart)
        // Must come before initData, because all three loaders use helper inside their background
        // tasks.
        helper = DBHelper.write(this)
        initView()
        initData()
    }

    private fun initView() {
        bindBackgroundView(findViewById<BackgroundView>(R.id.backgroundView))
        bindLoadingView(findViewById<ContentLoadingProgressBar>(R.id.loadingView))
        findViewById<SnailsView>(R.id.snailsView)
                .setAnimationDuration(animationDuration)
        findViewById<BarChartView>(R.id.barChartView)
                .setAnimationDuration(animationDuration)
        findViewById<LineChartView>(R.id.lineChartView)
                .setAnimatorDuration(animationDuration)

        findViewById<AppCompatImageButton>(R.id.backBtn).setOnClickListener(this)
    }

    private fun initData() {
        loadSnailsChartData()
        loadBarChartData()
        loadLineChartData()
    }

    private fun loadLineChartData() {
        onLoading(true)
        // The first lambda is Anko's exception handler: if the task throws, it lowers the
        // indicator raised just above.
        doAsync(
                {
                    onLoading(false)
                }
        ) {
            // The rows come back through the callback and are formatted off the main thread; only
            // the view update runs in uiThread, which Anko skips once the activity is no longer
            // referenced.
            helper.selectByMonth {
                logD("helper.selectByMonth -> ${it.size}")
                val data = ChartHelper.LineChart.format12MonthData(it)
                logD("helper.selectByMonth <- ${data.size}")
                uiThread {
                    findViewById<LineChartView>(R.id.lineChartView).putLines(data)
                    onLoading(false)
                }
            }
        }
    }

    private fun loadBarChartData() {
        onLoading(true)
        doAsync(
                {
                    onLoading(false)
                }
        ) {
            helper.selectForThisMonth {
                logD("helper.selectForThisMonth -> ${it.size}")
                val data = ChartHelper.BarChart.monthData(it)
                logD("helper.selectForThisMonth <- ${data.size}")
                uiThread {
                    findViewById<BarChartView>(R.id.barChartView).putBars(data)
                    onLoading(false)
                }
            }
        }
    }

    private fun loadSnailsChartData() {
        onLoading(true)
        doAsync(
                {
                    onLoading(false)
                }
        ) {
            helper.selectForThisWeek {
                logD("helper.selectForThisWeek -> ${it.size}")
                val data = ChartHelper.SnailsChart.weekData(it)
                logD("helper.selectForThisWeek <- ${data.size}")
                uiThread {
                    findViewById<SnailsView>(R.id.snailsView).putSnails(data)
                    // The legend takes the raw query rows, not the formatted snail data.
                    findViewById<SnailsLegendView>(R.id.snailsLegendView).setData(it)
                    onLoading(false)
                }
            }
        }
    }

    override fun onStatusBarHeightChange(height: Int) {
        super.onStatusBarHeightChange(height)
        // Moves the guideline down by the status bar height so the content starts below the bar.
        findViewById<Guideline>(R.id.statusBarGuideline).setGuidelineBegin(height)
    }

    override fun onClick(v: View?) {
        // Only a click on the back button is handled; any other view is ignored.
        if (v == findViewById<AppCompatImageButton>(R.id.backBtn)) {
            onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        helper.close()
    }

    fun logD(value: String) {
        // The shared "Lollipop" tag with a class prefix lets these lines be filtered in logcat.
        Log.d("Lollipop", "ChartActivity: $value")
    }
}
