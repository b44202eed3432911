/*
 * Builds an HTML page for one question from asset templates, shows it in a JavaScript-enabled web
 * view, and passes taps on the page back to the app. createQuestionHtml reads cached templates and
 * fills their <<...>> placeholders in a fixed order: colors, intro, instruction, body, choices,
 * open answer, review, passage, MathJax and image click handlers. choiceIdList links the two
 * sides: the page refers to choices by position, QuestionInterface turns a position into a choice
 * id for IQuestionsJsInterface, and markAnswer, setDisabled and eliminateAnswer turn an id back
 * into a position. load must run first, and runJsFunction then calls page scripts through
 * javascript: URLs.
 */
package com.EvmeVan.ui.practice;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Choice;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionMeta;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.ui.view.LtgWebView;
import com.EvmeVan.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuestionView {
    /**
     * Template text read from assets and kept in static fields, so every instance shares one copy
     * once loadTemplates has run.
     */
    private static String questionTemplate = null;
    private static String questionAnswerTemplate = null;
    private static String questionPassageTemplate = null;
    private static String mathjaxTemplate = null;

    // base question data populated on construction
    protected Question question;
    /**
     * Null when the view is built with the one-argument constructor.
     */
    protected Attempt attempt;

    private LtgWebView questionWebView;
    /**
     * Has three states: null before load or after clear, false while the page loads, and true once
     * onPageFinished has fired.
     */
    private Boolean isLoaded;
    private IQuestionsJsInterface questionJsInterface;

    /**
     * Counts the non-svg images that addImagesClickListeners gives click handlers. Each count is
     * the number passed to openImageDialog, starting at 1.
     */
    int imageIndex = 0;

    /**
     * Filled while the HTML is built, by addQuestionChoices or, for SelectInPassage, by
     * getSelectInPassageText. Positions follow the order Choice.table.getBy returns.
     */
    private ArrayList<String> choiceIdList = new ArrayList<>(); // the index in this array is used when referencing js controlled choices

    /**
     * When true, addChoiceStatus gives each choice the eliminable class. It only has an effect if
     * set before load builds the HTML.
     */
    private boolean isEliminable = false;

    /**
     * Receives page events after choice positions have been turned into choice ids.
     */
    public interface IQuestionsJsInterface {
        void selectAnswer(String choiceId);
        void eliminateAnswer(String choiceId);
        void reinstateAnswer(String choiceId);
        void startLongPress();
        void endLongPress();
        void showMessage(String message);
        void goToFlashcards();
        void startSwipeAnswer();
        void endSwipeAnswer();
        void mathjaxMessage(String message);
        void openImageDialog(String imageBase64);
    }

    /**
     * Page scripts reach this object under the name Android. Each method that takes a choiceIndex
     * looks the id up in choiceIdList, so an index outside the list throws
     * IndexOutOfBoundsException.
     */
    public class QuestionInterface {
        @JavascriptInterface
        public void selectAnswer(int choiceIndex) {
            String choiceId = choiceIdList.get(choiceIndex);
            questionJsInterface.selectAnswer(choiceId);
        }

        @JavascriptInterface
        public void mathjaxMessage(String message) {
            questionJsInterface.mathjaxMessage(message);
        }

        @JavascriptInterface
        public void eliminateAnswer(int choiceIndex) {
            String choiceId = choiceIdList.get(choiceIndex);
            questionJsInterface.eliminateAnswer(choiceId);
        }

        @JavascriptInterface
        public void reinstateAnswer(int choiceIndex) {
            String choiceId = choiceIdList.get(choiceIndex);
            questionJsInterface.reinstateAnswer(choiceId);
        }

        @JavascriptInterface
        public void startSwipeAnswer() {
        }

        @JavascriptInterface
        public void endSwipeAnswer() {
        }

        @JavascriptInterface
        public void startLongPress() {
            questionJsInterface.startLongPress();
        }

        @JavascriptInterface
        public void endLongPress() {
            questionJsInterface.endLongPress();
        }

        @JavascriptInterface
        public void showMessage(String message) {
            questionJsInterface.showMessage(message);
        }

        @JavascriptInterface
        public void goToFlashcards() {
            questionJsInterface.goToFlashcards();
        }

        @JavascriptInterface
        public void openImageDialog(String imageBase64) {
            questionJsInterface.openImageDialog(imageBase64);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public QuestionView(Question question, Attempt attempt) {
        this.question = question;
        this.attempt = attempt;

        questionWebView = new LtgWebView(LtgApp.getInstance());
        // The width fills the parent and the height follows the page content.
        questionWebView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        questionWebView.getSettings().setJavaScriptEnabled(true);
        // Registering under the name Android is what makes QuestionInterface callable from the
        // page scripts.
        questionWebView.addJavascriptInterface(new QuestionInterface(), "Android");
    }

    public QuestionView(Question question) {
        // Delegates with a null attempt.
        this(question, null);
    }

    public void setEliminable(boolean isEliminable) {
        this.isEliminable = isEliminable;
    }

    public boolean isReady() {
        // The null check means both isReady and isLoading return false before load has been
        // called.
        return isLoaded != null && isLoaded;
    }

    public boolean isLoading() {
        return isLoaded != null && !isLoaded;
    }

    public int getImageCount(){ return imageIndex; }

    /**
     * Runs the callback at once if the page is ready. Otherwise it reposts itself every 100 ms on
     * a Handler tied to the calling thread's looper until isLoaded is true.
     */
    public void isReady(final Util.LtgCallback callback) {
        if (isReady()) callback.done();
        else new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isReady(callback);
            }
        }, 100);
    }

    public LtgWebView getWebView() { return questionWebView; }

    public void load(final Util.LtgCallback callback) {
        // Only the first call after construction or after clear does anything. Later calls, while
        // loading or once loaded, are ignored and their callback never runs.
        if (isLoaded == null) {
            isLoaded = false;

            String questionHtml = createQuestionHtml();

            // The asset base URL lets relative paths in the templates resolve to files under the
            // app's assets.
            questionWebView.loadDataWithBaseURL("file:///android_asset/", questionHtml, "text/html", null, null);
            questionWebView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    isLoaded = true;
                    // Removing the client means later javascript: calls and the about:blank load
                    // in clear do not run the callback again.
                    questionWebView.setWebViewClient(null);
                    callback.done();
                }
            });
        }
    }

    public void clear() {
        if (isLoaded != null) {
            // Blanking the page and resetting the state to null lets a later load rebuild the
            // HTML.
            questionWebView.loadUrl("about:blank");
            isLoaded = null;
        }
    }

    public void setQuestionJsInterface(IQuestionsJsInterface questionJsInterface) {
        this.questionJsInterface = questionJsInterface;
    }

    // Javascript commands

    public void removePrevHighlights() {
        runJsFunction("removePrevHighlights()");
    }

    public void setPadding(int bottomPadding) {
        // For example, 48 runs setPadding(48) in the page.
        runJsFunction("setPadding(" + bottomPadding + ")");
    }

    public void highlight(String keywordUuid, String color) {
        // keywordUuid goes in as a bare script expression while color is wrapped in single quotes,
        // e.g. highlight(k1,'#ff0').
        runJsFunction("highlight(" + keywordUuid + ",'" + color + "')");
    }

    public void markAnswer(String choiceId, boolean isChecked) {
        // indexOf returns -1 for an id not in choiceIdList, and that -1 is passed on to the page.
        Integer choiceIndex = choiceIdList.indexOf(choiceId);
        runJsFunction("markAnswer(" + choiceIndex + "," + isChecked + ")");
    }

    public void setDisabled(String choiceId, boolean isDisabled) {
        Integer choiceIndex = choiceIdList.indexOf(choiceId);
        runJsFunction("setDisabled(" + choiceIndex + "," + isDisabled + ")");
    }

    public void eliminateAnswer(String choiceId) {
        Integer choiceIndex = choiceIdList.indexOf(choiceId);
        runJsFunction("eliminateAnswer(" + choiceIndex + ")");
    }

    // Html helpers

    protected void loadTemplates() {
        // All four templates are reread if any one of them is missing.
        if (questionTemplate == null || questionAnswerTemplate == null || questionPassageTemplate == null || mathjaxTemplate == null) {
            questionTemplate = Util.readFile(LtgApp.getInstance(), "html_templates/question");
            questionAnswerTemplate = Util.readFile(LtgApp.getInstance(), "html_templates/question_answer");
            questionPassageTemplate = Util.readFile(LtgApp.getInstance(), "html_templates/passage");
            mathjaxTemplate = Util.readFile(LtgApp.getInstance(), "html_templates/mathjax_script");
        }
    }

    protected String initQuestionHtml() {
        // substring(3) drops the first three characters and a # is put back, so a string such as
        // #ff2196f3 becomes #2196f3 without its alpha pair.
        String blueColor = "#" + LtgApp.getInstance().getResources().getString(R.color.primary).substring(3);
        String redColor = "#" + LtgApp.getInstance().getResources().getString(R.color.red).substring(3);
        String greenColor = "#" + LtgApp.getInstance().getResources().getString(R.color.green).substring(3);
        String greyBackground = "#" + LtgApp.getInstance().getResources().getString(R.color.very_light_gray).substring(3);
        String greenOpacityColor = "#" + LtgApp.getInstance().getResources().getString(R.color.green_light).substring(3);
        String highlightColor = "#" + LtgApp.getInstance().getResources().getString(R.color.highlight).substring(3);

        // questionTemplate must already be loaded; createQuestionHtml calls loadTemplates first.
        String html = questionTemplate
                .replace("<<blueColor>>", blueColor)
                .replace("<<redColor>>", redColor)
                .replace("<<greenColor>>", greenColor)
                .replace("<<greyBackground>>", greyBackground)
                .replace("<<highlightColor>>", highlightColor)
                .replace("<<greenOpacityColor>>", greenOpacityColor);

        return html;
    }

    protected String addQuestionBody(String questionHtml) {

        Question.QuestionType questionType = Util.getEnumValue(Question.QuestionType.class, question.type.getValue());
        // SelectInPassage gets only the background class. The three Blank types leave
        // <<bodyClass>> untouched here, and every other type gets both background and margin.
        if (questionType == Question.QuestionType.SelectInPassage) {
            questionHtml = questionHtml.replace("<<bodyClass>>", "have-background");
        }
        else if (questionType != Question.QuestionType.Blank1 && questionType != Question.QuestionType.Blank2 &&
                questionType != Question.QuestionType.Blank3) {
            questionHtml = questionHtml.replace("<<bodyClass>>", "have-background have-margin");
        }

        String questionBodyHtml;
        if (questionType != Question.QuestionType.SelectInPassage) {
            questionBodyHtml = question.body.getValue();
        } else {
            // For SelectInPassage the body is the passage itself, with each choice embedded as a
            // clickable element.
            questionBodyHtml = getSelectInPassageText();
        }

        // Removes these style property names, in upper and lower case, from the body markup.
        questionBodyHtml = questionBodyHtml
                .replace("BACKGROUND-COLOR:", "")
                .replace("background-color:", "")
                .replace("line-height:", "");

        if (questionType == Question.QuestionType.Paired) {
            // Splits the body at the two questionbody tags; each part runs from its own tag to the
            // other tag or to the end. With tags at 0 and 120 in a 300-character body, body1 is
            // 0..120 and body2 is 120..300. If the order is reversed, body2 runs from 0 to the
            // start of body1.
            int body1start = questionBodyHtml.indexOf("<questionbody order=\"1\"");
            int body2start = questionBodyHtml.indexOf("<questionbody order=\"2\"");

            int body1end = body2start > body1start ? body2start : questionBodyHtml.length();
            int body2end = body2start > body1start ? questionBodyHtml.length() : body1start;

            String body1 = questionBodyHtml.substring(body1start, body1end);
            String body2 = questionBodyHtml.substring(body2start, body2end);
            // Only Paired fills <<question2class>> and <<question2Body>>. After this, the final
            // replace below finds no <<questionBody>> left.
            questionHtml = questionHtml.replace("<<question2class>>", "show")
                    .replace("<<questionBody>>", body1).replace("<<question2Body>>", body2);
        }
        return questionHtml.replace("<<questionBody>>", questionBodyHtml);
    }

    protected String addQuestionChoices(String questionHtml) {

        String questionAnswers = "", questionAnswers2 = "";
        Question.QuestionType questionType = Util.getEnumValue(Question.QuestionType.class, question.type.getValue());
        // These types get empty answer lists. For SelectInPassage, the choice ids were already
        // added by getSelectInPassageText.
        if (questionType == Question.QuestionType.Blank1 || questionType == Question.QuestionType.Blank2 ||
                questionType == Question.QuestionType.Blank3 || questionType == Question.QuestionType.NumericEntry ||
                questionType == Question.QuestionType.SelectInPassage) {
            // no choice list is built for these question types
        } else {
            List<Choice> choices = Choice.table.getBy(question);
            for (Integer i = 0; i < choices.size(); i++) {
                Choice choice = choices.get(i);
                // Adding ids in loop order keeps each choiceIdList position equal to the
                // <<choiceIndex>> written for that choice.
                choiceIdList.add(choice.getIdValue());

                String answerBodyHtml = choice.body.getStringValue()
                        .replace("BACKGROUND-COLOR:", "")
                        .replace("background-color:", "")
                        .replace("line-height:", "");

                int answerIndex = i;
                if (questionType == Question.QuestionType.Paired) {
                    // re-assign the index for Paired question types
                    answerIndex = i % (choices.size() / 2);
                }
                // 65 is 'A', so answerIndex 0 gives A and 1 gives B. For Paired with 6 choices,
                // size/2 is 3 and i = 4 gives 4 % 3 = 1, so the second half is lettered A, B, C
                // again.
                Character answerCharacter = (char) (65 + answerIndex);

                String choiceClass = "";
                if (questionType == Question.QuestionType.MultipleChoiceSelectOneOrMore) {
                    // use these 'square' corners and margins to make sure the background is square
                    choiceClass = "square_corners";
                }

                String choiceString = questionAnswerTemplate
                        .replace("<<choiceIndex>>", i.toString())
                        .replace("<<choiceCharacter>>", answerCharacter.toString())
                        .replace("<<answerBody>>", answerBodyHtml)
                        .replace("<<choiceClass>>", choiceClass);
                choiceString = addChoiceStatus(choice, choiceString);
                // The first half of the choices goes to questionAnswers and the rest to
                // questionAnswers2. With 5 choices, i 0 and 1 go first and 2 to 4 second.
                // Non-Paired types join the two back together in order.
                if (i < choices.size() / 2) {
                    questionAnswers += choiceString;
                } else {
                    questionAnswers2 += choiceString;
                }
            }
        }

        if (questionType == Question.QuestionType.Paired) {
            return questionHtml.replace("<<questionAnswers>>", questionAnswers).replace("<<question2Answers>>", questionAnswers2);
        } else {
            return questionHtml.replace("<<questionAnswers>>", questionAnswers + questionAnswers2);
        }
    }

    protected String getSelectInPassageText() {

        String passageText = question.passage.get().body.getValue();

        List<Choice> choices = Choice.table.getBy(question);
        for (int i=0; i<choices.size(); i++) {

            choiceIdList.add(choices.get(i).getIdValue());

            String choiceUuid = choices.get(i).uuid.getValue();
            // Each <sip-uuid opening tag gains the id answer-i and an onclick calling
            // selectAnswer(i). A tap therefore reports the choice's position, which
            // QuestionInterface maps back to its id.
            passageText = passageText.replace("<sip-" + choiceUuid, "<sip-" + choiceUuid + " id='answer-" + i + "' onclick='selectAnswer(" + i + ")'");
        }
        return passageText;
    }

    protected String addQuestionIntro(String questionHtml) {
        String questionIntroHtml = question.preface.getValue();
        // A null or empty preface removes the placeholder rather than adding an empty paragraph.
        if (questionIntroHtml == null || questionIntroHtml.isEmpty()) {
            return questionHtml.replace("<<questionIntro>>", "");
        }
        questionIntroHtml = "<p class='question-intro'>" + questionIntroHtml + "</p>";
        return questionHtml.replace("<<questionIntro>>", questionIntroHtml);
    }

    protected String addQuestionInstruction(String questionHtml) {

        Integer instructionValue = QuestionMeta.get(question).instruction.getValue();

        // With no instruction both placeholders are emptied and show-instruction is not added.
        if (instructionValue != null) {

            String instructionTitle = Util.getEnumValue(QuestionMeta.QuestionInstruction.class, instructionValue).getTitle();
            return questionHtml.replace("<<instructionClass>>", "show-instruction").replace("<<instructionText>>", instructionTitle);
        } else {
            return questionHtml.replace("<<instructionClass>>", "").replace("<<instructionText>>", "");
        }
    }

    /**
     * Ignores choice and only marks whether the choice is eliminable; subclasses can override it
     * to add more status.
     */
    protected String addChoiceStatus(Choice choice, String choiceString) {
        return choiceString
                .replace("<<answerStatus>>", isEliminable ? "eliminable" : "");
    }

    protected String addQuestionOpenAnswer(String questionHtml) {
        // Fills the placeholders with defaults: the no-open-answer class and empty answer texts.
        return questionHtml
                .replace("<<openAnswerClass>>", "no-open-answer")
                .replace("<<userAnswer>>", "")
                .replace("<<questionAnswer>>", "");
    }

    protected String addReviewSection(String questionHtml) {
        return questionHtml
                .replace("<<review>>", "");
    }

    protected String addPassageSection(String questionHtml) {

        // A passage section needs a passage reference, a body that is not blank after trimming,
        // and a type other than SelectInPassage, whose passage already forms the body. The type is
        // compared by its ordinal.
        boolean havePassage = question.passage.getValue() != null && !TextUtils.isEmpty(question.passage.get().body.getValue().trim()) &&
                question.type.getValue() != Question.QuestionType.SelectInPassage.ordinal();

        String passageSection = "";
        String passageStatus = "";
        if (havePassage) {

            // When the boolean resource is on and the section uuid differs from the fixed value,
            // only <<passageStatus>> becomes show and no passage markup is inserted. Otherwise the
            // passage template is filled with its title and trimmed body.
            boolean isPassageHideQuestion = LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_passage_hide_question) &&
                    !question.section.get().uuid.getValue().equals("fb17a01e671640bb86c41a6a436f0a");

            if (isPassageHideQuestion) {
                passageStatus = "show";
            } else {
                passageSection = questionPassageTemplate
                        .replace("<<passageTitle>>", LtgApp.getInstance().getResources().getString(R.string.passage))
                        .replace("<<passageBody>>", question.passage.get().body.getValue().trim());
            }
        }
        return questionHtml
                .replace("<<passageStatus>>", passageStatus)
                .replace("<<passage>>", passageSection);
    }

    protected String addMathJaxSection(String questionHtml) {
        // The MathJax script is inserted only when Util.containsMathFormulas finds formulas, and
        // only then does Util.getLatexFromImages process the HTML.
        if (Util.containsMathFormulas(questionHtml)) {
            questionHtml = Util.getLatexFromImages(questionHtml.replace("<<mathjaxScript>>", mathjaxTemplate));
        } else {
            questionHtml = questionHtml.replace("<<mathjaxScript>>", "");
        }
        return questionHtml;
    }

    protected String addImagesClickListeners(String questionHtml) {
        // find all images with regex
        Pattern pattern = Pattern.compile("<img.*?src=[\"'].*[\"'].*?>");
        // The matcher scans the string as it was when created, so attributes inserted below are
        // not scanned again.
        Matcher matcher = pattern.matcher(questionHtml);
        // give each non-svg image an id and a click handler
        while (matcher.find()) {
            String imageStr = matcher.group(0);

            Pattern imagePattern = Pattern.compile("src=[\"'].*[\"']");
            Matcher imagePatternMatcher = imagePattern.matcher(imageStr);

            if (imagePatternMatcher.find()) {
                String srcImage = imagePatternMatcher.group(0);

                // Images whose src contains imageView/svg get no id or handler and do not advance
                // imageIndex.
                if (!srcImage.contains("imageView/svg")) {
                    imageIndex += 1;

                    // Every occurrence of this src text is prefixed with the id imageView-N and an
                    // onclick calling openImageDialog(N); for example, the second non-svg image
                    // gets imageView-2.
                    questionHtml = questionHtml.replace(srcImage, "id='imageView-" + imageIndex + "' onclick='openImageDialog(" + imageIndex + ")' " + srcImage);
                }
            }
        }
        return questionHtml;
    }

    protected String createQuestionHtml() {
        // The order matters. Templates must be loaded before initQuestionHtml reads them, and the
        // body step fills choiceIdList for SelectInPassage before the choices step. MathJax and
        // safeHtml see the complete page, and image handlers are added after safeHtml.
        loadTemplates();
        String questionHtml = initQuestionHtml();
        questionHtml = addQuestionIntro(questionHtml);

        questionHtml = addQuestionInstruction(questionHtml);
        questionHtml = addQuestionBody(questionHtml);
        questionHtml = addQuestionChoices(questionHtml);
        questionHtml = addQuestionOpenAnswer(questionHtml);
        questionHtml = addReviewSection(questionHtml);
        questionHtml = addPassageSection(questionHtml);
        questionHtml = Util.safeHtml(addMathJaxSection(questionHtml));
        return addImagesClickListeners(questionHtml);
    }

    public void runJsFunction(final String scriptSrc) {
        // Posting to the view runs loadUrl on its UI thread, so this method can be called from the
        // JavaScript bridge or any other thread. scriptSrc runs as a javascript: URL in the loaded
        // page.
        questionWebView.post(new Runnable() {
            @Override
            public void run() {
                questionWebView.loadUrl("javascript:" + scriptSrc);
            }
        });
    }
}
