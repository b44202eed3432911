/*
 * Turns PageLayout children, whether declared in the layout or passed in, into a paged
 * questionnaire: it registers each page and its questions, then detaches them and serves only the
 * visible pages, sorted by pageOrder, through an inner PagerAdapter. One of the inflate overloads
 * must run first, because it sets the lateinit callback that later page and question operations
 * use. Visibility changes go through addPage(id) and removePage(id), which refresh the adapter
 * snapshot and report the new page state to the callback. The optional typed array decides both
 * page order and stage.
 */
package com.pelvonia.questionnaireview.pages

import android.content.Context
import android.content.res.TypedArray
import android.support.v4.view.PagerAdapter
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import com.pelvonia.questionnaireview.view.LtgViewPager

class Questionnaire : LtgViewPager
{
    // Every registered page, hidden ones included; getPages derives the visible, ordered list from
    // it.
    private val pages = mutableListOf<PageLayout>()
    // Set by inflate; any use before that, such as in addQuestion or instantiateItem, throws
    // UninitializedPropertyAccessException.
    private lateinit var callback:StateChanges

    constructor(context: Context?) : super(context)
    {
        init()
    }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    {
        init()
    }

    private fun init()
    {
        pagingEnabled = false
        adapter = QuestionnaireAdapter()
    }

    fun inflate(callback:StateChanges, pages:List<PageLayout>)
    {
        // Each page gets onFinishInflate and becomes a child first, so the child scan in
        // inflate(callback, null) finds and registers it.
        pages.forEach {
            it.onFinishInflate()
            addView(it)
        }

        inflate(callback)
    }

    fun inflate(callback:StateChanges)
    {
        inflate(callback, null)
    }

    fun inflate(callback:StateChanges, typedArray: TypedArray?)
    {
        this.callback = callback // save callback

        // Both maps are keyed by resource id: pagesOrder holds the array index and pagesStages
        // holds the stage counter.
        val pagesOrder = LinkedHashMap<Int, Int>()
        val pagesStages = LinkedHashMap<Int, Int>()

        // set page order
        var stage = 0
        typedArray?.also {
            for (i in 0 until typedArray.length()) {
                typedArray.getResourceId(i, 0).also {

                    // A zero id, meaning the entry is not a resource reference, separates stages
                    // but still uses up an index; for example, [A, B, 0, C] gives orders A=0, B=1,
                    // C=3 and stages A=0, B=0, C=1.
                    if (it != 0) {
                        pagesOrder[it] = i
                        pagesStages[it] = stage
                    } else {
                        stage++
                    }
                }
            }
        }

        // Removal waits until after the loop, because removing during the indexed scan would shift
        // children and skip some.
        val pagesToBeRemoved = mutableListOf<View>()

        // fill views and remove from questionnaire layout
        for (i in 0 until childCount)
        {
            val view = getChildAt(i)

            if (view is PageLayout)
            {
                // if page not listed in order array, ignore it
                if (typedArray != null && pagesOrder[view.pageState.pageId] == null) {
                    continue
                }

                // Registration happens before the typed-array order is applied, so a negative
                // pageOrder first becomes the list size and is then overwritten if the page is
                // listed.
                addPage(view)

                val page = view.pageState

                // fill data
                page.pageOrder = pagesOrder[page.pageId] ?: page.pageOrder
                // Without a typed array, order and stage keep their existing values.
                page.pageStage = pagesStages[page.pageId] ?: page.pageStage

                view.initialQuestionList.forEach {
                    val question = it.questionState

                    addQuestion(page, question)

                    // fill question data
                    it.questionState.questionHandler.fillData(it)
                }

                // remove page from layout
                pagesToBeRemoved.add(view)
                // Fires once per registered page, before the adapter has been refreshed.
                callback.OnPageStateChange(page)
            }
        }

        // remove pages from questionnaire layout
        pagesToBeRemoved.forEach {
            removeView(it)
        }

        // update adapter data
        (adapter as QuestionnaireAdapter).updateArray()
    }

    // Builds a new filtered, sorted list on each call; adapter positions index into this list.
    fun getPages() : List<PageLayout> = pages.filter { it.pageState.isVisible }.sortedBy { it.pageState.pageOrder }
    fun addPage(page:PageLayout)
    {
        // A negative order counts as unset, so the page goes after those already registered.
        if (page.pageState.pageOrder < 0) {
            page.pageState.pageOrder = pages.size
        }

        pages.add(page)
    }

