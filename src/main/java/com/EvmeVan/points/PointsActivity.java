/*
 * Base activity that shows the user's point total in a custom action-bar view, read from
 * PointsSystem. When the ltg_property_points flag is off it falls back to the normal options menu
 * and every points method does nothing. Totals are either set at once or counted up from the shown
 * number in 20 ms ticks, with an optional sound. Subclasses can call
 * setChangePointsAutomatically(false) so onResume leaves an animation they start themselves alone.
 */
package com.EvmeVan.points;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.ui.leaderboard.LeaderBoardActivity;
import com.EvmeVan.util.SoundUtils;

import java.text.DecimalFormat;

public class PointsActivity extends LtgActivity {

    private boolean appHavePoints;
    /**
     * Display cap: larger totals are shown as "999,999+".
     */
    private final int MAX_POINTS_TO_SHOW = 999999;
    /**
     * Cleared by subclasses to stop onResume overwriting the shown total; the count-up sets it
     * back to true when it ends.
     */
    private boolean changePointsAutomatically = true;

    public PointsActivity() {
        appHavePoints = LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_points);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean hiddenCreation = true;
        // Returning true without calling super means no menu items are added while the points view
        // is shown.
        if (appHavePoints) {
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayShowCustomEnabled(true);
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            View customView = LayoutInflater.from(this).inflate(R.layout.action_bar_points, null);
            actionBar.setCustomView(customView, lp);
            // Fills the new view at once so it never shows an empty or stale number.
            updateUserPoints(false);

            customView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(PointsActivity.this, LeaderBoardActivity.class));
                }
            });
        } else {
            hiddenCreation = super.onCreateOptionsMenu(menu);
        }
        return hiddenCreation;

    }

    public void updateUserPoints(boolean useAnimation) {
        updateUserPoints(useAnimation, true);
    }

    public void updateUserPoints(boolean useAnimation, boolean playSound) {
        if (appHavePoints) {
            final TextView userPoints = (TextView) getActionBar().getCustomView().findViewById(R.id.user_points);
            int targetPoints = getPointsSystem().getTotalPoints();

            boolean unlimited = false;
            // For example, 1,234,567 points become 999999 with unlimited set, and are shown as
            // "999,999+".
            if (targetPoints > MAX_POINTS_TO_SHOW) {
                targetPoints = MAX_POINTS_TO_SHOW;
                unlimited = true;
            }

            if (!useAnimation) {
                String points = new DecimalFormat("#,###").format(targetPoints);
                if (unlimited) {
                    points += '+';
                }
                userPoints.setText(points);
            } else {
                // Removes separators and any '+', so "12,345" becomes 12345. A capped "999,999+"
                // becomes 999999, which fails the next check, so no count-up runs.
                String pointsString = userPoints.getText().toString().replaceAll("[^0-9]+", "");
                int currentPoints = Integer.parseInt(pointsString);
                if (currentPoints < MAX_POINTS_TO_SHOW) {
                    int diffPoints = targetPoints - currentPoints;
                    // Step count grows with the log of the gap. A gap of 100 gives 2 × 1000 / 20 =
                    // 100 steps of 1 point, about 2 s at 20 ms a tick. A gap of 1000 gives 150
                    // steps of about 6.67.
                    final double steps = Math.log10(diffPoints) * 1000 / 20;
                    final double addPointsPerStep = diffPoints / steps;

                    final boolean finalUnlimited = unlimited;

                    updateUserPoints(userPoints, currentPoints, targetPoints, addPointsPerStep, finalUnlimited);
                }

                // The sound plays even when the count-up was skipped for a capped total.
                if (playSound) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SoundUtils.getInstance().play(PointsActivity.this, R.raw.points);
                        }
                    }, 20);
                }
            }
        }
    }

    public void setChangePointsAutomatically(boolean changePointsAutomatically) {
        this.changePointsAutomatically = changePointsAutomatically;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null checks cover a resume that runs before onCreateOptionsMenu has installed the
        // custom view.
        if (appHavePoints && changePointsAutomatically && getActionBar() != null && getActionBar().getCustomView() != null) {
            updateUserPoints(false);
        }
    }

    /**
     * One tick of the count-up. It shows the truncated current value and posts the next tick 20 ms
     * later with currentPoints raised by one step. It recurses until the value reaches the target,
     * then shows the exact target, with '+' if capped.
     */
    private void updateUserPoints(final TextView userPoints, final double currentPoints, final int targetPoints, final double addPointsPerStep, final boolean unlimited) {
        if (currentPoints >= targetPoints) {
            String points = new DecimalFormat("#,###").format(targetPoints);
            if (unlimited) {
                points += '+';
            }
            userPoints.setText(points);
            setChangePointsAutomatically(true);
        } else {
            String points = new DecimalFormat("#,###").format((int) currentPoints);
            userPoints.setText(points);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateUserPoints(userPoints, currentPoints + addPointsPerStep, targetPoints, addPointsPerStep, unlimited);
                }
            }, 20);
        }
    }
}
