/*
 * Holds the settings of one question (title, subtitle, icon, title size, order, visibility,
 * enabled and required flags, name and error message) together with its QuestionHandler, and saves
 * them as a Parcelable. Most setters for displayed values store the value and then call the
 * registered QuestionStateCallback, which the question view implements by redrawing through
 * updateViewParams. For view state saving, the owning view wraps its parent state in superState
 * and returns this object. The private Parcel constructor reads the fields back in exactly the
 * order that writeToParcel writes them.
 */
package com.pelvonia.questionnaireview.pages;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds the state of a question. It is Parcelable so it can be saved and restored together with the view of the question.
 */
public class QuestionState implements Parcelable {
    /**
     * restore and save the answers for the question instance to fill up the UI correctly
     */
    protected QuestionHandler questionHandler;

    /**
     * Title text size in pixels; AbsQuestionView passes it to setTextSize with COMPLEX_UNIT_PX.
     */
    protected float titleSize;

    /**
     * Notified by the setters that change what the view shows; it is set through the constructor
     * or setCallback and is not written to the parcel, so a state read back from a parcel has none
     * until setCallback is called.
     */
    protected QuestionStateCallback callback;

    /**
     * Implemented by the question view so that changes made through the setters redraw it.
     */
    public interface QuestionStateCallback {
        void stateUpdated();
    }

    /**
     * PageLayout reads this to decide which questions are shown; unlike most setters, setVisible
     * stores the value without notifying the callback.
     */
    protected boolean visible;
    /**
     * Drawable resource id of the icon; AbsQuestionView shows the icon only when this is above
     * zero, so the -1 default read from XML hides it.
     */
    protected int iconResId;
    /**
     * The internal name of the question.
     */
    protected String questionName;

    /**
     * The order of the question inside its page.
     */
    protected int questionOrder;
    /**
     * Read from XML with a default of true.
     */
    protected boolean required;
    protected String errorMessage;


    protected boolean enabled;

    /**
     * Taken from the view id when built from XML; an AnswerEvent carries this id so the page can
     * find the matching state.
     */
    protected int questionId;
    protected String title;
    protected String subtitle;
    /**
     * Saved state of the owning view's parent classes, carried inside this object so a single
     * Parcelable holds both.
     */
    private Parcelable superState;


// ------------------------    CONSTRUCTOR  ---------------------------------


    /**
     * Should be enough fields for the basic construction of any QuestionState.
     *
     */
    public QuestionState(QuestionStateCallback callback, int questionId, String title, String subTitle, boolean visible, int questionOrder, boolean enabled, int resId, float
            titleSize,
            boolean required) {
        this.questionId = questionId;
        this.title = title;
        this.subtitle = subTitle;
        this.visible = visible;
        this.enabled = enabled;
        this.required = required;
        this.questionOrder = questionOrder;
        this.iconResId = resId;
        this.titleSize = titleSize;
        this.callback = callback;
    }

    /**
     * Mirror of writeToParcel: each read must stay in the same position as its write, because
     * Parcel values come back by order and not by name, so a new field has to be added at the same
     * place in both methods.
     */
    private QuestionState(Parcel in) {
        // written first by writeToParcel
        superState = in.readParcelable(QuestionState.class.getClassLoader());
        questionId = in.readInt();
        title = in.readString();
        subtitle = in.readString();
        visible = in.readByte() != 0;
        questionOrder = in.readInt();
        // readParcelable looks up the concrete handler class named in the parcel and uses its
        // CREATOR, loading it with the class loader given here.
        questionHandler = in.readParcelable(QuestionHandler.class.getClassLoader());
        enabled = in.readByte() != 0;
        iconResId = in.readInt();
        titleSize = in.readFloat();
        questionName = in.readString();
        required = in.readByte() != 0;
        errorMessage = in.readString();
    }


// ------------------------   GETTERS AND SETTERS    ---------------------------------

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Each notifying setter stores first, so the redraw triggered by the callback already
        // reads the new value.
        callback.stateUpdated();
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
        callback.stateUpdated();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        callback.stateUpdated();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getQuestionOrder() {
        return questionOrder;
    }

    public void setQuestionOrder(int questionOrder) {
        this.questionOrder = questionOrder;
        callback.stateUpdated();
    }

    public QuestionHandler getQuestionHandler() {
        return questionHandler;
    }

    public void setQuestionHandler(QuestionHandler questionHandler) {
        this.questionHandler = questionHandler;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
        callback.stateUpdated();
    }

    public float getTitleSize() {
        return titleSize;
    }

    public void setTitleSize(float titleSize) {
        this.titleSize = titleSize;
        callback.stateUpdated();
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subTitle) {
        this.subtitle = subTitle;
        callback.stateUpdated();
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
        callback.stateUpdated();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

public String getQuestionName() {
    return questionName;
}

    public void setQuestionName(String questionName) {
        this.questionName = questionName;
    }


    /**
     * AbsQuestionView's state constructor calls this, so a state created elsewhere or read from a
     * parcel redraws that view on later changes.
     */
    public void setCallback(QuestionStateCallback callback) {
        this.callback = callback;
    }

// ------------------------   Serializable - createFromParcel   ---------------------------------


    public static final Creator<QuestionState> CREATOR = new Creator<QuestionState>() {
        @Override
        public QuestionState createFromParcel(Parcel in) {
            return new QuestionState(in);
        }

        @Override
        public QuestionState[] newArray(int size) {
            return new QuestionState[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }


    /**
     * Returns the superState content from the super class that is wrapped in here so the data will be correctly saved.
     * @return the wrapped super state
     */
    public Parcelable getSuperState() {
        return superState;
    }

    /**
     * Manually setting the internal super state with the one from the super class methods.
     * @param superState
     */
    public void setSuperState(Parcelable superState) {
        this.superState = superState;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The super state is written first, and the Parcel constructor reads it first.
        dest.writeParcelable(superState, flags);

        dest.writeInt(questionId);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeByte((byte) (visible ? 1 : 0));
        dest.writeInt(questionOrder);
        // A null handler is written as null and is read back as null.
        dest.writeParcelable(questionHandler, flags);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeInt(iconResId);
        dest.writeFloat(titleSize);
        dest.writeString(questionName);
        // Booleans are stored as one byte, 1 or 0, and read back as true for any nonzero byte.
        dest.writeByte(required ? (byte) 1 : 0);
        dest.writeString(errorMessage);

    }
}
