/*
 * Shows a completion certificate: either a disabled placeholder or, when the caller passes true
 * under CERTIFICATE_ENABLED, the enabled version filled in with the user's name and a date. The
 * name is set after layout, so its measured width can be compared with the view's width and
 * shortened until it fits. The date comes from the stored real-test record fetched with
 * getBy(UserTest.TestType.Real, 1). Two button handlers either return RESULT_OK to the caller or
 * start a share flow using texts from resources.
 */
package com.EvmeVan.ui.flatpages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserTest;
import com.EvmeVan.util.ShareUtils;
import com.EvmeVan.util.Util;

import java.text.DateFormat;
import java.util.Date;

public class CertificateActivity extends LtgActivity
{
   /**
    * Boolean intent extra. If it is absent it counts as false, and the disabled certificate stays
    * shown.
    */
   public static final String CERTIFICATE_ENABLED = "certificate_enabled";

   @Override
   protected void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_certificate);

      if (getActionBar() != null)
      {
         int titleColor = ContextCompat.getColor(this, R.color.dark_blue);
         // mutate() gives this drawable its own state, so tinting it does not change other uses of
         // the same back-arrow resource.
         Drawable drawable = ContextCompat.getDrawable(this, R.drawable.back_arrow).mutate();
         Util.setTint(drawable, titleColor);
         getActionBar().setHomeAsUpIndicator(drawable);
         // The platform's action-bar title view, looked up by resource name under the "android"
         // package; action bars built on a Toolbar (API 21 on) have no view of that name.
         TextView actionBarTitle = (TextView) findViewById(getResources().getIdentifier("action_bar_title", "id", "android"));
         if (actionBarTitle != null)
            actionBarTitle.setTextColor(titleColor);
      }

      if (getIntent().getBooleanExtra(CERTIFICATE_ENABLED, false))
      {
         final View disabledCertificate = findViewById(R.id.disabled_certificate);
         final View enabledCertificate = findViewById(R.id.enabled_certificate);

         // Only one of the two certificate views is visible at a time.
         enabledCertificate.setVisibility(View.VISIBLE);
         disabledCertificate.setVisibility(View.GONE);

         //Set user name
         final TextView userName = (TextView) enabledCertificate.findViewById(R.id.user_name);

         //Set Champagne font
         Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/cac_champagne.ttf");
         userName.setTypeface(typeface);

         //Using ViewTreeObserver to get width of name text view after rendering
         ViewTreeObserver vto = userName.getViewTreeObserver();
         // The listener runs after layout, when userName.getWidth() holds the real width that the
         // measured text is compared against.
         vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                                       {
                                          @Override
                                          public void onGlobalLayout()
                                          {
                                             //Auto resize if the text is too long
                                             String firstName = User.singleton.get().first_name.getValue();
                                             String lastName = User.singleton.get().last_name.getValue();
                                             // Requiring both names to be non-empty also
                                             // guarantees that the charAt(0) calls below have a
                                             // character to read.
                                             if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName))
                                             {
                                                String fullName = firstName + " " + lastName;
                                                float width = userName.getPaint().measureText(fullName, 0, fullName.length());

                                                //Try using last name initial
                                                if (width > userName.getWidth())
                                                {
                                                   // The name is shortened in this order: full name,
                                                   // then first name plus last initial, then first
                                                   // initial plus last name, then both initials. Each
                                                   // step runs only if the form before it was still
                                                   // wider than the view.
                                                   fullName = firstName + " " + lastName.charAt(0);
                                                   width = userName.getPaint().measureText(fullName, 0, fullName.length());
                                                }

                                                //Try using first name initial
                                                if (width > userName.getWidth())
                                                {
                                                   fullName = firstName.charAt(0) + " " + lastName;
                                                   width = userName.getPaint().measureText(fullName, 0, fullName.length());
                                                }

                                                //Try using both first name and last name initial
                                                if (width > userName.getWidth())
                                                {
                                                   // This last form is not measured; it is used
                                                   // whatever its width.
                                                   fullName = firstName.charAt(0) + " " + lastName.charAt(0);
                                                }

                                                userName.setText(fullName);
                                                // Removing the listener here means the name is
                                                // fitted once, and later layout passes do not run it
                                                // again.
                                                userName.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                             }
                                             else
                                             {
                                                // Without both names, the text is kept to one line
                                                // and cut with an ellipsis instead of being
                                                // shortened. This branch keeps the listener, so it
                                                // runs again on later layout passes.
                                                userName.setSingleLine(true);
                                                userName.setEllipsize(TextUtils.TruncateAt.END);
                                                // Use nickname or email
                                                if (!TextUtils.isEmpty(User.singleton.get().nickname.getValue()))
                                                   userName.setText(User.singleton.get().nickname.getValue());
                                                else
                                                   userName.setText(User.singleton.get().email.getValue());
                                             }

                                          }
                                       }
         );


         //Set date

         TextView certificateDate = (TextView) enabledCertificate.findViewById(R.id.certificate_date);
         // Takes the user's stored real-test record and parses its test date. The result is
         // formatted in the device locale's medium date style.
         UserTest userSureApplicationTest = UserTest.table.getBy(UserTest.TestType.Real, 1);
         Date date = Util.parseDate(userSureApplicationTest.testDate.getValue(), true);
         DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
         String formattedDate = df.format(date);
         certificateDate.setText(formattedDate);
      }

   }

   public void continuePracticing(final View view)
   {
      Intent intent = new Intent();
      // The result intent is empty, so the caller receives only RESULT_OK.
      setResult(Activity.RESULT_OK, intent);
      finish();
   }

   public void share(final View view)
   {
      // The message and subject come from string resources and are built into a ShareUtils, which
      // then shares them.
      ShareUtils.Builder builder = new ShareUtils.Builder(this);
      String message = getString(R.string.certificate_share_message);
      String subject = LtgApp.getInstance().getString(R.string.certificate_share_title);
      ShareUtils shareUtils = builder
            .addMessage(message)
            .addSubject(subject)
            .build();
      shareUtils.share();
   }
}
