/*
 * Shows today's date in a collapsing app bar. When expanded it shows a large day-of-month number.
 * After onAppBarIdle it shows a small month-day label instead. One ValueAnimator cross-fades the
 * two labels, and its last value is kept in dayNumAnimPro so a reversed transition resumes from
 * the current fade. The toolbar scrim is an AdornDrawable that initView colours and onSkinUpdate
 * recolours. Fragment loading callbacks show and hide a progress bar, and two buttons open other
 * screens.
 */
package liang.lollipop.lpunch.activity

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout

import java.util.Calendar

import liang.lollipop.lpunch.R
import liang.lollipop.lpunch.drawable.AdornDrawable
import liang.lollipop.lpunch.fragment.FragmentLoading
import liang.lollipop.lpunch.utils.format
import liang.lollipop.lpunch.view.BackgroundView
import liang.lollipop.lpunch.view.ContentLoadingProgressBar
import liang.lollipop.skin.SkinInfo

class PunchActivity : BaseActivity(),
    ValueAnimator.AnimatorUpdateListener,
    FragmentLoading,
    View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_punch)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // An empty title keeps the support action bar from showing any text over the collapsing
        // layout.
        title = ""
        isShowBack = false
        withAppBarStates(findViewById<AppBarLayout>(R.id.appBarLayout))
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.dayNumView).text = getDataOfDays()
        findViewById<CollapsingToolbarLayout>(R.id.toolbarLayout)
            .apply {
                // Starting colour for the scrim until onSkinUpdate supplies a skin colour.
                titleBackground.setColor(ContextCompat.getColor(
                    this@PunchActivity, R.color.colorPrimary
                ))
                setContentScrim(titleBackground)
            }
        bindBackgroundView(findViewById<BackgroundView>(R.id.backgroundView))
        bindLoadingView(findViewById<ContentLoadingProgressBar>(R.id.loadingView))
        findViewById<AppCompatImageButton>(R.id.createBtn).setOnClickListener(this)
        findViewById<AppCompatImageButton>(R.id.chartBtn).setOnClickListener(this)
    }

    override fun onAppBarIdle() {
        super.onAppBarIdle()
        findViewById<TextView>(R.id.dayNumView).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.smallDayView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.smallDayView).text = getDateDetails()
        dayNumAnimator.cancel()
        // The fade resumes from the current value instead of restarting at 0.
        dayNumAnimator.setFloatValues(dayNumAnimPro, 1F)
        // Duration is scaled by the distance left, so the speed stays the same: from 0.4 the run
        // to 1 takes (1 - 0.4) * 1500 = 900 ms.
        dayNumAnimator.duration = ((1 - dayNumAnimPro) * dayNumDuration).toLong()
        dayNumAnimator.start()
    }

    override fun onAppBarExpanded() {
        super.onAppBarExpanded()
        findViewById<TextView>(R.id.dayNumView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.smallDayView).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.dayNumView).text = getDataOfDays()
        dayNumAnimator.cancel()
        dayNumAnimator.setFloatValues(dayNumAnimPro, 0f)
        // Scaled the same way toward 0: from 0.4 it takes 600 ms, and from 0 the duration is 0.
        dayNumAnimator.duration = (dayNumAnimPro * dayNumDuration).toLong()
        dayNumAnimator.start()
    }

    /**
     * Fade position: 0 means the big day number is fully opaque, and 1 means the small label is
     * fully opaque.
     */
    private var dayNumAnimPro = 0F
    private val dayNumDuration: Long = 1500
    /**
     * Built during construction, before onCreate, with this activity as its only update listener.
     */
    private val dayNumAnimator = ValueAnimator()
        .apply {
            duration = dayNumDuration
            addUpdateListener(this@PunchActivity)
        }

    override fun onAnimationUpdate(animation: ValueAnimator?) {
        // Only this animator drives the labels; animatedValue is read as a Float because the
        // animator is fed only float values.
        if (animation == dayNumAnimator) {
            dayNumAnimPro = animation?.animatedValue as Float
            findViewById<TextView>(R.id.smallDayView).alpha = dayNumAnimPro
            findViewById<TextView>(R.id.dayNumView).alpha = 1 - dayNumAnimPro
        }
    }

    /**
     * One drawable shared by initView, which installs it as the scrim, and onSkinUpdate, which
     * recolours it.
     */
    private val titleBackground = AdornDrawable()

    override fun onSkinUpdate(skin: SkinInfo) {
        super.onSkinUpdate(skin)
        // The mask keeps the skin colour's RGB and limits its alpha to at most 0x50, so 0xFF3366CC
        // becomes 0x503366CC.
        titleBackground.setColor(0x50FFFFFF and skin.colorPrimary)
    }

    override fun onClick(v: View?) {
        // Looks up each button again and compares it by equality; clicks from any other view do
        // nothing.
        when (v) {
            findViewById<AppCompatImageButton>(R.id.createBtn) -> {
                startActivity(Intent(this, AddStampActivity::class.java))
            }
            findViewById<AppCompatImageButton>(R.id.chartBtn) -> {
                startActivity(Intent(this, ChartActivity::class.java))
            }
        }
    }

    /**
     * A single calendar is reused, so each getter resets it to the current time before reading
     * fields.
     */
    private val calendar = Calendar.getInstance()

    private fun getDateDetails(): String {
        calendar.timeInMillis = System.currentTimeMillis()
        // Calendar.MONTH is zero-based, so January reads 0 and is shifted to 1.
        val month = calendar.get(Calendar.MONTH) + 1
        val day = calendar.get(Calendar.DATE)
        return "${month.format()}-${day.format()}"
    }

    private fun getDataOfDays(): String {
        calendar.timeInMillis = System.currentTimeMillis()
        val day = calendar.get(Calendar.DATE)
        return day.format()
    }

    override fun onFragmentLoadingStart(fragment: Fragment) {
        findViewById<ContentLoadingProgressBar>(R.id.loadingView).show()
    }

    override fun onFragmentLoadingEnd(fragment: Fragment) {
        findViewById<ContentLoadingProgressBar>(R.id.loadingView).hide()
    }

}
