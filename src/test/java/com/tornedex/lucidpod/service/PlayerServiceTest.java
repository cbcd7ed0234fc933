/*
 * Robolectric tests that drive playback through PlayerService's static commands and
 * PlaybackEngine. They check the engine's state and position, the shadow MediaPlayer, and the
 * notification the service posts under id 1. Each test builds podcasts and episodes with Fixtures
 * and usually starts playback through the play helper. It then issues commands and waits for the
 * next expected state. Work happens off the calling path, so every assertion follows waitForState,
 * DeviceApplication.settle or a main-looper idle.
 */
package com.tornedex.lucidpod.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;

import com.tornedex.lucidpod.App;
import com.tornedex.lucidpod.Fixtures;
import com.tornedex.lucidpod.data.Episode;
import com.tornedex.lucidpod.data.PodcastItem;
import com.tornedex.lucidpod.service.PlaybackListener.PlaybackState;
import com.tornedex.lucidpod.standin.DeviceApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.tornedex.lucidpod.Fixtures.waitForState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /**
     * Builds an episode of the given podcast and hands both to PlayerService. It blocks until the
     * engine reports PLAYING, so callers know playback has started before their next command.
     */
    private static Episode play(PodcastItem podcast, String title) {
        Episode episode = Fixtures.episode(podcast.podcastId, title);
        PlayerService.playEpisode(episode, podcast);
        waitForState(PlaybackState.PLAYING);
        return episode;
    }

    /**
     * Reads the notification with id 1 from the shadow NotificationManager. Tests use a null
     * result to check that the service has removed its notification.
     */
    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1);
    }

    @Test
    public void playingTheSameEpisodeAgainPausesAndThenResumes() {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        Episode episode = play(podcast, "Episode 1: Hello, world");

        // Sending the episode that is already playing toggles it, first to PAUSED and then back to
        // PLAYING.
        PlayerService.playEpisode(episode, podcast);
        waitForState(PlaybackState.PAUSED);
        PlayerService.playEpisode(episode, podcast);
        waitForState(PlaybackState.PLAYING);
    }

    @Test
    public void commandsBeforeAnyEpisodeDoNothing() {
        // Only the fixture state is opened and nothing is played, so play, skip and fast forward
        // have no current episode to act on. settle drains their work so the STOPPED state and
        // missing notification are checked after it.
        Fixtures.open();
        PlayerService.play();
        PlayerService.skipNext();
        PlayerService.fastForward();
        DeviceApplication.settle();

        assertEquals(PlaybackState.STOPPED, PlaybackEngine.getState());
        assertNull(notification());
    }

    @Test
    public void aCallAfterTheUserPausedDoesNotResume() {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        play(podcast, "Episode 1: Hello, world");

        // A user pause followed by a temporary pause and resume must leave playback paused. The
        // one-second idle lets any delayed resume run, so a wrong resume would show up in the
        // assertion.
        PlayerService.pause();
        waitForState(PlaybackState.PAUSED);
        PlayerService.pauseTemporarily();
        PlayerService.resumeTemporary();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(PlaybackState.PAUSED, PlaybackEngine.getState());
    }

    @Test
    public void notificationActionsControlPlayback() throws Exception {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        play(podcast, "Episode 2: Threads and queues");

        // Actions are picked by index. As the assertions trace it, 2 toggles pause and play and
        // its title then reads Play, 3 skips forward and 1 skips back.
        notification().actions[2].actionIntent.send();
        waitForState(PlaybackState.PAUSED);
        assertEquals("Play", notification().actions[2].title.toString());
        notification().actions[3].actionIntent.send();
        waitForState(PlaybackState.PLAYING);
        // Positions are checked within 500 ms. Forward lands near 30000, then back lands near
        // 20000, a step of 10000 ms in this trace.
        assertEquals(30000, PlaybackEngine.getCurrentPosition(), 500);
        notification().actions[1].actionIntent.send();
        DeviceApplication.settle();
        assertEquals(20000, PlaybackEngine.getCurrentPosition(), 500);
        // Dismissing the notification must stop playback and take the notification away.
        notification().deleteIntent.send();
        waitForState(PlaybackState.STOPPED);
        assertNull(notification());
    }

    @Test
    public void seekStaysWithinTheEpisode() {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        play(podcast, "Episode 1: Hello, world");

        // Seeks are clamped to the episode. -5000 gives 0, and 600000 gives 60000, the end
        // position the assertion expects.
        PlaybackEngine.seekTo(-5000);
        assertEquals(0, PlaybackEngine.getCurrentPosition());
        PlaybackEngine.seekTo(600000);
        assertEquals(60000, PlaybackEngine.getCurrentPosition());
    }

    @Test
    public void stopWhilePreparingReleasesThePlayerWithoutStarting() {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        // The engine is called directly and nothing waits, so stop arrives while the player is
        // still preparing. The player is fetched before stop because it is the instance whose
        // release is checked.
        PlaybackEngine.play(Fixtures.episode(podcast.podcastId, "Episode 1: Hello, world"));
        MediaPlayer player = Fixtures.enginePlayer();

        PlaybackEngine.stop();
        DeviceApplication.settle();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(PlaybackState.STOPPED, PlaybackEngine.getState());
        // END is the shadow MediaPlayer state after release. Together with STOPPED, it shows the
        // player was released and never started after preparing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void tappedAgainWhileBufferingItStaysPausedOnceReady() {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        Episode episode = Fixtures.episode(podcast.podcastId, "Episode 1: Hello, world");
        PlayerService.playEpisode(episode, podcast);
        // settle without waitForState leaves the engine mid-preparation, as the BUFFERING check
        // confirms.
        DeviceApplication.settle();
        assertEquals(PlaybackState.BUFFERING, PlaybackEngine.getState());

        // A second tap during buffering must become a pause that still holds once preparation
        // finishes and the looper idles a second. The third tap then starts the player.
        PlayerService.playEpisode(episode, podcast);
        waitForState(PlaybackState.PAUSED);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(PlaybackState.PAUSED, PlaybackEngine.getState());
        assertFalse(Fixtures.enginePlayer().isPlaying());

        PlayerService.playEpisode(episode, podcast);
        waitForState(PlaybackState.PLAYING);
        assertTrue(Fixtures.enginePlayer().isPlaying());
    }

    @Test
    public void episodeWithoutAnAddressReportsAnErrorWithoutCrashing() {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        Episode silent = Fixtures.episode(podcast.podcastId, "Episode 1: Hello, world");
        // Clearing the media address and saving it makes the stored episode unplayable.
        silent.getInfo().mediaUrl = null;
        silent.save();

        List<Throwable> crashes = new ArrayList<>();
        // The default uncaught exception handler is swapped for one that records errors. It is
        // restored in finally, so later tests get the usual handler even when an assertion here
        // fails.
        Thread.UncaughtExceptionHandler device = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            PlayerService.playEpisode(silent, podcast);
            DeviceApplication.settle();
            assertEquals(PlaybackState.ERROR, PlaybackEngine.getState());
            // Playing a second episode afterwards shows the engine recovers from ERROR.
            play(podcast, "Episode 2: Threads and queues");
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(device);
        }
        // Comparing with an empty list, rather than checking the size, prints any recorded crashes
        // when the test fails.
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void skippingToAnEpisodeWhosePodcastIsGonePauses() {
        PodcastItem gone = Fixtures.synced("tech.xml", 3);
        PodcastItem garden = Fixtures.synced("garden.xml", 2);
        // Both podcasts get a partly played episode, so skipNext has an in-progress target in the
        // tech podcast. That podcast is removed after garden starts, so the target's podcast is
        // gone and playback pauses instead of switching.
        Fixtures.partlyPlayed(garden, "Winter pruning", 10000);
        Fixtures.partlyPlayed(gone, "Episode 1: Hello, world", 10000);
        play(garden, "Winter pruning");
        PodcastItem.findById(gone.podcastId).removeFromDb();

        PlayerService.skipNext();
        waitForState(PlaybackState.PAUSED);
        assertEquals("Play", notification().actions[2].title.toString());
    }

    @Test
    public void previousFromAnEpisodeOutsideInProgressPauses() {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        // Only episode 1 is partly played, so the playing episode 3 is not an in-progress entry.
        // skipPrevious therefore pauses and keeps episode 3 as the current episode.
        Fixtures.partlyPlayed(podcast, "Episode 1: Hello, world", 10000);
        play(podcast, "Episode 3: Caches everywhere");

        PlayerService.skipPrevious();
        waitForState(PlaybackState.PAUSED);
        assertEquals("Episode 3: Caches everywhere", PlaybackEngine.currentEpisode().getInfo().title);
    }

    @Test
    public void aConnectionUnboundBeforeItConnectsHearsNothing() {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        List<PlaybackState> heard = new ArrayList<>();
        PlayerServiceConnection connection = new PlayerServiceConnection(App.context) {
            @Override
            public void onStateChanged(Episode episode, PlaybackState state) {
                heard.add(state);
            }
        };

        // The connection is unbound right after bind, before it connects. Its listener must never
        // be registered, so later playback adds nothing to heard.
        connection.bind();
        connection.unbind();
        play(podcast, "Episode 1: Hello, world");
        assertEquals(new ArrayList<PlaybackState>(), heard);
    }
}
