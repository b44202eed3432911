/*
 * Holds the state of one questionnaire page: its id, order, optional stage, visibility, info text
 * and a list of QuestionState entries. Changes to the info text, or to a question's enabled or
 * visible flags, are reported through the PageStateChanged callback that the owner sets after
 * construction. isFinished and confirm look only at enabled questions. Only the page fields and
 * superState go into a Parcel, so a restored page starts with no questions and no callback.
 */
package com.pelvonia.questionnaireview.pages

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

class PageState : Parcelable {

    val pageId: Int
    var pageOrder: Int
    var pageStage: Int? = null
    private val questions = mutableListOf<QuestionState>()
    var isVisible = false
    var pageInfoText: String? = null
        set(value) {
            field = value
            // The constructor assigns this property before any callback is set, so construction
            // never notifies.
            if(callback != null) callback?.OnPageStateChanged()
        }
    var callback : PageStateChanged? = null
    var superState: Parcelable? = null




    constructor(pageInfoText: String?, pageId: Int, pageOrder: Int, pageStage: Int?, visible: Boolean){
        this.pageId = pageId
        this.pageOrder = pageOrder
        this.pageStage = pageStage
        this.isVisible = visible
        this.pageInfoText = pageInfoText
    }


    /**
     * Returns a new list of only the visible questions, sorted by questionOrder. Hidden questions
     * stay stored and can be shown again.
     */
    fun getQuestions() = questions.filter { it.visible }.sortedBy { it.questionOrder }

    fun addQuestion(question: QuestionState){
        questions.add(question)
    }

    fun removeQuestion(questionId: Int){
        val question = questions.firstOrNull{ it.questionId ==  questionId }
        // Notifies only if the question was enabled or visible, so removing an already removed
        // question fires nothing.
        if(question != null && (question.enabled || question.visible)){
            question.enabled = false
            question.visible = false
            if (callback != null) callback?.OnPageStateChanged()
        }
    }

    fun restoreQuestion(questionId: Int){
        val question = questions.firstOrNull{ it.questionId ==  questionId }
        question?.enabled = true
        question?.visible = true
        // Unlike removal, this notifies even when no question has the id or it was already
        // restored.
        if (callback != null) callback?.OnPageStateChanged()
    }

    fun setQuestionVisibility(questionId: Int, visible: Boolean){
        questions.firstOrNull { it.questionId == questionId }?.let {
            if(it.visible != visible){
                it.visible = visible
                callback?.OnQuestionVisibilityChanged(it.questionId, visible)
            }
        }
    }

    fun findQuestion(questionId: Int) = questions.firstOrNull { it.questionId ==  questionId}

    // A page is finished when every enabled question is either finished or optional;
    // a page without enabled questions counts as not finished.
    fun isFinished(): Boolean{

        var retVal: Boolean = false

        // Example: if enabled question A is finished and B is required but unfinished, the loop
        // returns false at B. With no enabled question the loop never runs and false is returned.
        questions.filter { it.isEnabled() }.forEach {
            val questionHandler = it.questionHandler
            retVal = (questionHandler.isFinished() || !it.isRequired())
            if(! retVal) return false
        }

        return retVal

    }


    fun confirm(){
        questions.filter { it.isEnabled() }.forEach { it.questionHandler.save() }
    }

    override fun describeContents() = 0

    /**
     * Field order must match the reads in the Parcel constructor. pageStage uses writeValue so
     * that null survives, and isVisible is written as 1 or 0.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeParcelable(this.superState, flags)
        dest?.writeString(this.pageInfoText)
        dest?.writeInt(this.pageId)
        dest?.writeInt(this.pageOrder)
        dest?.writeValue(this.pageStage)
        dest?.writeInt((if (isVisible) 1 else 0))
    }

    constructor(source: Parcel) : this(
        source.readParcelable<Parcelable>(PageState::class.java.classLoader),
        source.readString(),
        source.readInt(),
        source.readInt(),
        source.readValue(Int::class.javaObjectType.classLoader) as Int?,
        1 == source.readInt()
    )

    private constructor(superState: Parcelable?, pageInfoText: String?, pageId: Int, pageOrder: Int, pageStage: Int?, visible: Boolean) :
            this(pageInfoText, pageId, pageOrder, pageStage, visible) {
        this.superState = superState
    }

    interface PageStateChanged{
        fun OnPageStateChanged()
        fun OnQuestionVisibilityChanged(questionId: Int, visible: Boolean)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static Java field, which Android's Parcelable lookup
         * requires.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PageState> = object : Parcelable.Creator<PageState> {
            override fun createFromParcel(source: Parcel): PageState = PageState(source)
            override fun newArray(size: Int): Array<PageState?> = arrayOfNulls(size)
        }
    }

}
