package com.tornedex.lucidpod.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.niklabs.lucidpod.R;
import com.tornedex.lucidpod.App;
import com.tornedex.lucidpod.Fixtures;
import com.tornedex.lucidpod.data.DbHelper;
import com.tornedex.lucidpod.data.Episode;
import com.tornedex.lucidpod.data.PodcastItem;
import com.tornedex.lucidpod.data.UrlCacheItem;
import com.tornedex.lucidpod.service.PlaybackEngine;
import com.tornedex.lucidpod.service.PlaybackListener.PlaybackState;
import com.tornedex.lucidpod.service.PlayerService;
import com.tornedex.lucidpod.standin.BillingStandIn;
import com.tornedex.lucidpod.standin.DeviceApplication;
import com.tornedex.lucidpod.standin.PodcastHosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.tornedex.lucidpod.Fixtures.episode;
import static com.tornedex.lucidpod.Fixtures.page;
import static com.tornedex.lucidpod.Fixtures.row;
import static com.tornedex.lucidpod.Fixtures.rows;
import static com.tornedex.lucidpod.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsBothTabsOpensTheDatabaseLoadsPricesAndSchedulesSync() {
        // The stored podcast starts with no episodes. Idling five seconds lets the scheduled sync
        // run, after which its three feed episodes must appear.
        PodcastItem stale = Fixtures.stored("tech.xml");
        MainActivity activity = Fixtures.launch();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("My podcasts", tabs.getTabAt(0).getText());
        assertEquals("In progress", tabs.getTabAt(1).getText());
        assertNotNull(DbHelper.getReadableDb());
        // Billing prices are already loaded when launch returns.
        assertEquals("€5.49", App.getBilling().findProduct("donate_xl").price);

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        DeviceApplication.waitFor(() -> Fixtures.episodes(stale.podcastId, 0).size() == 3);
    }

    @Test
    public void myPodcastsListsSubscriptionsWithArtworkAndCounts() {
        PodcastItem podcast = Fixtures.stored("tech.xml");
        // The counts are set directly and saved so the row can be checked against known values.
        // Subscribed rows hide their subscribe button.
        podcast.unfinishedCount = 2;
        podcast.downloadedCount = 1;
        podcast.lastUpdate = new java.util.Date();
        podcast.save();
        MainActivity activity = Fixtures.launch();

        View row = row(page(activity, 0), R.id.podcast_list, "Tech Talk Daily");
        assertEquals("Ada Byte", text(row, R.id.author));
        assertEquals("2", text(row, R.id.new_episodes_count));
        assertEquals("1", text(row, R.id.downloaded_episodes_count));
        assertEquals(View.GONE, row.findViewById(R.id.btn_subscribe).getVisibility());
        // Artwork arrives asynchronously, and the file cached for its address must be non-empty.
        DeviceApplication.waitFor(() -> ((ImageView) row.findViewById(R.id.podcast_icon)).getDrawable() != null);
        assertTrue(new File(UrlCacheItem.getOrCreateFile(podcast.info.imageUrl, null)).length() > 0);
    }

    @Test
    public void myPodcastsShowsTheEmptyTextWhenNone() {
        MainActivity activity = Fixtures.launch();

        assertEquals(0, rows(page(activity, 0), R.id.podcast_list).size());
        assertEquals("No podcasts yet. Search for podcasts to subscribe.", text(page(activity, 0), R.id.empty_list_text));
    }

    @Test
    public void searchFieldListsMatchesWithTheirSubscriptionState() {
        // Storing garden lets the search mark that result Subscribed while the others read
        // Subscribe.
        Fixtures.stored("garden.xml");
        MainActivity activity = Fixtures.launch();

        Toolbar toolbar = Fixtures.find(activity.getWindow().getDecorView(), Toolbar.class);
        MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("e", true);
        SearchActivity results = Fixtures.next(activity, SearchActivity.class);

        DeviceApplication.waitFor(() -> rows(results.getWindow().getDecorView(), R.id.podcast_list).size() == 3);
        DeviceApplication.settle();
        View root = results.getWindow().getDecorView();
        assertEquals("Subscribed", text(row(root, R.id.podcast_list, "The Garden Hour"), R.id.btn_subscribe));
        assertEquals("Subscribe", text(row(root, R.id.podcast_list, "Tech Talk Daily"), R.id.btn_subscribe));
        assertEquals("Marcus Stone", text(row(root, R.id.podcast_list, "History Unboxed"), R.id.author));
    }

    @Test
    public void podcastLinkOpensSearchOnItsAddress() {
        String address = PodcastHosts.base().replace("http://", "") + "/feeds/tech.xml";
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://subscribeonandroid.com/" + address));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        DeviceApplication.settle();

        SearchActivity search = Fixtures.next(activity, SearchActivity.class);
        assertEquals("http://" + address, search.getTitle().toString());
        DeviceApplication.waitFor(() -> rows(search.getWindow().getDecorView(), R.id.podcast_list).size() == 1);
    }

    @Test
    public void inProgressListsDownloadedAndPartlyPlayedEpisodesAcrossPodcasts() {
        PodcastItem tech = Fixtures.synced("tech.xml", 3);
        PodcastItem garden = Fixtures.synced("garden.xml", 2);
        // One partly played episode and one download in another podcast both belong in progress.
        // The assertions expect the download first and the date hidden on the second row.
        Episode partly = Fixtures.partlyPlayed(tech, "Episode 2: Threads and queues", 5000);
        Fixtures.download(episode(garden.podcastId, "Winter pruning"));
        MainActivity activity = Fixtures.launch();

        List<View> rows = rows(page(activity, 1), R.id.episode_list);
        assertEquals(2, rows.size());
        assertEquals("Winter pruning", text(rows.get(0), R.id.name));
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.pub_date).getVisibility());
        DeviceApplication.waitFor(() -> ((ImageView) rows(page(activity, 1), R.id.episode_list).get(1).findViewById(R.id.podcast_icon)).getDrawable() != null);
        assertTrue(new File(UrlCacheItem.getOrCreateFile(tech.info.imageUrl, null)).length() > 0);

        // Finishing the partly played episode removes it from the list, leaving one row.
        Episode.markFinished(partly);
        DeviceApplication.settle();
        assertEquals(1, rows(page(activity, 1), R.id.episode_list).size());
    }

    @Test
    public void ringingPausesAndIdleResumesPlayback() {
        PodcastItem podcast = Fixtures.synced("tech.xml", 3);
        MainActivity activity = Fixtures.launch();
        PlayerService.playEpisode(episode(podcast.podcastId, "Episode 1: Hello, world"), podcast);
        Fixtures.waitForState(PlaybackState.PLAYING);

        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses playback and the idle state resumes it, so the pause is only
        // temporary.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        Fixtures.waitForState(PlaybackState.PAUSED);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        Fixtures.waitForState(PlaybackState.PLAYING);
    }

    /**
     * Opens the donate dialog, picks position 1 and confirms, then returns the list so callers can
     * read the prices shown.
     */
    private static ListView donate(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_donate);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        choices.performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DeviceApplication.settle();
        return choices;
    }

    @Test
    public void donateListsPricesAndTheUnpaidAccountBuysNothing() {
        MainActivity activity = Fixtures.launch();

        ListView choices = donate(activity);
        List<Object> prices = Arrays.asList(choices.getAdapter().getItem(0), choices.getAdapter().getItem(1),
                choices.getAdapter().getItem(2), choices.getAdapter().getItem(3));
        // Four prices are listed, highest first.
        assertEquals(Arrays.asList("€5.49", "€3.29", "€2.19", "€1.09"), prices);
        // Without a paid account no purchase flow is started, and donate_l stays unowned.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(App.getBilling().findProduct("donate_l").owned);
    }

    @Test
    public void paidPurchaseOfTheChosenProductMakesItOwned() throws Exception {
        MainActivity activity = Fixtures.launch();
        // The account is marked paid before the dialog opens, so confirming starts a purchase for
        // result.
        BillingStandIn.setPaid(true);

        donate(activity);
        ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, buy.requestCode);
        // Feeding back a successful result for donate_l, the product the purchase leads to, must
        // make it owned.
        shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_OK, BillingStandIn.purchaseResult("donate_l"));
        assertTrue(App.getBilling().findProduct("donate_l").owned);
    }
}
