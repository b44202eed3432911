/*
 * Picks the popup to show for a snake element, or null. Only elements flagged as popups and having
 * content are considered. A coffee break that already has a recorded popup gets that popup back.
 * Otherwise candidates come from priority-queue entries for all element types plus the content's
 * own type. Popups that were already completed and are not recurring are dropped. The rest are
 * ordered by the user's past activity and then by priority, and the first one isRelevance accepts
 * is returned.
 */
package com.EvmeVan.ui.popups;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.content.Action;
import com.EvmeVan.db.content.ActionBox;
import com.EvmeVan.db.content.CoffeeBreak;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.Popup;
import com.EvmeVan.db.content.PopupPriorityQueue;
import com.EvmeVan.db.content.Quiz;
import com.EvmeVan.db.content.SnakeElement;
import com.EvmeVan.db.user.UserActionActivity;
import com.EvmeVan.db.user.UserCoffeeBreakActivity;
import com.EvmeVan.db.user.UserPopupActivity;
import com.EvmeVan.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PopupGenerator {
    private static PopupGenerator popupGenerator;

    private PopupGenerator() {
    }

    /**
     * Lazy single instance; synchronized so two threads cannot each build one.
     */
    public static synchronized PopupGenerator getInstance() {
        if (popupGenerator == null)
            popupGenerator = new PopupGenerator();

        return popupGenerator;
    }

    public Popup generate(SnakeElement snakeElement) {
        // A null flag counts as false, so only an explicit true goes on.
        if (snakeElement.is_popup.getValue() == null || !snakeElement.is_popup.getValue()) {
            return null;
        }
        DbElement contentElement = snakeElement.getContentElement();
        if (contentElement == null) {
            return null;
        }
        // A paired popup wins over the queue; if it is null, the search falls through to the queue
        // lookup.
        Popup popup = getPairedPopup(contentElement);
        if (popup != null) {
            return popup;
        }
        List<Popup> popups = getSuitablePopups(contentElement);

        // The first relevant popup in sorted order is chosen; null if none qualifies.
        for (Popup p : popups) {
            if (isRelevance(p)) {
                return p;
            }
        }
        return null;
    }

    /**
     * A template-only popup is always relevant; otherwise the loop returns true on the first
     * sticky action that recurs or that the user has not completed, and false if there is no box
     * or no such action.
     */
    private boolean isRelevance(Popup popup) {
        if (popup.type.getValue() == Popup.PopupType.TemplateOnly.ordinal())
            return true;

        ActionBox stickyActionBox = popup.action_box.get();
        if (stickyActionBox != null) {
            List<Action> stickyActions = stickyActionBox.sticky_actions.getAll();
            for (Action a : stickyActions) {
                if (a.is_recurring.getValue()) {
                    return true;
                }

                // All actions sharing this action type are gathered by URI, so completion of any
                // of them counts; only the first matching user record is checked, and a missing or
                // null completion flag counts as not done.
                List<Action> actions = Action.table.getIds().getBy(Action.properties.type, a.type.getValue());
                List<String> actionsId = new ArrayList<>();
                for (Action action : actions) {
                    actionsId.add(action.resource_uri.getValue());
                }
                List<UserActionActivity> userActionActivities = UserActionActivity.table.getBy(UserActionActivity.properties.action, actionsId);

                if (userActionActivities.size() == 0 || userActionActivities.get(0).is_completed.getValue() == null || !userActionActivities.get(0).is_completed.getValue())
                    return true;
            }
        }
        return false;
    }

    private List<Popup> getSuitablePopups(DbElement contentElement) {
        // The All type is always included; the exact class comparison means a subclass of Quiz,
        // CoffeeBreak or Lesson adds no type of its own.
        List<Integer> applies = new ArrayList<>();
        applies.add(PopupPriorityQueue.SnakeElementType.All.ordinal());
        if (contentElement.getClass() == Quiz.class) {
            applies.add(PopupPriorityQueue.SnakeElementType.Quiz.ordinal());
        } else if (contentElement.getClass() == CoffeeBreak.class) {
            applies.add(PopupPriorityQueue.SnakeElementType.CoffeeBreaks.ordinal());
        } else if (contentElement.getClass() == Lesson.class)
            applies.add(PopupPriorityQueue.SnakeElementType.Lesson.ordinal());

        List<PopupPriorityQueue> popupPriorityQueues = PopupPriorityQueue.table.getBy(PopupPriorityQueue.properties.applies_to, applies);
        // Entries are keyed by popup id, so if two queue entries point to one popup, the later
        // entry's priority is the one used.
        final Map<String, PopupPriorityQueue> popupPriorityQueuesMap = new HashMap<>();
        for (PopupPriorityQueue pq : popupPriorityQueues) {
            popupPriorityQueuesMap.put(pq.popup.getStringValue(), pq);
        }
        Set<String> ids = popupPriorityQueuesMap.keySet();
        List<UserPopupActivity> userPopupActivities = UserPopupActivity.table.getBy(UserPopupActivity.properties.popup, ids);
        final Map<String, UserPopupActivity> userPopupActivitiesMap = new HashMap<>();
        for (UserPopupActivity pa : userPopupActivities) {
            userPopupActivitiesMap.put(pa.popup.getStringValue(), pa);
        }
        List<Popup> list = Popup.table.getByIds(ids);

        // A popup stays if the user has no record of it, has completed it zero times, or it is
        // recurring.
        ArrayList<Popup> popups = (ArrayList<Popup>) Util.filter(list, new Util.Predicate<Popup>() {
                    @Override
                    public boolean apply(Popup p) {
                        UserPopupActivity activity = userPopupActivitiesMap.get(p.getIdValue());
                        return activity == null || activity.completed_count.getValue() == 0 || p.is_recurring.getValue();
                    }
                }
        );

        // Popups the user never met sort first (0 minus 1 is -1); then fewer visits, then fewer
        // completions, then lower priority value. E.g. visits 3/3, completions 1/0 puts the 0
        // first; a full tie with priorities 1 and 5 puts 1 first.
        Collections.sort(popups, new Comparator<Popup>() {
            @Override
            public int compare(Popup p1, Popup p2) {
                UserPopupActivity pp1 = userPopupActivitiesMap.get(p1.getIdValue());
                UserPopupActivity pp2 = userPopupActivitiesMap.get(p2.getIdValue());
                int res = (pp1 == null ? 0 : 1) - (pp2 == null ? 0 : 1);
                if (res == 0 && pp1 != null && pp2 != null) {
                    res = pp1.visited_count.getValue() - pp2.visited_count.getValue();
                    if (res == 0) {
                        res = pp1.completed_count.getValue() - pp2.completed_count.getValue();
                    }
                }
                if (res == 0) {
                    PopupPriorityQueue t1 = popupPriorityQueuesMap.get(p1.getIdValue());
                    PopupPriorityQueue t2 = popupPriorityQueuesMap.get(p2.getIdValue());
                    res = t1.priority.getValue() - t2.priority.getValue();
                }
                return res;
            }
        });
        return popups;
    }

    /**
     * Only CoffeeBreak content can have a paired popup, taken from the first user activity record
     * found for it.
     */
    private Popup getPairedPopup(DbElement contentElement) {
        if (contentElement.getClass() == CoffeeBreak.class) {
            List<UserCoffeeBreakActivity> userCoffeeBreakActivities = UserCoffeeBreakActivity.table.getBy(contentElement);
            if (userCoffeeBreakActivities.size() > 0)
                return userCoffeeBreakActivities.get(0).popup.get();
        }
        return null;
    }
}
