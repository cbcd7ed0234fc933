package com.tornedex.lucidpod.ui;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.niklabs.lucidpod.R;
import com.tornedex.lucidpod.DateUtils;
import com.tornedex.lucidpod.Fixtures;
import com.tornedex.lucidpod.data.DbHelper;
import com.tornedex.lucidpod.data.Episode;
import com.tornedex.lucidpod.data.PodcastItem;
import com.tornedex.lucidpod.data.UrlCacheItem;
import com.tornedex.lucidpod.service.PlaybackEngine;
import com.tornedex.lucidpod.service.PlaybackListener.PlaybackState;
import com.tornedex.lucidpod.standin.DeviceApplication;
import com.tornedex.lucidpod.standin.DownloadManagerStandIn;
import com.tornedex.lucidpod.standin.PodcastHosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import static com.tornedex.lucidpod.Fixtures.episode;
import static com.tornedex.lucidpod.Fixtures.episodes;
import static com.tornedex.lucidpod.Fixtures.page;
import static com.tornedex.lucidpod.Fixtures.row;
import static com.tornedex.lucidpod.Fixtures.rows;
import static com.tornedex.lucidpod.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EpisodeListActivityTest {

    @Test
    public void subscribedPodcastShowsAllEpisodesAndDownloadsFromTheDatabase() {
        // Three stored episodes on a subscribed podcast give two tabs. All three rows are listed,
        // and the downloads page shows its empty text.
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        EpisodeListActivity activity = Fixtures.open(podcast);

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("All episodes", tabs.getTabAt(0).getText());
        assertEquals("Downloads", tabs.getTabAt(1).getText());
        assertEquals("Tech Talk Daily", activity.getSupportActionBar().getTitle());
        assertEquals(3, rows(page(activity, 0), R.id.episode_list).size());
        assertEquals("No downloads", text(page(activity, 1), R.id.empty_list_text));
    }

    @Test
    public void podcastNotSubscribedShowsOneTabFilledFromItsFeed() {
        // The podcast is not stored, so rows come from its feed after loading, and the test waits
        // until both feed entries are listed.
        EpisodeListActivity activity = Fixtures.open(Fixtures.podcast("garden.xml"));
        DeviceApplication.waitFor(() -> rows(page(activity, 0), R.id.episode_list).size() == 2);

        assertEquals(1, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        View row = row(page(activity, 0), R.id.episode_list, "Winter pruning");
        // Rows of a podcast that is not subscribed can be played, but the download button is
        // hidden while still keeping its space.
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_play).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.btn_download).getVisibility());
        // The stored-episode query returns nothing, so the feed's episodes were only shown, not
        // saved.
        assertEquals(0, episodes(-1, 0).size());
    }

    @Test
    public void unsubscribeAsksThenRemovesThePodcastItsEpisodesDownloadsArtworkAndPlayback() {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        // The setup gives unsubscribe everything it must clean up: a downloaded episode, a cached
        // artwork file, and, after the row tap, running playback.
        Episode downloaded = Fixtures.download(episode(podcast.podcastId, "Episode 1: Hello, world"));
        UrlCacheItem.getOrCreateFile(podcast.info.imageUrl, null);
        EpisodeListActivity activity = Fixtures.open(podcast);
        row(page(activity, 0), R.id.episode_list, "Episode 1: Hello, world").performClick();
        Fixtures.waitForState(PlaybackState.PLAYING);

        shadowOf(activity).clickMenuItem(R.id.action_subscription);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm button runs the unsubscribe, and settle lets the removal finish before the
        // checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DeviceApplication.settle();

        assertEquals("Unsubscribed", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(PlaybackState.STOPPED, PlaybackEngine.getState());
        assertNull(PodcastItem.findById(podcast.podcastId));
        assertEquals(0, episodes(podcast.podcastId, 0).size());
        // An empty URL cache table shows the artwork entry was removed with the podcast.
        assertEquals(0, UrlCacheItem.queryAll(DbHelper.getReadableDb()).getCount());
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // The download manager no longer has an entry under the downloaded episode's id.
        assertEquals(0, downloads.query(new DownloadManager.Query().setFilterById(downloaded.getDownloadId())).getCount());
    }

    @Test
    public void podcastUpdatedLongAgoSyncsWhenOpened() {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        // Episode 3 is removed and lastUpdate is set 13 hours back (13 * 3600 * 1000 ms), so
        // opening the screen must sync again and restore the third episode.
        episode(podcast.podcastId, "Episode 3: Caches everywhere").deleteFromDb();
        podcast.lastUpdate = new Date(System.currentTimeMillis() - 13 * 3600 * 1000L);
        podcast.save();

        Fixtures.open(podcast);
        DeviceApplication.waitFor(() -> episodes(podcast.podcastId, 0).size() == 3);
        DeviceApplication.settle();
        // A lastUpdate within the last 60000 ms shows the sync stored a fresh time.
        assertTrue(PodcastItem.findById(podcast.podcastId).lastUpdate.getTime() > System.currentTimeMillis() - 60000);
    }

    @Test
    public void podcastMenuMarksAllNotPlayedAndDeletesAllDownloads() {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        // Two finished episodes and one download give both menu actions something to undo.
        Episode.markFinished(episode(podcast.podcastId, "Episode 1: Hello, world"));
        Episode.markFinished(episode(podcast.podcastId, "Episode 2: Threads and queues"));
        Fixtures.download(episode(podcast.podcastId, "Episode 3: Caches everywhere"));
        EpisodeListActivity activity = Fixtures.open(podcast);

        shadowOf(activity).clickMenuItem(R.id.action_mark_all_not_played);
        DeviceApplication.settle();
        assertEquals(0, episodes(podcast.podcastId, 0).stream().filter(Episode::isPlayFinished).count());
        // After all three are marked not played, the stored unfinishedCount is recomputed to 3.
        assertEquals(3, PodcastItem.findById(podcast.podcastId).unfinishedCount);

        shadowOf(activity).clickMenuItem(R.id.action_delete_all_downloads);
        DeviceApplication.settle();
        // Deleting all downloads empties the stored download list, downloadedCount and the
        // downloads page.
        assertEquals(0, episodes(podcast.podcastId, 1).size());
        assertEquals(0, PodcastItem.findById(podcast.podcastId).downloadedCount);
        assertEquals(0, rows(page(activity, 1), R.id.episode_list).size());
    }

    @Test
    public void refreshNowAddsOnlyNewEpisodesWithNewIds() {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        Episode newest = episode(podcast.podcastId, "Episode 3: Caches everywhere");
        // Deleting the newest stored episode leaves exactly one feed entry for the refresh to add.
        newest.deleteFromDb();
        EpisodeListActivity activity = Fixtures.open(podcast);

        // Holding the feeds keeps the refresh in flight, so the spinner can be seen running. Once
        // released, the refresh must finish and the spinner must stop.
        PodcastHosts.holdFeeds(true);
        shadowOf(activity).clickMenuItem(R.id.action_refresh_now);
        SwipeRefreshLayout spinner = (SwipeRefreshLayout) page(activity, 0).findViewById(R.id.swipe_refresh_layout);
        DeviceApplication.waitFor(spinner::isRefreshing);
        PodcastHosts.holdFeeds(false);
        DeviceApplication.waitFor(() -> episodes(podcast.podcastId, 0).size() == 3);
        DeviceApplication.settle();
        assertFalse(spinner.isRefreshing());

        Episode added = episode(podcast.podcastId, "Episode 3: Caches everywhere");
        // The re-added episode gets id 2. Its size, media and image addresses and HTML details
        // come from the feed entry.
        assertEquals(2, added.getEpisodeId());
        assertEquals(960044, added.getInfo().size);
        assertTrue(added.getInfo().mediaUrl.endsWith("/audio/120/tech-3.wav"));
        assertTrue(added.getInfo().imageUrl.endsWith("/art/tech-3.png"));
        assertEquals("<p>Why every layer keeps a copy.</p>", added.getInfo().detailsHtml);
        // The restored episode counts as unfinished again, giving 3.
        assertEquals(3, PodcastItem.findById(podcast.podcastId).unfinishedCount);
    }

    @Test
    public void episodeMenuMarksPlayedNotPlayedAndAllPrevious() {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        EpisodeListActivity activity = Fixtures.open(podcast);

        row(page(activity, 0), R.id.episode_list, "Episode 2: Threads and queues").performLongClick();
        // For an episode that is neither played nor downloaded, the long-click popup offers only
        // the two marking items.
        assertEquals(Arrays.asList("Mark played", "Mark all previous played"), Fixtures.popupItems());
        // Marking all previous from episode 2 marks episodes 1 and 2 but not 3, leaving an
        // unfinishedCount of 1.
        Fixtures.clickPopupItem("Mark all previous played");
        assertTrue(episode(podcast.podcastId, "Episode 1: Hello, world").isPlayFinished());
        assertTrue(episode(podcast.podcastId, "Episode 2: Threads and queues").isPlayFinished());
        assertFalse(episode(podcast.podcastId, "Episode 3: Caches everywhere").isPlayFinished());
        assertEquals(1, PodcastItem.findById(podcast.podcastId).unfinishedCount);

        row(page(activity, 0), R.id.episode_list, "Episode 1: Hello, world").performLongClick();
        // Unmarking episode 1 and marking episode 3 keeps one episode unfinished. The played
        // episode's download button then reads Played.
        Fixtures.clickPopupItem("Mark not played");
        row(page(activity, 0), R.id.episode_list, "Episode 3: Caches everywhere").performLongClick();
        Fixtures.clickPopupItem("Mark played");
        assertFalse(episode(podcast.podcastId, "Episode 1: Hello, world").isPlayFinished());
        assertTrue(episode(podcast.podcastId, "Episode 3: Caches everywhere").isPlayFinished());
        assertEquals(1, PodcastItem.findById(podcast.podcastId).unfinishedCount);
        assertEquals("Played", ((android.widget.Button) row(page(activity, 0), R.id.episode_list, "Episode 3: Caches everywhere")
                .findViewById(R.id.btn_download)).getText().toString());
    }

    @Test
    public void downloadShowsProgressThenIsRecordedCountedAndListed() {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        EpisodeListActivity activity = Fixtures.open(podcast);
        String title = "Episode 1: Hello, world";

        // Holding downloads keeps the file partial so progress stays visible. Each poll idles the
        // looper two seconds so that delayed progress updates run.
        DownloadManagerStandIn.holdDownloads(true);
        row(page(activity, 0), R.id.episode_list, title).findViewById(R.id.btn_download).performClick();
        DeviceApplication.waitFor(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
            return episode(podcast.podcastId, title).getDownloadedSize() > 0;
        });
        View row = row(page(activity, 0), R.id.episode_list, title);
        assertEquals(View.VISIBLE, row.findViewById(R.id.progress_bar).getVisibility());
        // While partial, the cancel button shows the formatted size downloaded so far.
        assertEquals(DateUtils.formatSize(episode(podcast.podcastId, title).getDownloadedSize()), text(row, R.id.btn_cancel));
        DownloadManagerStandIn.holdDownloads(false);

        DeviceApplication.waitFor(() -> episode(podcast.podcastId, title).hasDownloadFile());
        DeviceApplication.settle();
        // After release, the download URI points into the download manager's provider, and the
        // count, the downloads page and the cross-podcast query each show one entry.
        assertTrue(episode(podcast.podcastId, title).getDownloadUri().toString().startsWith("content://downloads/my_downloads/"));
        assertEquals(1, PodcastItem.findById(podcast.podcastId).downloadedCount);
        assertEquals(1, rows(page(activity, 1), R.id.episode_list).size());
        assertEquals(1, episodes(-1, 4).size());
    }

    @Test
    public void cancelWhilePendingRemovesTheDownload() {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        EpisodeListActivity activity = Fixtures.open(podcast);
        String title = "Episode 3: Caches everywhere";

        DownloadManagerStandIn.holdDownloads(true);
        row(page(activity, 0), R.id.episode_list, title).findViewById(R.id.btn_download).performClick();
        // The click is made while downloads are held, so cancel is pressed while the download is
        // still pending. Idling once lets the row show its cancel button.
        shadowOf(getMainLooper()).idle();
        View cancel = row(page(activity, 0), R.id.episode_list, title).findViewById(R.id.btn_cancel);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        DownloadManagerStandIn.holdDownloads(false);
        DeviceApplication.settle();

        Episode episode = episode(podcast.podcastId, title);
        assertFalse(episode.isInDownloadTab());
        // A download id of -1 after cancelling means no download is recorded.
        assertEquals(-1, episode.getDownloadId());
        assertEquals(0, PodcastItem.findById(podcast.podcastId).downloadedCount);
        assertEquals(0, rows(page(activity, 1), R.id.episode_list).size());
    }

    @Test
    public void deleteDownloadFromTheMenuShowsItsSizeAndLowersTheCount() {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        String title = "Episode 1: Hello, world";
        Fixtures.download(episode(podcast.podcastId, title));
        EpisodeListActivity activity = Fixtures.open(podcast);

        row(page(activity, 0), R.id.episode_list, title).performLongClick();
        // The menu label includes the formatted size, so the exact text is built from the stored
        // size.
        String delete = "Delete download (" + DateUtils.formatSize(episode(podcast.podcastId, title).getDownloadedSize()) + ")";
        assertTrue(Fixtures.popupItems().contains(delete));
        Fixtures.clickPopupItem(delete);

        assertFalse(episode(podcast.podcastId, title).hasDownloadFile());
        assertEquals(0, PodcastItem.findById(podcast.podcastId).downloadedCount);
        assertEquals(0, rows(page(activity, 1), R.id.episode_list).size());
    }

    @Test
    public void downloadsTabListsEachEpisodeOnceAfterDeletesAndANewDownload() {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        // All three are downloaded, then 3 and 2 are deleted and 3 is downloaded again. The
        // downloads page must list exactly 3 and 1, with the re-downloaded episode appearing once.
        for (Episode episode : episodes(podcast.podcastId, 0)) {
            Fixtures.download(episode);
        }
        EpisodeListActivity activity = Fixtures.open(podcast);
        for (String title : Arrays.asList("Episode 3: Caches everywhere", "Episode 2: Threads and queues")) {
            row(page(activity, 0), R.id.episode_list, title).performLongClick();
            // The delete item is matched by prefix because its label ends with the size.
            Fixtures.clickPopupItem(Fixtures.popupItems().stream().filter(item -> item.startsWith("Delete download")).findFirst().get());
        }

        row(page(activity, 0), R.id.episode_list, "Episode 3: Caches everywhere").findViewById(R.id.btn_download).performClick();
        DeviceApplication.waitFor(() -> episode(podcast.podcastId, "Episode 3: Caches everywhere").hasDownloadFile());
        DeviceApplication.settle();
        assertEquals(2, rows(page(activity, 1), R.id.episode_list).size());
        row(page(activity, 1), R.id.episode_list, "Episode 3: Caches everywhere");
        row(page(activity, 1), R.id.episode_list, "Episode 1: Hello, world");
    }

    @Test
    public void recordedFileThatVanishedIsDroppedWhenTheEpisodeIsShown() {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        String title = "Episode 2: Threads and queues";
        Episode episode = Fixtures.download(episode(podcast.podcastId, title));
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // The local file path comes from the download manager's COLUMN_LOCAL_FILENAME and is
        // deleted outside the app, leaving a record that points to a missing file.
        Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(episode.getDownloadId()));
        cursor.moveToFirst();
        assertTrue(new File(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME))).delete());
        cursor.close();

        Fixtures.open(podcast);
        // Showing the podcast must notice the missing file, drop the download and bring
        // downloadedCount back to 0.
        DeviceApplication.waitFor(() -> !episode(podcast.podcastId, title).hasDownloadFile());
        DeviceApplication.settle();
        assertEquals(0, PodcastItem.findById(podcast.podcastId).downloadedCount);
    }
}
