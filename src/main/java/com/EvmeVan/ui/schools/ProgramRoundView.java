/*
 * A fixed-width card showing one program round: its name, spaced out from the enum constant, and
 * its date range on a button. Pressing the button opens the calendar's insert-event screen filled
 * with the round's start and end times, name and school address. setProgramRound must be called
 * before the card is shown, since update fills both texts and installs the click listener.
 */
package com.EvmeVan.ui.schools;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.ProgramRound;
import com.EvmeVan.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ProgramRoundView extends CardView{
    protected TextView roundName;
    protected Button calendarButton;
    /**
     * Round shown by the card; null until setProgramRound is called.
     */
    private ProgramRound programRound;


    public ProgramRoundView(Context context) {
        super(context);
        init();
    }

    public ProgramRoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgramRoundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Builds a new card for each holder, for use in a RecyclerView adapter.
     */
    static ProgramRoundViewHolder newViewHolder(Context context) {
        ProgramRoundView programRoundView = new ProgramRoundView(context);
        return new ProgramRoundViewHolder(programRoundView);
    }

    private void init() {
        // Inflated into the card itself; initView then looks up its children.
        inflate(getContext(), R.layout.list_item_program_round, this);
        initView(this);
        setCardElevation(4);
        setRadius(4);
        int margins = Util.convertToPixels(20);
        // The card is 240 converted units wide with 20 on each side as margin, and as tall as its
        // content.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(Util.convertToPixels(240), FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margins, margins, margins, margins);
        setLayoutParams(layoutParams);
    }

    /**
     * Stores the round and refreshes the card right away; calling it again replaces both texts and
     * the click listener.
     */
    public void setProgramRound(ProgramRound programRound) {
        this.programRound = programRound;
        update();
    }

    /**
     * Method which use to update view by ProgramRound data
     */
    private void update() {
        // The stored name is turned into its RoundName constant, whose name is spaced out by
        // Util.addSpaces for display.
        String roundNameString = Util.addSpaces(Util.getEnumValue(ProgramRound.RoundName.class, programRound.name.getValue()).name());
        roundName.setText(roundNameString);

        // Month abbreviations follow the device's default locale.
        SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy");
        final Date startDate = Util.parseDate(programRound.start_date.getValue(), true);
        final Date endDate = Util.parseDate(programRound.end_date.getValue(), true);
        String first = format.format(startDate);
        String last = format.format(endDate);
        // A round whose start and end format to the same day shows one date instead of a range.
        String dateRange = first.equals(last) ? first : first + " - " + last;
        calendarButton.setText(dateRange);
        // The listener captures the dates parsed in this update, so it books the round that was
        // set when the listener was made.
        calendarButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String dateString = Util.convertHexToDecimal(programRound.uuid.getValue()).substring(0, 8);
                Long.parseLong(dateString);
                // The event uses the raw stored name, not the spaced display text, and marks the
                // time as busy; the address comes from the round's program's school.
                Intent intent = new Intent(Intent.ACTION_INSERT)
                        .setData(CalendarContract.Events.CONTENT_URI)
                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime())
                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime())
                        .putExtra(CalendarContract.Events.TITLE, programRound.name.getValue())
                        .putExtra(CalendarContract.Events.EVENT_LOCATION, programRound.program.get().school.get().address.getValue())
                        .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
                getContext().startActivity(intent);
            }
        });
    }

    private void initView(View rootView) {
        roundName = (TextView) rootView.findViewById(R.id.round_name);
        calendarButton = (Button) rootView.findViewById(R.id.calendar_button);
    }

    static class ProgramRoundViewHolder extends RecyclerView.ViewHolder {
        ProgramRoundView roundView;

        ProgramRoundViewHolder(View itemView) {
            super(itemView);
            // Item views must be ProgramRoundView, as newViewHolder supplies; any other view fails
            // this cast.
            roundView = (ProgramRoundView) itemView;
        }
    }
}
