/*
 * Shows a full-screen prompt for punching one flag, whose id, name and color arrive as intent
 * extras. onCreate opens a writable DBHelper kept in helper, then initView fills the card and
 * initData checks in the background whether the id is still among the selected flags, switching to
 * an ended message if it is not. Tapping the card stores a punch for today and plays a zoom-out
 * before closing, and tapping the background just closes. The shared helper is closed in
 * onDestroy.
 */
package liang.lollipop.lpunch.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.card.MaterialCardView
import java.util.Calendar
import liang.lollipop.lpunch.R
import liang.lollipop.lpunch.data.FlagInfo
import liang.lollipop.lpunch.utils.DBHelper
import liang.lollipop.lpunch.utils.Settings
import liang.lollipop.lpunch.view.AdornView
import liang.lollipop.skin.SkinInfo
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class QuickPunchActivity : BaseActivity(), View.OnClickListener {

    companion object {
        const val ACTION = "liang.lollipop.lpunch.PUNCH"

        const val FLAG_NAME = "FLAG_NAME"
        const val FLAG_COLOR = "FLAG_COLOR"
        const val FLAG_ID = "FLAG_ID"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The full-screen window flag is set before super.onCreate and setContentView run.
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quick_punch)
        // This helper is shared with the background query in initData and is closed in onDestroy.
        helper = DBHelper.write(this)
        initView()
        initData()
    }

    private var helper: DBHelper.DBOperate? = null

    private fun initView() {
        findViewById<ConstraintLayout>(R.id.rootGroup).setOnClickListener(this)
        findViewById<MaterialCardView>(R.id.cardView).setOnClickListener(this)
        Settings.bindHolderStyle(
            findViewById(R.id.adornView),
            findViewById(R.id.nameView)
        )
        intent?.let { intent ->
            findViewById<TextView>(R.id.nameView).text = intent.getStringExtra(FLAG_NAME) ?: ""
            findViewById<AdornView>(R.id.adornView).setColor(intent.getIntExtra(FLAG_COLOR, 0))
        }
        // A missing FLAG_ID extra becomes an empty string, which shows the id_is_none error
        // instead of the alert and makes initData return early.
        punchId = intent?.getStringExtra(FLAG_ID) ?: ""
        if (TextUtils.isEmpty(punchId)) {
            findViewById<TextView>(R.id.errorView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.errorView).text = getString(R.string.id_is_none)
            findViewById<MaterialCardView>(R.id.alertView).visibility = View.GONE
        } else {
            // After 3000 ms the alert card slides up by its own height, which moves it fully above
            // its laid-out position.
            findViewById<MaterialCardView>(R.id.alertView).postDelayed({
                findViewById<MaterialCardView>(R.id.alertView)
                    .animate()
                    .translationY(findViewById<MaterialCardView>(R.id.alertView).height * -1f)
                    .start()
            }, 3000)
        }
    }

    private var punchId: String = ""

    private fun initData() {
        if (TextUtils.isEmpty(punchId)) {
            return
        }
        doAsync {
            helper?.selectFlag { list ->
                val isEnd = list.none { punchId == it.id }
                uiThread {
                    if (isEnd) {
                        onPunchEnd()
                    }
                }
            }
        }
    }

    private var isPunchEnd = false

    internal fun onPunchEnd() {
        isPunchEnd = true
        findViewById<TextView>(R.id.errorView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.errorView).text = getString(R.string.punch_end)
        findViewById<MaterialCardView>(R.id.alertView).visibility = View.GONE
    }

    override fun onClick(v: View?) {
        // Each click is matched to a view looked up again by id; clicks from any other view do
        // nothing.
        if (v == findViewById<ConstraintLayout>(R.id.rootGroup)) {
            onBackPressed()
        } else if (v == findViewById<MaterialCardView>(R.id.cardView)) {
           callPunch()
        }
    }

    private fun callPunch() {
        // Only the id is set on the FlagInfo passed to installPunch; the date goes in as separate
        // year, month and day arguments.
        val item = FlagInfo()
        item.id = punchId
        doAsync {
            val date = Calendar.getInstance()
            date.timeInMillis = System.currentTimeMillis()
            // Calendar.MONTH is zero-based, so one is added to store months as 1 to 12; a punch in
            // March passes 3, not 2.
            // The punch has its own connection: the activity may close the shared helper first.
            DBHelper.write(applicationContext)
                .installPunch(item, date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DATE))
                .close()
        }
        // The exit animation starts at once without waiting for the background write, and
        // onBackPressed runs when it ends.
        findViewById<ConstraintLayout>(R.id.rootGroup)
            .animate()
            .scaleX(2f)
            .scaleY(2f)
            .alpha(0f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    onBackPressed()
                }
            })
            .start()
    }

    override fun onSystemUISkinChange(skin: SkinInfo) {
        // Both bars are made transparent whatever skin is passed, so the full-screen prompt is
        // drawn under them.
        navigationBarColor = Color.TRANSPARENT
        statusBarColor = Color.TRANSPARENT
    }

    override fun onDestroy() {
        super.onDestroy()
        // Setting helper to null makes a query in initData that starts after this point skip the
        // call through helper?.
        helper?.close()
        helper = null
    }


}
