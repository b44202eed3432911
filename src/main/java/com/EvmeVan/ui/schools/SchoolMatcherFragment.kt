package com.EvmeVan.ui.schools

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ViewFlipper

import com.EvmeVan.R

class SchoolMatcherFragment : Fragment() {
    // Fragments
    val startFragment: Fragment by lazy { SchoolMatcherStartFragment() }
    val resultFragment: Fragment by lazy { SchoolMatcherResultFragment() }

    /**
     * Every assignment re-syncs the flipper. Before the view exists, only the flag is stored.
     */
    var schoolMatcherFinished: Boolean = false
        set(value) {
            field = value
            updateFragments()
        }

    companion object {
        /**
         * Use this factory method to create a new instance of this class.
         *
         * @return A new instance of fragment SchoolMatcherFragment
         */
        @JvmStatic
        fun newInstance(schoolMatcherFinished: Boolean = false) =
                SchoolMatcherFragment().apply {
                    this.schoolMatcherFinished = schoolMatcherFinished
                }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater?.inflate(R.layout.fragment_matcher, container, false)
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        // The redo item appears only after matching has finished and while this fragment is
        // visible.
        menu?.findItem(R.id.school_matcher_menu_redo)?.isVisible = schoolMatcherFinished && isVisible
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every view creation, so each new layout gets its containers filled again with
        // the same lazily created instances. commitAllowingStateLoss avoids an exception if the
        // state has already been saved.
        fragmentManager!!.beginTransaction().replace(R.id.matcherStart, startFragment).replace(R.id.matcherResult, resultFragment).commitAllowingStateLoss()
        updateFragments()
        // Once the result page is added (the commit runs first), it learns whether the tab shows.
        view?.post { setUserVisibleHint(userVisibleHint) }
    }

    /**
     * The result page is added beside the pager, which tells only this fragment when the matcher
     * tab shows, so the hint is handed on.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (resultFragment.isAdded) resultFragment.userVisibleHint = isVisibleToUser
    }

    private fun updateFragments() {
        // The view does not exist yet when the flag is set from newInstance; onViewCreated applies it later
        view?.findViewById<ViewFlipper>(R.id.matcherFragmentSwitcher)?.displayedChild = if (schoolMatcherFinished) 1 else 0
    }
}
