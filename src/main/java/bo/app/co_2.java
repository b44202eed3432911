/*
 * Sends one piece of feedback as a POST to the base URL plus "data". On success or failure it
 * hands a SubmitFeedbackSucceeded or SubmitFeedbackFailed object, each carrying the feedback, to
 * appboyManager.a.
 */
package bo.app;

import android.net.Uri;

import com.appboy.events.SubmitFeedbackFailed;
import com.appboy.events.SubmitFeedbackSucceeded;
import com.appboy.models.ResponseError;
import com.appboy.models.outgoing.Feedback;
import com.appboy.support.AppboyLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class co_2 extends cl {
  private static final String b = AppboyLogger.getAppboyLogTag(co_2.class);
  private final Feedback c;

  public co_2(String baseUrl, Feedback feedback) {
    // The path is appended with no separator, so baseUrl must already end with its own trailing
    // slash.
    super(Uri.parse(baseUrl + "data"), null);
    this.c = feedback;
  }

  @Override
  public w a() {
    return w.POST;
  }

  @Override
  public void a(ab appboyManager, bm response) {
    appboyManager.a(new SubmitFeedbackSucceeded(c), SubmitFeedbackSucceeded.class);
  }

  @Override
  public boolean i() {
    return false;
  }

  @Override
  public void a(ab appboyManager, ResponseError error) {
    // The parent's error handling runs before the failure object is handed on.
    super.a(appboyManager, error);
    appboyManager.a(new SubmitFeedbackFailed(c, error), SubmitFeedbackFailed.class);
  }

  @Override
  public JSONObject h() {
    // Adds the feedback to the parent's body as a one-element array under "feedback". A null body
    // from the parent stays null, and a JSONException also turns the result into null.
    JSONObject object = super.h();
    if (object != null) {
      try {
        JSONArray feedList = new JSONArray();
        feedList.put(c.forJsonPut());
        object.put("feedback", feedList);
      } catch (JSONException e) {
        AppboyLogger.w(b, "Experienced JSONException while retrieving parameters. Returning null.", e);
        object = null;
      }
    }
    return object;
  }
}
