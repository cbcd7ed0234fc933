/*
 * Shows a playback bottom sheet for the player service and keeps it in step with the service's
 * reports. The constructor only looks up the pager container and creates a service listener. The
 * sheet layout is inflated into the container the first time a reported state is neither STOPPED
 * nor FINISHED. onStart binds the listener and onStop unbinds it. While bound, state and episode
 * callbacks drive the seek bar, time labels, titles and play/pause icons, and button taps call
 * static PlayerService commands. A collapsed "brief" panel and an expanded "full" panel cross-fade
 * as the sheet slides. The static lastSheetState carries the collapsed or expanded choice into
 * later inflations and onStart calls.
 */
package com.tornedex.lucidpod.ui;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tornedex.lucidpod.DateUtils;
import com.tornedex.lucidpod.data.Episode;
import com.tornedex.lucidpod.service.PlaybackListener;
import com.tornedex.lucidpod.service.PlayerService;
import com.tornedex.lucidpod.service.PlayerServiceConnection;
import com.niklabs.lucidpod.R;

public class PlayerBottomSheet {

    /**
     * Static, so one value is shared by every instance and outlives any single one. Only
     * onStateChanged writes it, and only with COLLAPSED or EXPANDED, so restoreSheetState never
     * reapplies a dragging or settling state.
     */
    private static int lastSheetState = BottomSheetBehavior.STATE_COLLAPSED;
    private BottomSheetBehavior sheetBehavior;
    private SeekBar seekBar;
    private TextView episodeTitle;
    private TextView statusLine;
    private TextView secondEpisodeTitle;
    private TextView secondStatusLine;
    private TextView playTimePassed;
    private TextView playTimeRemaining;
    private Episode currentEpisode = null;
    private ImageButton playPauseButton;
    private ImageButton secondPlayPauseButton;
    /**
     * Holds the last state reported by the service and is null until the first report. Any value
     * other than PAUSED, null included, makes play/pause call pause.
     */
    private PlaybackListener.PlaybackState playbackState;
    private View pagerContainer;
    private View playerPanel;
    private PlayerServiceConnection playerListener;
    private ViewGroup container;
    private final String logTag = "PlayerBottomSheet";
    private Context context;

    /**
     * Nothing is inflated here, so every view field except pagerContainer stays null until
     * ensurePanelInflated runs.
     */
    public PlayerBottomSheet(ViewGroup container) {

        context = container.getContext();
        this.container = container;

        pagerContainer = container.findViewById(R.id.pager_container);

        playerListener = new PlayerStateListener(context);
    }

    private void updatePagerPadding(float slideOffset) {
        // sheetBehavior is assigned together with playerPanel, so this check also guards the
        // getPeekHeight calls.
        if (playerPanel != null) {
            // Interpolates the pager's bottom padding between peek height and full panel height so
            // the list is never hidden behind the sheet. For example, peek 64, panel 400 and
            // offset 0.5 give 64 + 336 * 0.5 = 232.
            float padding = sheetBehavior.getPeekHeight() + (playerPanel.getHeight() - sheetBehavior.getPeekHeight()) * slideOffset;
            pagerContainer.setPadding(0, 0, 0, (int) padding);
        }
    }