    // Only reveals a page that is already registered; unknown ids are ignored.
    fun addPage(id:Int)
    {
        val page =  pages.firstOrNull { it.pageState.pageId == id }

        page?.also {
            it.pageState.isVisible = true

            (adapter as QuestionnaireAdapter).updateArray()
            callback.OnPageStateChange(it.pageState)
        }
    }

    fun removePage(id:Int)
    {
        val page =  getPages().firstOrNull { it.pageState.pageId == id }

        page?.also {
            // The position comes from the visible list, which matches the adapter snapshot when
            // updateArray has run since the last change; a null object makes destroyItem fall back
            // to that position.
            adapter.destroyItem(this, getPages().indexOf(page), null)
            it.pageState.isVisible = false

            (adapter as QuestionnaireAdapter).updateArray()
            callback.OnPageStateChange(it.pageState)
        }
    }

    fun getPage(id:Int) = pages.firstOrNull { it.pageState.pageId == id }

    fun findPage(id:Int) = pages.firstOrNull { it.pageState.pageId == id }?.pageState
    // Matches on pageOrder, not on position in the visible list, so a hidden page can be returned.
    fun findPageByIndex(index:Int) = pages.firstOrNull { it.pageState.pageOrder == index }?.pageState
    private fun findQuestion(page:PageState, questionId:Int) = page.getQuestions().firstOrNull { it.questionId == questionId }

    // Returns the registration-order index of the first unfinished page, or 0 when every page is
    // finished or there are none.
    fun getLastAnsweredPage():Int
    {
        pages.forEachIndexed {i,it->
            if (!it.pageState.isFinished()) {
                return i
            }
        }

        return 0
    }

    fun findQuestion(questionId:Int) = pages.map{it.pageState}
                                            .filter{
                                                it.findQuestion(questionId) != null
                                            }
                                            .firstOrNull()
                                            ?.findQuestion(questionId)

    // Throws NoSuchElementException when no visible page contains the question.
    fun findPageWithQuestionId(questionId:Int) = pages.map{it.pageState}
                                                      .filter {
                                                          it.findQuestion(questionId) != null && it.isVisible
                                                      }
                                                      .first()
    fun getPagesByStage(stage:Int) : List<PageLayout>? = getPages()
                                                        .filter { it.pageState.pageStage == stage }
                                                        .sortedBy { it.pageState.pageOrder }


    // Returns -1 only when the page has no stage; a page missing from its stage's visible pages
    // gives 0.
    fun getPageIndexInStage(page:PageState) : Int
    {
        val stage = page.pageStage ?: return -1

        return (getPagesByStage(stage)?.indexOfFirst { it.pageState == page } ?: -1).run {
            if (this == -1) {
                0
            } else {
                this
            }
        }
    }

    fun addQuestion(page:PageState, question:QuestionState)
    {
        page.addQuestion(question)

        // Each question receives its handler from the callback and is initialised right away;
        // inflate then calls fillData on it.
        question.questionHandler = callback.OnQuestionHandlerNeeded(question.questionId)
        question.questionHandler.initData()
    }

    inner class QuestionnaireAdapter : PagerAdapter()
    {
        /**
         * Snapshot that getCount and the positions read; it must be refreshed through updateArray
         * after any change to visibility or order.
         */
        var filteredPages = getPages()

        fun updateArray()
        {
            filteredPages = getPages()
            notifyDataSetChanged()
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any
        {
            // The page is added to the Questionnaire itself, and its state is reported each time
            // it is instantiated.
            addView(filteredPages[position])
            callback.OnPageStateChange(filteredPages[position].pageState)
            return filteredPages[position]
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any?)
        {
            removeView(obj as? View ?: filteredPages[position])
        }

        override fun isViewFromObject(view: View?, obj: Any?): Boolean
        {
            return view == obj
        }

        override fun getCount(): Int = filteredPages.size
        /**
         * Returning POSITION_NONE for a page that is no longer in the snapshot lets
         * notifyDataSetChanged drop its view.
         */
        override fun getItemPosition(obj: Any?): Int
        {
            var index = filteredPages.indexOfFirst { it == obj }

            if (index >= 0) {
                // exists
            } else {
                // does not exist
                index = POSITION_NONE
            }

            return index
        }
    }

    // Supplied by the host; OnQuestionHandlerNeeded must return a handler for every question id.
    interface StateChanges
    {
        fun OnPageStateChange(page:PageState)
        fun OnQuestionHandlerNeeded(questionId: Int) : QuestionHandler
    }
}
