package com.tornedex.lucidpod;

import android.content.Intent;

import com.tornedex.lucidpod.data.DbHelper;
import com.tornedex.lucidpod.data.Episode;
import com.tornedex.lucidpod.data.PodcastItem;
import com.tornedex.lucidpod.standin.DeviceApplication;
import com.tornedex.lucidpod.standin.PodcastHosts;
import com.tornedex.lucidpod.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Test data from the stand-in hosts, and the app started as the device starts it. */
public class Fixtures {

    public static ActivityController<MainActivity> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        DeviceApplication.settle();
        return controller;
    }

    /** A podcast of the stand-in catalog: tech.xml, garden.xml or history.xml. */
    public static PodcastItem podcast(String feed) {
        PodcastItem podcast = new PodcastItem();
        podcast.info.feedUrl = PodcastHosts.base() + "/feeds/" + feed;
        podcast.info.title = feed.equals("tech.xml") ? "Tech Talk Daily" : feed.equals("garden.xml") ? "The Garden Hour" : "History Unboxed";
        podcast.info.author = "";
        podcast.info.imageUrl = PodcastHosts.base() + "/art/" + feed.replace(".xml", ".png");
        podcast.loaded = true;
        return podcast;
    }

    /** Stored as if subscribed before the app starts, with its last update long ago. */
    public static PodcastItem stored(String feed) {
        DbHelper.init(RuntimeEnvironment.getApplication());
        App.context = RuntimeEnvironment.getApplication();
        PodcastItem podcast = podcast(feed);
        podcast.lastUpdate = new Date(0);
        podcast.save();
        return podcast;
    }

    public static List<Episode> episodes(int podcastId, int flags) {
        List<Episode> list = new ArrayList<>();
        android.database.Cursor c = Episode.queryPodcast(podcastId, flags);
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            list.add(new Episode(c));
        }
        c.close();
        return list;
    }
}
