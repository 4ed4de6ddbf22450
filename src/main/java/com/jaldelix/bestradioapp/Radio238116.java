/*
 * Shows one radio playlist in a list and drives playback through a bound AudioService, while a
 * bound AudioCacheService holds per-track download state. The playlist is either built in onCreate
 * from resource arrays or arrives asynchronously through Radio238116_PlaylistManager broadcasts,
 * which load a saved JSON file and fall back to expanding the resource tracks. Controls and menu
 * items send intents to the audio service, and its broadcasts come back to update the title, time
 * text, seek bar, play/pause buttons and a blinking time display. onStart binds the two services
 * and registers three local receivers, and onStop saves the playlist, cancels background work and
 * undoes every bind and registration. Context-menu actions cover track info dialogs, sharing,
 * cache downloads and setting a track as ringtone, notification or alarm sound after the needed
 * permission steps.
 */
package com.jaldelix.bestradioapp;

import android.app.AlarmManager;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The activity is its own click listener for the play, pause and stop buttons wired in onCreate.
 * It also receives row clicks and row context-menu requests from the AudioListAdapter built in
 * setupPlaylistView, which is given this instance for both roles.
 */
public class Radio238116 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
  /**
   * Reconciles each playlist track's cache record with the files on disk and with what the audio
   * service is doing, off the main thread. The cache-service connection creates it, sets activity
   * and executes it once per bind, and onStop cancels it. doInBackground returns whether any
   * record changed, and onPostExecute uses that to decide whether to redraw the list.
   */
  final class PlaylistBackgroundTask extends AsyncTask
  {
    /**
     * Must be set before execute, because doInBackground reads the activity's playlist and service
     * references through it and nothing in the task assigns it.
     */
    Radio238116 activity;

    @Override
    protected final Object doInBackground(Object... objects)
    {
    	// Becomes true only when the service's playlist is this screen's playlist; otherwise no
    	// track is treated as the current one and no PLAYING, STREAMING or PAUSED status is
    	// written.
    	boolean samePlaylist = false;

    	boolean changed = false;
        // The three references are read once into locals, so the loop keeps working with them even
        // if the activity clears its fields meanwhile, as onStop does for audioCacheService.
        AudioCacheService cacheService = activity.audioCacheService;
        Playlist playlist = activity.playlist;
        AudioService audioService = activity.audioService;
        // Without both a playlist and a cache service nothing is checked and the result is false.
        if (playlist != null && cacheService != null)
        {
            // Inside this branch cacheService is non-null, so this flag is true for the rest of
            // the run.
            boolean iscache_enabled = cacheService != null;
            // Read once per run; when false, tracks left in the QUEUED state are not resubmitted
            // for download.
            boolean downloadAllowed = NetworkState.isDownloadAllowed();
            // With a service bound, the loop also rewrites play states; without it, only the keep
            // flags and DOWNLOADED records are checked against the disk.
            if (audioService != null)
            {

                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // When the playlists differ the current item is replaced by AudioItem.empty(), and
                // the live-state step below also requires samePlaylist, so no row gets a play
                // state.
                AudioItem selitem = !samePlaylist ? AudioItem.empty() : audioService.getCurrentItem();

                int i = 0;
                // The cancellation check lets onStop's cancel(true) end the scan between tracks.
                for (int j = playlist.size(); i < j && !isCancelled(); i++)
                {
                    AudioItem track = playlist.getItem(i);
                    if (track != null)
                    {
                        String url = track.uri;
                        boolean issameitem = track.isSameAs(selitem);
                        // Only URLs the cache service tracks have a CacheItem; untracked tracks
                        // skip the file checks but can still receive a play state below.
                        if (cacheService.isTracked(url))
                        {
                            CacheItem cacheitem = cacheService.getCacheItem(url);
                            // A kept track loses its keep flag when its file is gone.
                            if (cacheitem.pinned)
                            {
                                // A file counts as present only when the record has a non-empty
                                // file name and the path returned by getFilePath exists.
                                boolean filePresent = false;
                                if (iscache_enabled && cacheService != null)
                                {
                                    String filename = cacheitem.fileName;
                                    filePresent = false;
                                    if (filename != null && (filename.length() > 0))
                                    {
                                        filePresent = (new File(cacheService.getFilePath(filename))).exists();
                                    }
                                }
                                if (!filePresent)
                                {
                                    cacheService.setFlag(url, false);
                                    changed = true;
                                }
                            } else
                            if (cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded but unkept record whose file still exists is marked
                                // kept; if the file is gone the record drops back to NONE. Both
                                // outcomes count as a change.
                                boolean cached = false;
                                if (iscache_enabled && cacheService != null)
                                {
                                    String filename = cacheitem.fileName;
                                    cached = false;
                                    if (filename != null && (filename.length() > 0))
                                    {
                                        cached = (new File(cacheService.getFilePath(filename))).exists();
                                    }
                                }
                                if (cached)
                                {
                                    cacheService.setFlag(url, true);
                                } else
                                {
                                    cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The state is read from the CacheItem obtained before the flag and
                            // status calls above.
                            CacheItem.CacheState cachestate = cacheitem.state;
                            // Queued tracks are resubmitted only when downloading is allowed and the
                            // track is downloadable and not a live stream.
                            if (downloadAllowed && cachestate == CacheItem.CacheState.QUEUED)
                            {
                                if (track.isDownloadable() && !track.type.isLiveStream())
                                {
                                    cacheService.downloadFile(track.uri);
                                }
                            } else
                            if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!samePlaylist || !issameitem))
                            {
                                // A record still marked PLAYING or STREAMING for a track that is
                                // not the service's current item in this playlist is left over
                                // from earlier playback, so it is reset to STOPPED.
                                cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // For the service's current track the status mirrors the live player:
                        // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                        // player leaves the record as it is.
                        if (samePlaylist && issameitem)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else
                                {
                                    cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else
                            if (audioService.isPaused())
                            {
                                cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }

            } else
            {
                // Same per-track disk checks as above, for when no audio service is bound; queued
                // downloads and play states are not touched in this branch.
                int j = 0;
                for (int k = playlist.size(); j < k && !isCancelled(); j++)
                {
                    AudioItem track = playlist.getItem(j);
                    if (track != null)
                    {
                        String url = track.uri;
                        if (cacheService.isTracked(url))
                        {
                            CacheItem cacheitem = cacheService.getCacheItem(url);
                            if (cacheitem.pinned)
                            {
                                boolean filePresent = false;
                                if (iscache_enabled)
                                {
                                    filePresent = false;
                                    if (cacheService != null)
                                    {
                                        String filename = cacheitem.fileName;
                                        filePresent = false;
                                        if (filename != null)
                                        {
                                            int l = filename.length();
                                            filePresent = false;
                                            if (l > 0)
                                            {
                                                filePresent = (new File(cacheService.getFilePath(filename))).exists();
                                            }
                                        }
                                    }
                                }
                                if (!filePresent)
                                {
                                    cacheService.setFlag(url, false);
                                    changed = true;
                                }
                            } else
                            if (cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean cached = false;
                                if (iscache_enabled)
                                {
                                    cached = false;
                                    if (cacheService != null)
                                    {
                                        String filename = cacheitem.fileName;
                                        cached = false;
                                        if (filename != null)
                                        {
                                            int i1 = filename.length();
                                            cached = false;
                                            if (i1 > 0)
                                            {
                                                cached = (new File(cacheService.getFilePath(filename))).exists();
                                            }
                                        }
                                    }
                                }
                                if (cached)
                                {
                                    cacheService.setFlag(url, true);
                                } else
                                {
                                    cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }

            }
        } else
        if (activity.playlist != null)
        {
            AudioCacheService audiocacheservice = activity.audioCacheService;
        }
        // The flag is boxed because the task is a raw AsyncTask whose result type is Object.
        return new Boolean(changed);
    }

    /**
     * AsyncTask calls onCancelled instead of onPostExecute once the task has been cancelled, so a
     * cancelled scan never redraws the list.
     */
    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        // The list is redrawn only when the scan changed a record and the task was not cancelled;
        // notifyDataSetChanged rebinds every row so the new cache states show.
        boolean changed = ((Boolean)result).booleanValue();
        if (!isCancelled() && changed && activity.recyclerView != null)
        {
            android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR actions that SetRingtoneService reports,
   * and unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.jaldelix.bestradioapp.SetRingtoneService.ERROR".equals(action);
        return;
      } else
      {
        return;
      }
    }
  }


  /**
   * Follows the audio service's local broadcasts: state changes, position ticks, now-playing text,
   * track changes and errors. Registered in onStart and unregistered in onStop.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {


    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service holds this screen's playlist, so playback of
      // another list never overwrites this screen's title or time.
      if (!isPlayingCurrentPlaylist())
      {
        return;
      }
      if (!"com.jaldelix.bestradioapp.broadcast.STATE_CHANGED".equals(action))
      {
        if ("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED".equals(action))
        {
          // The position extra defaults to 0. The seek bar reference is cleared in onStop and
          // looked up again only on a Stopped state, so the time text is updated whether or not
          // the bar is known.
          if (seekBar != null)
          {
            int position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else
          {
            int position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        } else
        if ("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String nowPlayingText = intent.getStringExtra("com.jaldelix.bestradioapp.extra.NOW_PLAYING_TEXT");
          // An empty or missing text shows the no_track string. A non-empty text is blanked while
          // the service is stopped unless the title already shows no_track, so a stop after
          // playing clears the listening line instead of leaving it up.
          if (nowPlayingText == null || nowPlayingText.length() == 0)
          {
            nowPlayingText = getString(R.string.no_track);
          } else
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            nowPlayingText = "";
          }
          setTrackTitle(nowPlayingText);
        } else
        if (!"com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED".equals(action))
        {
          // Error messages take the title slot; a broadcast without a message changes nothing.
          if ("com.jaldelix.bestradioapp.broadcast.ERROR".equals(action))
          {
            String errorMessage = intent.getStringExtra("com.jaldelix.bestradioapp.extra.ERROR_MESSAGE");
            if (errorMessage != null)
            {
              setTrackTitle(errorMessage);
              return;
            }
          }
        }
      } else
      {
        // The STATE extra must be a PlaybackState name, since Enum.valueOf throws on null or on an
        // unknown name.
        String state = intent.getStringExtra("com.jaldelix.bestradioapp.extra.STATE");
        intent.getIntExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState playbackstate = AudioService.PlaybackState.valueOf(state);
        switch (playbackstate)
        {
          // Preparing counts as playing for the buttons, so pause shows at once, and the time and
          // seek bar start again from zero for the new track.
          case Preparing:
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            // Stopping the blink leaves the time text visible rather than stuck hidden mid-blink.
            if (blinkTimer != null && currentTimeText != null)
            {
              blinkTimer.stop();
              currentTimeText.setVisibility(View.VISIBLE);
            }
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // updatePlaybackUi refreshes the title and time and restarts the one-second progress
          // loop.
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            if (blinkTimer != null && currentTimeText != null)
            {
              blinkTimer.stop();
              currentTimeText.setVisibility(View.VISIBLE);
            }
            break;
          // A paused player leaves the play button showing and makes the time text flash until
          // playing resumes or stops.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null)
            {
              blinkTimer.start();
            }
            break;
          // The seek bar is looked up here because onStop drops the cached reference. Time returns
          // to 0:00, play shows, and a title other than no_track is cleared.
          case Stopped:
            if (seekBar == null)
            {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkTimer != null && currentTimeText != null)
            {
              blinkTimer.stop();
              currentTimeText.setVisibility(View.VISIBLE);
            }
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        // After every state change the rows are rebound so per-row play indicators follow the
        // player; recyclerView is set in onCreate.
        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Follows the playlist manager's result broadcasts. A playlist loaded from file is adopted and
   * saved again, NOT_LOADED starts an expansion from the resource arrays, an expanded playlist is
   * adopted, and an expansion error only stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.jaldelix.bestradioapp.Radio238116.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        if ("com.jaldelix.bestradioapp.Radio238116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
          // No usable saved playlist, so the tracks are expanded from the resource arrays; the
          // manager later answers with PLAYLIST_EXPANDED or ERROR.
          expandPlaylist();
        } else if ("com.jaldelix.bestradioapp.Radio238116.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
          // Decided before the playlist field is replaced: the explicit setPlaylist below runs
          // only when the service has no playlist or holds this screen's current one.
          boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
          // Whenever a playlist arrives, repeat comes from getPlaylistRepeatMode and shuffle from
          // getPlaylistMode.
          Playlist.RepeatMode playlist_repeatmode = getPlaylistRepeatMode();
          Playlist.ShuffleMode playlist_shufflemode = getPlaylistMode();
          // The manager hands the playlist over through its static current-playlist slot, not
          // through the intent.
          Playlist newPlaylist = Radio238116_PlaylistManager.getCurrentPlaylist();
          if (newPlaylist != null)
          {
            playlist = newPlaylist;
            // The repeat and shuffle modes stored in preferences override whatever the loaded or
            // expanded playlist carried.
            playlist.repeatMode = playlist_repeatmode;
            playlist.shuffleMode = playlist_shufflemode;
            // syncServicePlaylist carries the service's current index and playback state over to
            // the new instance before it is shown, so the highlighted row and buttons stay correct
            // after a refresh.
            syncServicePlaylist(playlist);
            setupPlaylistView();
            if (updateService)
            {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
            }
          }
          // The spinner is stopped even when the manager had no playlist to hand over.
          stopRefreshIndicator();
        } else if (!"com.jaldelix.bestradioapp.Radio238116.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.jaldelix.bestradioapp.Radio238116.PlaylistManager.broadcast.ERROR".equals(action))
        {
          String status = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS");
          if (status != null)
          {
            // The STATUS extra is parsed as a PlaylistStatus name. Only ERROR_EXPANDING stops the
            // spinner that expandPlaylist started; load and save failures return without a visible
            // step.
            switch (PlaylistStatus.valueOf(status))
            {
              default:
                return;
              case ERROR_SAVING:
              case ERROR_LOADING:
                return;
              case ERROR_EXPANDING:
                stopRefreshIndicator();
                break;
            }
            return;
          }
        }
      } else
      {
        // A playlist loaded from file goes through the same adoption as an expanded one, and is
        // then saved back and the playback controls refreshed.
        boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode playlist_repeatmode = getPlaylistRepeatMode();
        Playlist.ShuffleMode playlist_shufflemode = getPlaylistMode();
        Playlist newPlaylist = Radio238116_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = playlist_repeatmode;
          playlist.shuffleMode = playlist_shufflemode;
          syncServicePlaylist(playlist);
          setupPlaylistView();
          // savePlaylist also sets the manager's static current playlist to this instance before
          // the SAVE request.
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          // Restarts the flashing time when the service is paused on this playlist, matching what
          // a Paused broadcast does.
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null)
          {
            blinkTimer.start();
          }
        }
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
    static private boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it about this screen.
     */
    static private AndromoActivity.ParentReachability sharedActivityHelper = new AndromoActivity.ParentReachability();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Together with pendingTrackIndex, remembers which sound kind (1 ringtone, 2 notification, 3
     * alarm) and which row a permission flow is for, across dialogs and system screens. -1 means
     * nothing is pending, and both are reset to -1 when a flow ends.
     */
    private int pendingPermissionRequest;
    private int pendingTrackIndex;
    /**
     * The refresh action; null until onCreateOptionsMenu runs and also null when needRefreshAction
     * removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is asked for before the menu exists, so onCreateOptionsMenu can
     * start it; also saved in instance state.
     */
    private boolean startProgressWhenActionReady;
    /**
     * True when the playlist can be expanded from resources, which keeps the refresh action in the
     * options menu.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is meant to be open; the dialog's OK and cancel
     * clear it, and it is saved so a recreated activity can restore the dialog content.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It may be replaced by the service's own instance when the two are
     * the same list, and by each playlist the manager loads or expands.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AsyncInfoTask pendingCacheTask;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType;
    /**
     * View references here are looked up lazily with findViewById; seekBar and trackTitleText are
     * dropped in onStop and found again when next needed.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One Toast reused by showToast.
     */
    private Toast toast;
    /**
     * Content of the track-info dialog, kept in fields so onPrepareDialog can fill the view and
     * onSaveInstanceState can carry it over a recreation; trackInfoScrollY is the description's
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being looked up while the progress dialog (id 3) is up;
     * showTrackInfo clears it, and while set it is saved as GettingTrackInfo.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata came back empty; isNewBadHtml compares against
     * it, and it survives recreation through instance state.
     */
    volatile String lastBad7Html;
    /**
     * True when the playlist comes from the manager rather than from a direct build; it turns on
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; the first track then
     * starts once both the playlist and the service are ready, and the flag is cleared after that
     * check.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation;
    /**
     * Row index passed in the AutoPlayTrack extra, -1 for none; it is played once and then reset.
     */
    private int autoPlayTrack;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Flashes the time text while paused; each tick toggles blinkVisible.
     */
    private BlinkTimer blinkTimer;
    /**
     * Self-rescheduling one-second update of the seek bar and time text while the service is
     * playing.
     */
    private Runnable progressUpdater;
    /**
     * Tint for the control icons and texts; the constructor's value is replaced by
     * applyToolbarTheme in onCreate and again when the toolbar swatch is ready.
     */
    private int controlColor;
    private int controlSecondaryColor;
    /**
     * Background colour from the toolbar swatch, applied to the music controls.
     */
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle; compared with the no_track string and saved in instance
     * state.
     */
    private String statusText;
    /**
     * audioServiceBound becomes true on connection, while bindingAudioService marks a bind that
     * was requested, so onStart does not bind twice and onStop unbinds even before the connection
     * arrives.
     */
    private boolean audioServiceBound;
    private boolean bindingAudioService;
    private AudioService audioService;
    /**
     * Each receiver field is non-null while its receiver is registered; onStop unregisters it and
     * sets it to null so the next onStart registers a new one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Feature switches for context-menu entries and the share action; the constructor sets all
     * five to false.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareTrackEnabled;
    private boolean shareActionEnabled;
    /**
     * Visibility the next blink tick applies; flipped after each tick.
     */
    private boolean blinkVisible;
    /**
     * Created when the activity is constructed, on the main thread, so work posted to it runs
     * there; track-info callbacks post their dialog changes through it.
     */
    private final Handler handler;
    /**
     * The current cache reconciliation task; cancelled and dropped in onStop.
     */
    private PlaylistBackgroundTask backgroundTask;
    /**
     * Index used with AppUtils.getAppName for share texts; -1 until onCreate reads the default.
     */
    int accentIndex = -1;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Sets the defaults and builds the service connections, blink timer and progress updater that
     * live as long as the activity; -1 marks none for the pending permission, pending row,
     * rotation and autoplay row.
     */
    public Radio238116()
    {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        controlColor = 0xdfffffff;
        controlSecondaryColor = 0xdfffffff;
        audioServiceBound = false;
        bindingAudioService = false;
        cacheServiceBound = false;
        ringtoneEnabled = false;
        notificationSoundEnabled = false;
        alarmSoundEnabled = false;
        shareTrackEnabled = false;
        shareActionEnabled = false;
        blinkVisible = false;
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        audioServiceConnection = new ServiceConnection() {

          @Override
          public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
          {
            // The binder carries a reference to the service; the code below checks audioService
            // for null before using it.
            audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
            // bindingAudioService stays true after the connection; onStop resets both flags
            // together.
            audioServiceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null)
            {
              blinkTimer.start();
            }
            // Reconciles the two playlists: an empty service receives this screen's list without
            // autoplay, and a service already holding the same list lends its instance, so both
            // sides share one object with its current index and state and the adapter is pointed
            // at it.
            if (playlist != null && audioService != null)
            {
              Playlist servicePlaylist = audioService.getPlaylist();
              if (servicePlaylist == null || servicePlaylist.size() == 0)
              {
                audioService.setPlaylist(playlist);
                // playerType is set to 3 on every path where this screen hands the service a
                // playlist.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
              } else if (playlist.isSameAs(servicePlaylist))
              {
                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                AudioListAdapter audiolistadapter = (AudioListAdapter)recyclerView.getAdapter();
                if (audiolistadapter != null)
                {
                  audiolistadapter.setPlaylist(servicePlaylist);
                }
              }
              // A requested row wins over first-track autoplay. The first track starts only when
              // the service is stopped, or paused on another playlist, and the flags are cleared
              // so the autoplay happens once even if setupPlaylistView runs later.
              if (autoPlayTrack >= 0)
              {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayFirstTrack = false;
              } else if (autoPlayFirstTrack)
              {
                if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                {
                  playTrack(0);
                }
                autoPlayFirstTrack = false;
              }
            }
          }

          @Override
          public final void onServiceDisconnected(ComponentName componentname)
          {
            // Only the flag is cleared; the service reference stays until onDestroy.
            audioServiceBound = false;
          }

        };
        cacheServiceConnection = new ServiceConnection() {

          @Override
          public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
          {
            // The cache service switches to one cache file and loads this screen's cache file
            // before the reconciliation task is started.
            audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadFile("Radio238116_cache.dat");
            // A new task per connection; it is given this activity before execute because the task
            // reads the activity's fields.
            backgroundTask = new PlaylistBackgroundTask();
            backgroundTask.activity = Radio238116.this;
            backgroundTask.execute();
          }

          @Override
          public final void onServiceDisconnected(ComponentName componentname)
          {
            cacheServiceBound = false;
            pendingCacheTask = null;
          }

        };
        blinkTimer = new BlinkTimer(new Runnable() {

          @Override
          public final void run()
          {
            if (currentTimeText != null)
            {

              // Example: with blinkVisible false the tick hides the text and sets the flag to
              // true, so the next tick shows it again.
              TextView textview = currentTimeText;
              int visibility;
              // Alternates VISIBLE and INVISIBLE; INVISIBLE keeps the view's space so the
              // controls do not shift while blinking.
              if (blinkVisible)
              {
                visibility = View.VISIBLE;
              } else
              {
                visibility = View.INVISIBLE;
              }
              textview.setVisibility(visibility);
              blinkVisible = !blinkVisible;
            }
          }


        });
        progressUpdater = new Runnable() {

          @Override
          public final void run()
          {
            // A position of -1 from the service means no position yet and is shown as 0:00; any
            // other value goes to the seek bar and is formatted by TimeFormatter for the time
            // text.
            if (audioService != null)
            {
              if (seekBar != null)
              {
                int position = audioService.getPosition();
                if (position != -1)
                {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
                } else
                {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
                }
                // The runnable posts itself again after 1000 ms only while playing, so a pause or
                // stop ends the loop without an explicit cancel; it posts on the seek bar when one
                // is known, otherwise on the time text.
                if (audioService.isPlaying())
                {
                  seekBar.postDelayed(progressUpdater, 1000L);
                }
              } else
              {
                int position = audioService.getPosition();
                if (position != -1)
                {
                  setCurrentTimeText(TimeFormatter.format(position));
                } else
                {
                  setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                  currentTimeText.postDelayed(progressUpdater, 1000L);
                }
              }
            }
          }


        };
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts. For example "Song", "A", "B",
     * "1999" gives "Song (A, B, 1999)", and with only a year "Song (1999)". A shown stream URL is
     * appended after a space. With no title the URL alone is used. A null item gives an empty
     * text. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String result = "";
        if (item != null)
        {
            String text = item.title;
            if (text != null && text.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumIsSet;
                // Each optional part counts only when it is non-null and non-empty.
                if (album != null && album.length() > 0)
                {
                    albumIsSet = true;
                } else
                {
                    albumIsSet = false;
                }
                boolean artistIsSet;
                if (artist != null && artist.length() > 0)
                {
                    artistIsSet = true;
                } else
                {
                    artistIsSet = false;
                }
                boolean yearIsSet;
                if (year != null && year.length() > 0)
                {
                    yearIsSet = true;
                } else
                {
                    yearIsSet = false;
                }
                if (albumIsSet || artistIsSet || yearIsSet)
                {
                    text += " (";
                    if (albumIsSet)
                    {
                        text += album;
                        if (artistIsSet)
                        {
                            text += (", " + artist);
                        }
                        if (yearIsSet)
                        {
                            text += (", " + year);
                        }
                    } else
                    if (!artistIsSet)
                    {
                        // With neither album nor artist only the year goes inside the parentheses.
                        if (yearIsSet)
                        {
                            text += year;
                        }
                    } else
                    {
                        text += artist;
                        if (yearIsSet)
                        {
                            text += (", " + year);
                        }
                    }
                    text += ")";
                }
                result = text;
                if (item.hasShareableUri())
                {
                    text = result;
                    if (result.length() > 0)
                    {
                        text = result + " ";
                    }
                    result = text + item.uri;
                }
            } else
            {
                String uri = item.uri;
                result = "";
                if (uri != null)
                {
                    int uriLength = uri.length();
                    result = "";
                    if (uriLength > 0)
                    {
                        result = item.uri;
                    }
                }
            }
        }
        // Nothing to show yields the empty string rather than a formatted listening_to text, which
        // lets the share callers substitute a line naming the app.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * kind (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code.
     * trackIndex is a playlist index. Both are kept in the pending fields until the request
     * finishes or is refused.
     */
    private void checkPermissionThenSetRingtone(int kind, int trackIndex)
    {
        // The pending values are stored first because both permission paths finish in callbacks
        // that read them.
        pendingPermissionRequest = kind;
        pendingTrackIndex = trackIndex;
        // Any result other than PERMISSION_GRANTED means WRITE_EXTERNAL_STORAGE is not granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, a dialog explains the request first, and
            // only its positive button asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                DialogInterface.OnClickListener dialoglistener  = new DialogInterface.OnClickListener() {

                  @Override
                  public final void onClick(DialogInterface dialoginterface, int which)
                  {
                    switch (which)
                    {
                    default:
                      pendingPermissionRequest = -1;
                      pendingTrackIndex = -1;
                      return;
                    // The positive button requests the permission with the saved kind as
                    // request code. Any other button clears the pending request.
                    case DialogInterface.BUTTON_POSITIVE:
                      ActivityCompat.requestPermissions(Radio238116.this, new String[] {
                          "android.permission.WRITE_EXTERNAL_STORAGE"
                      }, pendingPermissionRequest);
                      return;
                    case DialogInterface.BUTTON_NEGATIVE:
                      pendingPermissionRequest = -1;
                      pendingTrackIndex = -1;
                      break;
                    }
                  }


                };
                DialogInterface.OnCancelListener cancelListener  = new DialogInterface.OnCancelListener() {

                  @Override
                  public final void onCancel(DialogInterface dialoginterface)
                  {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                  }


                };
                showPermissionDialog(getString(R.string.file_save_permission_request), dialoglistener, cancelListener);
                return;
            } else
            {
                // The permission result arrives in onRequestPermissionsResult with kind as the
                // request code, which picks the sound type there.
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, kind);
                return;
            }
        }
        // Permission already held: the sound is set right away and the pending values are cleared.
        // A kind outside 1 to 3 does nothing.
        switch (kind) {

            case 1:
                setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
              break;
            case 2:
                setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
              break;

            case 3:
                setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
              break;


            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
        return;

    }

    /**
     * Asks the playlist manager service to read this screen's saved JSON playlist, giving it the
     * maximum age to accept; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * PlaylistManagerReceiver. onCreate passes 0 while a track-info dialog is being restored and
     * one day otherwise, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis)
    {

        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238116.PlaylistManager.action.LOAD", null, this, Radio238116_PlaylistManager.class);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238116_playlist.json");
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from lookup callbacks and error paths with whatever was found. It clears the pending
     * lookup at once and posts the dialog work to the handler so it runs on the main thread; item
     * must not be null, since its title and description are read.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo trackInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {


                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next request
                    // creates it afresh.
                    removeDialog(3);
                    String shoutcastText = "";
                    String newline = System.getProperty("line.separator");
                    String title;
                    // TrackMetadata.empty() stands for no stream metadata. With metadata, the song
                    // title is added below the item title after a blank line, e.g. "Station",
                    // blank line, "Song".
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String songTitle = metadata.getSongTitle();
                        if (songTitle.length() > 0)
                        {
                            title = item.title + newline + newline + songTitle;
                        } else
                        {
                            title = item.title;
                        }
                        int statusRes;
                        // A non-zero status shows as online, zero as offline.
                        if (metadata.status != 0)
                        {
                            statusRes = R.string.metadata_status_online;
                        } else
                        {
                            statusRes = R.string.metadata_status_offline;
                        }
                        // Five lines follow: status, current and unique listeners, peak, maximum
                        // and bitrate, joined with the platform line separator.
                        shoutcastText = (new StringBuilder()).append(getString(statusRes)).append(newline)
                                .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                                .append(newline).append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                                .append(newline).append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                                .append(newline).append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
                    } else
                    {
                        shoutcastText = "";
                        title = item.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are the file's tags, and are blank when there are
                    // none, so those sections of dialog 2 stay hidden.
                    trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                    trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                    trackInfoYear = trackInfo != null ? trackInfo.year : "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top of its scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    String label;
                    // The analytics label depends on whether the URL differs from the last stream
                    // that returned empty metadata.
                    if (isNewBadHtml(item.uri))
                    {
                        label = "Valid 7.html";
                    } else
                    {
                        label = "Invalid 7.html";
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", label);
                }


            });
        }
    }

    /**
     * Applies the shuffle mode to this screen's playlist and to the service's playlist, stores its
     * name under PLAYLIST_MODE so getPlaylistMode returns it later, and toasts the message when
     * one is given; the menu passes null for no toast. commit writes the preference synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shufflemode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shufflemode;
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        } else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shufflemode;
        }
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

  /**
   * Same pattern for repeat mode: the service is told through setRepeatMode, this screen's
   * playlist field is set, and the name is stored under REPEAT_MODE, which getPlaylistRepeatMode
   * reads.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatmode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatmode);
    }
    if (playlist != null)
    {
        playlist.repeatMode = repeatmode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
        android.content.SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
            editor.putString("REPEAT_MODE", repeatmode.name());
            editor.commit();
        }
    }
    if (message != null && message.length() > 0)
    {
        showToast(message);
    }
  }

    /**
     * Hands newPlaylist to the service, first carrying over the service's current position and
     * playback state so a refreshed list keeps pointing at the track being played. Without a
     * service it does nothing, and it returns early when the service holds a different list.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // When the service's copy equals this screen's playlist field the index work is
                // skipped and only the playback state is copied; otherwise the service's list must
                // be the same list as newPlaylist to go on.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is kept only if it points at the service's current
                    // item; otherwise the item is looked up in the new list, first as an item and
                    // then by URI. Example: the service's index is -1 but its current item sits at
                    // index 2 of newPlaylist, so index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index that isValidIndex rejects leaves the new list's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; a back press or
     * outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener)
    {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Pause shows only when playing this playlist; exactly one of play and pause is visible, the
     * other GONE. The views are looked up again because cached references may have been
     * cleared.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause;
        if (playing && isPlayingCurrentPlaylist())
        {
            showPause = true;
        } else
        {
            showPause = false;
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null URL other than the last stream that returned empty metadata; with no
     * such stream recorded, every non-null URL counts as new.
     */
    private boolean isNewBadHtml(String url)
    {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Same pending-value handling as the storage-permission path, but the positive button opens
     * the system screen that grants this package permission to modify system settings. Its result
     * returns to onActivityResult with request code 50, which resumes the flow with the saved kind
     * and row.
     */
    private void requestWriteSettingsPermission(int kind, int trackIndex)
    {
        pendingPermissionRequest = kind;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

          @Override
          public final void onClick(DialogInterface dialoginterface, int which)
          {
            switch (which)
            {
            default:
              pendingPermissionRequest = -1;
              pendingTrackIndex = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              intent.setData(Uri.parse((new StringBuilder("package:")).append("com.jaldelix.bestradioapp").toString()));
              startActivityForResult(intent, 50);
              return;
            case DialogInterface.BUTTON_NEGATIVE:
              pendingPermissionRequest = -1;
              pendingTrackIndex = -1;
              break;
            }
          }


        };
        DialogInterface.OnCancelListener cancelListener  = new DialogInterface.OnCancelListener() {

          @Override
          public final void onCancel(DialogInterface dialoginterface)
          {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
          }

        };


        showPermissionDialog(getString(R.string.write_settings_permission_request), dialogListener,cancelListener);


    }


    /**
     * One Toast is reused, so quick messages replace each other instead of queueing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means take the toolbar theme's text colour; if the theme attribute is missing,
     * controlColor keeps its previous value. The secondary colour is the theme's accent, falling
     * back to controlColor, and SRC_IN tints each icon by replacing its colours while keeping its
     * shape.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                controlColor = color;
            }
        } else
        {
            controlColor = color;
        }
        controlSecondaryColor = controlColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            controlSecondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
        }
        color = controlColor;
        android.graphics.PorterDuff.Mode mode = android.graphics.PorterDuff.Mode.SRC_IN;
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(color, mode);
        }
        color = controlColor;
        android.graphics.PorterDuff.Mode mode1 = android.graphics.PorterDuff.Mode.SRC_IN;
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(color, mode1);
        }
        color = controlColor;
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(color);
        }
        color = controlColor;
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null)
        {
            timeText.setTextColor(color);
        }
        color = controlColor;
        android.graphics.PorterDuff.Mode mode2 = android.graphics.PorterDuff.Mode.SRC_IN;
        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null)
        {
            stopImage.setColorFilter(color, mode2);
        }
    }

    /**
     * trackIndex is a playlist index, and type is a RingtoneManager type. The work needs mounted external
     * storage, a valid non-live track and, for TYPE_RINGTONE only, a phone-capable device. The
     * outcome arrives later as a SetRingtoneService broadcast.
     */
    private void setAudioAsRingtone(int trackIndex, int type)
    {
        String storageState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so any other storage state is
        // refused with a toast naming the sound type.
        if ("mounted".equals(storageState))
        {
            boolean canSet = false;
            if (playlist != null)
            {
                AudioItem track;
                if (playlist.isValidIndex(trackIndex))
                {
                    track = playlist.getItem(trackIndex);
                } else
                {
                    track = null;
                }
                if (track != null)
                {
                    // Live streams are refused for every sound type.
                    if (track.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only a ringtone needs telephony; notification and alarm sounds are allowed
                    // on devices without it.
                    if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        canSet = true;
                    } else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    if (canSet)
                    {
                        // The service receives the item, the playlist's folder and the sound type;
                        // it reports back through local broadcasts that SetRingtoneReceiver
                        // listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use; with no such view in the layout the text is dropped.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(text);
        }
    }

    /**
     * Moves this screen's current index to the row, then starts the service on it; without a
     * matching adapter row or a bound service only the index moves. recyclerView must already be
     * set.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        AudioItem track = null;
        // The adapter supplies the item, so the row the user picked and the item checked here come
        // from the same list.
        Object adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter = (AudioListAdapter)adapter;
        } else
        {
            adapter = null;
        }
        if (adapter != null)
        {
            track = ((AudioListAdapter) (adapter)).getItem(index);
        }
        if (track != null && audioService != null)
        {
            // The service gets this screen's playlist before the play intent, so TRACK_INDEX
            // refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view reference makes updatePlaybackUi fetch the new now-playing
            // text from the service, since it sets the title only while that reference is null.
            trackTitleText = null;
            // startService keeps the service running after unbind; the bind is made only if one
            // is not already up.
            if (!audioServiceBound)
            {
                bindingAudioService = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            } else
            {
                updatePlaybackUi();
                return;
            }
        }
    }

    /**
     * statusText is kept even when the view is missing, so it can still be saved and compared with
     * no_track.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleText == null)
        {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleText != null)
        {
            trackTitleText.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; anything else throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int type)
    {
        int nameRes;
        switch (type)
        {
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        case RingtoneManager.TYPE_RINGTONE:
            nameRes = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameRes = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            nameRes = R.string.alarm_sound;
            break;
        }
        return getString(nameRes);
    }

    /**
     * Returns "radio_event": the fixed word lower-cased with a suffix.
     */
    private static String getEventName()
    {
        String s = "Radio";
        return s.toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion: a playlist built only from this screen's folder, modes and id is
     * placed in the manager's static slot, then the manager is asked to fill it from the four
     * resource arrays and save it to the JSON file afterwards. The result comes back as
     * PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238116.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio238116_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.folder = "Radio238116/radio_playlist_813003_740234_238116";
        playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistexpander.shuffleMode = getPlaylistMode();
        playlistexpander.repeatMode = getPlaylistRepeatMode();
        playlistexpander.id = getClass().getName();
        Radio238116_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio238116_track_files);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio238116_track_titles);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio238116_track_descriptions);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio238116_track_types);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238116_playlist.json");
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshIndicator();
    }

    /**
     * Binds the list to the current playlist, restores the saved scroll position and, once both
     * playlist and service exist, performs any pending autoplay. It returns at once while
     * recyclerView is not set.
     */
    private void setupPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed as context, row click listener and context-menu listener.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio238116));

        } else
        {
            AudioListAdapter audiolistadapter = (AudioListAdapter)recyclerView.getAdapter();
            if (audiolistadapter != null)
            {
                audiolistadapter.setPlaylist(playlist);
            }
        }
        android.content.SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            // The first fully visible row stored by savePlaylistState, or 0 when none was stored.
            int state_index = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(state_index);
            }
        }
        if (playlist == null || audioService == null)
        {
            return;
        }
        // A requested row is played only when the service is stopped, or paused on another list,
        // so it does not cut into playback of this list; the request is dropped either way.
        if (autoPlayTrack >= 0)
        {
            boolean current_playlist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !current_playlist)
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else
        {
            // Without a pending first-track autoplay nothing more happens.
            if (!autoPlayFirstTrack)
            {
                return;
            }
            boolean current_playlist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !current_playlist)
            {
                playTrack(0);
            }
        }
        autoPlayFirstTrack = false;
    }

    /**
     * A private shared preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     * Per-screen list state goes to getPreferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.jaldelix.bestradioapp.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference comes first, then this screen's playlist, then the service, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shufflemode = null;
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null)
        {
            String savedMode = sharedpreferences.getString("PLAYLIST_MODE", null);
            if (savedMode != null)
            {
                shufflemode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }
        if (shufflemode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    /**
     * Repeat mode used for new playlists and for the repeat toggle.
     */
    private Playlist.RepeatMode getPlaylistRepeatMode()
    {
        // OFF when nothing is stored; a stored name that is not a RepeatMode constant makes
        // valueOf throw.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives NO_POSITION when no row is fully visible, so 0
     * is stored instead.
     */
    private void savePlaylistState()
    {
        LinearLayoutManager linearlayoutmanager = layoutManager;
        if (linearlayoutmanager != null)
        {
            int position = linearlayoutmanager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if (sharedpreferences != null)
            {
                android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        // Along with the scroll row, the playlist's playback state name and
                        // current index are stored in this activity's own preferences.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and holds this screen's playlist; most UI updates driven
     * by the service are gated on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 modifying system settings needs no runtime grant, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        } else
        {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE is refused.
     */
    private boolean hasPhoneService()
    {
        // "phone" is the value of Context.TELEPHONY_SERVICE.
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the spinner layout as the refresh item's action view, or, before the menu exists,
     * leaves a flag for onCreateOptionsMenu.
     */
    private void startRefreshIndicator()
    {
        boolean startLater;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startLater = false;
        } else
        {
            // the menu item does not exist yet; start once the options menu is created
            startLater = true;
        }
        startProgressWhenActionReady = startLater;
    }

    /**
     * Removes the spinner and cancels any deferred start.
     */
    private void stopRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Redraws the controls from the service when it holds this playlist. While the service is
     * active the title is fetched only if the title view is not cached, the time is shown and the
     * progress loop is restarted; otherwise the time resets to 0:00.
     */
    private void updatePlaybackUi()
    {
        if (audioService == null || !isPlayingCurrentPlaylist())
        {
            return;
        }
        if (audioService.isActive())
        {
            if (trackTitleText == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1)
            {
                setCurrentTimeText(TimeFormatter.format(position));
            } else
            {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying() && currentTimeText != null)
            {
                // Removing pending callbacks first keeps a single progress loop running when this
                // method runs repeatedly.
                currentTimeText.removeCallbacks(progressUpdater);
                currentTimeText.postDelayed(progressUpdater, 1000L);
            }
        } else
        {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The manager saves whatever sits in its static slot, so this screen's playlist is placed
     * there before the SAVE request.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238116.PlaylistManager.action.SAVE", null, this, Radio238116_PlaylistManager.class);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238116_playlist.json");
        Radio238116_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        } else
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio238116");
            return;
        }
    }

    /**
     * Builds the row menu with the row position as item id and the action in the group id, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. Track info needs a non-null item, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextmenu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        } else
        {
            AudioItem audioitem = playlist.getItem(position);
            if (audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService())
            {
                contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled)
            {
                contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            return;
        }

    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio238116_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return sharedActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // 50 is the request code of the write-settings screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // If system settings are now writable and a request is pending, the flow continues
                // with the storage-permission step; otherwise the pending request is dropped. The
                // superclass still sees every result.
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                {
                    checkPermissionThenSetRingtone(pendingPermissionRequest, pendingTrackIndex);
                }
            } else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the service this screen's playlist and starts the
     * current row, or row 0 without a playlist; pause and stop send the matching service actions;
     * none of the three does anything without a bound service.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index;
                if (playlist != null)
                {
                    index = playlist.getCurrentIndex();
                } else
                {
                    index = 0;
                }
                intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", index);
                intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio238116");
                return;
            }
        } else
        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent1);
                return;
            }
        } else
        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent2);
                return;
            }
        } else
        if (id == R.id.prev)
        {
            // When the service is playing this list, previous and next go to the service;
            // otherwise only this screen's current index moves and the list is redrawn, without
            // starting playback.
            if (isPlayingCurrentPlaylist())
            {
                Intent intent3 = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent3);
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else
        if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent4 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent4);
                return;
            }
            if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                android.support.v7.widget.RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                if (adapter1 != null)
                {
                    adapter1.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else
        if (id == R.id.indicator_shuffle)
        {

            // Any mode other than SEQUENTIAL is switched to SEQUENTIAL, and SEQUENTIAL becomes
            // SHUFFLE.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            } else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            }
        } else
        if (id == R.id.indicator_repeat)
        {

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
            switch (getPlaylistRepeatMode())
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                return;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                return;
            default:
                return;
            }
        }
    }

    /**
     * Decodes the row menu: the item id is the row index and the group id the action. Groups 1 to
     * 4 and 6 come from onCreateContextMenu, 11 to 19 are cache and playback actions, and unknown
     * groups go to the superclass. Every handled group returns true, even when nothing could be
     * done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int index = menuitem.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(menuitem);
        }
        int groupid = menuitem.getGroupId();
        // Track info only records the item and shows the progress dialog; onPrepareDialog for id 3
        // starts the actual lookup.
        if (groupid == 6)
        {
            if (playlist != null)
            {
                AudioItem audioitem1 = playlist.getItem(index);
                if (audioitem1 != null)
                {
                    audioitem1.type.isLiveStream();
                    trackInfoItem = audioitem1;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        boolean reset = false;
        menuSwitch:
        switch (groupid) {
            // A sound action first needs permission to modify system settings; once that is held
            // it moves on to the storage permission, otherwise the system settings screen is
            // offered.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetRingtone(1, index);
                        return true;
                    }
                    requestWriteSettingsPermission(1, index);
                    return true;
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetRingtone(2, index);
                        return true;
                    }
                    requestWriteSettingsPermission(2, index);
                    return true;
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetRingtone(3, index);
                        return true;
                    }
                    requestWriteSettingsPermission(3, index);
                    return true;
                }
                break;
            // Shares the row's now-playing text, or a line naming the app when that text is empty.
            case 4:
                if (shareTrackEnabled) {
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(index);
                        if (audioitem != null) {
                            String shareText = buildNowPlayingText(audioitem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            default:
                switch (groupid) {
                    // Download then play: a PendingIntent that plays this row in the service,
                    // carrying the playlist id, the manager's action prefix, the title and a
                    // second PendingIntent that reloads the playlist file, goes to the cache
                    // service directly or in a DOWNLOAD request. Each PendingIntent takes a fresh
                    // RequestCodes value, since intents differing only in extras would otherwise
                    // match an earlier one.
                    case 11:
                        if (playlist != null) {
                            AudioItem track1 = playlist.getItem(index);
                            if (track1 != null && track1.isDownloadable() && !track1.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = track1.title;
                                Intent intent1 = new Intent("com.jaldelix.bestradioapp.audio.action.PLAY", null, this, AudioService.class);
                                intent1.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", index);
                                intent1.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    intent1.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                intent1.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_MANAGER_PREFIX", Radio238116_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent1.putExtra("com.jaldelix.bestradioapp.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio238116_PlaylistManager.createLoadIntent(this, "Radio238116_playlist.json");
                                intent1.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent pendingintent = PendingIntent.getService(this, requestCode, intent1, 0);
                                if (pendingintent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(track1.uri, false, true, pendingintent);
                                        break;
                                    }
                                    Intent intent3 = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent3.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", track1.uri);
                                    intent3.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", true);
                                    intent3.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY_INTENT", pendingintent);
                                    startService(intent3);
                                    break;
                                }
                                // PendingIntent.getService returned null, so no download is
                                // started.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break menuSwitch;
                    // Download only, through the bound cache service or, when it is not bound, a
                    // DOWNLOAD request without autoplay.
                    case 12:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(track.uri);
                                    return true;
                                }
                                Intent intent5 = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent5.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", track.uri);
                                intent5.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", false);
                                startService(intent5);
                                return true;
                            }
                        }
                        break menuSwitch;
                    // Cancelling needs the bound cache service.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioitem2 = playlist.getItem(index);
                            if (audioitem2 != null) {
                                audioCacheService.cancelDownload(audioitem2.uri);
                                return true;
                            }
                        }
                        break menuSwitch;
                    // Both groups play the row and then reach the Play analytics event.
                    case 14:
                    case 15:
                        playTrack(index);
                        break;
                    case 16:
                        // Pause and stop act only when the service holds this playlist and the
                        // index is its current track.
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent8 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent8);
                            return true;
                        }
                        break menuSwitch;
                    case 17:
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent7 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent7);
                            return true;
                        }
                        break menuSwitch;
                    // Resets the row's saved progress to zero; if the row is the service's current
                    // track, playback is stopped first. The list is redrawn only when a reset
                    // happened.
                    case 18:
                        if (audioService != null && playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(index), 0);
                                }
                                reset = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                                reset = true;
                            }
                            if (reset) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break menuSwitch;
                    // Deletes the row's cached file, through the bound service or a DELETE
                    // request.
                    case 19:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(track.uri);
                                    return true;
                                }
                                Intent intent9 = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent9.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", track.uri);
                                startService(intent9);
                                return true;
                            }
                        }
                        break menuSwitch;
                    default:
                        return super.onContextItemSelected(menuitem);
                }
                // Reached only from the started download-and-play paths and the play groups, which
                // share this Play event.
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio238116");
                return true;
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores saved UI state, decides on autoplay and then obtains
     * the playlist. An expandable playlist is requested from the manager unless it is already
     * loading and arrives later through PlaylistManagerReceiver; otherwise it is built at once
     * from the resource arrays.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        boolean restoringTrackInfo;
        boolean flag1;
        Intent intent;
        Playlist.PlaylistExpander playlistexpander;
        Playlist.PlaylistExpander trackexpander;
        Display display;
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio238116_activity_title);
        // The control bar is a ViewStub filled with the radio controls layout; if inflation yields
        // nothing the stub is hidden.
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if (viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.radio_controls);
            viewstub.setInflatedId(View.NO_ID);
            if (viewstub.inflate() == null)
            {
                viewstub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Data changes do not alter the list's own size, so RecyclerView can skip resizing itself
        // when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentIndex == -1)
        {
            accentIndex = AppUtils.getDefaultIndex(this);
        }
        restoringTrackInfo = false;
        // A restored track-info dialog, or a lookup that was in progress, sets restoringTrackInfo.
        // That changes the load age below.
        if (bundle != null)
        {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        if (intent != null)
        {
            // A row requested by the launching intent, played once the playlist and service are
            // both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            flag1 = intent.getBooleanExtra("fromNotification", false);
        } else
        {
            flag1 = false;
        }
        // Example: a first launch with no saved state and no fromNotification extra gives
        // autoPlayFirstTrack true; a recreation or a launch from the notification gives false.
        if (bundle != null || flag1)
        {
            flag1 = false;
        } else
        {
            flag1 = true;
        }
        autoPlayFirstTrack = flag1;

        // If the manager is already loading for this screen nothing new is requested; the spinner
        // is shown while it is expanding, and the result arrives by broadcast.
        if (!Radio238116_PlaylistManager.isLoading(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio238116_track_types, R.array.Radio238116_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                long maxagemilliseconds = 0L;
                // Maximum age 0 while a track-info dialog is being restored, one day otherwise.
                if (!showingTrackInfo && !restoringTrackInfo)
                {
                    maxagemilliseconds = AlarmManager.INTERVAL_DAY;
                }
                loadPlaylist(maxagemilliseconds);
            } else
            {
                // A non-expandable playlist is built directly from the four resource arrays with
                // the stored modes and shown at once.
                playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.folder = "Radio238116/radio_playlist_813003_740234_238116";
                trackexpander = playlistexpander.addTracks(this, R.array.Radio238116_track_files, R.array.Radio238116_track_titles, R.array.Radio238116_track_descriptions, R.array.Radio238116_track_types);
                trackexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackexpander.shuffleMode = getPlaylistMode();
                trackexpander.repeatMode = getPlaylistRepeatMode();
                trackexpander.id = getClass().getName();
                playlist = trackexpander.build();
                setupPlaylistView();
            }
        } else
        {
            // Without a bundle the expandable flags are computed fresh; with one, the saved flags
            // are kept.
            if (bundle == null)
            {
                boolean canexpandplaylist = Playlist.isExpandable(this, R.array.Radio238116_track_types, R.array.Radio238116_track_files);
                needRefreshAction = canexpandplaylist;
                playlistIsExpandable = canexpandplaylist;
            }
            if (Radio238116_PlaylistManager.isExpanding(this))
            {
                startRefreshIndicator();
            }
        }

        // The volume keys adjust the music stream, which plays the radio.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // "window" is the value of Context.WINDOW_SERVICE.
        display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
        // Theme colours are used until onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);
    }




  /**
   * Creates the two managed dialogs: id 2 shows track info, id 3 is an indeterminate progress
   * dialog while info is fetched. The platform caches each dialog after creation, so their content
   * is filled for each showing in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    default:
      dialog =  super.onCreateDialog(id);
      break;
    case 2:
      // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
      // reach its children.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      Dialog trackInfoDialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

          @Override
          public final void onClick(DialogInterface dialoginterface, int which)
          {
            // Closing either way clears the flag, so a recreated activity does not restore the
            // dialog state.
            showingTrackInfo = false;
          }




      }).setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public final void onCancel(DialogInterface dialoginterface)
          {
            showingTrackInfo = false;
          }


      }).create();
      dialog = trackInfoDialog;
      break;



    case 3:

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);

             progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {


        @Override
        public final void onCancel(DialogInterface dialoginterface)
        {
            // Cancelling stops the lookup and removes the dialog so a later request builds a new
            // one.
            if (trackInfoTask != null)
            {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                trackInfoItem = null;
                removeDialog(3);
            }
        }


        });

        return progressDialog;
      }


      return dialog;

    }


    /**
     * The share item is forced onto the toolbar when the share action is enabled and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null)
                {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }


        } else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
            {
                startRefreshIndicator();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, true);
    }

    /**
     * Reloads the content ad after the superclass's delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup, drops the service reference and stops the blink timer before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Items that leave handled false are also passed to the superclass. goto_current_track always
     * answers with the no_current_track toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        Playlist.RepeatMode playlist_repeatmode;
        Playlist.ShuffleMode playlist_shufflemode;
        switch (menuitem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before re-expanding, since the refreshed list is shown
                // by setupPlaylistView, which scrolls to the stored row.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio238116");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one the item falls to the superclass.
                if (playlist != null) {
                    playlist_repeatmode = Playlist.RepeatMode.OFF;
                    setRepeatMode(playlist_repeatmode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    playlist_repeatmode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(playlist_repeatmode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    playlist_repeatmode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(playlist_repeatmode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String shareText = "";
                // Example: while the service is active with now-playing text "X" and a shareable
                // current item, the share text is the listening_to line for "X", a space and the
                // URI; a no_track text adds no listening line. Without an active service the
                // playlist's current row is described, and an empty result falls back to a line
                // naming the app.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasShareableUri()) {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentIndex));
                }
                Intent chooseFile = new Intent(Intent.ACTION_SEND);
                chooseFile.setType("text/plain");
                chooseFile.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(chooseFile);
                handled = true;
                break;
            // handled stays false for the shuffle items, so they are also passed to the superclass.
            case R.id.shuffle_mode_off:
                playlist_shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(playlist_shufflemode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                playlist_shufflemode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(playlist_shufflemode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(menuitem)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The list position is saved on every pause, so it survives leaving the screen.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Fills or starts the managed dialogs each time they are shown: for id 2 the saved strings are
     * written into the view, and for id 3 the lookup for trackInfoItem is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id != 3)
        {
            if (id == 2)
            {
                // Nothing is filled when the dialog is not meant to be showing or has no view.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleText.setText(trackInfoTitle);
                        } else
                        {
                            titleText.setText(R.string.track_has_no_title);
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section is hidden (GONE) when its value is empty, so no
                    // heading shows without text.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null)
                            {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the new description.
                                scrollview.post(new Runnable() {

                                    @Override
                                    public final void run()
                                    {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }



                                });
                            }
                        }
                    } else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                            return;
                        }
                    }
                }
                return;
            }
        } else
        {
          // Live streams ask the stream for metadata, unless this URL returned empty metadata last
          // time, in which case the dialog opens straight away without it.
          final   AudioItem track = trackInfoItem;
            if (track != null)
            {
                if (track.type.isLiveStream())
                {
                    if (isNewBadHtml(track.uri))
                    {
                        trackInfoItem = track;
                         StreamInfoTask.MetadataListener streamListener  = new StreamInfoTask.MetadataListener() {

                            @Override
                            public final void onMetadata(TrackMetadata trackmetadata)
                            {
                                // The empty result marks this URL, so the next request for it
                                // skips the stream query.
                                if (trackmetadata == TrackMetadata.empty())
                                {
                                    lastBad7Html = track.uri;
                                }
                                showTrackInfo(track, trackmetadata, null);
                            }


                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(track.uri);
                        return;
                    } else
                    {
                        showTrackInfo(track, TrackMetadata.empty(), null);
                        return;
                    }
                }
                // Non-live tracks read tags instead: assets through a file descriptor, other URIs
                // through a remote lookup, both reporting through infoCallback.
                trackInfoItem = track;
                 MetadataCallback infoCallback  = new MetadataCallback() {

                    @Override
                    public final void onTrackInfo(TrackInfo trackInfo)
                    {
                        showTrackInfo(track, TrackMetadata.empty(), trackInfo);
                    }


                };
                if (track.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                    trackInfoTask = assetTask;
                    try
                    {
                        String url = track.uri;
                        String folder = playlist.folder;
                        // The asset path joins the playlist folder and the URI, e.g. folder "f"
                        // and URI "t.mp3" give "f/t.mp3"; an empty or null folder gives just
                        // "t.mp3".
                        String assetname = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(getAssets().openFd(assetname));
                        return;
                    }
                    catch (IOException ioexception)
                    {
                        // When the asset cannot be opened the dialog still opens with the basic
                        // item details and no tags.
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    showTrackInfo(track, TrackMetadata.empty(), null);
                                }


                            });
                        }
                        return;
                    }
                } else
                {
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoCallback);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(track.uri);
                    return;
                }
            } else
            {
                // With no item there is nothing to look up, so the progress dialog is removed and
                // an error toast is shown.
                if (handler != null)
                {
                    handler.post(new Runnable() {

                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Radio238116.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }


                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                return;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound kind chosen in checkPermissionThenSetRingtone. The sound is
     * set only when the first result is granted, and the pending values are cleared after every
     * result, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch (requestCode)
        {

        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, returning to the screen refreshes the ad and reacts to the
     * manager's last recorded status: EXPANDED re-expands and SAVED reloads the file with a
     * one-day maximum age, while other statuses leave the list alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistIsExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playliststatus = Radio238116_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playliststatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
                return;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending lookup item, the track-info dialog state and the UI flags that onCreate
     * reads back. The scroll offset is taken from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START request unless a bind is already up or pending, binds
     * the cache service, registers the three receivers that onStop removed and refreshes the
     * controls from the service.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !bindingAudioService)
        {
            bindingAudioService = true;
            Intent startIntent = new Intent("com.jaldelix.bestradioapp.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the audio service and unbound in onStop.
        if (!cacheServiceBound)
        {
            // bindService returns false when the service cannot be bound, which leaves the flag
            // false so the next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter audio_filter = new IntentFilter("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED");
            audio_filter.addAction("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audio_filter.addAction("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED");
            audio_filter.addAction("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED");
            audio_filter.addAction("com.jaldelix.bestradioapp.broadcast.ERROR");
            audio_filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audio_filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtone_set_filter = new IntentFilter("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET");
            ringtone_set_filter.addAction("com.jaldelix.bestradioapp.SetRingtoneService.ERROR");
            ringtone_set_filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtone_set_filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlist_filter = new IntentFilter("com.jaldelix.bestradioapp.Radio238116.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlist_filter.addAction("com.jaldelix.bestradioapp.Radio238116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlist_filter.addAction("com.jaldelix.bestradioapp.Radio238116.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlist_filter.addAction("com.jaldelix.bestradioapp.Radio238116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlist_filter.addAction("com.jaldelix.bestradioapp.Radio238116.PlaylistManager.broadcast.ERROR");
            playlist_filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlist_filter);
            }
        }
        updatePlaybackUi();
        return;
    }

    /**
     * Undoes onStart: saves the playlist when the manager is idle, cancels the reconciliation
     * task, unbinds both services, unregisters the receivers, stops the progress loop, drops
     * cached views and stops the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding, since an expansion here is
        // started with saving afterwards.
        if (playlistIsExpandable && !Radio238116_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (backgroundTask != null)
        {
           backgroundTask.cancel(true);
           backgroundTask = null;
        }
        if (audioServiceBound || bindingAudioService)
        {
            // unbindService also ends a bind that has not connected yet, which is why a pending
            // bind triggers it too.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingAudioService = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (currentTimeText != null)
        {
            currentTimeText.removeCallbacks(progressUpdater);
        }
        trackTitleText = null;
        seekBar = null;
        stopRefreshIndicator();
        return;

    }

    /**
     * -1 means no swatch colour, so the background is left unchanged. The control colours are
     * always recomputed from textColor.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int textColor)
    {
        if (barColor != -1)
        {
            toolbarSwatchColor = barColor;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearlayout != null)
            {
                linearlayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies audio_main as this screen's layout through the superclass's content-view hook.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
