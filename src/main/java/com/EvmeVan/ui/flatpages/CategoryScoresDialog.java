/*
 * Builds a dialog for picking a test's target or final scores. It has one row per category, plus a
 * total row unless the total is configured as the sum of the categories. Tapping a row opens a
 * NumberPicker; the confirmed value is shown in the row and kept in totalScore or categoryScores,
 * and nothing is stored until OK is pressed. OK writes the total to the UserTest and each picked
 * category score to its UserCategoryInfo, stamping each with the date and device id. Cancel drops
 * the picks.
 */
package com.EvmeVan.ui.flatpages;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.user.UserCategoryInfo;
import com.EvmeVan.db.user.UserTest;
import com.EvmeVan.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryScoresDialog
      extends AlertDialog
{
   private Activity activity;
   /**
    * The total picked in this dialog, or the category sum computed on OK. Null means no total is
    * saved.
    */
   private Integer totalScore;
   /**
    * Scores picked in this dialog, keyed by category id. Categories that were never picked are
    * absent and keep their stored score.
    */
   private Map<String, Integer> categoryScores;

   public CategoryScoresDialog(final Activity activity, final UserTest userTest, String title, final boolean isTargetScore)
   {
      super(activity);
      this.activity = activity;
      categoryScores = new HashMap<>();

      LinearLayout scoresContainer = new LinearLayout(activity);
      scoresContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      scoresContainer.setOrientation(LinearLayout.VERTICAL);

      // Paddings of 10 (vertical) and 25 (horizontal) are converted to pixels by
      // Util.convertToPixels.
      int verticalPadding = Util.convertToPixels(10f);
      int horizontalPadding = Util.convertToPixels(25f);
      scoresContainer.setPaddingRelative(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

      // When the total is the sum of the categories, no total row is built and the total is worked
      // out on OK instead.
      if (!LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_is_total_score_sum))
      {
         //create total score section
         addScoreSection(scoresContainer, userTest, isTargetScore);
      }

      //create a score section for each category
      List<UserCategoryInfo> userCategoryInfoList = userTest.userCategoryInfoList.getAll();
      for (final UserCategoryInfo userCategoryInfo : userCategoryInfoList)
         addScoreSection(scoresContainer, userCategoryInfo, isTargetScore);

      setView(scoresContainer);
      // The chosen string resource is formatted with the title argument.
      setTitle(activity.getString(isTargetScore ? R.string.test_target_scores : R.string.test_final_scores, title));
      setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), new OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            // Where the total is the sum of the categories (its row hidden), a pick sets it to
            // that sum once every category has a score.
            if (LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_is_total_score_sum) && !categoryScores.isEmpty())
            {
               // Each category adds its picked value, or else its stored score. For example, a
               // pick of A = 5 plus a stored B of 3 gives 8. Once any category score is null, the
               // total stays null for the rest of the loop and is not saved.
               totalScore = 0;
               for (UserCategoryInfo userCategoryInfo : userTest.userCategoryInfoList.getAll())
               {
                  Integer categoryScore = categoryScores.containsKey(userCategoryInfo.category.getId()) ? categoryScores.get(userCategoryInfo.category.getId())
                        : isTargetScore ? userCategoryInfo.target_score.getValue() : userCategoryInfo.score.getValue();
                  totalScore = totalScore == null || categoryScore == null ? null : totalScore + categoryScore;
               }
            }
            // This is true after a total pick, or after a computed sum with no null category.
            // Otherwise the UserTest is left untouched.
            if (totalScore != null)
            {
               if (isTargetScore)
                  userTest.targetScore.set(totalScore);
               else
                  userTest.testScore.set(totalScore);
               userTest.clientCreationDate.set(Util.getUtcDate());
               userTest.deviceUuid.set(LtgApp.ANDROID_UID);

               UserTest.table.add(userTest);
            }

            // Only categories picked in this dialog are written back; all others keep their stored
            // values.
            List<UserCategoryInfo> userCategoryInfoList = userTest.userCategoryInfoList.getAll();
            for (UserCategoryInfo userCategoryInfo : userCategoryInfoList)
            {
               Integer categoryScore = categoryScores.get(userCategoryInfo.category.getId());
               if (categoryScore != null)
               {
                  if (isTargetScore)
                     userCategoryInfo.target_score.set(categoryScore);
                  else
                     userCategoryInfo.score.set(categoryScore);
                  userCategoryInfo.client_creation_date.set(Util.getUtcDate());
                  userCategoryInfo.device_uuid.set(LtgApp.ANDROID_UID);
                  UserCategoryInfo.table.save(userCategoryInfo);
               }
            }
         }
      });

      // A null listener makes Cancel just dismiss the dialog, so the picks are discarded.
      setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), (OnClickListener) null);
   }

   /**
    * scoreElement must be exactly a UserTest (the total row) or a UserCategoryInfo (a category
    * row). Because the test compares exact classes, anything else goes to the UserCategoryInfo
    * cast. The row shows its current stored score, its icon is hidden, and it is appended to the
    * container.
    */
   public void addScoreSection(LinearLayout container, final DbElement scoreElement, final boolean isTargetScore)
   {
      View scoreSection = getLayoutInflater().inflate(R.layout.score_section_layout, container, false);
      ImageView icon = (ImageView) scoreSection.findViewById(R.id.icon);
      final TextView hint = (TextView) scoreSection.findViewById(R.id.hint);
      final TextView value = (TextView) scoreSection.findViewById(R.id.value);

      final boolean isTotalScore = scoreElement.getClass() == UserTest.class;
      final Integer score;

      if (isTotalScore)
      {
         hint.setText(R.string.total_score);
         value.setHint(R.string.total_score);
         UserTest userTest = (UserTest) scoreElement;
         score = isTargetScore ? userTest.targetScore.getValue() : userTest.testScore.getValue();
         attachPickerDialog(scoreSection, value, hint, isTargetScore, true, new OnScoreConfirmListener()
         {
            @Override
            public void onScoreConfirm(int score)
            {
               // Only kept here; it is written to the test when OK is pressed.
               totalScore = score;
            }
         });
      }
      else
      {
         //set category score hint
         final UserCategoryInfo userCategoryInfo = (UserCategoryInfo) scoreElement;
         String categoryTitle = userCategoryInfo.category.get().title.getValue();
         String categoryScore = activity.getString(R.string.category_score, categoryTitle);
         hint.setText(categoryScore);
         value.setHint(categoryScore);

         score = isTargetScore ? userCategoryInfo.target_score.getValue() : userCategoryInfo.score.getValue();
         attachPickerDialog(scoreSection, value, hint, isTargetScore, false, new OnScoreConfirmListener()
         {
            @Override
            public void onScoreConfirm(int score)
            {
               // Keyed by category id, so a second pick for the same category replaces the first.
               categoryScores.put(userCategoryInfo.category.getId(), score);
            }
         });
      }

      //set score value
      setValue(value, hint, score);

      icon.setVisibility(View.GONE);
      container.addView(scoreSection);
   }

   private void attachPickerDialog(View scoreSection,
                                   final TextView valueView,
                                   final TextView hintView,
                                   final boolean isTargetScore,
                                   final boolean isTotalScore,
                                   final OnScoreConfirmListener onScoreConfirmListener)
   {
      scoreSection.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // Total rows and category rows use separate min, max, step and default resources. The
            // default also depends on whether target or final scores are being edited.
            int minScore, maxScore, offsetScore;

            minScore = activity.getResources().getInteger(isTotalScore ? R.integer.section_min_score : R.integer.category_min_score);
            maxScore = activity.getResources().getInteger(isTotalScore ? R.integer.section_max_score : R.integer.category_max_score);
            offsetScore = activity.getResources().getInteger(isTotalScore ? R.integer.score_offset : R.integer.category_score_offset);
            int defaultScore = activity.getResources().getInteger(isTotalScore ?
                                                                  (isTargetScore ? R.integer.section_default_desired_score : R.integer.section_default_score) :
                                                                  (isTargetScore ? R.integer.category_default_desired_score : R.integer.category_default_score));

            // A value already shown in the row overrides the resource default, so reopening the
            // picker starts at the last pick.
            if (!TextUtils.isEmpty(valueView.getText()))
               defaultScore = Integer.parseInt(valueView.getText().toString());

            final NumberPicker numberPicker = new NumberPicker(activity);
            numberPicker.setMinValue(0);
            // The picker works on indices 0 to n, where index i stands for minScore + offsetScore
            // * i. For example, min 200, max 800 and step 10 give indices 0 to 60, and index 5
            // shows 250.
            numberPicker.setMaxValue((maxScore - minScore) / offsetScore);

            final NumberPicker.Formatter formatter = new NumberPicker.Formatter()
            {
               @Override
               public String format(int value)
               {
                  int score = minScore + offsetScore * value;
                  return String.valueOf(score);
               }
            };

            numberPicker.setFormatter(formatter);
            // Keeps the picker's inner edit field from taking focus, so values are chosen by
            // scrolling rather than typed.
            numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            try
            {
               // Calls the picker's non-public changeValueByOne(true) through reflection. Any
               // value it moves is replaced by setValue below, and every reflection failure is
               // ignored, so the picker still works without this call.
               Method m = numberPicker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
               m.setAccessible(true);
               m.invoke(numberPicker, new Object[]{true});
            } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e)
            {

            }

            // Converts a score to an index using integer division. With min 200 and step 10, a
            // score of 255 gives index 5, which displays 250.
            defaultScore = (defaultScore - minScore) / offsetScore;
            numberPicker.setValue(defaultScore);

            FrameLayout container = new FrameLayout(activity);
            container.addView(numberPicker, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            final AlertDialog dialog = new AlertDialog.Builder(activity)
                  .setView(container)
                  .setTitle(R.string.select_score)
                  .setPositiveButton(android.R.string.ok, new OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        // Formatting the index again turns it back into a real score, which is
                        // shown in the row and passed to the listener as an int.
                        String fixedValue = formatter.format(numberPicker.getValue());
                        setValue(valueView, hintView, fixedValue);
                        onScoreConfirmListener.onScoreConfirm(Integer.parseInt(fixedValue));
                     }
                  })
                  .setNegativeButton(android.R.string.cancel, null)
                  .create();

            // Clearing the dim flag keeps the score dialog behind the picker from being dimmed.
            if (dialog.getWindow() != null)
               dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.show();
         }
      });
   }

   private void setValue(TextView valueView, TextView hintView, Object value)
   {
      // A null or empty value clears the row, so the text view's own hint shows, and hides the
      // separate hint label.
      if (value != null && !value.toString().isEmpty())
      {
         valueView.setText(value.toString());
         hintView.setVisibility(View.VISIBLE);
      }
      else
      {
         valueView.setText(null);
         hintView.setVisibility(View.GONE);
      }
   }

   /**
    * Receives the actual score, not the picker index.
    */
   public interface OnScoreConfirmListener
   {
      void onScoreConfirm(int score);
   }
}
