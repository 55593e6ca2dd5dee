/*
 * Tests of the player screens' own controls, run once per screen class. The constructor sets
 * opensItself, so each test opens the screen itself, from the launcher or from the notification.
 * Small helpers find views, click and then settle the services, move the main looper's clock on,
 * and build the options menu on a PopupMenu's Menu by calling onCreateOptionsMenu and
 * onPrepareOptionsMenu as the framework would. Each test checks that the AudioService from the
 * ServiceHarness, the views and the stored modes all agree. ServiceHarness.TRACK_MILLIS is the
 * length of every track, so elapsing it ends the current one.
 */
package id.pritafen.lagubugisoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/**
 * The playback jobs of both player screens, driven as a user drives them: open the screen, tap a
 * row, press the controls and pick options menu items.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest extends ScreenTestBase {

    /**
     * Field initialisers run after super(screen) has set screen, so own can already use it here.
     */
    private final AudioService service = services.get(AudioService.class);
    /**
     * The screen's titles array, for example the one named Audio445135_track_titles for
     * Audio445135.
     */
    private final String[] titles = services.app.getResources().getStringArray(own("_track_titles", "array"));

    public ScreenPlaybackTest(Class<? extends Activity> screen) {
        super(screen);
        // Set before the base class's @Before launch runs, so launch does not open the screen.
        opensItself = true;
    }

    /** The id of the screen's own resource of that type, named by the screen + suffix. */
    private int own(String suffix, String type) {
        // getIdentifier returns 0 when no resource has that name and type.
        return services.app.getResources().getIdentifier(screen.getSimpleName() + suffix, type,
                services.app.getPackageName());
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The current row shows its title in bold. */
    private boolean marked(int position) {
        // The title's typeface may be null; only the BOLD bit of its style counts.
        Typeface typeface = ((TextView) row(position).findViewById(R.id.row_title)).getTypeface();
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
    }

    private void click(int id) {
        // Settles after the click, so the service has acted before anything is checked.
        view(id).performClick();
        services.settle();
    }

    private void elapse(long millis) {
        // idleFor moves the clock on and runs every main-looper task that falls due, such as the
        // end of a track or a blink step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        services.settle();
    }

    /** The screen's options menu, built and prepared as the framework does. */
    private Menu menu() {
        // The PopupMenu only supplies an empty Menu for the screen to fill.
        Menu menu = new PopupMenu(activity, view(R.id.recycler)).getMenu();
        activity.onCreateOptionsMenu(menu);
        // onPrepareOptionsMenu sets the checked states, so isChecked reads what the screen shows.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void pick(int itemId) {
        activity.onOptionsItemSelected(menu().findItem(itemId));
        services.settle();
    }

    private boolean showsPause() {
        // Playing shows pause and hides play entirely; both are checked.
        return view(R.id.pause).getVisibility() == View.VISIBLE && view(R.id.play).getVisibility() == View.GONE;
    }

    private boolean tintedAsPlay(int id) {
        // An indicator counts as on when its color filter equals the play button's.
        return ((ImageView) view(id)).getColorFilter().equals(((ImageView) view(R.id.play)).getColorFilter());
    }

    private SharedPreferences modes() {
        // Both modes are stored in this preferences file, under PLAYLIST_MODE and REPEAT_MODE;
        // mode 0 is private.
        return services.app.getSharedPreferences("id.pritafen.lagubugisoffline.AudioActivity", 0);
    }

    @Test
    public void opensWithControlsAndRowsAndPlaysTheFirstTrack() {
        // Opening from the notification starts nothing, and the title shows no_track.
        open(true);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(services.app.getString(R.string.no_track), text(R.id.track_title));

        // Opening from the launcher starts the first track of this screen's playlist.
        open(false);
        assertEquals(services.app.getString(own("_activity_title", "string")), activity.getTitle().toString());
        // Shuffle and repeat start out off, so neither indicator has the play tint.
        assertFalse(tintedAsPlay(R.id.indicator_shuffle));
        assertFalse(tintedAsPlay(R.id.indicator_repeat));
        assertEquals(Arrays.asList(titles), rowTexts(R.id.row_title));
        assertEquals(Arrays.asList(services.app.getResources().getStringArray(own("_track_descriptions", "array"))),
                rowTexts(R.id.row_description));
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(screen.getName(), service.getPlaylist().id);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(titles[0], text(R.id.track_title));

        // Opened again from the launcher while a track plays: it plays on.
        row(1).performClick();
        services.settle();
        open(false);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void tappedRowPlaysAndTheNextTrackFollows() {
        open(false);
        row(1).performClick();
        services.settle();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(titles[1], text(R.id.track_title));
        // The seek bar spans the whole track in milliseconds, and the total time is shown as
        // minutes:seconds.
        assertEquals(ServiceHarness.TRACK_MILLIS, ((SeekBar) view(R.id.seekbar)).getMax());
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(showsPause());
        assertTrue(marked(1));
        assertFalse(marked(0));

        // When track 1 ends, playback moves on to track 2 by itself.
        elapse(ServiceHarness.TRACK_MILLIS);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(titles[2], text(R.id.track_title));
        // With repeat off, the end of track 2 stops playback.
        elapse(ServiceHarness.TRACK_MILLIS);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertFalse(showsPause());
    }

    @Test
    public void buttonsDriveTheServiceAndTheTimeBlinksWhilePaused() {
        open(false);
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertFalse(showsPause());
        View time = view(R.id.time_current);
        // Two readings 500 ms apart while paused must differ, showing the current time blinks.
        elapse(500);
        int blink = time.getVisibility();
        elapse(500);
        assertNotEquals(blink, time.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        // Play resumes the same track rather than moving on.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(showsPause());
        // While playing, the time stays visible at every step.
        elapse(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        elapse(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        SeekBar seekBar = view(R.id.seekbar);
        // Reports a drag to 2000 ms with fromUser true, as a user's drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        services.settle();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void indicatorsCycleShuffleAndRepeat() {
        open(false);
        // Each tap of the shuffle indicator flips the mode, shows a toast, changes the tint and
        // stores the mode.
        click(R.id.indicator_shuffle);
        assertEquals(services.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(tintedAsPlay(R.id.indicator_shuffle));
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(services.app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertFalse(tintedAsPlay(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // Repeat taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own
        // toast and stored name.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(services.app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            // The indicator is tinted on for every mode except OFF.
            assertEquals(modes[i] != Playlist.RepeatMode.OFF, tintedAsPlay(R.id.indicator_repeat));
            assertEquals(modes[i].name(), modes().getString("REPEAT_MODE", null));
            assertEquals(modes[i], service.getRepeatMode());
        }
    }

    @Test
    public void menuModesAreCheckedAndRuleTheEndOfATrack() {
        open(false);
        pick(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        pick(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());

        pick(R.id.repeat_mode_single);
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(tintedAsPlay(R.id.indicator_repeat));
        // With single repeat, the end of track 0 plays track 0 again instead of stopping.
        elapse(ServiceHarness.TRACK_MILLIS);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        pick(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        // With repeat all, the end of the last row wraps round to track 0.
        row(titles.length - 1).performClick();
        services.settle();
        elapse(ServiceHarness.TRACK_MILLIS);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        pick(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertTrue(menu().findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void optionsMenuSharesGoesToTheCurrentTrackStopsAndHasNoRefresh() {
        open(false);
        // These screens have no refresh item.
        assertNull(menu().findItem(R.id.refresh));

        pick(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to " + titles[0], share.getStringExtra(Intent.EXTRA_TEXT));

        // A list one row high: tap the last row, scroll back to the top, then go to the current track.
        RecyclerView list = view(R.id.recycler);
        // Shrinks the list to one row's height, so only one row can be visible at a time.
        list.setLayoutParams(new LinearLayout.LayoutParams(list.getWidth(), row(0).getHeight()));
        int last = titles.length - 1;
        row(last).performClick();
        services.settle();
        // Pauses, so the last track stays current while the test scrolls and navigates.
        click(R.id.pause);
        list.scrollTo(0, 0);
        pick(R.id.goto_current_track);
        // Going to the current track scrolls the last row into view and row 0 out of it.
        assertTrue(row(last).getLocalVisibleRect(new Rect()));
        assertFalse(row(0).getLocalVisibleRect(new Rect()));

        pick(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertFalse(showsPause());
        assertEquals(services.app.getString(R.string.no_track), text(R.id.track_title));
        // After a stop there is no current track, so the same item only shows a toast.
        pick(R.id.goto_current_track);
        assertEquals(services.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
