/*
 * Robolectric tests of the flashcard audio player. Each test signs a user up and registers the
 * served audio lengths with ShadowMediaPlayer. It then opens a lesson's flashcards as a controlled
 * activity and drives the shared JcAudioPlayer through the bar's play button and the media
 * notification. The notification is inflated afresh for each press, and every press idles the main
 * looper before the test checks the player.
 */
package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.EvmeVan.db.content.Flashcard;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.ui.flashcard.FlashcardsSetActivity;
import com.example.jean.jcplayer.JcAudioPlayer;
import com.example.jean.jcplayer.JcPlayerService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.URL;
import java.time.Duration;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/** Audio flashcards, their player bar and the media notification's controls. */
public class AudioTest extends AppTestBase {

    /** Robolectric's MediaPlayer plays what it is told of: each audio file the backend serves, with its real length. */
    private static void knowServedAudio(int count) throws Exception {
        // Cards without an audio URL are passed over without using up the count, because count--
        // is only reached when the URL is non-empty. With a count of 1, only the first card that
        // has audio is registered, and any later track stays unknown to the shadow player.
        for (Flashcard card : Flashcard.table.getAll()) {
            if (card.audioUrl.getValue().isEmpty() || count-- <= 0) continue;
            AudioFileFormat format = AudioSystem.getAudioFileFormat(new URL(card.audioUrl.getValue()));
            // The length in milliseconds is frames times 1000 over frames per second, multiplied
            // first: 88200 frames at 44100 frames per second give 2000 ms, the seek bar maximum
            // the first test expects.
            int ms = (int) (format.getFrameLength() * 1000 / format.getFormat().getFrameRate());
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(card.audioUrl.getValue()), new ShadowMediaPlayer.MediaInfo(ms, 50));
        }
    }

    /** Opens the lesson's flashcards from its practice selector; kept as a controller, to close them. */
    private ActivityController<FlashcardsSetActivity> flashcards(int lesson) {
        clickPage(selector(Lesson.table.getAll().get(lesson)).get(), 0);
        // peekNextStartedActivity only looks at the recorded start, so the wait does not consume
        // it. getNextStartedActivity then takes that intent to build the activity under the test's
        // control.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(FlashcardsSetActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** The media notification as the shade shows it, or null. */
    private View notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification shown = shadowOf(manager).getNotification(100);
        // Applying the RemoteViews inflates a new view tree on each call, so the buttons' enabled
        // states are those of the notification as last posted.
        return shown == null ? null : shown.contentView.apply(app, new FrameLayout(app));
    }

    private void press(int button) {
        // Throws if no notification is shown. Idling the main looper lets the click's work run
        // before the caller checks the player.
        notification().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playerBarPlaysTheCardsAudioAndTheNotificationControlsIt() throws Exception {
        signedUp("audio@mail.example");
        knowServedAudio(2);
        ActivityController<FlashcardsSetActivity> controller = flashcards(0);
        FlashcardsSetActivity cards = controller.get();
        View play = cards.findViewById(R.id.btnPlay);
        ViewPager pager = cards.findViewById(R.id.flashcard_pager);
        idleUntil(play::isEnabled);
        // The seek bar's maximum is the first track's registered length in milliseconds.
        assertEquals(2000, ((SeekBar) cards.findViewById(R.id.seekBar)).getMax());
        assertNull(notification());

        click(play);
        JcAudioPlayer player = JcAudioPlayer.getInstance();
        assertTrue(player.isPlaying());
        View shade = notification();
        assertEquals("Solving linear equations", ((TextView) shade.findViewById(R.id.notification_category_title)).getText().toString());
        // On the first track there is nothing before it.
        assertFalse(shade.findViewById(R.id.btn_prev_notification).isEnabled());
        press(R.id.btn_play_notification);
        assertTrue(player.isPaused());
        int position = player.getCurrentPosition();
        assertTrue(position > 0);
        press(R.id.btn_play_notification);
        assertTrue(player.isPlaying() && player.getCurrentPosition() == position);

        // The next track plays and the cards follow it.
        press(R.id.btn_next_notification);
        idleUntil(() -> player.isPlaying() && pager.getCurrentItem() == 1);
        // With the second track playing, next is disabled, so it is the last track the player
        // offers.
        assertFalse(notification().findViewById(R.id.btn_next_notification).isEnabled());
        // Advancing the clock by two seconds lets the track run to its end, after which the player
        // is left paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(player.isPaused());

        controller.pause().stop().destroy();
        assertNull(notification());
    }

    @Test
    public void cardsWithoutAudioHideThePlayerAndATrackThatFailsToPlayStopsOnItsError() throws Exception {
        signedUp("audio-error@mail.example");
        // Lesson 1's cards have no audio, so the player is not shown; this check runs before any
        // audio is registered.
        assertFalse(flashcards(1).get().findViewById(R.id.audio_player).isShown());

        // Only the first file can be played here; the second fails as a missing file does.
        knowServedAudio(1);
        ActivityController<FlashcardsSetActivity> controller = flashcards(0);
        View play = controller.get().findViewById(R.id.btnPlay);
        idleUntil(play::isEnabled);
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(JcPlayerService.PlaybackError.class));
        click(play);
        // While the notification shows, its receiver hears the player's errors.
        assertTrue(EventBus.getDefault().hasSubscriberForEvent(JcPlayerService.PlaybackError.class));
        press(R.id.btn_next_notification);
        JcAudioPlayer player = JcAudioPlayer.getInstance();
        // The second file was never registered, so its preparation fails. The player is not
        // prepared, the sticky error names the track at position 1, and the play button is enabled
        // again.
        assertFalse(player.isPrepared());
        assertEquals(1, EventBus.getDefault().getStickyEvent(JcPlayerService.PlaybackError.class).jcAudio.getPosition());
        assertTrue(play.isEnabled());
        controller.pause().stop().destroy();
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(JcPlayerService.PlaybackError.class));
    }
}
