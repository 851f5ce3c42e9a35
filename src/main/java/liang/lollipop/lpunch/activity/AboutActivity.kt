/*
 * Shows the about screen: it hands its BackgroundView to BaseActivity, makes the back button use
 * the normal back action, and follows the status bar height that BaseActivity reports.
 */
package liang.lollipop.lpunch.activity

import android.os.Bundle

import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.Guideline

import liang.lollipop.lpunch.R
import liang.lollipop.lpunch.view.BackgroundView

class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        initView()
    }

    private fun initView() {
        val backgroundView = findViewById<BackgroundView>(R.id.backgroundView)
        bindBackgroundView(backgroundView)
        val backBtn = findViewById<AppCompatImageButton>(R.id.backBtn)
        backBtn.setOnClickListener{
            onBackPressed()
        }
    }

    override fun onStatusBarHeightChange(height: Int) {
        super.onStatusBarHeightChange(height)
        // Pushes the guideline down by the top system inset, so the content below it starts under
        // the status bar.
        findViewById<Guideline>(R.id.statusBarGuideline)
                .setGuidelineBegin(height)
    }

}
