/*
 * A card view for one school event. It inflates its own layout, and setEvent fills in the title,
 * the body, an optional read-more link and a date button. Nothing is shown until setEvent is
 * called. Tapping the date button starts a calendar insert intent prefilled with the event's
 * times, text, school address and link.
 */
package com.EvmeVan.ui.schools;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Event;
import com.EvmeVan.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SchoolEventView extends FrameLayout {

    protected TextView eventTitle;
    protected TextView eventBody;
    protected TextView readMoreButton;
    protected Button calendarButton;
    private Event event;

    /**
     * Every constructor runs init, so the view works whether it is built in code or from XML.
     */
    public SchoolEventView(Context context) {
        super(context);
        init();
    }

    public SchoolEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SchoolEventView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.list_item_school_event, this);
        initView(this);
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
        updateViews();
    }

    private void updateViews() {

        eventTitle.setText(event.title.getValue());
        eventBody.setText(event.body.getValue());

        // The link appears only when the URL is non-empty. Its text is an HTML anchor around the
        // localized read-more label, and Linkify makes it clickable.
        if (!TextUtils.isEmpty(event.url.getValue())) {
            readMoreButton.setVisibility(View.VISIBLE);
            readMoreButton.setText(Html.fromHtml("<a href=\"" + event.url.getValue() + "\">" + LtgApp.getInstance().getString(R.string.read_more) + "</a>"));
            Linkify.addLinks(readMoreButton, Linkify.ALL);
        } else {
            readMoreButton.setVisibility(View.GONE);
        }


        // Locale.US keeps month names in English whatever the device language is.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);

        final Date startDate = Util.parseDate(event.start_date.getValue(), true);
        final Date endDate = Util.parseDate(event.end_date.getValue(), true);

        final String start = dateFormat.format(startDate);
        final String end = dateFormat.format(endDate);

        // When both dates format to the same day, the button shows a single date; otherwise it
        // shows "start - end". Times within one day do not change the text.
        String buttonText = start.equals(end) ? start : start + " - " + end;

        calendarButton.setText(buttonText);

        // The dates are captured as final locals, so the listener uses the values parsed when the
        // event was set.
        calendarButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                String uuidDecimal = Util.convertHexToDecimal(event.uuid.getValue());
                Long.parseLong(uuidDecimal.substring(0, 8));

                // ACTION_INSERT on the calendar events URI opens a new-event screen in the
                // calendar app. Begin and end times are epoch milliseconds, and the event is
                // marked as busy time.
                Intent intent = new Intent(Intent.ACTION_INSERT)
                        .setData(CalendarContract.Events.CONTENT_URI)
                        .putExtra("beginTime", startDate.getTime())
                        .putExtra("endTime", endDate.getTime())
                        .putExtra("title", event.title.getValue())
                        .putExtra("description", event.body.getValue())
                        .putExtra("eventLocation", event.school.get().address.getValue())
                        .putExtra("customAppUri", event.url.getValue())
                        .putExtra("availability", CalendarContract.Events.AVAILABILITY_BUSY);
                getContext().startActivity(intent);

            }
        });
    }

    private void initView(View rootView) {
        eventTitle = (TextView) rootView.findViewById(R.id.event_title);
        eventBody = (TextView) rootView.findViewById(R.id.event_body);
        readMoreButton = (TextView) rootView.findViewById(R.id.read_more_button);
        calendarButton = (Button) rootView.findViewById(R.id.calendar_button);
    }

}
