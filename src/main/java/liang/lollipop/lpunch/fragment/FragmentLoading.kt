/*
 * Callbacks that report when a fragment's loading starts and ends.
 */
package liang.lollipop.lpunch.fragment

import androidx.fragment.app.Fragment

interface FragmentLoading {
    fun onFragmentLoadingStart(fragment: Fragment)
    fun onFragmentLoadingEnd(fragment: Fragment)
}
