/*
 * Maps Android layout resources to their generated binding classes and back. getDataBinder turns a
 * layout id into a binding for a single root view, getLayoutId turns a view tag such as
 * "layout/activity_billing_0" back into that layout id, and convertBrIdToString turns a numeric
 * binding id into its name. The same twelve layouts appear in both switches, so a layout added to
 * one switch must also be added to the other, or tag lookup and binding will disagree.
 */
package android.databinding;

import android.view.View;

import com.EvmeVan.R;
import com.EvmeVan.databinding.ActivityBillingBinding;
import com.EvmeVan.databinding.ActivityLoanMatcherBinding;
import com.EvmeVan.databinding.ActivityQuestionnaireBinding;
import com.EvmeVan.databinding.ActivitySchoolMatcherNewBinding;
import com.EvmeVan.databinding.ActivitySchoolMatcherResultBinding;
import com.EvmeVan.databinding.DialogFeedbackBinding;
import com.EvmeVan.databinding.DialogProfileEvaluationBinding;
import com.EvmeVan.databinding.DialogTutorPromotionBinding;
import com.EvmeVan.databinding.FragmentSchoolProfileBinding;
import com.EvmeVan.databinding.FragmentSchoolResultListBinding;
import com.EvmeVan.databinding.SchoolMatcherProgressBinding;
import com.EvmeVan.databinding.SchoolMatcherQuestionnaireBinding;

class DataBinderMapper {
    static final int TARGET_MIN_SDK = 19;

    public DataBinderMapper() {
    }

    /**
     * Binds the view with the generated class chosen by layoutId and passes component through to
     * it. Any layout id not listed falls out of the switch and gets null, so callers must check
     * the result before using it.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        switch(layoutId) {
            case R.layout.dialog_tutor_promotion:
                return DialogTutorPromotionBinding.bind(view, component);
            case R.layout.school_matcher_progress:
                return SchoolMatcherProgressBinding.bind(view, component);
            case R.layout.school_matcher_questionnaire:
                return SchoolMatcherQuestionnaireBinding.bind(view, component);
            case R.layout.fragment_school_profile:
                return FragmentSchoolProfileBinding.bind(view, component);
            case R.layout.fragment_school_result_list:
                return FragmentSchoolResultListBinding.bind(view, component);
            case R.layout.activity_billing:
                return ActivityBillingBinding.bind(view, component);
            case R.layout.activity_school_matcher_new:
                return ActivitySchoolMatcherNewBinding.bind(view, component);
            case R.layout.activity_school_matcher_result:
                return ActivitySchoolMatcherResultBinding.bind(view, component);
            case R.layout.dialog_feedback:
                return DialogFeedbackBinding.bind(view, component);
            case R.layout.dialog_profile_evaluation:
                return DialogProfileEvaluationBinding.bind(view, component);
            case R.layout.activity_loan_matcher:
                return ActivityLoanMatcherBinding.bind(view, component);
            case R.layout.activity_questionnaire:
                return ActivityQuestionnaireBinding.bind(view, component);
        }
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent component, View[] view, int layoutId) {
        return null;
    }
    /**
     * Resolves a root view's tag string to a layout id. A null tag, or any tag not listed, gives
     * 0, which serves as the not-found value here.
     */
    int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        // Switching on String.hashCode narrows the tag to at most one candidate. The equals check
        // inside each case is still needed because different strings can share a hash. On a
        // mismatch the case breaks and the method returns 0.
        final int code = tag.hashCode();
        switch(code) {
            // Each case constant is the hash of the exact tag string tested inside it. Renaming a
            // layout means changing both that string and its constant together.
            case -1902388271: {
                if(tag.equals("layout/school_matcher_progress_0")) {
                    return R.layout.school_matcher_progress;
                }
                break;
            }
            case -1804361919: {
                if(tag.equals("layout/school_matcher_questionnaire_0")) {
                    return R.layout.school_matcher_questionnaire;
                }
                break;
            }
            case -1426681989: {
                if(tag.equals("layout/activity_school_matcher_result_0")) {
                    return R.layout.activity_school_matcher_result;
                }
                break;
            }
            case -1094752959: {
                if(tag.equals("layout/activity_billing_0")) {
                    return R.layout.activity_billing;
                }
                break;
            }
            case -953242236: {
                if(tag.equals("layout/activity_school_matcher_new_0")) {
                    return R.layout.activity_school_matcher_new;
                }
                break;
            }
            case -850438369: {
                if(tag.equals("layout/activity_loan_matcher_0")) {
                    return R.layout.activity_loan_matcher;
                }
                break;
            }
            case -440226392: {
                if(tag.equals("layout/dialog_feedback_0")) {
                    return R.layout.dialog_feedback;
                }
                break;
            }
            case 251136889: {
                if(tag.equals("layout/fragment_school_profile_0")) {
                    return R.layout.fragment_school_profile;
                }
                break;
            }
            case 366654121: {
                if(tag.equals("layout/activity_questionnaire_0")) {
                    return R.layout.activity_questionnaire;
                }
                break;
            }
            case 446618613: {
                if(tag.equals("layout/dialog_profile_evaluation_0")) {
                    return R.layout.dialog_profile_evaluation;
                }
                break;
            }
            case 620597273: {
                if(tag.equals("layout/dialog_tutor_promotion_0")) {
                    return R.layout.dialog_tutor_promotion;
                }
                break;
            }
            case 1769884688: {
                if(tag.equals("layout/fragment_school_result_list_0")) {
                    return R.layout.fragment_school_result_list;
                }
                break;
            }
        }
        return 0;
    }

    /**
     * Looks up a binding id's name by array index, and the bounds check turns an out-of-range id
     * into null. With the single key present, id 0 gives "_all", and -1 or 1 both give null.
     */
    String convertBrIdToString(int id) {
        if (id < 0 || id >= InnerBrLookup.sKeys.length) {
            return null;
        }
        return InnerBrLookup.sKeys[id];
    }

    /**
     * Holds names indexed by binding id, where a name's position in the array is its id, so
     * entries must not be reordered.
     */
    private static class InnerBrLookup {
        static String[] sKeys = new String[]{
            "_all"
        };
    }
}
