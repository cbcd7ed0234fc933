/*
 * Downloads a podcast's RSS feed and turns each item into an episode, publishing the new ones to
 * the listener and saving them. load first reads the episodes already in the database, to compare
 * content against and to find the highest episode id. It then pulls items from the XML until it
 * meets one that matches a stored episode. New episodes get ids above that maximum and are saved
 * only if the parse was not cancelled and the podcast is subscribed; sync status is posted as
 * started in load and as finished in onFinished.
 */
package com.tornedex.lucidpod.search;

import android.database.Cursor;
import android.util.Log;
import android.util.SparseArray;

import com.tornedex.lucidpod.DateUtils;
import com.tornedex.lucidpod.data.DbCache;
import com.tornedex.lucidpod.data.Episode;
import com.tornedex.lucidpod.data.EventHub;
import com.tornedex.lucidpod.data.PodcastItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class EpisodeRssFeed extends FeedTask<Episode>
{
    private PodcastItem podcast;
    /**
     * Episodes already stored for this podcast, keyed by episode id; used only for the
     * isSameContent comparison.
     */
    private SparseArray<Episode> knownEpisodes = new SparseArray<>();
    /**
     * Items found in this run that are not stored yet; a repeated key replaces the earlier entry.
     */
    private SparseArray<Episode> newEpisodes = new SparseArray<>();
    /**
     * Highest stored episode id. It stays -1 when the podcast has none, so the first saved episode
     * gets 0.
     */
    private int maxId = -1;

    public EpisodeRssFeed(FeedListener<Episode> cb, PodcastItem podcast)
    {
        super(cb);
        this.podcast = podcast;
    }

    /**
     * Attribute names are lowercased, so URL or Length match too. A length that fails to parse is
     * logged and leaves the size unchanged, while mediaUrl is always overwritten, with null when
     * there is no url attribute.
     */
    private void parseEnclosure(XmlPullParser parser, Episode episode)
    {
        String enclosureUrl = null;

        for (int i = 0; i < parser.getAttributeCount(); i += 1) {
            final String name = parser.getAttributeName(i).toLowerCase();
            final String value = parser.getAttributeValue(i);
            switch (name) {
                case "url":  enclosureUrl = value;       break;
                case "type": if (value.startsWith("audio")) {
                    // the type is checked but not stored
                } break;
                case "length": try {
                    episode.getInfo().size = DateUtils.parseSize(value);
                }
                    catch (NumberFormatException e) {
                        Log.d("EpisodeRssFeed", "length parse error: " + value);
                    }
                    break;
            }
        }

        episode.getInfo().mediaUrl = enclosureUrl;
    }

    private boolean isNewEpisode(Episode episode)
    {
        boolean newEpisode = true;
        for (int i = 0; i < knownEpisodes.size(); i += 1) {
            Episode e = knownEpisodes.valueAt(i);
            if (e.isSameContent(episode)) {
                newEpisode = false;
                break;
            }
        }

        return newEpisode;
    }

    private void flushNewEpisodes()
    {
        Log.d("EpisodeRssFeed", "flushNewEpisodes: num=" + newEpisodes.size());
        // Unsubscribed podcasts are only previewed: new episodes reach the listener, but nothing
        // is saved or counted.
        if (podcast.isInDb()) {
            // Walks newEpisodes from the highest key down, handing out ids above maxId. With maxId
            // 10 and three new entries, the highest key gets 11 and the lowest gets 13.
            for (int i = newEpisodes.size() - 1; i >= 0; i -= 1) {
                Episode episode = newEpisodes.valueAt(i);
                maxId += 1;
                episode.setEpisodeId(maxId);
                episode.save();
            }
            PodcastItem.incUnfinished(podcast.podcastId, newEpisodes.size());

            // Reload the podcast from the cache before updating it.
            PodcastItem cached = DbCache.getInstance().getPodcast(podcast.podcastId);
            // From here on the field refers to the cached instance, so the lastUpdate stamp goes
            // onto the cached copy and onFinished uses its podcastId. If the podcast is no longer
            // cached, the episodes are already saved but lastUpdate is not.
            if (cached != null) {
                podcast = cached;
                podcast.lastUpdate = new Date();
                podcast.save();
            }
            else {
                Log.e("EpisodeRssFeed", "flushNewEpisodes: podcast is removed");
            }
        }
        else {
            Log.d("EpisodeRssFeed", "flushNewEpisodes: ignored, podcast isn't subscribed!");
        }
    }

    private void addNewEpisode(Episode episode)
    {
        Log.v("EpisodeRssFeed", "addNewEpisode: " + episode.getInfo().title);
        newEpisodes.put(episode.getEpisodeId(), episode);
        // The position is the count of new episodes so far, so the listener can place items in
        // feed order starting at 0. A repeated key keeps the count the same and reuses the last
        // position.
        publishItemAt(episode, newEpisodes.size() - 1);
    }

    /**
     * Both attributes are read before deciding, so their order in the tag does not matter. A
     * media:content tag without medium="image" leaves imageUrl untouched.
     */
    private void parseMediaContent(XmlPullParser parser, Episode episode)
    {
        boolean isImage = false;
        String imageUrl = null;
        for (int i = 0; i < parser.getAttributeCount(); i += 1) {
            final String name = parser.getAttributeName(i).toLowerCase();
            final String value = parser.getAttributeValue(i);
            switch (name) {
                case "url": imageUrl = value; break;
                case "medium": if (value.equals("image")) {
                    isImage = true;
                } break;
            }
        }
        if (isImage) {
            episode.getInfo().imageUrl = imageUrl;
        }
    }

    /**
     * RSS Schema:
     *
     * <rss>
     *     <channel>
     *         <title></title>
     *         <link></link>
     *         <pubDate></pubDate>
     *         <description></description>
     *         <itunes:image href="url"/>
     *
     *         <item>
     *             <title></title>
     *             <enclosure url="" length="" type="audio/mpeg"/>
     *             <pubDate></pubDate>
     *             <description>HTML-formatted text with a list of links</description>
     *
     *             <itunes:duration>3725</itunes:duration>
     *             <itunes:image href="url"/>
     *         </item>
     *
     *         <item>
     *         </item>
     *         ...
     *     </channel>
     * </rss>
     */
    protected Void load(String... nothing)
    {
        EventHub.getInstance().postSyncStatus(podcast.podcastId, true);

        // Stored episodes are read before the network request, so isNewEpisode and maxId reflect
        // the database as it was at the start of this sync.
        Cursor cursor = Episode.queryPodcast(podcast.podcastId, 0);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                final Episode episode = new Episode(cursor);
                knownEpisodes.put(episode.getEpisodeId(), episode);
                if (maxId < episode.getEpisodeId()) {
                    maxId = episode.getEpisodeId();
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        InputStream in = null;
        //noinspection TryFinallyCanBeTryWithResources
        try {
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            // With namespaces off, prefixed tags keep their literal names, which is why
            // "media:content" can be matched as a plain string.
            xmlFactoryObject.setNamespaceAware(false);
            final XmlPullParser parser = xmlFactoryObject.newPullParser();

            URL url = new URL(podcast.info.feedUrl);
            in = url.openConnection().getInputStream();
            parser.setInput(in, "UTF-8");

            int event = parser.getEventType();
            Episode currentEpisode = null;
            int itemIndex = 0;
            while ((event != XmlPullParser.END_DOCUMENT) && !isCancelled()) {
                if (event == XmlPullParser.START_TAG) {
                    final String name = parser.getName().toLowerCase();
                    if (name.equals("item")) {
                        currentEpisode = new Episode(podcast.podcastId, itemIndex);
                        itemIndex += 1;
                    }
                    else if (currentEpisode != null) {
                        switch (name) {
                            case "title":
                                currentEpisode.getInfo().title = parser.nextText().trim();
                                break;

                            case "description":
                                currentEpisode.getInfo().detailsHtml = parser.nextText();
                                break;

                            case "pubdate": {
                                // Locale.US makes English day and month names parse whatever the
                                // device locale is. A date that does not fit the pattern leaves
                                // pubDate unchanged.
                                final DateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
                                final String pubDate = parser.nextText();
                                try {
                                    currentEpisode.getInfo().pubDate = format.parse(pubDate);
                                }
                                catch (ParseException e) {
                                    Log.d("EpisodeRssFeed", "pubDate parse error: " + pubDate);
                                }
                            }
                            break;

                            case "enclosure":
                                parseEnclosure(parser, currentEpisode);
                                break;

                            case "media:content":
                                parseMediaContent(parser, currentEpisode);
                                break;
                        }
                    }
                }
                else if (event == XmlPullParser.END_TAG) {
                    if (parser.getName().equalsIgnoreCase("item")) {
                        if (currentEpisode != null) {
                            // The first item that matches a stored episode ends the whole loop, so
                            // only items before it count as new, and items after it are never
                            // read.
                            if (isNewEpisode(currentEpisode)) {
                                addNewEpisode(currentEpisode);
                            }
                            else {
                                // the rest of the feed is already known
                                break;
                            }
                            currentEpisode = null;
                        }
                    }
                }

                event = parser.next();
            }

            // A cancelled run saves nothing, even though items may already have been published. An
            // IO or parse error also skips the flush.
            if (!isCancelled()) {
                flushNewEpisodes();
            }
        }
        catch (IOException | XmlPullParserException e) {
            Log.d("EpisodeRssFeed", e.toString());
        }
        finally {
            if (in != null) {
                Log.d("EpisodeRssFeed", "in.close()");
                try {
                    in.close();
                }
                catch (IOException ignored) {
                }
            }
        }

        return null;
    }

    /**
     * Runs on the main thread after load. It reports the id of the podcast, which flushNewEpisodes
     * may have replaced, and then marks the sync finished.
     */
    protected void onFinished(Void nothing)
    {
        finish(podcast.podcastId);
        EventHub.getInstance().postSyncStatus(podcast.podcastId, false);
    }
}
