package liang.lollipop.lpunch

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import liang.lollipop.lpunch.activity.PunchActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches the launcher activity from the manifest with the real LApplication, waits
 * for the flags to load and prints what the main screen shows. Run it with
 * `mvn -B test -Dtest=MainScreen`.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreen {

    @Test
    fun show() {
        val activity = Screens.start<PunchActivity>(Screens.launcherIntent()).get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val emptyView = activity.findViewById<View>(R.id.emptyView)
        Screens.waitFor { emptyView.visibility == View.VISIBLE || list.adapter!!.itemCount > 0 }
        println("${activity.javaClass.simpleName} with ${activity.application.javaClass.simpleName}")
        println("day: " + activity.findViewById<TextView>(R.id.dayNumView).text)
        if (emptyView.visibility == View.VISIBLE) {
            println("no flag left for today: the empty view shows its create and chart buttons")
        }
        for (index in 0 until list.childCount) {
            println("flag: " + list.getChildAt(index).findViewById<TextView>(R.id.nameView).text)
        }
    }

}
