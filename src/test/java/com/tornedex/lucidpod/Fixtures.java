package com.tornedex.lucidpod;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.niklabs.lucidpod.R;
import com.tornedex.lucidpod.data.DbHelper;
import com.tornedex.lucidpod.data.Episode;
import com.tornedex.lucidpod.data.PodcastItem;
import com.tornedex.lucidpod.service.BackgroundService;
import com.tornedex.lucidpod.service.PlaybackEngine;
import com.tornedex.lucidpod.service.PlaybackListener.PlaybackState;
import com.tornedex.lucidpod.standin.DeviceApplication;
import com.tornedex.lucidpod.standin.PodcastHosts;
import com.tornedex.lucidpod.ui.EpisodeListActivity;
import com.tornedex.lucidpod.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The app started as the device starts it, data from the stand-in hosts, and the screens' rows. */
public class Fixtures {

    public static MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        DeviceApplication.settle();
        return activity;
    }

    /** Starts the activity that the given one started last. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        DeviceApplication.settle();
        return activity;
    }

    /** A podcast of the stand-in catalog: tech.xml, garden.xml or history.xml. */
    public static PodcastItem podcast(String feed) {
        PodcastItem podcast = new PodcastItem();
        podcast.info.feedUrl = PodcastHosts.base() + "/feeds/" + feed;
        podcast.info.title = feed.equals("tech.xml") ? "Tech Talk Daily" : feed.equals("garden.xml") ? "The Garden Hour" : "History Unboxed";
        podcast.info.author = feed.equals("tech.xml") ? "Ada Byte" : feed.equals("garden.xml") ? "Rosa Green" : "Marcus Stone";
        podcast.info.imageUrl = PodcastHosts.base() + "/art/" + feed.replace(".xml", ".png");
        podcast.loaded = true;
        return podcast;
    }

    /** The database and the context open, as App.attach leaves them. */
    public static void open() {
        DbHelper.init(RuntimeEnvironment.getApplication());
        App.context = RuntimeEnvironment.getApplication();
    }

    /** Stored as if subscribed before, with its last update long ago. */
    public static PodcastItem stored(String feed) {
        open();
        PodcastItem podcast = podcast(feed);
        podcast.lastUpdate = new Date(0);
        podcast.save();
        return podcast;
    }

    /** Stored and synced with its feed through the background service. */
    public static PodcastItem synced(String feed, int episodes) {
        PodcastItem podcast = stored(feed);
        BackgroundService.startPodcastRssSync(podcast.podcastId);
        DeviceApplication.waitFor(() -> episodes(podcast.podcastId, 0).size() == episodes);
        DeviceApplication.settle();
        return PodcastItem.findById(podcast.podcastId);
    }

    /** Downloaded through the background service; the episode as stored then. */
    public static Episode download(Episode episode) {
        BackgroundService.startDownload(episode);
        DeviceApplication.waitFor(() -> Episode.load(episode.getPodcastId(), episode.getEpisodeId()).hasDownloadFile());
        DeviceApplication.settle();
        return Episode.load(episode.getPodcastId(), episode.getEpisodeId());
    }

    /** The app started, then the podcast's screen opened from it. */
    public static EpisodeListActivity open(PodcastItem podcast) {
        MainActivity main = launch();
        EpisodeListActivity.start(main, podcast);
        return next(main, EpisodeListActivity.class);
    }

    public static List<Episode> episodes(int podcastId, int flags) {
        List<Episode> list = new ArrayList<>();
        Cursor c = Episode.queryPodcast(podcastId, flags);
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            list.add(new Episode(c));
        }
        c.close();
        return list;
    }

    public static Episode episode(int podcastId, String title) {
        for (Episode e : episodes(podcastId, 0)) {
            if (e.getInfo().title.equals(title)) {
                return e;
            }
        }
        return null;
    }

    /** Runs the device, time included, until playback reaches the state. */
    public static void waitForState(PlaybackState state) {
        DeviceApplication.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return PlaybackEngine.getState() == state;
        });
    }

    /** The media player of the playback engine running now. */
    public static MediaPlayer enginePlayer() {
        return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(PlaybackEngine.class, "instance"), "player");
    }

    /** Stored as played up to this position. */
    public static Episode partlyPlayed(PodcastItem podcast, String title, int position) {
        Episode episode = episode(podcast.podcastId, title);
        episode.setPlayPosition(position);
        episode.save();
        return episode;
    }

    /** The view of the fragment on this page of the activity's pager. */
    public static View page(Activity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager_container);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    /** The rows of the list in this view, laid out. */
    public static List<View> rows(View root, int listId) {
        RecyclerView list = (RecyclerView) root.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    public static View row(View root, int listId, String title) {
        for (View row : rows(root, listId)) {
            TextView name = (TextView) row.findViewById(listId == R.id.episode_list ? R.id.name : R.id.title);
            if (name.getText().toString().equals(title)) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the item with this title in the popup menu shown last. */
    public static void clickPopupItem(String title) {
        int i = popupItems().indexOf(title);
        if (i < 0) {
            throw new AssertionError("no menu item " + title);
        }
        popupList().performItemClick(null, i, i);
        DeviceApplication.settle();
    }

    private static ListView popupList() {
        return find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
    }

    public static List<String> popupItems() {
        ListView list = popupList();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(list.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