    /**
     * Toggles on the cached state, not the icon shown. Only a PAUSED state resumes playback.
     */
    private void setupPlayPauseButton(final ImageButton btn) {
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d(logTag, "onClickPlayPause");
                if (playbackState == PlaybackListener.PlaybackState.PAUSED) {
                    PlayerService.play();
                } else {
                    PlayerService.pause();
                }
            }
        });
    }

    private void updateTimeLabels(Episode episode) {
        // A null episode shows zero for both labels.
        long pos = (episode != null ? episode.getPlayPosition() : 0);
        long dur = (episode != null ? episode.getDuration() : 0);

        // Integer division by 1000 truncates. For example, pos 61500 and dur 120000 show 61 passed
        // and (120000 - 61500) / 1000 = 58 remaining.
        playTimePassed.setText(DateUtils.formatDuration(pos / 1000));
        playTimeRemaining.setText(DateUtils.formatDuration((dur - pos) / 1000));
    }

    /**
     * Both panels are kept identical. A status line limits titles to one line, and without one the
     * title may use two. A null episode leaves the previous title text in place.
     */
    private void updateTitles(Episode episode, String statusText) {
        if (statusText != null) {
            episodeTitle.setMaxLines(1);
            secondEpisodeTitle.setMaxLines(1);
            statusLine.setText(statusText);
            statusLine.setVisibility(View.VISIBLE);
            secondStatusLine.setText(statusText);
            secondStatusLine.setVisibility(View.VISIBLE);
        } else {
            episodeTitle.setMaxLines(2);
            secondEpisodeTitle.setMaxLines(2);
            statusLine.setVisibility(View.GONE);
            secondStatusLine.setVisibility(View.GONE);
        }
        if (episode != null) {
            episodeTitle.setText(episode.getInfo().title);
            secondEpisodeTitle.setText(episode.getInfo().title);
        }
    }

    private void setPlayerPanelEnabled(boolean enabled) {
        Log.d(logTag, "setPlayerPanelEnabled: " + enabled);

        if (enabled) {
            // A freshly inflated panel is visible by default, so only an already inflated panel
            // needs to be made visible again.
            if (playerPanel == null) {
                ensurePanelInflated();
            } else {
                playerPanel.setVisibility(View.VISIBLE);
            }

            // No slide callback fires on showing, so padding is set directly from the remembered
            // state: full height if expanded, peek height otherwise.
            updatePagerPadding((lastSheetState == BottomSheetBehavior.STATE_EXPANDED) ? 1.0f : 0.0f);
        } else {
            if (playerPanel != null) {
                playerPanel.setVisibility(View.GONE);
                // Padding is reset so the pager reclaims the space of the hidden panel.
                pagerContainer.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * The progress value shares units with the seek bar max, which onEpisodeUpdate sets from the
     * episode duration. Seeks are dropped unless the state is PLAYING or PAUSED.
     */
    private void seekTo(int progress) {
        Log.d(logTag, "onSeekChange: " + progress);

        if (playbackState == PlaybackListener.PlaybackState.PLAYING ||
                playbackState == PlaybackListener.PlaybackState.PAUSED) {
            PlayerService.seekTo(progress);
        }
    }

    private void setupClearButton(final ImageButton btn) {
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d(logTag, "onClickClear");
                PlayerService.stop();
            }
        });
    }

    private void setupForwardButton(final ImageButton btn) {
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d(logTag, "onClickForward");
                if (playbackState == PlaybackListener.PlaybackState.PLAYING ||
                        playbackState == PlaybackListener.PlaybackState.PAUSED) {
                    PlayerService.fastForward();
                }
            }
        });
    }

    private void setupNextButton(final ImageButton btn) {
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PlayerService.skipNext();
            }
        });
    }

    private void setupPrevButton(final ImageButton btn) {
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PlayerService.skipPrevious();
            }
        });
    }

    private void setupRewindButton(final ImageButton btn) {
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d(logTag, "onClickRewind");
                if (playbackState == PlaybackListener.PlaybackState.PLAYING ||
                        playbackState == PlaybackListener.PlaybackState.PAUSED) {
                    PlayerService.rewind();
                }
            }
        });
    }

    private void ensurePanelInflated() {
        if (playerPanel == null) {
            // Passing container as root attaches the inflated layout to it, so the panel and its
            // children are found through container.
            View.inflate(context, R.layout.player_bottom_sheet, container);
            playerPanel = container.findViewById(R.id.player_bottom_panel);

            sheetBehavior = BottomSheetBehavior.from(playerPanel);

            final View briefPanel = container.findViewById(R.id.brief_panel);
            final View fullPanel = container.findViewById(R.id.full_panel);

            // Sets the starting visibilities from the remembered state so the correct panel shows
            // before the posted restore applies it to the sheet.
            boolean collapsed = (lastSheetState == BottomSheetBehavior.STATE_COLLAPSED);
            briefPanel.setVisibility(collapsed ? View.VISIBLE : View.INVISIBLE);
            fullPanel.setVisibility(collapsed ? View.INVISIBLE : View.VISIBLE);

            sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onSlide(View bottomSheet, float slideOffset) {

                    // The two alphas always sum to 1. Offset 0 is collapsed and 1 is expanded, so
                    // at 0.3 the brief panel has alpha 0.7 and the full panel 0.3.
                    float briefAlpha = 1.0f - slideOffset;
                    // onStateChanged hides the inactive panel, so both are made visible again as
                    // soon as a slide makes them partly opaque.
                    if (briefAlpha > 0.0f && briefPanel.getVisibility() != View.VISIBLE) {
                        briefPanel.setVisibility(View.VISIBLE);
                    }

                    if (slideOffset > 0.0f && fullPanel.getVisibility() != View.VISIBLE) {
                        fullPanel.setVisibility(View.VISIBLE);
                    }

                    briefPanel.setAlpha(briefAlpha);
                    fullPanel.setAlpha(slideOffset);

                    updatePagerPadding(slideOffset);
                }

                @Override
                public void onStateChanged(View bottomSheet, int newState) {

                    // Dragging, settling and other states fall through, leaving lastSheetState and
                    // visibilities untouched.
                    switch (newState) {
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            lastSheetState = newState;
                            if (briefPanel.getVisibility() != View.VISIBLE) {
                                briefPanel.setVisibility(View.VISIBLE);
                            }
                            if (fullPanel.getVisibility() == View.VISIBLE) {
                                fullPanel.setVisibility(View.INVISIBLE);
                            }
                            break;
                        case BottomSheetBehavior.STATE_EXPANDED:
                            lastSheetState = newState;
                            if (briefPanel.getVisibility() == View.VISIBLE) {
                                briefPanel.setVisibility(View.INVISIBLE);
                            }
                            if (fullPanel.getVisibility() != View.VISIBLE) {
                                fullPanel.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                }
            });

            // Tapping anywhere on the sheet that no child consumes expands it.
            playerPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            });

            seekBar = (SeekBar) playerPanel.findViewById(R.id.player_seekbar);
            playPauseButton = (ImageButton) playerPanel.findViewById(R.id.btn_play_pause);
            secondPlayPauseButton = (ImageButton) playerPanel.findViewById(R.id.btn_play_pause2);

            episodeTitle = (TextView) playerPanel.findViewById(R.id.episode_title);
            statusLine = (TextView) playerPanel.findViewById(R.id.status_line);
            secondEpisodeTitle = (TextView) playerPanel.findViewById(R.id.episode_title2);
            secondStatusLine = (TextView) playerPanel.findViewById(R.id.status_line2);
            playTimePassed = (TextView) playerPanel.findViewById(R.id.play_time_passed);
            playTimeRemaining = (TextView) playerPanel.findViewById(R.id.play_time_remaining);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Seeking happens only on release, so the service receives one request per
                    // drag and not one per progress tick.
                    int newProgress = PlayerBottomSheet.this.seekBar.getProgress();
                    seekTo(newProgress);
                }
            });

            setupPlayPauseButton(playPauseButton);
            setupPlayPauseButton(secondPlayPauseButton);
            setupClearButton((ImageButton) playerPanel.findViewById(R.id.btn_clear));
            setupRewindButton((ImageButton) playerPanel.findViewById(R.id.btn_replay));
            setupRewindButton((ImageButton) playerPanel.findViewById(R.id.btn_replay2));
            setupForwardButton((ImageButton) playerPanel.findViewById(R.id.btn_forward));
            setupForwardButton((ImageButton) playerPanel.findViewById(R.id.btn_forward2));
            setupNextButton((ImageButton) playerPanel.findViewById(R.id.btn_next));
            setupPrevButton((ImageButton) playerPanel.findViewById(R.id.btn_prev));

            // Without this, the sheet would start in its layout default and ignore a remembered
            // EXPANDED state.
            restoreSheetState();
        }
    }

    /**
     * The state is set in a posted runnable so it runs after the pending layout pass. It does
     * nothing before the panel is inflated.
     */
    private void restoreSheetState() {
        if (playerPanel != null && sheetBehavior != null) {
            playerPanel.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(logTag, "mLastBottomSheetState=" + lastSheetState);

                    sheetBehavior.setState(lastSheetState);
                }
            });
        }
    }

    /**
     * Restoring here reapplies the remembered sheet state when the screen starts again with the
     * panel already inflated.
     */
    public void onStart() {
        playerListener.bind();
        restoreSheetState();
    }

    public void onStop() {
        playerListener.unbind();
    }

    private class PlayerStateListener extends PlayerServiceConnection {

        PlayerStateListener(Context context) {
            super(context);
        }

        @Override
        public void onEpisodeUpdate(Episode episode) {
            // Until the panel is inflated, no seek bar exists and position updates are ignored.
            if (seekBar == null) {
                return;
            }

            // The max comes from the duration and the progress from the play position, so seekTo
            // later sends a value in the episode's own units.
            seekBar.setMax(episode.getDuration());
            seekBar.setProgress(episode.getPlayPosition());

            updateTimeLabels(episode);

            Log.d(logTag, "position = " + episode.getPlayPosition());
        }

        @Override
        public void onStateChanged(Episode episode, PlaybackListener.PlaybackState state) {
            Log.d(logTag, "onStateUpdate: " + state);

            playbackState = state;

            // Every state except STOPPED and FINISHED shows the panel.
            boolean enabled = (state != PlaybackListener.PlaybackState.STOPPED &&
                    state != PlaybackListener.PlaybackState.FINISHED);

            setPlayerPanelEnabled(enabled);

            // Reached only when the panel was never inflated and is still disabled.
            if (playerPanel == null) {
                return; // layout is not inflated
            }

            String titleStatus = null;
            // The pause icon is the default. Only PAUSED switches both buttons to the play icon.
            int playPauseAttr = R.attr.ic_pause_big;
            switch (state) {
                case PLAYING:
                    seekBar.setIndeterminate(false);
                    playPauseAttr = R.attr.ic_pause_big;
                    break;

                case PAUSED:
                    playPauseAttr = R.attr.ic_play_big;
                    seekBar.setIndeterminate(false);
                    break;

                case BUFFERING:
                    titleStatus = DateUtils.getString(R.string.buffering);

                    // Pushes the episode's current position to the seek bar and labels before the
                    // bar switches to indeterminate.
                    if (episode != null) {
                        onEpisodeUpdate(episode);
                    }
                    seekBar.setIndeterminate(true);
                    playPauseAttr = R.attr.ic_pause_big;
                    break;

                case ERROR:
                    titleStatus = DateUtils.getString(R.string.corrupted);
                    seekBar.setIndeterminate(false);
                    playPauseAttr = R.attr.ic_pause_big;
                    break;
                default:
                    seekBar.setIndeterminate(false);
                    playPauseAttr = R.attr.ic_pause_big;
                    break;
            }

            updateTitles(episode, titleStatus);
            updateTimeLabels(episode);

            playPauseButton.setImageResource(UiHelper.resolveThemeAttr(playPauseAttr));
            secondPlayPauseButton.setImageResource(UiHelper.resolveThemeAttr(playPauseAttr));

        }
    }
}
