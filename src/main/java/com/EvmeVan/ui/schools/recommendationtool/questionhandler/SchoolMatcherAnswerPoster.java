/*
 * Base answer poster for School Matcher questions: it forwards each answer update to the activity
 * by question id, can record points on a background thread, and leaves analytics reporting and
 * auto-advance to subclasses.
 */
package com.EvmeVan.ui.schools.recommendationtool.questionhandler;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.User;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.ui.schools.recommendationtool.SchoolMatcherActivity;
import com.pelvonia.questionnaireview.pages.AnswerPoster;
import com.pelvonia.questionnaireview.questions.AbsQuestionView;

public abstract class SchoolMatcherAnswerPoster implements AnswerPoster {

    private PointsEvent.PointsEvents pointsEvents;
    public SchoolMatcherActivity activity;
    /**
     * Event string resource that subclasses translate to English to use as the analytics key.
     */
    protected int stringRes;

    public SchoolMatcherAnswerPoster(SchoolMatcherActivity activity, PointsEvent.PointsEvents
            pointsEvents, int stringRes) {
        this.activity = activity;
        this.pointsEvents = pointsEvents;
        this.stringRes = stringRes;
    }

    public void addPoints() {
        // Runs off the calling thread; nothing is recorded when the points flag resource is false
        // or when pointsEvents is null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_points)) {
                    if (pointsEvents != null) {
                        PointsSystem.getInstance()
                                .addPointsEvent(pointsEvents, User.singleton.get()
                                        .uuid.getValue());
                    }
                }
            }
        }).start();
    }

    @Override
    public void onAnswerUpdated(AbsQuestionView.AnswerEvent answerEvent) {
        // Only the question id reaches the activity, not the answer value.
        activity.onAnswerEvent(answerEvent.getQuestionId());
    }

    public abstract void addEvent();

    public abstract boolean autoMoveNext();

}
