/*
 * Produces podcast results from three sources: the iTunes search API for plain text, an RSS or
 * OPML document fetched from a typed address, or a document read from a content URI. load picks
 * the source once, then parseFeedStream scans for the first rss or opml element and hands the
 * shared XmlPullParser to parseRss or parseOpml, which advance it in place; parseImageUrl nests
 * inside parseRss the same way. JSON results are read by searchPodcasts and parseResults. Errors
 * are logged and end the work quietly, and the XML loops and the search's top-level loop check
 * isCancelled between elements.
 */
package com.tornedex.lucidpod.search;

import android.net.Uri;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.tornedex.lucidpod.App;
import com.tornedex.lucidpod.DateUtils;
import com.tornedex.lucidpod.data.PodcastItem;
import com.niklabs.lucidpod.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Background task that turns a typed query, a feed address or a local document into PodcastItem
 * results, each delivered through publishItem. load ignores its arguments and uses the
 * state set by the constructor.
 */
public class PodcastSearchFeed extends FeedTask<PodcastItem>
{
    private String query = null;
    private Uri uri = null;

    public PodcastSearchFeed(Uri uri, FeedListener<PodcastItem> listener)
    {
        super(listener);
        this.uri = uri;
    }

    public PodcastSearchFeed(String query, FeedListener<PodcastItem> listener)
    {
        super(listener);
        // Trimmed so leading or trailing spaces neither defeat the address test in load nor reach
        // the search term.
        this.query = query.trim();
    }

    @Override
    protected Void load(String... strings)
    {
        InputStream in = null;

        try
        {
            // A query takes precedence; uri is used only through the uri constructor, which leaves
            // query null.
            if (query != null)
            {
                String lower = query.toLowerCase();

                // Anything that looks like a feed address is fetched directly, the rest goes to the search service
                if (lower.startsWith("http://")
                    || lower.startsWith("https://")
                    || lower.contains("rss")
                    || lower.contains("opml")
                    || lower.contains(".xml"))
                {
                    in = openStream(query);
                    // The typed address doubles as feedUrl, which is what lets an RSS document be
                    // parsed at all.
                    parseFeedStream(in, query);
                }
                else
                {
                    searchPodcasts(query);
                }
            }
            else
            {
                if (uri != null)
                {
                    in = App.context.getContentResolver().openInputStream(uri);
                    // With no feedUrl, a local document yields results only if it is OPML; an rss
                    // root is passed over in parseFeedStream.
                    parseFeedStream(in, null);
                }
            }
        }
        catch(IOException ex)
        {
            Log.d("PodcastSearchFeed", ex.toString());
        }
        finally
        {
            // Closes only the stream opened here; searchPodcasts closes its own reader.
            if (in != null)
            {
                Log.d("PodcastSearchFeed", "in.close()");
                try { in.close(); } catch (IOException ex) { }
            }
        }

        return null;
    }

    private void parseResults(JsonReader reader) throws IOException
    {
        reader.beginArray();

        while (reader.hasNext())
        {
            // Each array element becomes one item and is published even if some of the four keys
            // are missing, leaving those fields at PodcastItem's defaults.
            PodcastItem podcast = new PodcastItem();

            reader.beginObject();

            while (reader.hasNext())
            {
                switch (reader.nextName())
                {
                    case "collectionName":
                        podcast.info.title = reader.nextString();
                        break;

                    case "artistName":
                        podcast.info.author = reader.nextString();
                        break;

                    case "artworkUrl600":
                        podcast.info.imageUrl = reader.nextString();
                        break;

                    case "feedUrl":
                        podcast.info.feedUrl = reader.nextString();
                        break;

                    default:
                        // Unread values must be skipped so the reader stays positioned on the next
                        // name.
                        reader.skipValue();
                        break;
                }
            }

            reader.endObject();

            publishItem(podcast);
        }

        reader.endArray();
    }

