/*
 * Lets the user manage flags: typing a name previews a colour derived from the text, the add
 * button saves a new flag, dragging reorders the list and swiping disables a flag with an undo
 * option. initData loads every flag from the database off the main thread into allFlags, and
 * onDataChange copies the flags that are not disabled into enableFlags, which backs the adapter.
 * Drags swap position values and queue the changed flags in pendingChangeList, which is saved once
 * the touch state returns to idle. The database handle opens in onCreate, is used only inside
 * doAsync blocks and closes in onDestroy.
 */
package liang.lollipop.lpunch.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.Guideline
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import java.util.Collections
import liang.lollipop.lpunch.R
import liang.lollipop.lpunch.data.FlagInfo
import liang.lollipop.lpunch.list.StampSimpleAdapter
import liang.lollipop.lpunch.utils.DBHelper
import liang.lollipop.lpunch.utils.LItemTouchHelper
import liang.lollipop.lpunch.utils.SnackbarCallback
import liang.lollipop.lpunch.utils.SnackbarUndoListener
import liang.lollipop.lpunch.utils.StringToColorUtil
import liang.lollipop.lpunch.utils.alert
import liang.lollipop.lpunch.view.AdornView
import liang.lollipop.lpunch.view.BackgroundView
import liang.lollipop.lpunch.view.ContentLoadingProgressBar
import liang.lollipop.skin.SkinInfo
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class AddStampActivity : BaseActivity(),
    TextWatcher,
    View.OnClickListener,
    LItemTouchHelper.OnItemMoveListener,
    LItemTouchHelper.OnItemSwipedListener,
    LItemTouchHelper.OnItemTouchStateChangedListener {

    /**
     * Writable handle from DBHelper.write. Every removal, insert, retrieval, reorder and query in
     * this screen goes through it.
     */
    private lateinit var helper: DBHelper.DBOperate
    /**
     * Holds every flag, disabled ones included, so addFlag can detect a duplicate name even when
     * that flag is hidden from the list.
     */
    val allFlags = ArrayList<FlagInfo>()
    /**
     * The same list instance is handed to StampSimpleAdapter, so each change to it is followed by
     * a matching notify call.
     */
    private val enableFlags = ArrayList<FlagInfo>()
    /**
     * Flags whose position changed during the current drag; onMove fills it and
     * onItemTouchStateChanged saves and empties it.
     */
    val pendingChangeList = HashSet<FlagInfo>()

    /**
     * Preview colour used while the name field is empty; onSkinUpdate replaces it with the skin's
     * primary colour.
     */
    private var defColorPrimary = Color.GRAY
    private lateinit var adapter: StampSimpleAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_stamp)
        helper = DBHelper.write(this)
        initView()
    }

    private fun initView() {
        findViewById<TextInputEditText>(R.id.nameView).addTextChangedListener(this)
        findViewById<AppCompatImageButton>(R.id.backBtn).setOnClickListener(this)
        findViewById<FloatingActionButton>(R.id.addBtn).setOnClickListener(this)
        findViewById<AppCompatImageButton>(R.id.aboutBtn).setOnClickListener(this)
        findViewById<BackgroundView>(R.id.backgroundView).let {
            bindBackgroundView(it)
        }
        findViewById<ContentLoadingProgressBar>(R.id.loadingView).let {
            bindLoadingView(it)
        }
        findViewById<AdornView>(R.id.adornView).setColor(defColorPrimary)
        adapter = StampSimpleAdapter(enableFlags, layoutInflater)
        findViewById<RecyclerView>(R.id.recyclerView).let {
            it.layoutManager = StaggeredGridLayoutManager(
                2,
                StaggeredGridLayoutManager.VERTICAL
            )
            it.itemAnimator = DefaultItemAnimator()
            // Dragging reaches onMove, swiping reaches onSwiped and touch state changes reach
            // onItemTouchStateChanged.
            LItemTouchHelper.with(it)
                .canDrag(true)
                .canSwipe(true)
                .bindItemMoveListener(this)
                .bindOnItemSwipedListener(this)
                .addStateChangedListener(this)
            it.adapter = adapter
            // The list is still empty here; the data arrives through initData, which onStart runs.
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Empty or null text falls back to defColorPrimary; any other text is mapped by
     * StringToColorUtil. addFlag later reads this colour back from the AdornView as the new flag's
     * colour.
     */
    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        val color = if (text?.isNotEmpty() == true) {
            StringToColorUtil.format(text.toString())
        } else {
            defColorPrimary
        }
        findViewById<AdornView>(R.id.adornView).setColor(color)
    }

    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onStatusBarHeightChange(height: Int) {
        super.onStatusBarHeightChange(height)
        findViewById<Guideline>(R.id.statusBarGuideline).setGuidelineBegin(height)
    }

    override fun onSkinUpdate(skin: SkinInfo) {
        super.onSkinUpdate(skin)
        defColorPrimary = skin.colorPrimary
    }

    /**
     * Compares the clicked view by identity with each button, looking each one up again; any other
     * view is ignored.
     */
    override fun onClick(v: View?) {
        when (v) {
            findViewById<AppCompatImageButton>(R.id.backBtn) -> {
                onBackPressed()
            }
            findViewById<FloatingActionButton>(R.id.addBtn) -> {
                addFlag()
            }
            findViewById<AppCompatImageButton>(R.id.aboutBtn) -> {
                startActivity(Intent(this, AboutActivity::class.java))
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the list is reloaded each time the screen becomes visible again,
        // such as after returning from AboutActivity.
        initData()
    }

    /**
     * Swaps the stored position values as well as the list entries. Example: dragging index 0
     * (position 5) onto index 1 (position 8) leaves the moved flag at position 8 and the other at
     * 5, and both are queued for saving.
     */
    override fun onMove(srcPosition: Int, targetPosition: Int): Boolean {
        val srcFlag = enableFlags[srcPosition]
        val targetFlag = enableFlags[targetPosition]
        val flagPosition = srcFlag.position
        srcFlag.position = targetFlag.position
        targetFlag.position = flagPosition
        pendingChangeList.add(srcFlag)
        pendingChangeList.add(targetFlag)
        Collections.swap(
            enableFlags,
            srcPosition,
            targetPosition
        )
        adapter.notifyItemMoved(srcPosition, targetPosition)
        return true
    }

    override fun onSwiped(adapterPosition: Int) {
        // The flag leaves the list at once, but the database is only changed once the snackbar is
        // dismissed without undo.
        val flag = enableFlags.removeAt(adapterPosition)
        flag.disable = true
        findViewById<RecyclerView>(R.id.recyclerView).let {
            Snackbar.make(
                it,
                String.format(getString(R.string.remove_flag), flag.name),
                Snackbar.LENGTH_LONG
            ).setAction(R.string.undo, SnackbarUndoListener(
                flag,
                adapterPosition
            ) { restoredFlag: FlagInfo, position: Int ->
                restoredFlag.disable = false
                // Undo puts the flag back at the index it was swiped from.
                enableFlags.add(position, restoredFlag)
                adapter.notifyItemInserted(position)
            }).addCallback(SnackbarCallback(
                flag,
                adapterPosition
            ) { removedFlag: FlagInfo, _: Int, event: Int ->
                if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                    removeFlagForDB(removedFlag)
                }
            }).show()
        }
        adapter.notifyItemRemoved(adapterPosition)
    }

    /**
     * The first lambda given to doAsync handles exceptions and clears the loading state on
     * failure; on success the helper's callback clears it on the UI thread.
     */
    private fun removeFlagForDB(flag: FlagInfo) {
        onLoading(true)
        doAsync({
            onLoading(false)
        }) {
            helper.removeFlag(flag.id) {
                uiThread {
                    onLoading(false)
                }
            }
        }
    }

    private fun addFlag() {
        // The name is trimmed before checking. The duplicate check below is an exact,
        // case-sensitive match against allFlags.
        val flagName = findViewById<TextInputEditText>(R.id.nameView).text.toString().trim()
        if (flagName.isEmpty()) {
            headToast(getString(R.string.flag_is_empty))
            return
        }
        for (flag in allFlags) {
            if (flag.name == flagName) {
                newFlagAlready(flag)
                return
            }
        }
        onLoading(true)
        val flag = FlagInfo()
        flag.name = flagName
        flag.color = findViewById<AdornView>(R.id.adornView).getColor()
        // The reload runs with startLoading false because loading was already switched on above;
        // initData switches it off when the reload finishes.
        doAsync(null) {
            helper.installFlag(flag) {
                initData(false)
            }
        }
    }

    /**
     * A disabled duplicate offers to bring it back through enableFlag; an enabled duplicate only
     * shows a notice.
     */
    private fun newFlagAlready(flag: FlagInfo) {
        val builder = alert(this,
            if (flag.disable) {
                getString(R.string.already_disable)
            } else {
                getString(R.string.already_enable)
            }
        )
        if (flag.disable) {
            builder.setPositiveButton(R.string.retrieve) { dialog, _ ->
                enableFlag(flag)
                dialog.dismiss()
            }.setNegativeButton(R.string.give_up) { dialog, _ ->
                dialog.dismiss()
            }
        } else {
            builder.setPositiveButton(R.string.know) { dialog, _ ->
                dialog.dismiss()
            }
        }
        builder.show()
    }

    private fun enableFlag(flag: FlagInfo) {
        // The list is updated before the database write completes, and loading is cleared in the
        // retrieveFlag callback.
        onLoading(true)
        flag.disable = false
        // Goes before the first enabled flag with a greater position, or to the end of the list
        // when there is none.
        var insertPosition = enableFlags.size
        for (index in 0 until enableFlags.size) {
            if (enableFlags[index].position > flag.position) {
                insertPosition = index
                break
            }
        }
        if (insertPosition < 0) {
            insertPosition = 0
        }
        enableFlags.add(insertPosition, flag)
        adapter.notifyItemInserted(insertPosition)
        doAsync(null) {
            helper.retrieveFlag(flag.id) {
                uiThread {
                    onLoading(false)
                }
            }
        }
    }

    override fun onItemTouchStateChanged(viewHolder: RecyclerView.ViewHolder?, status: Int) {
        logD("onItemTouchStateChanged()")
        // Saving waits for the idle state, so a drag across several rows is written in one
        // moveFlag call rather than once per swap.
        if (LItemTouchHelper.TouchState.IDLE.value == status) {
            // 当移动状态结束之后
            // 尝试保存数据
            if (pendingChangeList.isNotEmpty()) {
                logD("onItemTouchStateChanged() - save start")
                onLoading(true)
                // Copies the pending flags and empties the set on the main thread, where onMove
                // adds to it, so the next drag collects a fresh batch.
                val saveList = ArrayList(pendingChangeList)
                pendingChangeList.clear()
                // 则尝试将数据保存到数据库
                doAsync({ ex ->
                    onLoading(false)
                    logD("onItemTouchStateChanged() - save error: ${ex.message}")
                }) {
                    logD("onItemTouchStateChanged() - save: ${saveList.size}")
                    helper.moveFlag(saveList) {
                        logD("onItemTouchStateChanged() - save end：$it")
                        uiThread {
                            onLoading(false)
                        }
                    }
                }
            }
        }
    }

    internal fun logD(msg: String) {
        Log.d("Lollipop", "AddStampActivity: $msg")
    }

    /**
     * startLoading is false when the caller has already shown the loading indicator, as addFlag
     * does.
     */
    internal fun initData(startLoading: Boolean = true) {
        if (startLoading) {
            onLoading(true)
        }
        // On failure, the flag lists are emptied so the screen shows no stale data.
        doAsync({
            Log.d("Lollipop", "initData.doAsync: ${it.message}")
            onLoading(false)
            allFlags.clear()
            onDataChange()
        }) {
            helper.selectAllFlag { flags ->
                // addFlag reads allFlags on the main thread, so the list changes there too.
                uiThread {
                    allFlags.clear()
                    allFlags.addAll(flags)
                    onLoading(false)
                    onDataChange()
                }
            }
        }
    }

    /**
     * Rebuilds the visible list from allFlags, keeping its order and skipping disabled flags, then
     * refreshes the whole adapter.
     */
    internal fun onDataChange() {
        enableFlags.clear()
        allFlags.forEach {
            if (!it.disable) {
                enableFlags.add(it)
            }
        }
        adapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the database handle opened in onCreate; any doAsync work still running after this
        // would use a closed helper.
        helper.close()
    }
}
