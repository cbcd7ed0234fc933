package com.tornedex.lucidpod.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.tornedex.lucidpod.DateUtils;
import com.tornedex.lucidpod.data.EventHub;
import com.tornedex.lucidpod.data.PodcastDbTask;
import com.tornedex.lucidpod.data.PodcastItem;
import com.tornedex.lucidpod.service.BackgroundService;
import com.niklabs.lucidpod.R;

/**
 * Shows a podcast's episodes in tabs. The mode depends on whether the podcast is already stored
 * (REGULAR) or not (SEARCH_RESULTS).
 */
public class EpisodeListActivity extends ThemedActivity {

    private static String TAG = "EpisodeListActivity";
    private ViewPager viewPager;
    private EpisodePagerAdapter pagerAdapter;
    private EpisodeListMode mode = EpisodeListMode.REGULAR;
    private PodcastItem podcast;
    private PlayerBottomSheet playerBar;
    private ViewGroup rootContainer;
    private Menu menu;

    private enum EpisodeListMode {REGULAR, SEARCH_RESULTS}

    /**
     * Only unsubscribing asks for confirmation; subscribing toggles directly.
     */
    private void confirmSubscriptionToggle() {
        if (podcast.isInDb()) {
            UiHelper.showConfirmDialog(this, DateUtils.getString(R.string.dialog_unsubscribe_title), DateUtils.getString(R.string.dialog_unsubscribe_msg),
                    new UiHelper.ResultCallback() {
                        @Override
                        public void onResult(ButtonResult result) {
                            if (result == ButtonResult.OK) {
                                toggleSubscription();
                            }
                        }
                    });
        } else {
            toggleSubscription();
        }
    }

    public static void start(Context ctx, PodcastItem item) {
        ctx.startActivity(createIntent(ctx, item));
    }

    private void updateSubscriptionItem(Menu menu) {
        menu.findItem(R.id.action_subscription).setTitle((podcast.isInDb()) ? R.string.unsubscribe : R.string.subscribe);
    }

    /**
     * onCreate reads "podcast_object" back, so the key must match.
     */
    public static Intent createIntent(Context ctx, PodcastItem item) {
        Intent intent = new Intent(ctx, EpisodeListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("podcast_object", item);
        intent.putExtras(bundle);
        intent.setAction(Intent.ACTION_VIEW);
        return intent;
    }

    /**
     * isInDb() is read after the toggle, so true means the podcast was just subscribed.
     * Unsubscribing stops loading in every tab and closes the screen. Subscribing from search
     * results also closes it.
     */
    private void toggleSubscription() {
        if (PodcastItem.toggleSubscription(podcast)) {
            String msg;
            boolean goBack = false;
            if (podcast.isInDb()) {
                msg = DateUtils.getString(R.string.msg_subscribed);
                if (mode == EpisodeListMode.SEARCH_RESULTS) {
                    goBack = true;
                }
            } else {
                msg = DateUtils.getString(R.string.msg_unsubscribed);
                // getItem creates any tab fragment that does not exist yet.
                for(int i = 0; i < pagerAdapter.getCount(); ++i) {
                    EpisodeListFragment fragment = (EpisodeListFragment) pagerAdapter.getItem(i);
                    fragment.stopLoading();
                }
                goBack = true;
            }
            updateSubscriptionItem(menu);
            UiHelper.showToast(msg);
            // Posts ADDED or REMOVED so other screens can update.
            EventHub.getInstance().postPodcastUpdate(podcast, podcast.isInDb() ? EventHub.UpdateType.ADDED : EventHub.UpdateType.REMOVED, EventHub.UpdateFlag.DEFAULT);
            if (goBack) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        initLayout(R.layout.episode_list_activity, false);
        rootContainer = (ViewGroup) findViewById(R.id.root_container);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Requires the extra set by createIntent.
        podcast = (PodcastItem) extras.getSerializable("podcast_object");
        // mode must be set before the adapter is built, because getCount and getItem read it.
        mode = (podcast.isInDb()) ? EpisodeListMode.REGULAR : EpisodeListMode.SEARCH_RESULTS;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(podcast.info.title);
        }
        pagerAdapter = new EpisodePagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager_container);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        ViewGroup root = (ViewGroup) findViewById(R.id.root_container);
        playerBar = new PlayerBottomSheet(root);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_episode_list, menu);
        // Kept so toggleSubscription can update the item title later.
        this.menu = menu;
        updateSubscriptionItem(menu);
        return super.onCreateOptionsMenu(menu);
    }

    public class EpisodePagerAdapter extends FragmentPagerAdapter {

        private SparseArray<Fragment> fragments;

        public EpisodePagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new SparseArray<>();
        }

        /**
         * REGULAR shows two tabs, all episodes and downloads; search results show one.
         */
        @Override
        public int getCount() {
            int count = 1;
            switch (mode) {
                case REGULAR:
                    count = 2;
                    break;
            }
            return count;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = fragments.get(position);
            if (fragment == null) {
                int newFeedFlags = 3;
                if (mode == EpisodeListMode.REGULAR) {
                    newFeedFlags = 0;
                }
                switch (position) {
                    case 0:
                        fragment = EpisodeListFragment.newInstance(podcast, newFeedFlags);
                        break;
                    case 1:
                        fragment = EpisodeListFragment.newInstance(podcast, 1);
                        break;
                }
                if (fragment != null) {
                    fragments.put(position, fragment);
                }
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title = DateUtils.getString(R.string.all_episodes);
                    break;
                case 1:
                    title = DateUtils.getString(R.string.downloads);
                    break;
            }
            return title;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_refresh_now:
                BackgroundService.startPodcastRssSync(podcast.podcastId);
                break;
            case R.id.action_subscription:
                confirmSubscriptionToggle();
                break;
            case R.id.action_mark_all_not_played:
                // Only stored podcasts can be marked not played or have their downloads deleted.
                if (podcast.isInDb()) {
                    PodcastDbTask.markAllNotPlayed(podcast.podcastId, 0);
                }
                break;
            case R.id.action_delete_all_downloads:
                if (podcast.isInDb()) {
                    BackgroundService.startPodcastDeleteAllDownloads(podcast.podcastId);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onPause() {
        // The player bar stops on pause and restarts on resume, so it tracks playback only while
        // visible.
        super.onPause();
        playerBar.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        playerBar.onStart();
    }
}