    private void parseFeedStream(InputStream in, String feedUrl)
    {
        try
        {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            // Without namespace processing, prefixed tags such as itunes:image arrive with their
            // prefix in getName, which parseRss matches on.
            pullParserFactory.setNamespaceAware(false);
            XmlPullParser pullParser = pullParserFactory.newPullParser();
            pullParser.setInput(in, "UTF-8");

            int eventType = pullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                if (isCancelled())
                {
                    break;
                }

                if (eventType == XmlPullParser.START_TAG)
                {
                    // Lowercased so RSS, Rss and rss all match.
                    String tag = pullParser.getName().toLowerCase();

                    if (tag.equals("rss") && feedUrl != null)
                    {
                        parseRss(pullParser, feedUrl);
                        // Only the first rss or opml element is handled; the break ends the scan
                        // once its parser returns.
                        break;
                    }
                    else if (tag.equals("opml"))
                    {
                        parseOpml(pullParser);
                        break;
                    }
                }

                eventType = pullParser.next();
            }
        }
        catch(IOException | XmlPullParserException ex)
        {
            Log.d("PodcastSearchFeed", ex.toString());
        }
    }

    private void searchPodcasts(String query)
    {
        JsonReader reader = null;

        try
        {
            // URLEncoder gives form encoding, so "tech news" becomes term=tech+news.
            String url = "https://itunes.apple.com/search?entity=podcast&term=" + URLEncoder.encode(query, "UTF-8");
            reader = new JsonReader(new InputStreamReader(openStream(url), "UTF-8"));

            reader.beginObject();
            String name;

            while (reader.hasNext() && !isCancelled())
            {
                name = reader.nextName();

                // The count is read and discarded; the results array is walked to its end instead.
                if (name.equals("resultCount"))
                {
                    reader.nextInt();
                }
                else if (name.equals("results") && reader.peek() != JsonToken.NULL)
                {
                    // A null results value is not an array, so it is left to skipValue in the else
                    // branch.
                    parseResults(reader);
                }
                else
                {
                    reader.skipValue();
                }
            }

            reader.endObject();
        }
        catch (IOException ex)
        {
            Log.d("PodcastSearchFeed", ex.toString());
        }
        finally
        {
            if (reader != null)
            {
                try { reader.close(); } catch (IOException ex) { }
            }
        }
    }

    private void parseOpml(XmlPullParser pullParser) throws IOException, XmlPullParserException
    {
        // Starts from the parser's current event, the opml start tag where parseFeedStream
        // stopped.
        int eventType = pullParser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            if (isCancelled())
            {
                break;
            }

            if (eventType == XmlPullParser.START_TAG)
            {
                // Every outline is visited, including those nested in grouping outlines; only ones
                // typed rss become results.
                if (pullParser.getName().toLowerCase().equals("outline"))
                {
                    PodcastItem feed = new PodcastItem();
                    boolean isRss = false;

                    for (int i = 0; i < pullParser.getAttributeCount(); i++)
                    {
                        // Attribute names are lowercased so xmlUrl and imageHref match, but the
                        // type value must be exactly "rss".
                        String attrName = pullParser.getAttributeName(i).toLowerCase();
                        String attrValue = pullParser.getAttributeValue(i);

                        switch (attrName)
                        {
                            case "type":
                                if (attrValue.equals("rss"))
                                {
                                    isRss = true;
                                }
                                break;

                            case "text":
                                feed.info.title = attrValue;
                                break;

                            case "description":
                                feed.info.author = attrValue;
                                // The description serves as both author and details text.
                                feed.info.detailsHtml = attrValue;
                                break;

                            case "xmlurl":
                                feed.info.feedUrl = attrValue;
                                break;

                            case "imagehref":
                                feed.info.imageUrl = attrValue;
                                break;
                        }
                    }

                    if (isRss)
                    {
                        publishItem(feed);
                    }
                }
            }
            else if (eventType == XmlPullParser.END_TAG)
            {
                if (pullParser.getName().equalsIgnoreCase("opml"))
                {
                    break;
                }
            }

            eventType = pullParser.next();
        }
    }

    private void parseImageUrl(XmlPullParser pullParser, PodcastItem feed) throws IOException, XmlPullParserException
    {
        // next() first, to step off the image start tag that parseRss is positioned on.
        int eventType = pullParser.next();

        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            if (isCancelled())
            {
                break;
            }

            if (eventType == XmlPullParser.START_TAG)
            {
                switch (pullParser.getName().toLowerCase())
                {
                    case "url":
                        // nextText leaves the parser on the closing url tag, which the next()
                        // below steps past.
                        feed.info.imageUrl = pullParser.nextText().trim();
                        break;
                }
            }
            else if (eventType == XmlPullParser.END_TAG)
            {
                // Returns on the closing image tag; parseRss's next() then moves past it.
                if (pullParser.getName().equalsIgnoreCase("image"))
                {
                    break;
                }
            }

            eventType = pullParser.next();
        }
    }

    private void parseRss(XmlPullParser pullParser, String feedUrl) throws IOException, XmlPullParserException
    {
        // Starts at the rss start tag; fields before the channel tag are ignored because feed is
        // still null.
        int eventType = pullParser.getEventType();
        PodcastItem feed = null;

        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            if (isCancelled())
            {
                break;
            }

            if (eventType == XmlPullParser.START_TAG)
            {
                String tag = pullParser.getName().toLowerCase();

                if (tag.equals("channel"))
                {
                    feed = new PodcastItem();
                    feed.info.feedUrl = feedUrl;
                    // These defaults cover channels that lack the tags; a null author or image is
                    // filled in after the loop.
                    feed.info.title = DateUtils.getString(R.string.unknown);
                    feed.info.author = null;
                    feed.info.imageUrl = null;
                }
                else if (tag.equals("item"))
                {
                    // Channel data is read only up to the first item, so episode titles and
                    // descriptions cannot overwrite it.
                    break;
                }
                else if (feed != null)
                {
                    switch (tag)
                    {
                        case "title":
                            feed.info.title = pullParser.nextText().trim();
                            break;

                        case "description":
                            feed.info.detailsHtml = pullParser.nextText().trim();
                            break;

                        case "image":
                        {
                            // The RSS image block is always read to its end, so its title does
                            // not replace the channel's, but its url is kept only while no image
                            // is set, whereas itunes:image always overwrites. The itunes artwork
                            // therefore wins regardless of which tag comes first.
                            String imageUrl = feed.info.imageUrl;
                            parseImageUrl(pullParser, feed);
                            if (imageUrl != null)
                            {
                                feed.info.imageUrl = imageUrl;
                            }
                            break;
                        }

                        case "itunes:image":
                        {
                            for (int i = 0; i < pullParser.getAttributeCount(); i++)
                            {
                                if (pullParser.getAttributeName(i).equalsIgnoreCase("href"))
                                {
                                    // href is read from the start tag itself, so no nextText call
                                    // is needed and the parser stays on that tag.
                                    feed.info.imageUrl = pullParser.getAttributeValue(i);
                                    break;
                                }
                            }
                            break;
                        }

                        case "itunes:author":
                            feed.info.author = pullParser.nextText().trim();
                            break;
                    }
                }
            }
            else if (eventType == XmlPullParser.END_TAG)
            {
                // A closing channel ends parsing when the feed has no items.
                if (pullParser.getName().equalsIgnoreCase("channel"))
                {
                    break;
                }
            }

            eventType = pullParser.next();
        }

        if (feed != null)
        {
            // Example: a channel with a description but no itunes:author shows its description as
            // the author; a channel with neither keeps null.
            if (feed.info.author == null)
            {
                feed.info.author = feed.info.detailsHtml;
            }
            if (feed.info.imageUrl == null)
            {
                // An empty string, not null, marks a missing image in the published result.
                feed.info.imageUrl = "";
            }

            publishItem(feed);
        }
    }

    private InputStream openStream(String url) throws IOException
    {
        URL requestUrl = new URL(url);
        // Opens with URLConnection defaults; the caller owns the stream and must close it.
        return requestUrl.openConnection().getInputStream();
    }
}
