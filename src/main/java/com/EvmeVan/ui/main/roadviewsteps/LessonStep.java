/*
 * Represents a lesson on the road map. Visited and completed come from the user's lesson activity
 * rows, while open comes from the shared UserProgress instance. onCreateView sets the lesson title
 * and chooses an icon from the lesson type. For sections, the icon is found by turning the section
 * title into a drawable resource name through reflection.
 */
package com.EvmeVan.ui.main.roadviewsteps;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.user.UserLessonActivity;
import com.EvmeVan.user.UserProgress;
import com.EvmeVan.util.Util;

import java.lang.reflect.Field;
import java.util.Locale;

public class LessonStep extends SnakeElementStep {
    private Lesson lesson;

    public LessonStep(Lesson lesson) {
        this.lesson = lesson;
    }

    public Lesson getLesson() {
        return lesson;
    }

    @Override
    public boolean isVisited() {
        // True when any activity row for this lesson has is_visited set to TRUE.
        return !UserLessonActivity.table.getIds().getBy(
                lesson, UserLessonActivity.properties.is_visited, Boolean.TRUE).isEmpty();
    }

    @Override
    public boolean isCompleted() {
        return !UserLessonActivity.table.getIds()
                .getBy(lesson, UserLessonActivity.properties.is_completed, Boolean.TRUE)
                .isEmpty();
    }

    @Override
    public boolean isOpened() {
        // Unlike completion, the open state is not stored per lesson row but decided by the
        // UserProgress singleton.
        return UserProgress.getInstance().isOpen(lesson);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View convertView = super.onCreateView(inflater, container);

        titleView.setText(lesson.title.getValue());
        Lesson.LessonType lessonType = Util.getEnumValue(Lesson.LessonType.class, lesson.type.getValue());

        if (lessonType == Lesson.LessonType.SECTION) {
            try {
                // section icons are drawables named after the section title
                Class<R.drawable> drawableResources = R.drawable.class;
                // A title such as "Reading, Writing & Math" loses its commas, then each run of
                // spaces, hyphens or ampersands becomes "_". After lowercasing it is
                // "reading_writing_math", which must exactly match a drawable field name.
                String fieldName = lesson.section.get().title.getValue();
                fieldName = fieldName.replaceAll(",", "");
                fieldName = fieldName.replaceAll("[- &]+", "_");
                fieldName = fieldName.toLowerCase(Locale.US);
                // getField throws NoSuchFieldException when no drawable has that name. The catch
                // below then only logs, and the icon stays unchanged.
                Field field = drawableResources.getField(fieldName);
                // The drawable fields are static, so the argument passed to getInt is ignored.
                int resourceId = field.getInt(field);
                iconView.setImageResource(resourceId);
            } catch (Exception e) {
                // Any exception from the lookup lands here, so a bad section title never breaks
                // view creation.
                Log.e("Ready4", "cant find the section icon:" + e.getMessage());
            }
        } else if (lessonType == Lesson.LessonType.STRATEGY) {
            iconView.setImageResource(R.drawable.ic_strategy);
        } else if (lessonType == Lesson.LessonType.ESSAY) {
            iconView.setImageResource(R.drawable.ic_essay);
        }

        // TIP uses the strategy icon too. Other types leave the icon as it is.
        if(lessonType == Lesson.LessonType.TIP) {
            iconView.setImageResource(R.drawable.ic_strategy);
        }


        return convertView;
    }
}
