/*
 * Shows the stored FlagInfo items as a two-span staggered grid and keeps that list in step with
 * the database. Items are reloaded on every resume. Tapping an item removes it from the list and
 * records a punch for it in the background. Dragging swaps items and collects the changed ones,
 * which are saved once the touch goes idle. The empty view fades in or out as the list empties or
 * fills. The DBHelper connection is opened in onStart and closed in onStop, so background work
 * started while the fragment is stopped skips the query or save.
 */
package liang.lollipop.lpunch.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.android.material.button.MaterialButton
import java.util.Collections
import liang.lollipop.lpunch.R
import liang.lollipop.lpunch.activity.AddStampActivity
import liang.lollipop.lpunch.activity.ChartActivity
import liang.lollipop.lpunch.data.FlagInfo
import liang.lollipop.lpunch.list.StampAdapter
import liang.lollipop.lpunch.utils.DBHelper
import liang.lollipop.lpunch.utils.LItemTouchHelper
import liang.lollipop.lpunch.utils.PunchItemAnimator
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Registers itself with LItemTouchHelper for item taps, moves and touch-state changes, and with
 * the two buttons for clicks.
 */
class PunchFragment : Fragment(), LItemTouchHelper.OnItemMoveListener,
    LItemTouchHelper.OnItemViewClickListener, View.OnClickListener,
    LItemTouchHelper.OnItemTouchStateChangedListener {

    /**
     * Assigned in initView; the tap, move and reload handlers all call it, so they rely on the
     * view having been created.
     */
    private lateinit var adapter: StampAdapter
    /**
     * Set only when the attached context implements FragmentLoading; otherwise every loading call
     * here does nothing.
     */
    private var fragmentLoading: FragmentLoading? = null
    /**
     * Non-null only between onStart and onStop; background jobs reach it through ?. and skip their
     * work once it is cleared.
     */
    private var helper: DBHelper.DBOperate? = null

    /**
     * The same list instance is passed to StampAdapter, so every change here must be followed by
     * the matching notify call.
     */
    private val data = ArrayList<FlagInfo>()

    /**
     * Items whose position changed since the last save; emptied when a save batch starts.
     */
    private val pendingChangeList = HashSet<FlagInfo>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_punch, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
    }

    override fun onStart() {
        super.onStart()
        context?.let {
            helper = DBHelper.write(it)
        }
    }

    override fun onStop() {
        super.onStop()
        // Clearing the field after closing makes later helper?. calls no-ops rather than using a
        // closed connection.
        helper?.close()
        helper = null
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, including the return from the activities opened in onClick.
        initData()
    }

    override fun onItemViewClick(holder: RecyclerView.ViewHolder, v: View) {
        // adapterPosition is -1 while the holder has no bound position, which the range check
        // rejects.
        val position = holder.adapterPosition
        if (position < 0 || position >= data.size) {
            return
        }
        // 尝试打卡
        val info = data.removeAt(position)
        // 对数据集进行移除处理
        adapter.notifyItemRemoved(position)
        // Removing the last item brings in the empty view.
        onItemSizeChange()
        // 加载框
        fragmentLoading?.onFragmentLoadingStart(this)
        // The application context stays valid for the background job even if the fragment is
        // detached meanwhile.
        val context = requireContext().applicationContext
        doAsync(exceptionHandler = {
            // 出现异常，暂停加载
            fragmentLoading?.onFragmentLoadingEnd(this@PunchFragment)
        }) {
            // The punch has its own connection: onStop may close the shared helper first.
            DBHelper.write(context).installPunch(info) {
                uiThread {
                    fragmentLoading?.onFragmentLoadingEnd(this@PunchFragment)
                }
            }.close()
        }
    }

    /**
     * Swaps the stored position values as well as the list entries. If index 0 holds position 5
     * and index 1 holds 3, then after the call index 0 holds the other item with 5 and index 1
     * holds 3. Position values stay in index order.
     */
    override fun onMove(srcPosition: Int, targetPosition: Int): Boolean {
        // 排序逻辑
        val upInfo = data[srcPosition]
        val downInfo = data[targetPosition]
        // 交换值
        val position = upInfo.position
        upInfo.position = downInfo.position
        downInfo.position = position
        // 纪录到待处理的任务项中
        pendingChangeList.add(upInfo)
        pendingChangeList.add(downInfo)
        // 交换两项的内容
        Collections.swap(data, srcPosition, targetPosition)
        // 通知
        adapter.notifyItemMoved(srcPosition, targetPosition)
        // 返回true表示对数据进行了处理
        return true
    }

    private fun initView(view: View) {
        // Landscape scrolls horizontally, portrait vertically. With a span of 2, that gives two rows
        // in landscape and two columns in portrait.
        val orientation = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            StaggeredGridLayoutManager.HORIZONTAL
        } else {
            StaggeredGridLayoutManager.VERTICAL
        }
        // Span count 2 is the number of columns in portrait, or rows in landscape.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            StaggeredGridLayoutManager(2, orientation)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator =
            PunchItemAnimator().apply {
                // Matches the 500 ms fade of the empty view in onItemSizeChange.
                removeDuration = 500
            }
        // This local is the touch helper and shadows the DBHelper field of the same name.
        val helper = LItemTouchHelper.with(requireView().findViewById(R.id.recyclerView))
            .canDrag(true)
            .addOnItemViewClickListener(this)
            .bindItemMoveListener(this)
            .addStateChangedListener(this)
        adapter = StampAdapter(
            data,
            activity?.layoutInflater ?: LayoutInflater.from(view.context),
            helper.itemClickInstance
        )
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // The list may still be empty here; initData fills it on resume.
        adapter.notifyDataSetChanged()
        requireView().findViewById<MaterialButton>(R.id.createBtn).setOnClickListener(this)
        requireView().findViewById<MaterialButton>(R.id.chartBtn).setOnClickListener(this)
    }

    private fun initData() {
        fragmentLoading?.onFragmentLoadingStart(this)
        doAsync(exceptionHandler = {
            // 出现异常，暂停加载
            fragmentLoading?.onFragmentLoadingEnd(this@PunchFragment)
        }) {
            // Runs only while onStop has not cleared the connection.
            helper?.selectFlag {
                // The adapter reads data on the main thread, so the list changes there too.
                uiThread {
                    data.clear()
                    data.addAll(it)
                    fragmentLoading?.onFragmentLoadingEnd(this@PunchFragment)
                    adapter.notifyDataSetChanged()
                    // Checked after the reload so the empty view follows the new size.
                    onItemSizeChange()
                }
            }
        }
    }

    /**
     * The first two checks return when the empty view already matches the list, so repeated calls
     * don't restart the fade.
     */
    private fun onItemSizeChange() {
        if (data.isEmpty() && requireView().findViewById<ConstraintLayout>(R.id.emptyView).visibility == View.VISIBLE) {
            // 当前为空，并且也已经展示了空的界面，直接返回
            return
        }
        if (data.isNotEmpty() && requireView().findViewById<ConstraintLayout>(R.id.emptyView).visibility == View.INVISIBLE) {
            // 当前不为空，并且也已经隐藏了空的界面，直接返回
            return
        }
        if (data.isEmpty()) {
            // 显示空的界面
            requireView().findViewById<ConstraintLayout>(R.id.emptyView).visibility = View.VISIBLE
            // Starting at alpha 0 makes the animation a fade-in.
            requireView().findViewById<ConstraintLayout>(R.id.emptyView).alpha = 0f
            // The view's animator keeps the fade-out's listener, which would hide the view again.
            requireView().findViewById<ConstraintLayout>(R.id.emptyView)
                .animate()
                .setListener(null)
                .alpha(1f)
                .start()
        } else {
            // Fades the empty view out over 500 ms, then hides it with INVISIBLE, which the
            // early-return check compares against.
            requireView().findViewById<ConstraintLayout>(R.id.emptyView)
                .animate()
                .setDuration(500)
                .alpha(0f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        super.onAnimationEnd(animation)
                        // Restores full opacity so the hidden view is left at alpha 1.
                        requireView().findViewById<ConstraintLayout>(R.id.emptyView).alpha = 1f
                        requireView().findViewById<ConstraintLayout>(R.id.emptyView).visibility =
                            View.INVISIBLE
                    }
                }).start()
        }
    }

    override fun onItemTouchStateChanged(viewHolder: RecyclerView.ViewHolder?, status: Int) {
        // Saves only when a drag has ended and at least one swap happened.
        if (LItemTouchHelper.TouchState.IDLE.value == status && pendingChangeList.isNotEmpty()) {
            // 当前触摸状态为空闲，并且有进行排序，修改了位置，需要存储
            // Snapshot the set before clearing it, on the main thread where moves add to it, so
            // moves made while this save runs start a new batch. A HashSet stores an item swapped
            // several times only once, and it is saved with its final position.
            val list = ArrayList(pendingChangeList)
            pendingChangeList.clear()
            fragmentLoading?.onFragmentLoadingStart(this)
            doAsync(exceptionHandler = {
                // 出现异常，暂停加载
                fragmentLoading?.onFragmentLoadingEnd(this@PunchFragment)
            }) {
                // Sends the snapshot, not the live set, so the save doesn't see later moves.
                helper?.moveFlag(list) {
                    uiThread {
                        fragmentLoading?.onFragmentLoadingEnd(this@PunchFragment)
                    }
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Keeps the host as the loading-indicator callback only if it implements FragmentLoading.
        if (context is FragmentLoading) {
            fragmentLoading = context
        }
    }

    override fun onClick(v: View?) {
        // Picks the action by comparing the clicked view with each button looked up from the
        // fragment's view.
        if (v == requireView().findViewById<MaterialButton>(R.id.createBtn)) {
            startActivity(Intent(context, AddStampActivity::class.java))
        } else if (v == requireView().findViewById<MaterialButton>(R.id.chartBtn)) {
            startActivity(Intent(context, ChartActivity::class.java))
        }
    }

}
