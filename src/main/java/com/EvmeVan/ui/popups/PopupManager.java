/*
 * Shows one popup dialog at a time for a snake element and passes the dialog's outcomes on to the
 * caller's OnCompletedListener. Each outcome also records a visit, and maybe a completion, in the
 * UserPopupActivity table. When an action button is clicked, the listener and popup are parked
 * under the activity and a deep link is started. A later onActivityResume for that same activity
 * reports the completion. setPopupActionDone and updateActions copy the user's share, rate, phone,
 * school and matcher state into UserActionActivity rows.
 */
package com.EvmeVan.ui.popups;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Action;
import com.EvmeVan.db.content.Popup;
import com.EvmeVan.db.content.Quiz;
import com.EvmeVan.db.content.SnakeElement;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserActionActivity;
import com.EvmeVan.db.user.UserPopupActivity;
import com.EvmeVan.db.user.UserSchool;
import com.EvmeVan.user.UserProfileProgress;
import com.EvmeVan.util.Deeplinking;
import com.EvmeVan.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PopupManager {

    /**
     * Created lazily by getInstance, which is synchronized so that two threads cannot each create
     * their own instance.
     */
    private static PopupManager popupManager;
    /**
     * Filled by onActionClicked and emptied by onActivityResume, so each entry holds its activity
     * until that activity resumes again.
     */
    private Map<FragmentActivity, OnCompletedListener> completedListeners = new HashMap<>();
    private Map<FragmentActivity, Popup> popups = new HashMap<>();
    /**
     * The dialog shown last; showPopup dismisses it if it is still visible before replacing it.
     */
    private PopupTemplateDialog popupDialog;

    public interface OnCompletedListener {
        void onCompleted(Popup popup);
        void onSkipped(Popup popup);
        void onClosed(Popup popup);
    }

    private PopupManager() {
    }

    public static synchronized PopupManager getInstance() {
        if(popupManager == null) {
            popupManager = new PopupManager();
        }
        return popupManager;
    }

    public Popup showPopup(@NonNull final FragmentActivity activity, @NonNull final SnakeElement snakeElement,
                             @NonNull final OnCompletedListener listener) {
        final Popup popup = PopupGenerator.getInstance().generate(snakeElement);

        // With no generated popup, no dialog is shown and the caller is told at once that the step
        // is completed, with a null popup.
        if (popup == null) {
            listener.onCompleted(null);
            return null;
        }

        if (popupDialog != null && popupDialog.isVisible()) {
            // hide any other dialog popup
            popupDialog.dismissAllowingStateLoss();
        }

        popupDialog = PopupTemplateDialog.newInstance(popup, new PopupTemplateDialog.PopupDialogListener() {
            @Override
            public void onActionClicked(Action.ActionType actionClicked) {
                // An action click always counts as a completion, but the listener is not called
                // here; onActivityResume calls it once the user returns from the deep link.
                updatePopupVisitCompleteCount(popup, true);
                completedListeners.put(activity, listener);
                popups.put(activity, popup);
                callToAction(activity, actionClicked);
            }

            @Override
            public void onSkipped() {
                // Skipping counts as completed only for TemplateOnly popups, comparing the stored
                // int with the enum ordinal.
                boolean isCompleted = popup.type.getValue() == Popup.PopupType.TemplateOnly.ordinal();
                updatePopupVisitCompleteCount(popup, isCompleted);

                if (isCompleted) {
                    listener.onCompleted(popup);
                } else {
                    listener.onSkipped(popup);
                }

                boolean isQuiz =  snakeElement.getContentElement() != null &&
                        snakeElement.getContentElement().getClass() == Quiz.class;

                // the dialog stays open when the next item is a quiz
                if (!isQuiz && popupDialog != null) {
                    popupDialog.dismissAllowingStateLoss();
                }
            }

            @Override
            public void onClosed() {
                boolean isQuiz =  snakeElement.getContentElement() != null &&
                        snakeElement.getContentElement().getClass() == Quiz.class;
                // Closing counts as completed only for a TemplateOnly popup whose content is not a
                // quiz; in every other case the caller gets onClosed.
                boolean isCompleted =
                        popup.type.getValue() == Popup.PopupType.TemplateOnly.ordinal() && !isQuiz;
                updatePopupVisitCompleteCount(popup, isCompleted);

                if (isCompleted) {
                    listener.onCompleted(popup);
                } else {
                    listener.onClosed(popup);
                }
            }
        });
        popupDialog.show(activity.getSupportFragmentManager(), "popup");

        return popup;

    }

    public void onActivityResume(@NonNull FragmentActivity activity) {
        // Removing the entries means a second resume does not report the same completion again;
        // both maps are filled together, so the popup is the one whose action was clicked.
        OnCompletedListener listener = completedListeners.remove(activity);
        Popup popup = popups.remove(activity);
        if (listener != null) {
            listener.onCompleted(popup);
        }

        // The dialog is dismissed on every resume, even when no action was pending.
        if (popupDialog != null && popupDialog.isVisible()) {
            // hide any other dialog popup
            popupDialog.dismissAllowingStateLoss();
        }
    }

    public void setPopupActionDone(Action.ActionType actionType, boolean isDone) {
        // All actions of this type are fetched, but only one progress row is kept: the first
        // existing row matching any of their URIs is updated, otherwise a new row is linked to the
        // first action.
        List<Action> actions = Action.table.getIds().getBy(Action.properties.type, actionType.ordinal());
        if (actions.size() > 0) {
            List<String> actionUris = new ArrayList<>();
            for (Action currentAction : actions) {
                actionUris.add(currentAction.resource_uri.getValue());
            }
            List<UserActionActivity> activities = UserActionActivity.table.getBy(UserActionActivity.properties.action, actionUris);
            UserActionActivity activity = activities.size() > 0 ? activities.get(0) : new UserActionActivity();
            activity.device_uuid.set(LtgApp.ANDROID_UID);
            activity.client_creation_date.set(Util.getUtcDate());
            activity.is_completed.set(isDone);
            if (activities.size() > 0) {
                UserActionActivity.table.save(activity);
            } else {
                activity.action.setElement(actions.get(0));
                UserActionActivity.table.add(activity);
            }
            // Flushing writes the save or add at once instead of leaving it buffered.
            UserActionActivity.table.flush();
        }
    }

    public void updateActions() {
        // A null share or rate flag is treated as not done.
        Boolean isShared = User.singleton.get().is_share.getValue();
        Boolean isRated = User.singleton.get().is_rate_us.getValue();
        setPopupActionDone(Action.ActionType.Share, isShared == null ? false : isShared);
        setPopupActionDone(Action.ActionType.Rate, isRated == null ? false : isRated);
        setPopupActionDone(Action.ActionType.GetPhoneNumberGeneral,
                User.singleton.get().phone_number.getValue() != null);
        // VisitTopSchool counts as done only from three stored schools upward, since the check is
        // strictly greater than two.
        setPopupActionDone(Action.ActionType.VisitTopSchool, UserSchool.table.getCount() > 2);
        setPopupActionDone(Action.ActionType.VisitSchoolMatcher,
                UserProfileProgress.getInstance().isCompletedSchoolMatcher());
    }

    private void callToAction(FragmentActivity activity, Action.ActionType actionType) {
        // Action types without a case leave the link null, so nothing is started for them.
        String deepLink = null;
        switch (actionType) {
            case GetPhoneNumberGeneral:
                deepLink = "matcher/phone";
                break;
            case VisitSchoolMatcher:
                deepLink = "matcher";
                break;
            case VisitTopSchool:
                deepLink = "university";
                break;
            case Rate:
                deepLink = "rateus?direct=true";
                break;
            case Share:
                deepLink = "shareus?direct=true";
                break;
        }

        if (!TextUtils.isEmpty(deepLink)) {
            Intent intent = Deeplinking.getIntent(activity, deepLink);
            activity.startActivity(intent);
        }
    }

    /**
     * Every call counts one visit, and counts a completion only when isAfterUpdate is true. For
     * example, an existing row at 3 visits and 1 completion becomes 4 and 2 when this is called
     * with true.
     */
    private void updatePopupVisitCompleteCount(Popup popup, boolean isAfterUpdate) {
        List<UserPopupActivity> list = UserPopupActivity.table.getBy(popup);

        int updateCount = isAfterUpdate ? 1 : 0;
        if (list.size() == 0) {
            UserPopupActivity activity = new UserPopupActivity(popup);
            activity.client_creation_date.set(Util.getUtcDate());
            activity.device_uuid.set(LtgApp.ANDROID_UID);
            activity.visited_count.set(1);
            activity.completed_count.set(updateCount);
            UserPopupActivity.table.add(activity);
        } else {
            UserPopupActivity activity = list.get(0);
            activity.client_creation_date.set(Util.getUtcDate());
            activity.device_uuid.set(LtgApp.ANDROID_UID);
            activity.visited_count.set(activity.visited_count.getValue() + 1);
            activity.completed_count.set(activity.completed_count.getValue() + updateCount);
            UserPopupActivity.table.save(activity);
        }
        UserPopupActivity.table.flush();
    }
}
