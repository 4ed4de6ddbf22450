/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * by sending action intents to a bound AudioService. Downloads go to a bound AudioCacheService.
 * Playlists are loaded, expanded and saved by Radio238105_PlaylistManager, which is started as a
 * service; it reports back through local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist, a sync with the audio service and a list refresh. AudioServiceReceiver receives
 * playback state, position and title broadcasts and updates the title, time text, blinking and
 * play/pause buttons. Services are bound and receivers registered in onStart, then released in
 * onStop. Shuffle and repeat modes persist in shared preferences. Context-menu actions cover
 * ringtones (after write-settings and storage permission steps), sharing, track info dialogs
 * filled by background tasks, and cache operations.
 */
package com.jaldelix.bestradioapp;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and receives the adapter's
 * row-click and context-menu callbacks, so every user action on the list or the controls ends up
 * in onClick, onItemClick or onCreateContextMenu/onContextItemSelected below.
 */
@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class Radio238105 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    // request code for the write settings screen
    protected static final int WRITE_SETTINGS_PERMISSION = 50;

    // codes for ongoing operations / dialogs
    private static final int TRACK_INFO_DIALOG = 2;
    // Dialog ids for showDialog and removeDialog. The first shows the collected track details. The
    // second is an indeterminate progress dialog, and onPrepareDialog uses it to start the
    // background fetch that later replaces it with the first.
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    private static boolean defaultEnabled = true;
    private AudioService audioService;
    // serviceBound becomes true only when playbackConnection delivers the service. serviceBinding
    // is set as soon as bindService is called, so onStart does not bind twice while a connection
    // is on its way, and onStop still unbinds a binding that has not connected yet.
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    // Set by cacheConnection. When it is null, the download and delete paths in
    // onContextItemSelected fall back to starting AudioCacheService with explicit intents.
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    // Static, so one reachability checker is shared by every instance of this activity;
    // isParentReachable queries it.
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    // -1 means no request is pending; code and position are always set and cleared together.
    private int pendingPermissionCode = -1;
    private int pendingPermissionPosition = -1;
    // Each flag gates both adding its context-menu entry in onCreateContextMenu and acting on the
    // matching group in onContextItemSelected. All of them start false.
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareOptionEnabled = false;

    // One Toast is reused by showToast, so a new message replaces the text of the one on screen
    // instead of queueing another.
    private Toast toast = null;

    // Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    // True when the track resources describe a playlist that must be loaded or expanded through
    // the playlist manager service. It decides whether onStop saves the playlist and whether
    // onRestart reloads it. It is kept across recreation in the saved state.
    private boolean playlistExpandable;
    // The playlist shown by the list. PlaylistManagerReceiver replaces it with the manager's
    // playlist, and playbackConnection replaces it with the service's instance when the two are
    // the same playlist.
    private Playlist playlist;
    // Stays -1 until onCreate resolves it; share text later passes it to AppUtils.getAppName.
    int appNameResId = -1;

    private AsyncInfoTask ongoingTask;
    // True while the track info dialog is meant to be on screen. OK or cancel clears it. It is
    // saved in the instance state so the dialog text can be rebuilt after recreation.
    boolean showingTrackInfo;
    private View trackInfoView;
    // Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
    // playlists.
    private boolean needRefresh;
    // Records a request to show the refresh spinner that arrived before the options menu existed;
    // onCreateOptionsMenu applies it once refreshItem is found.
    private boolean progressWhenReady;
    // Default autoplay of track 0, set only on a fresh launch that did not come from a
    // notification. Whichever of refreshList and onServiceConnected first has both a playlist and
    // a service consumes it.
    private boolean autoPlayPending;
    // Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It takes
    // precedence over autoPlayPending and is reset to -1 once used.
    private int autoPlayTrack = -1;

    // The refresh menu item, or null when the menu has not been built or the item was removed; the
    // spinner methods check it before setting an action view.
    private MenuItem refreshItem;

    // Toolbar swatch color set by onToolbarSwatchReady and used as the controls background. The
    // two colors below start at 87 percent white and are overwritten by applyToolbarTheme.
    private int toolbarColor;
    private int textColor = 0xDFFFFFFF;     // white 87%
    private int tintColor = 0xDFFFFFFF;     // white 87%

    // Running cache reconciliation started by cacheConnection and cancelled in onStop.
    private CacheSyncTask cacheTask;

    private PlayerType playerMode = PlayerType.STREAM;

    // View references are looked up lazily on first use. onStop clears titleView and seekBar, so
    // they are found again after the activity restarts.
    private SeekBar seekBar;
    private TextView timeText;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Display rotation read in onCreate, or -1 if no display was available.
    private int rotation = -1;
    // Last text passed to setTitleText. It is kept even when the title view is missing so it can
    // be saved and restored with the instance state.
    private String statusText;

    // Dialog content written by fillTrackInfo and read by onPrepareDialog. All of it goes into the
    // saved instance state, so a recreated activity can show the same details without fetching
    // them again.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Item whose details are being fetched. While it is non-null it is saved as a parcelable, and
    // onCreate treats a restored value as a pending track info request.
    AudioItem pendingItem;
    // Background fetch for the track info dialog; it is cancelled when the progress dialog is
    // cancelled or the activity is destroyed.
    TrackInfoTask infoTask;
    // URI of the last live stream whose metadata fetch returned the empty metadata object;
    // isNewHtml compares against it so that stream is not fetched again.
    volatile String lastBadHtml;

    // Each tick applies the current blinkVisible value to the time text and then flips it, so
    // successive ticks alternate visible and invisible. startBlinking and stopBlinking start and
    // stop the timer.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeText != null)
            {
                timeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Polls the service position and reschedules itself after one second only while the service
    // reports it is playing, so the chain ends on its own after pause or stop.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 means the service has no position; the time then reads 0:00,
                // and the same -1 is passed to the seek bar.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                // The next tick is posted on the seek bar when it exists and on the time text
                // otherwise; updateNowPlaying and onStop remove callbacks from the time text.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying())
                    timeText.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // Builds the label for sharing. The title is followed by whichever of album, artist and year
    // are present, comma separated in parentheses. For example, title "T", artist "R" and year "Y"
    // give "T (R, Y)". The URL follows after a space when the item shows its link. Without a title
    // only the URL is used. The name goes through the listening_to string, unless it is empty.
    private String buildTrackLabel(AudioItem track)
    {
        String trackName = "";
        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                String t = title;
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean anyMeta = hasAlbum || hasArtist || hasYear;

                // The parenthesis opens only when at least one of album, artist or year is
                // present, so a bare title gets no empty "()".
                if (anyMeta)
                    t = t + " (";
                // The first field present is written without a leading comma and each later one
                // with ", ". For example, album "A" and year "Y" with no artist give "T (A, Y)".
                if (hasAlbum)
                {
                    t = t + album;
                    if (hasArtist)
                        t = t + ", " + artist;
                    if (hasYear)
                        t = t + ", " + year;
                }
                else if (hasArtist)
                {
                    t = t + artist;
                    if (hasYear)
                        t = t + ", " + year;
                }
                else if (hasYear)
                {
                    t = t + year;
                }

                if (anyMeta)
                    t = t + ")";
                trackName = t;
                // The URL is added after the title only when the item reports a shareable URI.
                if (track.hasShareableUri())
                {
                    if (trackName.length() > 0)
                        trackName += " ";
                    trackName += track.uri;
                }
            }
            else
            {
                // Without a title the URL is used whenever it is non-empty, and hasShareableUri is
                // not consulted.
                String url = track.uri;
                if (url != null && url.length() > 0)
                    trackName = track.uri;
            }
        }

        // An empty result lets callers substitute the app name in the listening_to text.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    private void checkStoragePermission(int code, final int position)
    {
        // The code and position are stored before any prompt so the dialog callbacks,
        // onRequestPermissionsResult and onActivityResult can finish the request later. The code
        // is 1, 2 or 3, is also used as the permission request code, and selects ringtone,
        // notification or alarm sound.
        pendingPermissionCode = code;
        pendingPermissionPosition = position;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, a confirmation dialog comes first. OK requests
            // the permission, while Cancel, dismissing the dialog or any other button clears the
            // pending pair so no later callback acts on it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored field is read instead of the parameter because this
                                // listener runs later; the answer arrives in
                                // onRequestPermissionsResult under this request code.
                                ActivityCompat.requestPermissions(Radio238105.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingPermissionPosition = -1;
                    }
                });

                return;
            }

            // Direct request without a rationale. The pending pair stays set until
            // onRequestPermissionsResult reads it and then clears it.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
        }
        else
        {
            // Permission already held: act at once. A code outside 1 to 3 does nothing, and the
            // pending pair is cleared in either case.
            switch (code)
            {
                case 1:
                    setItemAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionCode = -1;
            pendingPermissionPosition = -1;
        }
    }

    // Asks the manager service to load the playlist file, passing a maximum age in milliseconds.
    // The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED leads
    // to expandPlaylist.
    private void loadPlaylist(long maxAge)
    {
        // load playlist in background service
        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238105.PlaylistManager.action.LOAD", null, this, Radio238105_PlaylistManager.class);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238105_playlist.json");
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Turns a fetch result into the dialog fields. Metadata describes a live stream, and trackInfo
    // holds a file's tags; either can be missing.
    private void fillTrackInfo(AudioItem track, TrackMetadata metadata, TrackInfo trackInfo)
    {
        String status;
        // Compared by reference against the shared empty instance, which the stream listener also
        // returns when nothing was found.
        if (metadata == null || metadata == TrackMetadata.empty())
        {
            trackInfoTitle = track.title;
            status = "";
        }
        else
        {
            String line = System.getProperty("line.separator");
            String desc = metadata.getSongTitle();
            // A non-empty song title goes below the item title after a blank line. For example,
            // title "Station" and song "Song" give "Station", an empty line, then "Song".
            trackInfoTitle = desc.length() > 0? track.title + line + line + desc : track.title;

            // Five lines: online or offline from a non-zero status, current and unique listeners,
            // peak, maximum and bitrate. An empty status string makes onPrepareDialog hide that
            // section.
            status = getString(metadata.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline) +
                line +
                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                line +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                line +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                line +
                getString(R.string.metadata_bitrate, metadata.bitrate);
        }

        trackInfoShoutcast = status;
        // Artist, album and year are the file's tags, and are cleared when there are none, so
        // onPrepareDialog hides those three rows.
        trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
        trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
        trackInfoYear = trackInfo != null ? trackInfo.year : "";
        trackInfoDescription = track.description;
    }

    // True for any non-null URI other than the last stream whose metadata came back empty. It
    // decides whether a live stream is fetched again and which analytics label is sent.
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    // Callback target of all three info tasks. It shows the result dialog through the activity's
    // handler.
    private void showTrackInfo(final AudioItem track, final TrackMetadata metadata, final TrackInfo trackInfo)
    {
        // Cleared before anything else, so a later save of the instance state no longer records a
        // fetch in progress.
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Order matters: the progress dialog goes away first, the fields are filled
                    // before showDialog because onPrepareDialog reads them, and the scroll offset
                    // is reset so new content starts at the top.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(track, metadata, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    Analytics.trackEvent("Radio", "Show Track Info", isNewHtml(track.uri)? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    // The mode is applied to both the activity's playlist and the service's playlist, which may be
    // the same object, and is committed synchronously so getPlaylistMode reads it back at once.
    private void setPlaylistMode(Playlist.ShuffleMode mode, String modeMsg)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        // A missing service or a service without a playlist only skips this step; the preference
        // is still written.
        Playlist p = audioService != null? audioService.getPlaylist() : null;
        if (p != null)
            p.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (modeMsg != null && modeMsg.length() > 0)
            showToast(modeMsg);
    }

    // Same pattern as setPlaylistMode, except the service gets the mode through setRepeatMode
    // instead of a field on its playlist.
    private void setRepeatMode(Playlist.RepeatMode mode, String modeMsg)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (modeMsg != null && modeMsg.length() > 0)
            showToast(modeMsg);
    }

    // Both buttons share one click listener, so callers switch on which button was pressed.
    // Dismissing the dialog goes to the separate cancel listener.
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Exactly one of play and pause is visible at a time; stop is not touched.
    private void updateControls(boolean playing)
    {
        // Playing counts only when the service is on this activity's playlist, so a different
        // playlist playing elsewhere still shows the play button here.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Stores the request, then asks before opening the system screen where the app can be allowed
    // to write settings. onActivityResult resumes with the stored code and position when that
    // screen returns.
    private void requestSettingsPermission(int code, final int position)
    {
        pendingPermissionCode = code;
        pendingPermissionPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                switch (whichButton)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Started for a result with WRITE_SETTINGS_PERMISSION, which
                        // onActivityResult checks for.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.jaldelix.bestradioapp"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingPermissionPosition = -1;
            }
        });
    }

    // Null or empty messages are ignored. The single Toast is created on first use and then only
    // has its text replaced.
    private void showToast(final String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(Radio238105.this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    // Finds the time view on first use; when it is absent the text is dropped.
    private void setTimeText(final String msg)
    {
        if (timeText == null)
            timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setText(msg);
    }

    // Color.WHITE is treated as a request to take the text color from the toolbar theme; any other
    // value is used as given. The chosen color then tints the control icons with SRC_IN and colors
    // the title and time text.
    private void applyToolbarTheme(int textColor)
    {
        // If the theme attribute does not resolve, textColor keeps its earlier value, which starts
        // at 87 percent white.
        if (textColor == Color.WHITE)
        {
            // get swatch for toolbar to determine text color
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                Context id = ThemeUtils.getThemedContext(this, resId);
                this.textColor = ThemeUtils.getTextColor(id);
            }
        }
        else
        {
            this.textColor = textColor;
        }

        // The tint defaults to the text color and is replaced by the theme's accent when the
        // toolbar theme resolves.
        tintColor = this.textColor;
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            Context id = ThemeUtils.getThemedContext(this, resId);
            tintColor = ThemeUtils.getAccentColor(id, this.textColor);
        }

        // SRC_IN keeps each icon's shape and replaces its pixels with the color, so the icons
        // follow the text color.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(this.textColor);
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(this.textColor);

        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null)
            stopImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    // Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
    // and a cellular radio for the ringtone type only. If all pass, SetRingtoneService gets the
    // item, the playlist folder and the type.
    private void setItemAsRingtone(int index, final int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An index outside the playlist gives null, which shows the could-not-get-item
                // message.
                AudioItem item = playlist.isValidIndex(index)? playlist.getItem(index) : null;
                if (item != null)
                {
                    // ringtoneTypeName throws for types other than the three RingtoneManager
                    // constants; every caller here passes one of them.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The work continues in SetRingtoneService; its result broadcasts go to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    // Stores the text first, so it is remembered even when the view cannot be found.
    private void setTitleText(final String text)
    {
        statusText = text;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    // Moves the playlist cursor, hands the playlist to the service and starts its play action with
    // the track index. The item is read from the adapter, so a position with no adapter item, or
    // no service, does nothing beyond moving the cursor.
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // Assumes onCreate has already set recycler.
        AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
        AudioItem item = adapter != null? adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            // Player type 3 is set the same way on every call to the service in this activity.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached view makes updateNowPlaying, which only writes the title when
            // titleView is null, pick up the new now-playing text.
            titleView = null;

            // Binding with the same intent lets onServiceConnected refresh the display. When
            // already bound, the display is refreshed right away.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    // Display name for a ringtone type, used in the error toasts of setItemAsRingtone.
    private String ringtoneTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return  getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            // Only the three types above are expected; anything else is a programming error.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // Gives "radio_event".
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio238105_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Uses the shared static checker with the key "material".
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    // Builds a playlist without tracks that carries the folder, modes and id, and publishes it
    // through the manager's static setter before starting the EXPAND action. The manager receives
    // the resource array ids for files, titles, descriptions and types, and is told to save after
    // expanding.
    private void expandPlaylist()
    {
        // run playlist expander in background service
        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238105.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio238105_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio238105/radio_playlist_813003_740234_238105";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The playlist must be set before startService, since the manager reads it when it handles
        // the intent.
        Radio238105_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio238105_track_files);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio238105_track_titles);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio238105_track_descriptions);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio238105_track_types);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238105_playlist.json");
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner now, or defers it until the menu exists; PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status hides it again.
        updateRefreshButton();
    }

    // Sets or swaps the adapter's playlist, restores the saved scroll position and then runs any
    // pending autoplay. It does nothing until onCreate has found the recycler.
    private void refreshList()
    {
        if (recycler == null)
            return;

        // The first call creates the adapter with this activity as its item-click and context-menu
        // listener; later calls only give it the new playlist.
        if (recycler.getAdapter() == null)
        {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio238105);
            recycler.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The list position comes from the activity-private preferences written by
        // savePreferences, not from the shared file used for modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int firstPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstPos);
        }

        // do autoplay if playback is pending
        if (playlist != null && audioService != null)
        {
            // Plays only when the service is stopped, or paused on a different playlist. Both
            // flags are cleared either way, so autoplay is tried once. For example, AutoPlayTrack
            // 3 with a stopped service plays track 3, while a service already playing another
            // playlist leaves it playing and drops the request.
            if (autoPlayTrack >= 0)
            {
                Playlist p = audioService.getPlaylist();
                boolean matching = playlist.isSameAs(p);
                if (audioService.isStopped() || (audioService.isPaused() && !matching))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                Playlist p = audioService.getPlaylist();
                boolean matching = playlist.isSameAs(p);
                if (audioService.isStopped() || (audioService.isPaused() && !matching))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    // Shared named preferences that hold the shuffle and repeat modes; getPreferences, used for
    // list state, is a different file private to this activity.
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.jaldelix.bestradioapp.AudioActivity", MODE_PRIVATE);
    }

    // The saved preference wins, then the activity's playlist, then the service, then SEQUENTIAL.
    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException if the stored text does not name a ShuffleMode
        // constant.
        Playlist.ShuffleMode mode = savedMode != null? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode != null)
            return mode;

        if (playlist != null)
            return playlist.shuffleMode;

        if (audioService != null)
            return audioService.getShuffleMode();

        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    // Reads only the preference, defaulting to OFF; an unknown stored name makes valueOf throw.
    private Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    // Writes nothing until the layout manager exists, which onCreate guarantees after the recycler
    // is set up.
    private void savePreferences()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, returned when no row is fully visible or the list is empty, is stored
            // as 0.
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == RecyclerView.NO_POSITION)
                top = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", top);
                    if (playlist != null)
                    {
                        // Playback state and current index are stored only when a playlist exists;
                        // the list index is stored regardless.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // False without a bound service or a playlist; otherwise delegates to isSameAs on the
    // service's playlist.
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Does nothing until the time view has been found; the view is forced visible at start so the
    // first tick does not leave it hidden.
    private void startBlinking()
    {
        if (blinker != null && timeText != null)
        {
            blinker.start();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    // Before Android 6.0 the permission is granted at install, so the settings step is skipped.
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? Settings.System.canWrite(this) : true;
    }

    // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE means none.
    private boolean hasCellularRadio()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // The ringtone menu entry and setItemAsRingtone both depend on this check.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Replaces the refresh item with a progress view when the menu is ready. Otherwise it sets
    // progressWhenReady so onCreateOptionsMenu does it later.
    private void updateRefreshButton()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    // Finds the seek bar if needed, then zeroes it and the time text.
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    // Restores the plain refresh item and drops any deferred spinner request.
    private void hideRefreshButton()
    {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);
        progressWhenReady = false;
    }

    // Refreshes the title, time and buttons from the service, but only for this activity's
    // playlist; otherwise the screen is left unchanged.
    private void updateNowPlaying()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.isActive())
            {
                // The title is written only when the view reference was cleared by onStop or
                // playTrack, so later text from broadcasts is not overwritten here.
                if (titleView == null)
                    setTitleText(audioService.getNowPlayingText());

                int time = audioService.getPosition();
                String text = time != -1? TimeFormatter.format(time) : "0:00";
                setTimeText(text);

                if (audioService.isPlaying() && timeText != null)
                {
                    // Existing callbacks are removed before posting, so at most one updater chain
                    // runs on the time view.
                    timeText.removeCallbacks(progressUpdater);
                    timeText.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    // Publishes the activity's playlist through the manager's static setter before starting the
    // SAVE action that reads it; PLAYLIST_SAVED arrives when it finishes.
    private void savePlaylist()
    {
        // save playlist in background service
        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238105.PlaylistManager.action.SAVE", null, this, Radio238105_PlaylistManager.class);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238105_playlist.json");
        // This must come before startService for the same reason as in expandPlaylist.
        Radio238105_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking()
    {
        if (blinker != null)
            blinker.stop();
    }

    // Carries the service's current track and playback state into a freshly loaded playlist, then
    // makes the service use it. It does nothing without a service or a new playlist.
    private void syncPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null)
            {
                Playlist.ensureInitialized();

                // When the service still holds the activity's own playlist, the index copy is
                // skipped and only the state is copied.
                if (!playlist.isEqualTo(this.playlist))
                {
                    // The service is on some other playlist, so it keeps that playlist and is not
                    // handed the new one.
                    if (!playlist.isSameAs(newPlaylist))
                        return;

                    // copy current track index from current service playlist
                    int index = playlist.getCurrentIndex();
                    // The service playlist's index is trusted only when it points at the item the
                    // service is playing. Otherwise the item is looked up in the new playlist by
                    // object, then by URI. For example, a service on an item now at index 4 of the
                    // new list sets its cursor to 4.
                    if (index == -1 || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem track = audioService.getCurrentItem();
                        index = track != null? newPlaylist.indexOf(track) : -1;
                        if (index == -1)
                            index = track != null? newPlaylist.indexOf(track.uri) : -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // copy playback state
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service had no playlist or the sync above succeeded, so the service
            // always ends on the new playlist here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Event listeners
    @Override
    public void onClick(View v)
    {
        // Control buttons and mode indicators. Playback goes through intents to the service; prev
        // and next move the local cursor when another playlist is playing.
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                // Play always hands the service this activity's playlist first, then asks it to
                // start at the playlist's current index, or 0 without a playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio238105");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is on this playlist it moves the track; otherwise only the
                // activity's cursor moves, and the list is redrawn to mark the new current row.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(Radio238105.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(Radio238105.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between two modes; any mode other than SEQUENTIAL switches to
                // SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio238105");
        }
    }

    // The group id encodes the action and the item id carries the row position;
    // onContextItemSelected decodes both. Nothing is added for an invalid position.
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info flow and is only offered when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a cellular radio; notification and alarm sounds do
            // not.
            if (ringtoneAllowed && hasCellularRadio())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    // Dispatches on the group id set in onCreateContextMenu. Groups this activity knows about
    // return true even when their preconditions fail and nothing happens.
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position; -1 goes straight to the superclass.
        int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                // Groups 1 to 3 run the same two-step chain: write-settings access first if
                // needed, then the storage permission, each step storing the code and position so
                // the chain can resume from its callback.
                case 1:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            checkStoragePermission(1, position);
                        else
                            requestSettingsPermission(1, position);
                    }
                    break;

                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            checkStoragePermission(2, position);
                        else
                            requestSettingsPermission(2, position);
                    }
                    break;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            checkStoragePermission(3, position);
                        else
                            requestSettingsPermission(3, position);
                    }
                    break;

                // The share text comes from buildTrackLabel, falling back to listening_to with the
                // app name when the label is empty.
                case 4:
                    if (shareAllowed)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(position);
                            if (track != null)
                            {
                                String title = buildTrackLabel(track);
                                if (title.length() == 0)
                                    title = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                // Only records the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the actual fetch.
                case 6:     // Track info
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            track.type.isLiveStream();
                            pendingItem = track;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                // Downloads the track and plays it when the download completes. The play request
                // is wrapped in a PendingIntent and handed to the cache service, directly or
                // through a DOWNLOAD intent with AUTOPLAY.
                case 11:    // Download and play track
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so the play and playlist-load intents do not
                            // replace each other or earlier ones.
                            int requestCode = RequestCodes.next();
                            String title = track.title;

                            // Create Intent that plays downloaded file
                            Intent intent = new Intent("com.jaldelix.bestradioapp.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", position);
                            intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);

                            if (playlist != null)
                                intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_ID", playlist.id);
                            intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_MANAGER_PREFIX", Radio238105_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.jaldelix.bestradioapp.extra.TITLE", title);

                            // Pending intent that loads the playlist for the service
                            Intent bcastIntent = Radio238105_PlaylistManager.createLoadIntent(this, "Radio238105_playlist.json");
                            // A second PendingIntent built by the manager lets the audio service
                            // load the saved playlist file when the download finishes.
                            intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), bcastIntent, 0));

                            // Flags 0 means an existing matching PendingIntent is reused as it is;
                            // the fresh request code keeps this one distinct.
                            PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pi != null)
                            {
                                // A bound cache service takes the request directly; otherwise
                                // AudioCacheService is started with the same data as extras.
                                if (cacheService != null)
                                    cacheService.startDownload(track.uri, false, true, pi);
                                else
                                {
                                    intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", true);
                                    intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio238105");
                        }
                    }
                    break;

                // Download only, with autoplay off; live streams and non-downloadable items are
                // skipped.
                case 12:    // Download track for later playback
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(track.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", track.uri);
                                intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13:    // Cancel queued operation (download etc)
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                            cacheService.cancelDownload(track.uri);
                    }
                    break;

                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio238105");
                    break;

                case 15:    // Play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio238105");
                    break;

                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                case 16:    // Pause
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:    // Stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // If the row is playing it is stopped first, then its cache progress is reset to
                // 0, and the list is redrawn when anything changed.
                case 18:    // Delete partially downloaded file
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null)
                                cacheService.setProgress2(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes through the bound cache service, or through a DELETE intent when it is
                // not bound.
                case 19:    // Delete downloaded file
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(track.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups, such as the adapter's own, go to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    // Resumes a ringtone request after the write-settings screen returns. If access is now
    // granted, the stored code and position continue to the storage step; otherwise the request is
    // dropped.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                // Both values must still be set; dismissing the earlier dialog would have cleared
                // them.
                if (pendingPermissionCode != -1 && pendingPermissionPosition != -1)
                    checkStoragePermission(pendingPermissionCode, pendingPermissionPosition);
            }
            else
            {
                pendingPermissionCode = -1;
                pendingPermissionPosition = -1;
            }
        }

        // Other request codes are left to the superclass, and so is this one after it is handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The broadcast manager must exist before onStart registers the receivers.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio238105_activity_title);

        // Inflates the radio controls into the stub; if inflation gives no view, the stub is
        // hidden.
        ViewStub music_controls = (ViewStub)findViewById(R.id.music_controls);
        if (music_controls != null)
        {
            music_controls.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            music_controls.setInflatedId(View.NO_ID);
            View v = music_controls.inflate();
            if (v == null)
                music_controls.setVisibility(View.GONE);
        }

        // Only play, pause and stop are wired here; prev, next and the mode indicators reach
        // onClick through other means.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // recycler is assumed present in the layout; later code dereferences it without a null
        // check.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // appNameResId stays -1 until resolved here; share text later uses it for the app name.
        if (appNameResId == -1)
            appNameResId = AppUtils.getDefaultIndex(this);

        boolean triggeredByTracker = false;
        // Restores dialog, title and menu state. A restored pendingItem marks an info request as
        // in progress even when the dialog was not yet showing.
        if (savedInstanceState != null)
        {
            triggeredByTracker = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = triggeredByTracker;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                triggeredByTracker = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Applies the restored title to the view right away so it does not wait for a service
            // broadcast.
            if (statusText != null)
                setTitleText(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check if activity was launched for auto play
        Intent intent = getIntent();
        boolean launchedFromNotification = false;
        if (intent != null)
        {
            // The intent extras decide autoplay: an explicit track index, and whether the launch
            // came from a notification.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Default autoplay happens only on a fresh start that did not come from a notification;
        // recreation and notification launches keep what is already playing.
        autoPlayPending = savedInstanceState == null && !launchedFromNotification;

        // Load the playlist from a service, so the UI thread isn't blocked while it's loading.
        if (Radio238105_PlaylistManager.isLoading(this))
        {
            // A load is already running, so none is started here. On a fresh start the expandable
            // flag is computed, and the spinner is shown if the running job is an expansion.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio238105_track_types, R.array.Radio238105_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio238105_PlaylistManager.isExpanding(this))
                updateRefreshButton();
        }
        else
        {
            // if playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio238105_track_types, R.array.Radio238105_track_files);
            // Expandable playlists are loaded by the manager and arrive through
            // PlaylistManagerReceiver. The allowed age is one day normally and 0 when the dialog
            // is being restored.
            if (playlistExpandable)
            {
                // run playlist loader service; reload regardless of age when the track info dialog is being restored
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !triggeredByTracker? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // create playlist structure without expanding it
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A playlist that does not expand is built directly from the resource arrays and
                // shown at once, with no service round trip.
                expander.folder = "Radio238105/radio_playlist_813003_740234_238105";
                expander = expander.addTracks(this, R.array.Radio238105_track_files, R.array.Radio238105_track_titles, R.array.Radio238105_track_descriptions, R.array.Radio238105_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }

        // Volume keys then control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);

        // The display is read through WindowManager; a null display leaves rotation at -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Color.WHITE asks applyToolbarTheme to take the text color from the toolbar theme;
        // onToolbarSwatchReady may apply a swatch color later.
        applyToolbarTheme(Color.WHITE);
    }

    // Creates the two activity-managed dialogs. Their content is filled in onPrepareDialog, which
    // runs on every showDialog.
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, because onPrepareDialog and
                // onSaveInstanceState look up its rows and scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both mark the dialog as closed, so it is not restored
                            // after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
            // request builds a new one. Without a running task, the cancel does nothing further.
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog prog = new ProgressDialog(this);
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                return prog;
        }

        return super.onCreateDialog(id);
    }

    // Removes share unless it is enabled, and refresh unless a refresh action is needed; a spinner
    // requested earlier is applied once the refresh item is found.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        boolean result = true;

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOptionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured so updateRefreshButton and hideRefreshButton can swap its action
        // view later.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                updateRefreshButton();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and true to finish building the menu.
        result = super.onCreateOptionsMenu(inflater, menu, true);

        return result;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    // Stops the info fetch and the blink timer, and drops the service reference so no later
    // callback on this instance uses it.
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        if (blinker != null)
        {
            blinker.stop();
        }

        super.onDestroy();
    }

    // Items marked unhandled, including the shuffle items, are also passed to the superclass.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = true;

        switch (id)
        {
            // The list position is saved before expanding so refreshList can scroll back to it
            // when the expanded playlist arrives.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio238105");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Prefers the service's now-playing text unless it is the no_track placeholder, then
            // adds the URL if shareable. For example, text "Song" and URL "u" give
            // listening_to("Song") followed by " u". Without an active service, the current
            // playlist item is used.
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.isActive())
                {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, s);
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasShareableUri())
                    {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    msg = buildTrackLabel(playlist.getCurrentItem());
                }

                // Nothing to describe falls back to listening_to with the app name, so the share
                // text is never empty.
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Shuffle changes are applied silently, with no toast, and the item still goes to the
            // superclass.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Repeat items count as handled only when a playlist exists; setRepeatMode itself also
            // copes with a missing playlist.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            boolean superResult = super.onOptionsItemSelected(item);
            return superResult;
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        savePreferences();
        // Saving list state on every pause means an activity killed in the background still
        // restores its scroll position.
        retainingInstance = false;
    }

    // For the info dialog, each row's heading, divider and text are shown only when that value is
    // non-empty. For the progress dialog, it starts the fetch that matches the item's kind.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        // An empty or missing title shows the track_has_no_title string instead.
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDividerLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistLabel != null)
                            artistLabel.setVisibility(View.VISIBLE);
                        if (artistDividerLine != null)
                            artistDividerLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistLabel != null)
                            artistLabel.setVisibility(View.GONE);
                        if (artistDividerLine != null)
                            artistDividerLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumDividerLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumLabel != null)
                            albumLabel.setVisibility(View.VISIBLE);
                        if (albumDividerLine != null)
                            albumDividerLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumLabel != null)
                            albumLabel.setVisibility(View.GONE);
                        if (albumDividerLine != null)
                            albumDividerLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearDividerLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearLabel != null)
                            yearLabel.setVisibility(View.VISIBLE);
                        if (yearDividerLine != null)
                            yearDividerLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearLabel != null)
                            yearLabel.setVisibility(View.GONE);
                        if (yearDividerLine != null)
                            yearDividerLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDividerLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastLabel != null)
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        if (shoutcastDividerLine != null)
                            shoutcastDividerLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastLabel != null)
                            shoutcastLabel.setVisibility(View.GONE);
                        if (shoutcastDividerLine != null)
                            shoutcastDividerLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    final View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionDividerLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionLabel != null)
                            descriptionLabel.setVisibility(View.VISIBLE);
                        if (descriptionDividerLine != null)
                            descriptionDividerLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the description text has been set, not during this call.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (descriptionLabel != null)
                            descriptionLabel.setVisibility(View.GONE);
                        if (descriptionDividerLine != null)
                            descriptionDividerLine.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }

                break;

            // Runs each time the progress dialog is shown, including when it is restored, so each
            // showing starts a fresh fetch for pendingItem.
            case GETTING_TRACK_INFO_DIALOG:
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;
                    // A live stream whose URI last returned empty metadata is not fetched again;
                    // its dialog opens at once with the empty result.
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;
                            StreamInfoTask.MetadataListener handler = new StreamInfoTask.MetadataListener()
                            {
                                @Override
                                public void onMetadata(TrackMetadata metadata)
                                {
                                    // An empty result is remembered by URI so the next request for
                                    // this stream skips the network.
                                    if (metadata == TrackMetadata.empty())
                                    {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, metadata, null);
                                }
                            };
                            infoTask = new StreamInfoTask(handler);
                            infoTask.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, TrackMetadata.empty(), null);
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        MetadataCallback resultHandler = new MetadataCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo)
                            {
                                showTrackInfo(item, TrackMetadata.empty(), trackInfo);
                            }
                        };

                        // Bundled assets are read through a file descriptor from the asset
                        // manager; other items are fetched remotely from their URI.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(resultHandler);
                            infoTask = assetTask;
                            try
                            {
                                String url = item.uri;
                                String folder = playlist.folder;
                                // A non-empty folder is prefixed with a slash. For example, folder
                                // "F" and URI "a.mp3" open "F/a.mp3", while an empty folder opens
                                // "a.mp3".
                                if (folder != null && !"".equals(folder))
                                    url = folder + "/" + url;
                                assetTask.execute(getAssets().openFd(url));
                            }
                            catch (IOException e)
                            {
                                // A missing asset clears the request and, through the handler,
                                // removes the progress dialog and shows an error toast.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            Toast.makeText(Radio238105.this, R.string.error_loading_file, Toast.LENGTH_LONG).show();
                                            Analytics.trackEvent(getActivityTypeForAnalytics(), "Show Track Info", "Error loading file");
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            infoTask = new RemoteTrackInfoTask(resultHandler);
                            infoTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // No item to look up: the progress dialog is removed and an error is shown.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                Toast.makeText(Radio238105.this, R.string.error_loading_file, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }

                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    // Codes 1 to 3 mirror checkStoragePermission and use the stored row position. A denial does
    // nothing, and the pending pair is cleared afterwards for every code.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clearing here ends the request whether it was granted, denied or belonged to the
        // superclass.
        pendingPermissionCode = -1;
        pendingPermissionPosition = -1;
    }

    // For expandable playlists the manager's last status decides the refresh: EXPANDED runs a new
    // expansion, SAVED reloads the file with a one-day age limit, and any other status does
    // nothing.
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio238105_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    // Marks that a configuration change is in progress; onPause resets the flag.
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Saves the dialog, fetch and menu state that onCreate reads back.
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The item is only saved while a fetch is in progress, and onCreate treats its presence as
        // a pending request.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the dialog is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    // Binds both services, registers the three local receivers and refreshes the now-playing
    // display; onStop undoes each step.
    @Override
    protected void onStart()
    {
        super.onStart();

        // Reads the player type from the preferences on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bound with the START action so the service is set up with player type 3; the flags
        // prevent a second bind while one is in progress.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.jaldelix.bestradioapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start and unbound on each stop, without a guard flag.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null, and onStop nulls it
        // again, so registration pairs one to one with unregistration.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED");
            filter.addAction("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.jaldelix.bestradioapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jaldelix.bestradioapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.Radio238105.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238105.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238105.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updateNowPlaying();
    }

    // Saves the expandable playlist, cancels cache reconciliation, unbinds both services,
    // unregisters the receivers and stops the progress updater.
    @Override
    protected void onStop()
    {
        super.onStop();

        // if playlist is expandable and not currently being saved
        if (playlistExpandable && !Radio238105_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // The cache task holds this activity, so it is cancelled before the cache service is
        // unbound.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding while a bind is still in progress is allowed, since the connection object was
        // already registered with bindService.
        if (serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops the one-second updater chain; cached views are then dropped so the next start
        // looks them up again.
        if (timeText != null)
        {
            timeText.removeCallbacks(progressUpdater);
        }
        titleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    // A dark color of -1 means no swatch, so the controls background is left unchanged while the
    // text colors are still applied.
    @Override
    protected void onToolbarSwatchReady(int darkColor, int normalColor)
    {
        if (darkColor != -1)
        {
            toolbarColor = darkColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(normalColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // Receives the audio service through the binder's reference, refreshes the display, shares
    // playlists with the service and runs any pending autoplay.
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is assumed to be a ServiceBinder; serviceRef.get() may yield null, which
            // the checks below handle.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // A paused service on this playlist stops the blinking started elsewhere.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                stopBlinking();

            if (playlist != null && audioService != null)
            {
                // see if the service already has a playlist
                Playlist p = audioService.getPlaylist();
                // A service with no playlist or an empty one takes the activity's playlist with
                // autoplay off.
                if (p == null || p.size() == 0)
                {
                    // give our playlist to the audio service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // use the service's playlist if it matches ours
                    if (playlist.isSameAs(p))
                    {
                        // Using the service's own object means cursor and state changes made by
                        // either side are seen by both, and the adapter is pointed at it.
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                }

                // This follows the autoplay rule in refreshList, including the service-state check.
                // Whichever of the two runs first with both a playlist and a bound service
                // consumes the flags.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    // Switches the cache service to its shared file, loads this activity's cache file, then starts
    // CacheSyncTask. The sync must come after the load so it sees this activity's records.
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadFile("Radio238105_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio238105.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            ongoingTask = null;
        }
    };

    // Reconciles cache records with the files on disk and the service's playback, and reports
    // whether anything changed so the list can be redrawn.
    final class CacheSyncTask extends AsyncTask
    {
        Radio238105 activity;

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Walks the playlist once, stopping early on cancellation. With a service, it also updates
         * the playback-related states; without one, it only checks files.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean cacheChanged = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;

            // Without a playlist or a bound cache service nothing is checked, and the task reports
            // no change.
            if (playlist != null && activity.cacheService != null)
            {
                // Connectivity is read once per run and only decides whether queued downloads
                // restart.
                boolean online = NetworkState.isConnected();

                if (audioService != null)
                {
                    // When the service is on another playlist, matching is false, so every PLAYING
                    // or STREAMING record below becomes STOPPED and no item gets a new playback
                    // status.
                    boolean matching = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem serviceItem = matching? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean playing = item.isSameAs(serviceItem);

                            if (activity.cacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A pinned record whose file is missing has its flag cleared. A
                                // downloaded record is flagged when its file exists and reset to
                                // NONE when it does not; both count as a change.
                                if (cacheItem.pinned)
                                {
                                    // Make sure SD card file didn't get wiped out since last run
                                    boolean fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists)
                                    {
                                        activity.cacheService.setFlag(url, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Make sure SD card file didn't get wiped out since last run
                                    boolean fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists)
                                        activity.cacheService.setFlag(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    cacheChanged = true;
                                }

                                // The state is read from the record fetched above, after the file
                                // checks.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads restart only when online, and only for
                                // downloadable items that are not live streams.
                                if (online && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.downloadFile(item.uri);
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A record marked playing or streaming that is not the item
                                    // the service is on is set to STOPPED.
                                    if (!matching || !playing)
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The item the service is on gets STREAMING or PLAYING while playing
                            // and PAUSED while paused.
                            if (matching && playing)
                            {
                                CacheItem.CacheState status;
                                if (audioService.isPlaying())
                                {
                                    status = audioService.isStreaming()? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (audioService.isPaused())
                                {
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    // Any other service state leaves this item's record as it is.
                                    continue;
                                }

                                activity.cacheService.setStatus(url, status);
                                cacheChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the file checks run; a pinned record whose file
                    // still exists is skipped.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;

                            if (activity.cacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned)
                                {
                                    // Make sure SD card file didn't get wiped out since last run
                                    boolean fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists)
                                        continue;
                                    activity.cacheService.setFlag(url, false);
                                    cacheChanged = true;
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Make sure SD card file didn't get wiped out since last run
                                    boolean fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists)
                                        activity.cacheService.setFlag(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return cacheChanged;
        }

        /**
         * Redraws the list only when the run finished, changed something and the activity still
         * has its recycler.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean cacheChanged = (Boolean)result;
            if (!isCancelled() && cacheChanged && activity.recycler != null)
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Handles the playback broadcasts from the audio service. Broadcasts are ignored unless the
    // service is on this activity's playlist.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // This also returns when the service is not bound, because isPlayingThisPlaylist is
            // false then.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.jaldelix.bestradioapp.extra.STATE");
                intent.getIntExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or does not name a PlaybackState.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updateControls(true);
                        startBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Stopped resets the progress. The title is blanked unless it already shows
                    // the no_track text, which is kept.
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        startBlinking();
                        // statusText is compared, not the view, because it holds the last text
                        // set.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;

                    case Playing:
                        updateNowPlaying();
                        updateControls(true);
                        startBlinking();
                        break;

                    case Paused:
                        updateControls(false);
                        stopBlinking();
                        break;

                    default:
                        break;
                }

                // update list
                RecyclerView.Adapter adapter = recycler.getAdapter();
                // Every state change redraws the list so the row indicators follow playback.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    int pos = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text shows no_track. Text arriving while the service is stopped is blanked
                // unless the title already reads no_track.
                String s = intent.getStringExtra("com.jaldelix.bestradioapp.extra.NOW_PLAYING_TEXT");
                if (s == null || s.length() == 0)
                    s = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    s = "";
                setTitleText(s);
            }
            else if ("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.jaldelix.bestradioapp.broadcast.ERROR".equals(action))
            {
                final String msg = intent.getStringExtra("com.jaldelix.bestradioapp.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTitleText(msg);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.jaldelix.bestradioapp.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // Handles the results from the playlist manager service: loaded, not loaded, expanded, saved
    // and error.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.jaldelix.bestradioapp.Radio238105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, so it tests whether the service had no
                // playlist or was on the old one.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // A loaded playlist gets the repeat and shuffle modes last set, whatever was stored
                // with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes come from the preferences, with a fallback to the current playlist and
                // service, before the new playlist takes over.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio238105_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    // Writes the loaded playlist back through the manager after it has taken the
                    // synced state.
                    savePlaylist();

                    // Hands the new playlist to a service that was idle or on the old playlist;
                    // syncPlaylist may already have done so.
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // set title and update controls
                    updateNowPlaying();
                    // A paused service on this playlist stops the blinking, matching what
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        stopBlinking();
                }
            }
            else if ("com.jaldelix.bestradioapp.Radio238105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no saved file to load, the playlist is built again by expanding the
                // resources.
                expandPlaylist();
            }
            else if ("com.jaldelix.bestradioapp.Radio238105.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handoff as PLAYLIST_LOADED, but without a save, since expandPlaylist
                // already asked the manager to save.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio238105_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when no playlist came back.
                hideRefreshButton();
            }
            else if ("com.jaldelix.bestradioapp.Radio238105.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.jaldelix.bestradioapp.Radio238105.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws for a status name that PlaylistStatus does not define; only
                    // an expansion error changes the UI, by hiding the spinner.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
