/*
 * Shows the app's about page, with its version name, a mail button and a rate-us button. The
 * stored rating flag is read once into isAlreadyRated. Pressing rate-us turns off automatic point
 * updates and greys the button. When the user comes back (onRestart), the flag is read again; if
 * it is now set, points are updated by hand and a toast announces the rating bonus.
 */
package com.EvmeVan.ui.flatpages;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.user.User;
import com.EvmeVan.points.PointsActivity;

public class AboutusActivity extends PointsActivity
   {

      /**
       * Read from the user record when the activity is constructed, before onCreate runs. A null
       * value is treated as not rated.
       */
      private Boolean isAlreadyRated = User.singleton.get().is_rate_us.getValue();    // true - if the user has already rated the app

      public boolean onOptionsItemSelected(MenuItem item)
      {
         boolean retValue;
         switch (item.getItemId())
         {
            case android.R.id.home:
               // The up button simply closes this page.
               finish();
               retValue = true;
               break;
            default:
               retValue = super.onOptionsItemSelected(item);
         }
         return retValue;
      }

      @Override
      protected void onCreate(Bundle savedInstanceState)
      {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_aboutus);
         setTitle(getResources().getString(R.string.about_us));
         // If the package lookup fails, the version text keeps whatever the layout gives it.
         try
         {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            TextView version = (TextView) findViewById(R.id.version);
            version.setText(getResources().getString(R.string.version) + " " + versionName);
         } catch (PackageManager.NameNotFoundException e) {}

         // If the user has already rated, the button starts out disabled.
         if (isAlreadyRated != null && isAlreadyRated)
         {
            disableRateUsButton();
         }
      }

      public void openMail(View view)
      {
         // Uses ACTION_SEND with a plain-text type and a single recipient, offered through a
         // chooser whose title comes from resources.
         Intent emailIntent = new Intent(Intent.ACTION_SEND);
         emailIntent.setType("text/plain");
         emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"info@support.example"});
         startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_mail)));
      }


      public void goToRateUsPage(View view)
      {
         // Only a first rating turns off automatic point updates, so that onRestart can grant the
         // rating points itself.
         if (isAlreadyRated == null || !isAlreadyRated)
         {
// disable automatic updating (it will be updated manually onRestart)
            setChangePointsAutomatically(false);
         }
         // Greys the button before the rating flow starts, so it cannot be pressed a second time.
         disableRateUsButton();
         getUserInfo().rateTheApp(this);
         new AnalyticsEvent("Rate").set("Source", "About Us").send();


      }

      @Override
      protected void onRestart()
      {
         super.onRestart();
// check if rated (if not already before)
         if (isAlreadyRated == null || !isAlreadyRated)
         {
            // The flag is read again because the rating may have been recorded while this page was
            // in the background. A null value still counts as not rated.
            Boolean isNowRated = User.singleton.get().is_rate_us.getValue();
            if (isNowRated != null && isNowRated)
            {
               // Setting the field first keeps a later restart from granting the points a second
               // time.
               isAlreadyRated = true;
               updateUserPoints(true);
               Toast.makeText(this, getString(R.string.extra_points_for_rating), Toast.LENGTH_LONG).show();
            }
         }
      }

      private void disableRateUsButton()
      {
         // The button stays visible at half opacity but no longer responds to clicks.
         findViewById(R.id.rate_us_button).setAlpha(0.5f);
         findViewById(R.id.rate_us_button).setClickable(false);
      }
   }
