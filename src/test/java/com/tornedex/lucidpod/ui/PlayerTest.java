/*
 * Robolectric tests of playback as a user starts and controls it from the episode list. Each test
 * syncs a feed through Fixtures, opens EpisodeListActivity, taps a row or a bottom-sheet button
 * and waits for PlaybackEngine to reach a state. It then checks the data source handed to the
 * engine's shadowed MediaPlayer, the sheet, the notification or the database. Listening time
 * passes by advancing the main looper's clock, and DeviceApplication.settle lets the engine's
 * background and main-thread work finish after each button. PlaybackEngine's static state is
 * shared by all these calls, and DeviceApplication resets it for each run.
 */
package com.tornedex.lucidpod.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SeekBar;

import com.niklabs.lucidpod.R;
import com.tornedex.lucidpod.Fixtures;
import com.tornedex.lucidpod.data.DbHelper;
import com.tornedex.lucidpod.data.Episode;
import com.tornedex.lucidpod.data.PodcastItem;
import com.tornedex.lucidpod.service.PlaybackEngine;
import com.tornedex.lucidpod.service.PlaybackListener.PlaybackState;
import com.tornedex.lucidpod.standin.DeviceApplication;
import com.tornedex.lucidpod.standin.PodcastHosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Date;

import static android.os.Looper.getMainLooper;
import static com.tornedex.lucidpod.Fixtures.episode;
import static com.tornedex.lucidpod.Fixtures.page;
import static com.tornedex.lucidpod.Fixtures.row;
import static com.tornedex.lucidpod.Fixtures.text;
import static com.tornedex.lucidpod.Fixtures.waitForState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Reads the address or URI last given to the engine's MediaPlayer through its Robolectric
     * shadow, so tests can compare it with a DataSource built from the expected address.
     */
    static DataSource playing() {
        return shadowOf(Fixtures.enginePlayer()).getDataSource();
    }

    @Test
    public void tapPlaysFromTheAddressWithSheetNotificationAndLastPlayed() {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        Episode episode = episode(podcast.podcastId, "Episode 1: Hello, world");
        // Stored as epoch 0 so that the check at the end, last_played greater than 0, can only
        // pass if tapping the row wrote a new time.
        episode.setLastPlayed(new Date(0));
        episode.save();
        EpisodeListActivity activity = Fixtures.open(podcast);

        row(page(activity, 0), R.id.episode_list, "Episode 1: Hello, world").performClick();
        waitForState(PlaybackState.PLAYING);

        // The episode's web address goes to the player as it is, since nothing was downloaded.
        assertEquals(DataSource.toDataSource(PodcastHosts.base() + "/audio/60/tech-1.wav"), playing());
        assertEquals("Episode 1: Hello, world", text(activity.findViewById(R.id.player_bottom_panel), R.id.episode_title2));
        // The seek bar's maximum is 60000, on the same millisecond scale as the play times checked
        // below.
        assertEquals(60000, ((SeekBar) activity.findViewById(R.id.player_seekbar)).getMax());
        // Idling the main looper for 5 s advances the clock that the shadowed player's position
        // follows and runs the sheet's scheduled updates, so the passed time reads 0:05.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("0:05", text(activity.findViewById(R.id.player_bottom_panel), R.id.play_time_passed));
        assertEquals("0:54", text(activity.findViewById(R.id.player_bottom_panel), R.id.play_time_remaining));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 1 must carry the episode's title and five actions.
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Episode 1: Hello, world", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(5, notification.actions.length);
        // Read with plain SQL rather than through Episode, so the check sees what reached the
        // database.
        Cursor lastPlayed = DbHelper.getReadableDb().rawQuery("SELECT last_played FROM episodes WHERE title=?", new String[] { "Episode 1: Hello, world" });
        lastPlayed.moveToFirst();
        assertTrue(lastPlayed.getLong(0) > 0);
        lastPlayed.close();
    }

    @Test
    public void episodeThatRedirectsPlaysFromTheLocation() {
        PodcastItem podcast = Fixtures.synced("history.xml", 2);
        EpisodeListActivity activity = Fixtures.open(podcast);

        row(page(activity, 0), R.id.episode_list, "The compass").performClick();
        waitForState(PlaybackState.PLAYING);

        // The expected source is the address the episode's link redirects to, not the link in the
        // feed.
        assertEquals(DataSource.toDataSource(PodcastHosts.base() + "/audio/60/history-1.wav"), playing());
    }

    @Test
    public void downloadedEpisodePlaysItsFile() {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        Episode episode = Fixtures.download(episode(podcast.podcastId, "Episode 2: Threads and queues"));
        EpisodeListActivity activity = Fixtures.open(podcast);

        // Here the row's play button starts playback, not a tap on the row itself.
        row(page(activity, 0), R.id.episode_list, "Episode 2: Threads and queues").findViewById(R.id.btn_play).performClick();
        waitForState(PlaybackState.PLAYING);

        // A downloaded episode must play from its download URI rather than from the web, and 90000
        // is the duration the player reports for that source.
        assertEquals(DataSource.toDataSource(episode.getDownloadUri().toString()), playing());
        assertEquals(90000, PlaybackEngine.getDuration());
    }

    @Test
    public void anotherEpisodeTappedWhileTheFirstIsResolvedIsReportedPlaying() {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        EpisodeListActivity activity = Fixtures.open(podcast);

        row(page(activity, 0), R.id.episode_list, "Episode 1: Hello, world").performClick();
        // The second tap comes before the first episode's address has been resolved, so the first
        // one finishing late must not take over: the engine has to report episode 2 and the player
        // must really be playing.
        row(page(activity, 0), R.id.episode_list, "Episode 2: Threads and queues").performClick();
        waitForState(PlaybackState.PLAYING);
        assertEquals("Episode 2: Threads and queues", PlaybackEngine.currentEpisode().getInfo().title);
        assertTrue(Fixtures.enginePlayer().isPlaying());
    }

    static void click(EpisodeListActivity activity, int id) {
        activity.findViewById(R.id.player_bottom_panel).findViewById(id).performClick();
    }

    static void assertPosition(int expected, int actual) {
        // Positions may be off by up to 500 ms: an expected 20000 accepts anything from 19500 to
        // 20500, because the clock advances in steps.
        assertEquals(expected, actual, 500);
    }

    @Test
    public void sheetButtonsPauseResumeSkipSeekMoveAndStop() {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        // Episodes 1 and 3 start 10 s in, which gives the next and previous buttons other episodes
        // to move to from episode 2.
        Fixtures.partlyPlayed(podcast, "Episode 1: Hello, world", 10000);
        Fixtures.partlyPlayed(podcast, "Episode 3: Caches everywhere", 10000);
        EpisodeListActivity activity = Fixtures.open(podcast);
        row(page(activity, 0), R.id.episode_list, "Episode 2: Threads and queues").performClick();
        waitForState(PlaybackState.PLAYING);
        // After 20 s of play, the pause below must save 20000 as episode 2's position.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));

        click(activity, R.id.btn_play_pause2);
        waitForState(PlaybackState.PAUSED);
        assertPosition(20000, episode(podcast.podcastId, "Episode 2: Threads and queues").getPlayPosition());
        // Resuming uses the sheet's other play/pause button, btn_play_pause, not btn_play_pause2.
        click(activity, R.id.btn_play_pause);
        waitForState(PlaybackState.PLAYING);
        click(activity, R.id.btn_forward2);
        DeviceApplication.settle();
        // Forward from 20 s lands at 50 s, so it skips 30 s; replay from there lands at 40 s, so
        // it goes back 10 s.
        assertPosition(50000, PlaybackEngine.getCurrentPosition());
        click(activity, R.id.btn_replay);
        DeviceApplication.settle();
        assertPosition(40000, PlaybackEngine.getCurrentPosition());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.player_seekbar);
        seekBar.setProgress(5000);
        // setProgress alone does not seek; the listener's onStopTrackingTouch must run, as at the
        // end of a drag, before the engine moves to 5000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        DeviceApplication.settle();
        assertPosition(5000, PlaybackEngine.getCurrentPosition());

        click(activity, R.id.btn_next);
        DeviceApplication.settle();
        assertEquals("Episode 3: Caches everywhere", PlaybackEngine.currentEpisode().getInfo().title);
        click(activity, R.id.btn_prev);
        DeviceApplication.settle();
        assertEquals("Episode 2: Threads and queues", PlaybackEngine.currentEpisode().getInfo().title);
        click(activity, R.id.btn_clear);
        DeviceApplication.settle();
        assertEquals(PlaybackState.STOPPED, PlaybackEngine.getState());
        // Clearing both stops the engine and hides the bottom panel.
        assertEquals(View.GONE, activity.findViewById(R.id.player_bottom_panel).getVisibility());
    }

    @Test
    public void finishedEpisodeIsMarkedPlayedAndTheNextInProgressStarts() {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        Fixtures.partlyPlayed(podcast, "Episode 1: Hello, world", 10000);
        Fixtures.partlyPlayed(podcast, "Episode 2: Threads and queues", 5000);
        EpisodeListActivity activity = Fixtures.open(podcast);
        row(page(activity, 0), R.id.episode_list, "Episode 1: Hello, world").performClick();
        waitForState(PlaybackState.PLAYING);
        // Episode 1 was saved at 10000 but starts at 7000, so playback is expected to resume 3 s
        // before the saved position.
        assertPosition(7000, PlaybackEngine.getCurrentPosition());

        // 7 s plus 54 s passes the end of this 60-second file, so episode 1 ends during the idle.
        // The wait that follows catches the next episode playing.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(54));
        waitForState(PlaybackState.PLAYING);

        assertTrue(episode(podcast.podcastId, "Episode 1: Hello, world").isPlayFinished());
        // With episode 1 finished, 2 of the feed's 3 episodes are still unfinished, and episode 2,
        // the one in progress, is the one that plays.
        assertEquals(2, PodcastItem.findById(podcast.podcastId).unfinishedCount);
        assertEquals("Episode 2: Threads and queues", PlaybackEngine.currentEpisode().getInfo().title);
    }
}
