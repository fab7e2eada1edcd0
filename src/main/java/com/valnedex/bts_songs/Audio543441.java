/*
 * Plays one playlist of audio tracks through a bound AudioService and shows it as a list with
 * transport controls, a seek bar, shuffle and repeat toggles, and a context menu on each track for
 * sound settings, sharing, track info and cache actions. onCreate either builds the playlist from
 * resource arrays or asks Audio543441_PlaylistManager to load or expand it, and that answer
 * arrives later as a local broadcast. Service bindings and receivers exist only between onStart
 * and onStop. The playlist field is handed to the service on connect, on play and on reload, and
 * isPlayingCurrentPlaylist decides whether service events concern this screen.
 */
package com.valnedex.bts_songs;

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
import android.view.SubMenu;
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

public class Audio543441 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

   private static boolean enabled = true;

   /**
    * One checker is shared by every instance of this activity; isParentReachable asks it whether
    * the parent is reachable, passing the "material" key.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * The list of tracks; its adapter is created by refreshPlaylistView only once a playlist
    * exists, so getAdapter() can return null before that and callers check for it.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Set from the binder in playbackConnection.onServiceConnected and cleared in onDestroy, so it
    * is null until the first connection and callers guard against that.
    */
   private AudioService audioService;

   /**
    * This activity's playlist. onCreate builds it from resource arrays, or a LOADED or EXPANDED
    * broadcast replaces it with the manager's copy, and onServiceConnected may swap in the
    * service's instance when both describe the same playlist.
    */
   private Playlist playlist;

   private TextView trackTitleView;
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView timeTotalView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Sound type (1 ringtone, 2 notification, 3 alarm) and track index of a set-as-sound request
    * that is waiting for a permission or settings answer; -1 in both means nothing is waiting.
    * Both are saved in the bundle so a recreated activity can still finish the request.
    */
   private int pendingSoundType = -1;
   private int pendingTrack = -1;

   /**
    * Each receiver is non-null only between onStart and onStop; the null checks in onStart keep a
    * receiver from being registered twice.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Background pass started when the cache service connects; onStop cancels it and drops the
    * reference.
    */
   private PlaylistCacheSyncTask cacheTask;
   private CacheController cacheController;

   /**
    * Set when cacheConnection connects. When it is null, the cache menu actions fall back to
    * sending intents to AudioCacheService instead of calling it directly.
    */
   private AudioCacheService audioCacheService;
   private LocalBroadcastManager broadcastManager;

   /**
    * Refreshed from PodcastPreferences on each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * The text last passed to setTrackTitleText, even when no title view was found. It is saved
    * across recreation and compared with the no_track string to decide whether the title needs
    * refreshing.
    */
   private String statusText;
   private Toast toast = null;
   /**
    * Tint for enabled controls and for the on state of shuffle and repeat; inactiveColor tints
    * their off state. applyToolbarColors sets both from the toolbar theme or the swatch text
    * color.
    */
   private int activeColor = ThemeUtils.DEFAULT_COLOR;
   private int inactiveColor = ThemeUtils.DEFAULT_COLOR;
   private int toolbarColor;
   /**
    * serviceBindPending is set when bindService is called and serviceBound when the connection
    * arrives. onStart checks both so a bind already in flight is not repeated, and onStop clears
    * both.
    */
   private boolean serviceBound = false;
   private boolean serviceBindPending = false;
   /**
    * These flags gate the matching context menu entries and their handlers; each starts true and
    * no code in this class assigns them.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean showShareAction = true;
   /**
    * Visibility phase of the current time label; the blinkTimer runnable flips it on each tick.
    */
   private boolean blinkState = false;
   /**
    * True when the playlist comes from the playlist manager rather than straight from resource
    * arrays. It decides whether onStop saves and whether onRestart reloads, and it is saved in the
    * bundle.
    */
   private boolean playlistExpandable;

   /**
    * Set when showRefreshMenu runs before the options menu exists, so onCreateOptionsMenu can
    * start the refresh progress once refreshItem is found. needRefreshAction decides whether the
    * refresh item stays in the menu at all.
    */
   private boolean startProgressWhenReady;
   private boolean needRefreshAction;
   private MenuItem refreshItem;
   private boolean retainingInstance;

   /**
    * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState
    * to fill the rows and keep the scroll offset.
    */
   private View trackInfoView;
   /**
    * Content and state of the track info dialog. They are kept in fields and saved in the bundle
    * so onPrepareDialog can rebuild the dialog after recreation without fetching again.
    */
   boolean showingTrackInfo;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   AudioItem pendingTrackInfoItem; // item for which Getting Track Info progress dialog is open
   /**
    * Created with the activity, so it posts to the looper of the thread that constructs it;
    * showTrackInfo and onPrepareDialog use it to run dialog work from task callbacks.
    */
   private final Handler handler = new Handler();
   /**
    * The info fetch currently running, kept so the progress dialog's cancel and onDestroy can
    * cancel it; showTrackInfo clears it when a result arrives.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Uri of the last live stream whose info fetch reported an error. isNewHtml compares against it
    * to skip a repeat fetch, and it is saved in the bundle.
    */
   volatile String lastBadHtml;

   private boolean cacheBound;

   private int lastRotation = -1;
   /**
    * autoPlayTrack holds the AutoPlayTrack extra, and autoPlayOnConnect is true only for a fresh
    * launch that did not come from a notification. Whichever of onServiceConnected and
    * refreshPlaylistView first has both a playlist and the service consumes them and clears them,
    * so auto-play happens at most once.
    */
   private boolean autoPlayOnConnect;
   private int autoPlayTrack = -1;

   /**
    * Resource id of the fallback label used in share text when a track yields no description; -1
    * until onCreate looks it up.
    */
   int defaultLabel = -1;

   /**
    * File the playlist manager loads from and saves to, passed as the FILENAME extra; the second
    * file is handed to the cache service's mergeAndDelete on connect.
    */
   private final static String Audio543441_playlist = "Audio543441_playlist.json";
   private final static String Audio543441_cache = "Audio543441_cache.dat";

/**
 Reads these attributes from the incoming Intent, if available:
 <dl><dt>AutoPlayTrack</dt><dd>If there is a {@link #playlist} and an {@link #audioService},
    play the indicated track number. Default = -1.</dd>
 </dl>
 **/
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // All service and playlist manager notifications travel as local broadcasts; onStart
      // registers the receivers on this manager and onStop unregisters them.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio543441_activity_title);
      // Fills the music controls stub if the layout has one. NO_ID as inflated id keeps the id
      // from the inflated layout itself, which onToolbarSwatchReady later looks up as
      // R.id.music_controls.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View view = stub.inflate();
         if (view == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      // Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
      // other controls only get this activity as click listener, and any that the layout lacks are
      // skipped.
      if (playButton == null)
      {
         playButton = ((ImageButton) findViewById(R.id.play));
      }

      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = ((ImageButton) findViewById(R.id.pause));
      }

      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton button = (ImageButton) findViewById(R.id.prev);
      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.next);
      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if (button != null)
      {
         button.setOnClickListener(this);
      }

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // The list's own size does not depend on its content; rows are supplied later by the
      // PlaylistAdapter set in refreshPlaylistView.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (defaultLabel == -1)
      {
         defaultLabel = DefaultLabels.getDefaultLabelId(this);
      }

      // True when a track info fetch was running before recreation. Together with showingTrackInfo
      // it makes loadPlaylist get 0 instead of one day as its maximum age.
      boolean gettingTrackInfo = false;
      if (savedInstanceState != null)
      {
         // Keys read here must match those written in onSaveInstanceState; missing ints fall back
         // to -1 or 0 and missing strings to null.
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingSoundType = savedInstanceState.getInt("PendingSoundType", -1);
         pendingTrack = savedInstanceState.getInt("PendingTrack", -1);
         pendingTrackInfoItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
         if (pendingTrackInfoItem != null)
         {
            gettingTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         // Puts back the last title text at once, so the controls show it before the service
         // reconnects.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            setTrackTitleText(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      boolean fromNotification = false;

      // AutoPlayTrack picks a track to start on connect; fromNotification suppresses the default
      // auto-play of the first track.
      Intent intent = getIntent();
      if (intent != null)
      {

         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }

      // Example: a cold launch from the launcher gives true, so the first track starts once the
      // service connects; a rotation or a launch from the notification gives false.
      autoPlayOnConnect = ((savedInstanceState == null) && !fromNotification);

      // If the manager is already loading or expanding, no new request is sent; its broadcast will
      // deliver the playlist. Otherwise an expandable playlist is requested from the manager, and
      // a plain one is built here and shown at once.
      if (!Audio543441_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio543441_track_types, R.array.Audio543441_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            // Skips the age limit while a track info dialog is shown or being fetched, passing 0
            // instead of one day.
            boolean syncIfStale = (showingTrackInfo == false) && (gettingTrackInfo == false);
            final long MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
            loadPlaylist((syncIfStale ? MAX_AGE_MILLISECS : 0));
         }
         else
         {
            // Builds the playlist straight from the four resource arrays with the same folder,
            // modes and owner class name that expandPlaylist uses for the manager.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.folder = "Audio543441/playlist_3";
            Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio543441_track_files,
               R.array.Audio543441_track_titles, R.array.Audio543441_track_descriptions, R.array.Audio543441_track_types);
            resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
            // Modes come from the saved preferences through getShuffleMode and getRepeatMode, so a
            // toggle made in an earlier session carries over.
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.ownerClassName = getClass().getName();
            playlist = resourceBuilder.build();
            refreshPlaylistView();
         }
      }
      else
      {
         // Only a fresh start recomputes these flags; after recreation the values restored from
         // the bundle are kept.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio543441_track_types, R.array.Audio543441_track_files);
            needRefreshAction = playlistExpandable;
         }
         // While the manager is expanding, the refresh item shows progress until PLAYLIST_EXPANDED
         // or an ERROR_EXPANDING broadcast hides it.
         if (Audio543441_PlaylistManager.isExpanding(this))
         {
            showRefreshMenu();
         }
      }

      // Volume keys on this screen adjust the music stream even when nothing is playing.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, contentAd);

      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null)
      {
         lastRotation = display.getRotation();
      }

      // -1 tells applyToolbarColors to derive the text color from the toolbar theme;
      // onToolbarSwatchReady applies the swatch colors later.
      applyToolbarColors(-1);

   }

   /**
    * Binds the playback and cache services and registers the three local receivers. Each step is
    * skipped when already done, so repeated starts do not double-bind or double-register.
    * Connections arrive asynchronously, and updateSeekBar shows the idle state until the playback
    * service has connected.
    */
   @Override
   public void onStart()
   {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);
      if ((serviceBound == false) && (serviceBindPending == false))
      {
         serviceBindPending = true;
         // The START action with player type 0 is the intent used to bind; playTrackAt reuses its
         // own play intent if it has to bind again.
         Intent playIntent = new Intent("com.valnedex.bts_songs.audio.action.START", null, this, AudioService.class);
         playIntent.putExtra("com.valnedex.bts_songs.extra.PLAYER_TYPE", 0);
         bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      // cacheBound is set only when the connection arrives.
      if (cacheBound == false)
      {
         bindService(new Intent("com.valnedex.bts_songs.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection,
            Context.BIND_AUTO_CREATE);
      }
      if (audioServiceReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.valnedex.bts_songs.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.valnedex.bts_songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.valnedex.bts_songs.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.valnedex.bts_songs.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.valnedex.bts_songs.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
         }
      }
      if (setRingtoneReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.valnedex.bts_songs.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.valnedex.bts_songs.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
         {
            broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
         }
      }

      // The playlist manager's broadcasts carry load, save and expand results that replace the
      // playlist shown here.
      if (playlistManagerReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.valnedex.bts_songs.Audio543441.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.valnedex.bts_songs.Audio543441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.valnedex.bts_songs.Audio543441.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.valnedex.bts_songs.Audio543441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.valnedex.bts_songs.Audio543441.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
         {
            broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }

      // Looks the seek bar up again, since onStop dropped it, and shows either the idle state or
      // the service's current position.
      updateSeekBar();
   }

   /**
    * Undoes onStart: saves an expandable playlist unless the manager is saving or expanding
    * already, cancels the cache pass, unbinds both services, unregisters the receivers and forgets
    * views so they are looked up again after restart.
    */
   @Override
   public void onStop()
   {
      super.onStop();

      if (playlistExpandable)
      {
         // A save sent while the manager is still saving or expanding is skipped, as that run will
         // save its own playlist.
         if (Audio543441_PlaylistManager.isSavingOrExpanding(this) == false)
         {
            savePlaylist();
         }
      }

      if (cacheTask != null)
      {
         // The pass checks isCancelled for each item and onPostExecute skips the list refresh once
         // cancelled.
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Both flags are reset, so the next onStart binds again. A bind that has not connected yet,
      // or whose service disconnected, is let go as well.
      if (serviceBound || serviceBindPending)
      {
         unbindService(playbackConnection);
         serviceBound = false;
         serviceBindPending = false;
      }

      // The cache service binding is released only if it has connected.
      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      if (audioServiceReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // With seekBar null, positionUpdater stops rescheduling itself, and setTrackTitleText and
      // updateSeekBar find fresh views after the restart.
      trackTitleView = null;

      seekBar = null;
      // The service connection starts blinking again on the next start.
      resetBlink();

      // Collapses any refresh progress and clears the deferred start, so a later menu build does
      // not show progress that was stopped here.
      hideRefreshMenu();
   }

   /**
    * Shows the refresh item's action view as progress. If the options menu is not built yet,
    * refreshItem is null and startProgressWhenReady makes onCreateOptionsMenu start it instead.
    */
   private void showRefreshMenu()
   {
      boolean startProgress = true;
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         startProgress = false;
      }
      startProgressWhenReady = startProgress;
   }

   private void hideRefreshMenu()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      startProgressWhenReady = false;
   }

   /**
    * Re-reads all playback UI from the service. If nothing from this playlist is playing, it
    * resets everything to the idle state; otherwise it sets the range, position, times, title and
    * buttons and, while playing, starts the once-a-second position updates.
    */
   private void updateSeekBar()
   {
      seekBar = (SeekBar) findViewById(R.id.seekbar);

      if (seekBar != null)
      {
         // A service playing another playlist counts as idle here, so this screen never shows that
         // playlist's progress.
         if ((audioService == null) || (isPlayingCurrentPlaylist() == false))
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            resetBlink();
            // Rows are redrawn so none of them keeps showing a playing state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            seekBar.setEnabled(true);
            // Duration and position are read only once the track is prepared; before that the bar
            // stays enabled at 0.
            if (audioService.isPrepared())
            {
               seekBar.setMax(audioService.getDuration());
               // The service's now-playing text replaces the title only when no title view was
               // cached, no text is stored or no_track is shown, so an error or status text set by
               // a broadcast stays.
               boolean needTrackTitle = ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)));
               if (needTrackTitle)
               {
                  setTrackTitleText(audioService.getNowPlayingText());
               }
               String progressText ;
               int pos = audioService.getCurrentPosition();
               // -1 means the service has no position yet, shown as 0:00.
               if (pos != -1)
               {
                  seekBar.setProgress(pos);
                  progressText = TimeFormat.format(pos);
               }
               else
               {
                  seekBar.setProgress(0);
                  progressText = "0:00";
               }
               setCurrentTimeText(progressText);
               String totalTimeText;
               int totalTime = audioService.getDuration();
               if (totalTime != -1)
               {
                  totalTimeText = TimeFormat.format(totalTime);
               }
               else
               {
                  totalTimeText = "0:00";
               }
               setTotalTimeText(totalTimeText);
               if (audioService.isPlaying())
               {
                  // positionUpdater then reposts itself every second for as long as the service
                  // reports playing.
                  seekBar.postDelayed(positionUpdater, 1000);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }
            // Only drags by the user seek; setProgress calls made by this class pass fromUser
            // false and are ignored. A drag while another playlist is playing only moves the time
            // label.
            seekBar.setOnSeekBarChangeListener(
               new SeekBar.OnSeekBarChangeListener()
               {
                  @Override
                  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                  {

                     if (fromUser && (audioService != null))
                     {
                        if (isPlayingCurrentPlaylist())
                        {
                           audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                     }
                  }

                  @Override
                  public void onStartTrackingTouch(SeekBar seekBar)
                  {
                  }

                  @Override
                  public void onStopTrackingTouch(SeekBar seekBar)
                  {
                  }
               }
               );
               // updatePlayPauseButtons also requires this playlist to be the one playing, so play
               // stays visible for another playlist.
               updatePlayPauseButtons(audioService.isPlaying());
         }
      }
   }

   /**
    * Runs when the activity returns from being stopped. For an expandable playlist it reads the
    * manager's status: an EXPANDED playlist is expanded again and a SAVED one is reloaded with a
    * one-day maximum age; other states request nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      if (playlistExpandable)
      {
         AdManager.onActivityRestart();
         final PlaylistStatus status = Audio543441_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            final long MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
            loadPlaylist(MAX_AGE_MILLISECS);
         }
      }
   }

   /**
    * Takes the service from the binder, then reconciles the service's playlist with this one and
    * runs any pending auto-play. The indicators are refreshed last because getShuffleMode and
    * getRepeatMode can fall back to the service.
    */
   private ServiceConnection playbackConnection =
      new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         // The checks below allow the reference from serviceRef to be null.
         audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
         serviceBound = true;
         updateSeekBar();
         // A connection while this playlist is paused starts the blinking time at once instead of
         // waiting for the next STATE_CHANGED broadcast.
         if ((audioService != null) && isPlayingCurrentPlaylist())
         {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
               if (blinkTimer != null)
               {
                  blinkTimer.start();
               }
            }
         }
         if ((playlist != null) && (audioService != null))
         {
            // Three cases: a service with no or an empty playlist gets ours without starting
            // playback; one holding the same playlist is adopted, so this screen shares its index
            // and state; any other playlist in the service is left playing untouched.
            Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
            {
               audioService.setPlaylist(playlist);
               audioService.resumePosition = 0;
               audioService.setPlayWhenReady(false);
            }
            else if (playlist.isSamePlaylist(servicePlaylist))
            {
               playlist = servicePlaylist;
               audioService.resumePosition = 0;
               audioService.setPlayWhenReady(false);
               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
            // An explicit AutoPlayTrack index plays here whatever the service is doing, while the
            // default first-track auto-play below is gated like in refreshPlaylistView.
            if (autoPlayTrack >= 0)
            {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayOnConnect = false;
            }
            else if (autoPlayOnConnect)
            {
               // As in refreshPlaylistView, auto-play never interrupts the service.
               if (audioService.isStopped() || (audioService.isPaused()
                  && !playlist.isSamePlaylist(audioService.getCurrentPlaylist())))
               {
                  playTrackAt(0);
               }
               autoPlayOnConnect = false;
            }

         }
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         serviceBound = false;
      }
   };

   /**
    * On connect it hands the cache service its shared file name, then calls mergeAndDelete with
    * this activity's cache file, and starts the pass that syncs each item's cache state.
    */
   private ServiceConnection cacheConnection =
      new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceRef.get();
         cacheBound = true;
         audioCacheService.setCurrentFilename("audio_cache.dat");
         audioCacheService.mergeAndDelete(Audio543441_cache);
         // Brings each row's cache state in line with the files and the player.
         cacheTask = new PlaylistCacheSyncTask();
         // The task reads playlist, audioService and audioCacheService through this reference from
         // its background thread.
         cacheTask.activity = Audio543441.this;
         cacheTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         // Cache actions fall back to intents to AudioCacheService once the cache service is gone.
         cacheController = null;
      }
   };

   // toggles the current time display while playback is paused
   private BlinkTimer blinkTimer = new BlinkTimer(
      new Runnable()
   {
      @Override
      public void run()
      {
         // Each tick flips the label's visibility; resetBlink stops the timer and forces the label
         // visible, so stopping never leaves the time hidden.
         if (timeCurrentView != null)
         {
            timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
            blinkState = ! blinkState;
         }
      }
   }
      );

   /**
    * Moves the seek bar and time label to the service's position and reposts itself one second
    * later while playing. The chain ends once playback stops, the service reference is null, or
    * onStop has cleared seekBar.
    */
   private Runnable positionUpdater =
      new Runnable()
   {
      @Override
      public void run()
      {
         int pos ;
         if (audioService != null)
         {
            if (seekBar != null)
            {
               pos = audioService.getCurrentPosition();
               String progress;
               if (pos != -1)
               {
                  seekBar.setProgress(pos);
                  progress = TimeFormat.format(pos);
               }
               else
               {
                  seekBar.setProgress(pos);
                  progress = "0:00";
               }
               setCurrentTimeText(progress);
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(positionUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * Builds "title (artist, album, year)" with only the non-empty parts. For example, "Song" with
    * artist "A" and year "2000" gives "Song (A, 2000)". A shareable item adds its uri after a
    * space. With no title, only the uri is used. The text is wrapped in the listening_to string;
    * with neither, it is empty.
    */
   private String describeTrack(AudioItem trackItem)
   {
      String shareText = "";

      if (trackItem != null)
      {
         String title = trackItem.title;
         if ((title != null) && (title.length() > 0))
         {
            String artist = trackItem.artist;
            String album = trackItem.album;
            String year = trackItem.year;
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            if (hasArtist || hasAlbum || hasYear)
            {
               // Example: title "Song" with album "B" and year "1999" but no artist gives "Song
               // (B, 1999)"; with only year "1999" it gives "Song (1999)".
               String trackDescription = title + " (";
               if (hasArtist)
               {
                  trackDescription += artist;
                  if (hasAlbum)
                  {
                     trackDescription += (", " + album);
                  }
                  if (hasYear)
                  {
                     trackDescription += (", " + year);
                  }
               }
               else if (hasAlbum)
               {
                  trackDescription += album;
                  if (hasYear)
                  {
                     trackDescription += (", " + year);
                  }
               }
               else if (hasYear)
               {
                  trackDescription += year;
               }
               title = trackDescription + ")";
            }
            // Example: "Song (A)" with a shareable uri u becomes "Song (A) u" before it is wrapped
            // in listening_to.
            if (trackItem.isShareableUrl())
            {
               shareText = ((title.length() > 0) ? title + " " : title) + trackItem.uri;
            }
            else
            {
               shareText = title;
            }
         }
         else
         {
            if ((trackItem.uri != null) && (trackItem.uri.length() > 0))
            {
               shareText = trackItem.uri;
            }
         }
      }

      return (shareText.length() > 0) ? getString(R.string.listening_to, shareText) : shareText;
   }

   /**
    * Sets a sound once external storage can be written. With the permission granted it calls
    * setAsSound at once and clears the pending pair; otherwise it asks for it, after a rationale
    * dialog when the system says one should be shown, using soundType as the request code so
    * onRequestPermissionsResult can pick the RingtoneManager type and read pendingTrack.
    */
   private void requestStoragePermissionAndSet(final int soundType, final int trackIndex)
   {

      // Stored first because the answer comes later through a dialog or
      // onRequestPermissionsResult, which read these fields instead of the parameters.
      pendingSoundType = soundType;
      pendingTrack = trackIndex;
      if (ContextCompat.checkSelfPermission(this,
         Manifest.permission.WRITE_EXTERNAL_STORAGE)
         != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            String requestStorageRationale = getString(R.string.file_save_permission_request);
            showConfirmDialog(
               requestStorageRationale,
               new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  // Only the positive button goes on to the system request; negative, other
                  // buttons and cancel clear the pending pair.
                  switch (which)
                  {
                  case DialogInterface.BUTTON_NEGATIVE:
                     {
                        pendingSoundType = -1;
                        pendingTrack = -1;
                     }
                     break;

                  case DialogInterface.BUTTON_POSITIVE:
                     {
                        ActivityCompat.requestPermissions(Audio543441.this,
                           new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingSoundType);
                     }
                     break;

                  default:
                     {
                        pendingSoundType = -1;
                        pendingTrack = -1;
                     }
                     break;
                  }
               }
            }
               ,
               new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  pendingSoundType = -1;
                  pendingTrack = -1;
               }
            }
               );
         }
         else
         {
            ActivityCompat.requestPermissions(this,
               new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
         }

      }
      else
      {
         // Maps the menu's type codes to RingtoneManager types; example: soundType 2 with track 5
         // calls setAsSound(5, TYPE_NOTIFICATION). Any other code does nothing, but the pending
         // pair is still cleared.
         switch (soundType)
         {
         case 1:
            setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

         case 2:
            setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case 3:
            setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
         }
         pendingSoundType = -1;
         pendingTrack = -1;
      }
   }

   /**
    * Asks the playlist manager service to load the saved playlist file, passing the maximum age
    * through. PLAYLIST_LOADED hands over the result, and PLAYLIST_NOT_LOADED makes the receiver
    * call expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMillisecs)
   {
      Intent msgIntent = new Intent("com.valnedex.bts_songs.Audio543441.PlaylistManager.action.LOAD", null, this, Audio543441_PlaylistManager.class);
      msgIntent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.FILENAME", Audio543441_playlist);
      msgIntent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
      startService(msgIntent);
   }

   /**
    * Fills the fields that onPrepareDialog reads for dialog 2. Artist, album and year are always
    * reset to "", so their rows are hidden. A null or empty ShoutcastInfo leaves only the title and
    * description.
    */
   private void setTrackInfo(AudioItem audioItem, ShoutcastInfo metadata)
   {
      String shoutcast;
      // Example: item title "Radio" with song title "Tune" gives "Radio", two line separators,
      // then "Tune"; an empty song title keeps just "Radio".
      if ((metadata != null) && (metadata != ShoutcastInfo.empty()))
      {
         String separator = System.getProperty("line.separator");
         trackInfoTitle = (metadata.getSongTitle().length() > 0)
            ? audioItem.title + separator + separator + metadata.getSongTitle() : audioItem.title;
         // The status line depends only on whether status is non-zero, followed by listeners,
         // peak, maximum and bitrate, each on its own line.
         shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
            + separator
            + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
            + separator
            + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
            + separator
            + getString(R.string.metadata_max_listeners, metadata.maxListeners)
            + separator
            + getString(R.string.metadata_bitrate, metadata.bitrate);
      }
      else
      {
         trackInfoTitle = audioItem.title;
         shoutcast = "";
      }
      trackInfoShoutcast = shoutcast;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = audioItem.description;
   }

   /**
    * Called when info is ready. It clears the running fetch and pending item at once, then on the
    * handler removes the progress dialog 3, fills the fields, resets the scroll offset and shows
    * the info dialog 2.
    */
   void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo metadata)
   {
      trackInfoTask = null;
      pendingTrackInfoItem = null;
      if (handler != null)
      {
         handler.post(
            new Runnable()
         {
            @Override
            public void run()
            {
               // removeDialog drops the managed progress dialog entirely, so it is not shown again
               // when the activity restores its dialogs.
               removeDialog(3);
               setTrackInfo(audioItem, metadata);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
            }
         }
            );
      }
   }

   /**
    * SEQUENTIAL shows the plain shuffle icon in the inactive color; SHUFFLE keeps the current
    * drawable in the active color; any other mode falls back to the inactive look.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode)
   {
      ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffle != null)
      {
         int color;
         switch (mode)
         {
         case SEQUENTIAL:
            shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = inactiveColor;
            break;

         case SHUFFLE:
            color = activeColor;
            break;

         default:
            shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
         }
         shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies the mode to this playlist and to the service's playlist, updates the icon, stores the
    * mode under PLAYLIST_MODE and toasts the message if one is given. Menu calls pass null so no
    * toast is shown.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            // Turning shuffle on reorders this playlist right away; turning it off only changes
            // the mode field here.
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist;
      if (audioService != null)
      {
         servicePlaylist = audioService.getCurrentPlaylist();
      }
      else
      {
         servicePlaylist = null;
      }
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = mode;
         // The service's copy is shuffled only when this playlist is null or hasSameOrder reports
         // a different order from it.
         if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
         {
            servicePlaylist.shuffle();
         }
      }
      updateShuffleIndicator(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes synchronously, so the mode is stored before the next getShuffleMode
            // reads it.
            editor.commit();
         }
      }
      if ((message != null) && (message.length() > 0))
      {
         showToast(message);
      }
   }

   /**
    * OFF shows the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the active
    * color, and ALL_TRACKS the plain icon, ending in the active color; any other mode falls back
    * to the inactive look.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode)
   {
      ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeat != null)
      {
         int color;
         switch (mode)
         {
         case OFF:
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = inactiveColor;
            break;

         case ONE_TRACK:
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = activeColor;
            break;

         case ALL_TRACKS:
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            color = activeColor;
            break;

         default:
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
         }
         repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies the mode to the service first and then to this playlist, updates the icon, stores it
    * under REPEAT_MODE and toasts the message if one is given.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);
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
      if ((message != null) && (message.length() > 0))
      {
         showToast(message);
      }
   }

   /**
    * Both buttons share one click listener that tells them apart by `which`; closing the dialog by
    * back or an outside touch goes to the cancel listener instead.
    */
   private void showConfirmDialog(String message,
      DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
   {
      new android.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, onClickListener)
         .setNegativeButton(android.R.string.cancel, onClickListener)
         .setOnCancelListener(onCancelListener)
         .create().show();
   }

   /**
    * Exactly one of play and pause is visible whenever both exist. playing counts only when the
    * service plays this playlist, so another playlist's playback shows play here.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      playing = (playing && isPlayingCurrentPlaylist());
      if (playButton == null)
      {
         playButton = ((ImageButton) findViewById(R.id.play));
      }

      if (playButton != null)
      {
         if (playing)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null)
      {
         pauseButton = ((ImageButton) findViewById(R.id.pause));
      }

      if (pauseButton != null)
      {
         if (playing)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   // the cached copy of a file counts only if its path resolves to an existing file
   private boolean isCachedFileAvailable(String fileName)
   {
      return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
         && new File(audioCacheService.getCacheFilePath(fileName)).exists();
   }

   /**
    * True for any non-null uri other than lastBadHtml; while lastBadHtml is null every non-null
    * uri counts as new.
    */
   private boolean isNewHtml(String uri)
   {
      return (uri != null) && !uri.equals(lastBadHtml);
   }

   /**
    * First step of setting a sound when the app cannot write system settings. After confirmation
    * it opens the system write-settings screen for this package with request code 50, and
    * onActivityResult re-checks and continues with requestStoragePermissionAndSet using the
    * pending pair.
    */
   private void requestWriteSettingsPermission(final int soundType, final int trackIndex)
   {
      pendingSoundType = soundType;
      pendingTrack = trackIndex;
      showConfirmDialog(
         getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE:
               {
                  pendingSoundType = -1;
                  pendingTrack = -1;
               }
               break;

            case DialogInterface.BUTTON_POSITIVE:
               {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.valnedex.bts_songs"));
                  startActivityForResult(intent, 50);
               }
               break;

            default:
               {
                  pendingSoundType = -1;
                  pendingTrack = -1;
               }
               break;
            }
         }
      }
         ,
         new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialog)
         {
            pendingSoundType = -1;
            pendingTrack = -1;
         }
      }
         );
   }

   /**
    * Hands a freshly loaded or expanded playlist to the service while keeping its place. If the
    * service's playlist is not equal to ours and is not the same playlist as newPlaylist, nothing
    * is replaced. Otherwise its current index is carried over and its playback state copied before
    * setPlaylist.
    */
   private void replaceCurrentPlaylist(Playlist newPlaylist)
   {
      if ((audioService != null) && (newPlaylist != null))
      {
         Playlist currentPlaylist = audioService.getCurrentPlaylist();
         if (currentPlaylist != null)
         {
            Playlist.validate();
            if (!currentPlaylist.isEqualTo(playlist))
            {
               if (!currentPlaylist.isSamePlaylist(newPlaylist))
               {
                  return;
               }
               // The service's index is reused only if it still points at the item the service is
               // playing. Otherwise that item is looked up in newPlaylist, first as an item and
               // then by uri. Example: service at index 3 on item X, X now at 5 in the new list,
               // so index 5 is set.
               int index = currentPlaylist.getCurrentIndex();
               if ((index == -1) || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1)
                     {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }
               // An index that was not found (-1) leaves newPlaylist's own current index as it is.
               if (newPlaylist.isValidIndex(index))
               {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            newPlaylist.playerState = audioService.getPlaybackState();
         }
         // A service with no playlist also gets newPlaylist, with no index or state carried over.
         audioService.setPlaylist(newPlaylist);
         audioService.resumePosition = 0;
      }
   }

   /**
    * Reusing one Toast and changing its text lets a new message replace the one on screen instead
    * of queuing behind it.
    */
   private void showToast(String message)
   {
      if ((message != null) && (message.length() > 0))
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
    * textColor -1 means derive: the toolbar theme's primary text color becomes the active color,
    * which stays unchanged without a toolbar theme. inactiveColor is the theme's secondary text
    * color derived from the active one, or the active color itself without a theme. Shuffle and
    * repeat start out inactive here until their indicators are updated.
    */
   private void applyToolbarColors(int textColor)
   {
      if (textColor == -1)
      {
         int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (themeResId != 0)
         {
            Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
            textColor = ThemeUtils.getPrimaryTextColor(themedContext);
            activeColor = textColor;
         }
      }
      else
      {
         activeColor = textColor;
      }
      inactiveColor = activeColor;
      int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
      {
         Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
         inactiveColor = ThemeUtils.getSecondaryTextColor(themedContext, activeColor);
      }
      ImageView play = (ImageView) findViewById(R.id.play);
      if (play != null)
      {
         play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pause = (ImageView) findViewById(R.id.pause);
      if (pause != null)
      {
         pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTitle = (TextView) findViewById(R.id.track_title);
      if (trackTitle != null)
      {
         trackTitle.setTextColor(activeColor);
      }
      TextView trackCurrentTime = (TextView) findViewById(R.id.time_current);
      if (trackCurrentTime != null)
      {
         trackCurrentTime.setTextColor(activeColor);
      }
      ImageView prev = (ImageView) findViewById(R.id.prev);
      if (prev != null)
      {
         prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView next = (ImageView) findViewById(R.id.next);
      if (next != null)
      {
         next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffle != null)
      {
         shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeat != null)
      {
         repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTotalTime = (TextView) findViewById(R.id.time_total);
      if (trackTotalTime != null)
      {
         trackTotalTime.setTextColor(activeColor);
      }
   }

   /**
    * Checks the request and hands it to SetRingtoneService: it needs mounted external storage, a
    * playlist, a valid index, a track that is not a live stream, and for a ringtone isCallIdle
    * returning true. Each failure shows a long toast and returns. soundType here is a
    * RingtoneManager type, not the menu code.
    */
   private void setAsSound(int trackIndex, int soundType)
   {
      if (isExternalStorageMounted())
      {
         if (playlist != null)
         {
            AudioItem item;
            if (playlist.isValidIndex(trackIndex))
            {
               item = playlist.getItem(trackIndex);
            }
            else
            {
               item = null;
            }
            if (item != null)
            {
               if (item.trackType.isLiveStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                  return;
               }
               // isCallIdle returns false only when the telephony service reports PHONE_TYPE_NONE,
               // so ringtones are refused on such a device while other sound types go on.
               if (!isCallIdle() && (soundType == RingtoneManager.TYPE_RINGTONE))
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
               ringtoneIntent.putExtra("com.valnedex.bts_songs.SetRingtoneService.AUDIO_ITEM", item);
               ringtoneIntent.putExtra("com.valnedex.bts_songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               ringtoneIntent.putExtra("com.valnedex.bts_songs.SetRingtoneService.RINGTONE_TYPE", soundType);
               startService(ringtoneIntent);
               return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
   }

   /**
    * The view is looked up lazily and cached; without a time_total view the text is dropped.
    */
   private void setTotalTimeText(String time)
   {
      if (timeTotalView == null)
      {
         timeTotalView = ((TextView) findViewById(R.id.time_total));
      }

      if (timeTotalView != null)
      {
         timeTotalView.setText(time);
      }
   }

   /**
    * Plays a row: moves this playlist's index, hands the playlist to the service and starts it
    * with the play action and TRACK_INDEX. This needs the adapter to have an item at that index
    * and a service reference; otherwise only the index moves.
    */
   private void playTrackAt(int trackIndex)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(trackIndex);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if ((adapter != null) && (adapter.getItem(trackIndex) != null) && (audioService != null))
      {
         audioService.setPlaylist(playlist);
         audioService.resumePosition = 0;
         audioService.setPlayWhenReady(false);
         Intent trackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         trackIntent.putExtra("com.valnedex.bts_songs.extra.TRACK_INDEX", trackIndex);
         startService(trackIntent);
         // Forgetting the title view makes the next setTrackTitleText look it up again.
         trackTitleView = null;
         // A service reference can remain after a disconnect while serviceBound is false. Binding
         // again with the play intent lets onServiceConnected refresh the UI, so updateSeekBar is
         // skipped here.
         if (!serviceBound)
         {
            serviceBindPending = true;
            bindService(trackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         updateSeekBar();
      }
   }

   private void setCurrentTimeText(String time)
   {
      if (timeCurrentView == null)
      {
         timeCurrentView = ((TextView) findViewById(R.id.time_current));
      }

      if (timeCurrentView != null)
      {
         timeCurrentView.setText(time);
      }
   }

   /**
    * Maps a RingtoneManager type to its display name for error toasts; any other type throws
    * IllegalArgumentException, and callers pass only the three types handled here.
    */
   private String getSoundTypeName(int soundType)
   {
      int typeNameRes;
      switch (soundType)
      {
      case RingtoneManager.TYPE_RINGTONE:
         typeNameRes = R.string.ringtone;
         break;

      case RingtoneManager.TYPE_NOTIFICATION:
         typeNameRes = R.string.notification_sound;
         break;

      case RingtoneManager.TYPE_ALARM:
         typeNameRes = R.string.alarm_sound;
         break;

      default:
         throw new IllegalArgumentException("Invalid type: " + soundType);
      }
      return getString(typeNameRes);
   }

   /**
    * statusText is updated even when no title view is found, so later comparisons with no_track
    * still see the latest text.
    */
   private void setTrackTitleText(String status)
   {
      statusText = status;
      if (trackTitleView == null)
      {
         trackTitleView = ((TextView) findViewById(R.id.track_title));
      }

      if (trackTitleView != null)
      {
         trackTitleView.setText(status);
      }
   }

   /**
    * Asks the playlist manager to rebuild the playlist from the resource arrays. It first
    * publishes a playlist built with folder, modes and owner but no tracks added as the manager's
    * current playlist, then passes the four array ids and the file name with save-after-expanding
    * on. The refresh item shows progress until PLAYLIST_EXPANDED or ERROR_EXPANDING.
    */
   private void expandPlaylist()
   {
      Intent msgIntent = new Intent("com.valnedex.bts_songs.Audio543441.PlaylistManager.action.EXPAND", null, getApplicationContext(),
         Audio543441_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.folder = "Audio543441/playlist_3";
      builder.loadMode = Playlist.LoadMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();
      Audio543441_PlaylistManager.setCurrentPlaylist(builder.build());
      msgIntent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543441_track_files);
      msgIntent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543441_track_titles);
      msgIntent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543441_track_descriptions);
      msgIntent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543441_track_types);
      msgIntent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.FILENAME", Audio543441_playlist);
      msgIntent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(msgIntent);
      showRefreshMenu();
   }

   /**
    * Creates the adapter on the first call and otherwise gives it the new playlist, then restores
    * the saved scroll position and runs any pending auto-play once the service is connected.
    * Without a service the auto-play flags stay set for onServiceConnected.
    */
   private void refreshPlaylistView()
   {
      if (recyclerView == null)
      {
         return;
      }
      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543441));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }
      restoreListPosition();
      if ((playlist != null) && (audioService != null))
      {
         if (autoPlayTrack >= 0)
         {
            // Auto-play starts only if the service is stopped, or paused on a different playlist.
            // This playlist, paused, is left paused.
            if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getCurrentPlaylist())))
            {
               playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else
         {
            // With no auto-play pending it returns before the flag reset below.
            if (!autoPlayOnConnect)
            {
               return;
            }
            // Example: a fresh launch while the service is paused on this same playlist starts
            // nothing, and autoPlayOnConnect is still cleared.
            if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getCurrentPlaylist())))
            {
               playTrackAt(0);
            }
         }
         autoPlayOnConnect = false;
      }
   }

   /**
    * Shuffle and repeat modes are stored in this named file, apart from the activity's own
    * getPreferences file used for the list position.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("com.valnedex.bts_songs.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * loadRepeatMode yields OFF when nothing is stored, so the playlist and service fallbacks are
    * reached only if getPrefs returns null.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode mode = loadRepeatMode();
      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.repeatMode;
         }
         else
         {
            if (audioService != null)
            {
               mode = audioService.getRepeatMode();
            }
            else
            {
               mode = Playlist.RepeatMode.OFF;
            }
         }
      }
      return mode;
   }

   /**
    * Same order as getRepeatMode: stored preference first, SEQUENTIAL when nothing is stored, and
    * the playlist or service only if getPrefs returns null.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = loadShuffleMode();
      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.shuffleMode;
         }
         else
         {
            if (audioService != null)
            {
               mode = audioService.getShuffleMode();
            }
            else
            {
               mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
         }
      }
      return mode;
   }

   /**
    * A stored value must be a RepeatMode name, because valueOf throws IllegalArgumentException for
    * any other string.
    */
   private Playlist.RepeatMode loadRepeatMode()
   {
      Playlist.RepeatMode mode = null;

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         mode = Playlist.RepeatMode.valueOf(
            prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
      }

      return mode;
   }

   /**
    * A stored value must be a ShuffleMode name, because valueOf throws IllegalArgumentException
    * for any other string.
    */
   private Playlist.ShuffleMode loadShuffleMode()
   {
      Playlist.ShuffleMode mode = null;

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         mode = Playlist.ShuffleMode.valueOf(
            prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
      }

      return mode;
   }

   /**
    * Scrolls to the row saved by saveListPosition, or to row 0 when nothing is saved.
    */
   private void restoreListPosition()
   {
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
         int index = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(index);
         }
      }
   }

   /**
    * Stores the first fully visible row, with -1 (no row fully visible) stored as 0. Player state
    * and current track are written alongside when a playlist exists.
    */
   private void saveListPosition()
   {
      if (layoutManager != null)
      {
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == -1)
         {
            position = 0;
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", position);
               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * The test that decides whether service state belongs to this screen; AudioServiceReceiver
    * ignores every broadcast while it is false.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getCurrentPlaylist()));
   }

   /**
    * Below Android 6.0 (API 23) there is no runtime write-settings check, so true is returned.
    */
   private boolean canWriteSettings()
   {
      boolean canWrite = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         canWrite = Settings.System.canWrite(this);
      }
      return canWrite;
   }

   /**
    * Returns true when there is no telephony service or the phone type is anything other than
    * PHONE_TYPE_NONE.
    */
   private boolean isCallIdle()
   {
      TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   private static boolean isExternalStorageMounted()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Publishes this playlist as the manager's current one and asks the manager service to write it
    * to the playlist file.
    */
   private void savePlaylist()
   {
      Intent msgIntent = new Intent("com.valnedex.bts_songs.Audio543441.PlaylistManager.action.SAVE", null, this, Audio543441_PlaylistManager.class);
      msgIntent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.FILENAME", Audio543441_playlist);
      Audio543441_PlaylistManager.setCurrentPlaylist(playlist);
      startService(msgIntent);
   }

   /**
    * Does nothing until the time label has been looked up, because the label is what would need to
    * be made visible again.
    */
   private void resetBlink()
   {
      if ((blinkTimer != null) && (timeCurrentView != null))
      {
         blinkTimer.stop();
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   @Override
   public final void onItemClick(int trackIndex)
   {
      // Negative indices are ignored.
      if (trackIndex < 0)
      {
         return;
      }
      playTrackAt(trackIndex);
      Analytics.logEvent("Audio", "Play", "Audio543441");
   }

   /**
    * Each entry uses its group id as the action code and the track index as its item id, which
    * onContextItemSelected reads back. Track info is offered only when the item exists, and the
    * ringtone entry also requires isCallIdle.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex)
   {
      if ((playlist != null) && playlist.isValidIndex(trackIndex))
      {
         final AudioItem trackItem = playlist.getItem(trackIndex);
         if (trackItem != null)
         {
            contextMenu.setHeaderTitle(trackItem.title);
            contextMenu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
         }
         else
         {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneEnabled && isCallIdle())
         {
            contextMenu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled)
         {
            contextMenu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled)
         {
            contextMenu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled)
         {
            contextMenu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio543441_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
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
      // Delegates to the shared checker with the "material" key.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. Its
    * result code is not consulted; canWriteSettings is checked again, and on success the flow goes
    * on to the storage permission step, otherwise the pending pair is cleared.
    */
   @Override
   public void onActivityResult(final int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
      case 50:
         {
            if (canWriteSettings())
            {
               if ((pendingSoundType != -1) && (pendingTrack != -1))
               {
                  requestStoragePermissionAndSet(pendingSoundType, pendingTrack);
               }
            }
            else
            {
               pendingSoundType = -1;
               pendingTrack = -1;
            }
         }
         break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Dispatches the transport and mode controls. Play, pause and stop go to the service as start
    * intents; prev and next steer the service only when it plays this playlist and otherwise just
    * move this playlist's index and redraw.
    */
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int id = view.getId();
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               // Play hands over this playlist and starts at its current index (0 without a
               // playlist), so play while another playlist is in the service switches to this one.
               audioService.setPlaylist(playlist);
               audioService.resumePosition = 0;
               Intent trackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               int playlistIndex = 0;
               if (playlist != null)
               {
                  playlistIndex = playlist.getCurrentIndex();
               }
               trackIntent.putExtra("com.valnedex.bts_songs.extra.TRACK_INDEX", playlistIndex);
               trackIntent.putExtra("com.valnedex.bts_songs.extra.PLAYER_TYPE", 0);
               startService(trackIntent);
               Analytics.logEvent("Audio", "Play", "Audio543441");
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               Intent trackIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(trackIntent);
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               Intent trackIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(trackIntent);
            }
         }
         else if (id == R.id.prev)
         {
            if (isPlayingCurrentPlaylist())
            {
               Intent trackIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(trackIntent);
            }
            else if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next)
         {
            if (isPlayingCurrentPlaylist())
            {
               Intent trackIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(trackIntent);
            }
            else if (playlist != null)
            {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle)
         {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
            case OFF:
               {
                  repeatMode = Playlist.RepeatMode.ONE_TRACK;
                  setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
               }
               break;

            case ONE_TRACK:
               {
                  repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                  setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
               }
               break;

            case ALL_TRACKS:
               {
                  repeatMode = Playlist.RepeatMode.OFF;
                  setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
               }
               break;

            default:
               break;
            }
         }
      }
   }

   /**
    * The item id carries the track index and the group id the action; unknown groups, and the
    * index -1, go to the base class.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {

      boolean result = false;
      AudioItem trackItem = null;
      int trackIndex = item.getItemId();
      if (trackIndex != -1)
      {
         switch (item.getGroupId())
         {

         // Groups 14 and 15 both play the track as a row click does.
         case 15:
         case 14:
            result = true;
            playTrackAt(trackIndex);
            Analytics.logEvent("Audio", "Play", "Audio543441");
            break;

         // Groups 17 and 16 send stop and pause, but only when the track is the current item of
         // the playlist the service is playing.
         case 17:
            result = true;
            if (audioService != null)
            {
               boolean trackIsCurrentItem = ((playlist != null) && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(
                  trackIndex));
               if (trackIsCurrentItem)
               {
                  audioService.resumePosition = 0;
                  audioService.setPlayWhenReady(false);
                  Intent trackIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(trackIntent);
               }
            }
            break;

         case 16:
            result = true;
            if (audioService != null)
            {
               boolean trackIsCurrentItem = ((playlist != null) && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(
                  trackIndex));
               if (trackIsCurrentItem)
               {
                  audioService.resumePosition = 0;
                  audioService.setPlayWhenReady(false);
                  Intent trackIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(trackIntent);
               }
            }
            break;

         // Setting a sound takes up to two permission steps: write-settings first when missing,
         // then storage, each resuming from the pending pair.
         case 1:
            result = true;
            if (ringtoneEnabled)
            {
               if (canWriteSettings())
               {
                  requestStoragePermissionAndSet(1, trackIndex);
               }
               else
               {
                  requestWriteSettingsPermission(1, trackIndex);
               }
            }
            break;

         case 2:
            result = true;
            if (notificationEnabled)
            {
               if (canWriteSettings())
               {
                  requestStoragePermissionAndSet(2, trackIndex);
               }
               else
               {
                  requestWriteSettingsPermission(2, trackIndex);
               }
            }
            break;

         case 3:
            result = true;
            if (alarmEnabled)
            {
               if (canWriteSettings())
               {
                  requestStoragePermissionAndSet(3, trackIndex);
               }
               else
               {
                  requestWriteSettingsPermission(3, trackIndex);
               }
            }
            break;

         // The share text falls back to listening_to applied to the default label when the track
         // yields nothing.
         case 4:
            result = true;
            if (shareEnabled)
            {
               Intent sendIntent = null;
               if (playlist != null)
               {
                  AudioItem sharedItem = playlist.getItem(trackIndex);
                  if (sharedItem != null)
                  {
                     String shareText = describeTrack(sharedItem);
                     if (shareText.length() == 0)
                     {
                        shareText = getString(R.string.listening_to, DefaultLabels.getLabel(this, defaultLabel));
                     }
                     sendIntent = new Intent(Intent.ACTION_SEND);
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
               if (sendIntent != null)
               {
                  startActivity(sendIntent);
               }
            }
            break;

         // Track info does not fetch here: it stores the item and opens progress dialog 3, and
         // onPrepareDialog starts the fetch for that item.
         case 6:
            result = true;
            if (playlist != null)
            {
               trackItem = playlist.getItem(trackIndex);
               if (trackItem != null)
               {
                  pendingTrackInfoItem = trackItem;
                  showDialog(3);
               }
            }
            break;

         // Downloads a remote track that is not a live stream, then plays it. It builds a PLAY
         // intent carrying the index, playlist id, manager prefix, optional title and a pending
         // intent that reloads the playlist, and gives it to the cache service directly or through
         // a DOWNLOAD intent with AUTOPLAY on.
         case 11:
            result = true;
            if (playlist != null)
            {
               trackItem = playlist.getItem(trackIndex);
               if ((trackItem != null) && trackItem.isRemote() && (trackItem.trackType.isLiveStream() == false))
               {
                  // Fresh request codes from IdGenerator keep these pending intents distinct,
                  // since two pending intents with equal request codes and matching intents would
                  // be treated as the same one.
                  int cacheRequestCode = IdGenerator.nextId();
                  String title = trackItem.title;
                  Intent playTrackIntent = new Intent("com.valnedex.bts_songs.audio.action.PLAY", null, this, AudioService.class);
                  playTrackIntent.putExtra("com.valnedex.bts_songs.extra.TRACK_INDEX", trackIndex);
                  playTrackIntent.putExtra("com.valnedex.bts_songs.extra.PLAYER_TYPE", 0);
                  playTrackIntent.putExtra("com.valnedex.bts_songs.extra.PLAYLIST_ID", playlist.id);
                  playTrackIntent.putExtra("com.valnedex.bts_songs.extra.PLAYLIST_MANAGER_PREFIX", Audio543441_PlaylistManager.getPrefix());
                  if ((title != null) && (title.isEmpty() == false))
                  {
                     playTrackIntent.putExtra("com.valnedex.bts_songs.extra.TITLE", title);
                  }
                  Intent loadIntent = Audio543441_PlaylistManager.createLoadIntent(this, Audio543441_playlist);
                  playTrackIntent.putExtra("com.valnedex.bts_songs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                     IdGenerator.nextId(), loadIntent, 0));
                  PendingIntent trackIntent = PendingIntent.getService(this, cacheRequestCode, playTrackIntent, 0);
                  if (trackIntent != null)
                  {
                     if (audioCacheService != null)
                     {
                        audioCacheService.download(trackItem.uri, false, true, trackIntent);
                     }
                     else
                     {
                        Intent cacheIntent = new Intent("com.valnedex.bts_songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                           AudioCacheService.class);
                        cacheIntent.putExtra("com.valnedex.bts_songs.extra.FROM_URI", trackItem.uri);
                        cacheIntent.putExtra("com.valnedex.bts_songs.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.valnedex.bts_songs.extra.AUTOPLAY_INTENT", trackIntent);
                        startService(cacheIntent);
                     }
                     Analytics.logEvent("Audio", "Play", "Audio543441");
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;

         // Queues a download without playing, through the bound cache service or a DOWNLOAD intent
         // with AUTOPLAY off.
         case 12:
            result = true;
            if (playlist != null)
            {
               trackItem = playlist.getItem(trackIndex);
               if ((trackItem != null) && trackItem.isRemote() && (trackItem.trackType.isLiveStream() == false))
               {
                  if (audioCacheService == null)
                  {
                     Intent startCacheServiceIntent = new Intent("com.valnedex.bts_songs.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                     startCacheServiceIntent.putExtra("com.valnedex.bts_songs.extra.FROM_URI", trackItem.uri);
                     startCacheServiceIntent.putExtra("com.valnedex.bts_songs.extra.AUTOPLAY", false);
                     startService(startCacheServiceIntent);
                  }
                  else
                  {
                     audioCacheService.requestDownload(trackItem.uri);
                  }
               }
            }
            break;

         // Cancelling needs the bound cache service; without it nothing is sent.
         case 13:
            result = true;
            if ((playlist != null) && (audioCacheService != null))
            {
               trackItem = playlist.getItem(trackIndex);
               if (trackItem != null)
               {
                  audioCacheService.cancelDownload(trackItem.uri);
               }
            }
            break;

         // Resets the stored size of the track to 0. For the track the service is playing, it also
         // seeks to the start and turns off play-when-ready; the list is redrawn whenever a size
         // was reset.
         case 18:
            result = true;
            if ((audioService != null) && (playlist != null))
            {
               boolean trackIsCurrentItem = (playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(trackIndex));
               boolean sizeReset = false;
               if (trackIsCurrentItem)
               {
                  audioService.resumePosition = 0;
                  audioService.setPlayWhenReady(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null)
                  {
                     audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                  }
                  sizeReset = true;
               }
               else if (audioCacheService != null)
               {
                  audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                  sizeReset = true;
               }
               if (sizeReset)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;

         // Deletes the cached copy through the bound cache service, or through a DELETE intent
         // when it is not bound.
         case 19:
            result = true;
            if (playlist != null)
            {
               trackItem = playlist.getItem(trackIndex);
               if (trackItem != null)
               {
                  if (audioCacheService == null)
                  {
                     Intent deleteItemIntent = new Intent("com.valnedex.bts_songs.AudioCache.action.DELETE", null, getApplicationContext(),
                        AudioCacheService.class);
                     deleteItemIntent.putExtra("com.valnedex.bts_songs.extra.FROM_URI", trackItem.uri);
                     startService(deleteItemIntent);
                  }
                  else
                  {
                     audioCacheService.deleteItem(trackItem.uri);
                  }
               }
            }
            break;
         }
      }

      if (result == false)
      {
         result = super.onContextItemSelected(item);
      }

      return result;
   }

   /**
    * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while info is
    * fetched; other ids go to the base class.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      switch (id)
      {
      case 2:
         trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = new android.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialogInterface, int which)
               {
                  // Closing the info dialog by OK or cancel clears showingTrackInfo, so it is not
                  // reopened after recreation.
                  showingTrackInfo = false;
               }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialogInterface)
               {
                  showingTrackInfo = false;
               }
            })
            .create();
         break;

      case 3:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialogInterface)
               {
                  // Cancelling the progress dialog stops the running fetch and removes the dialog;
                  // with no task running it does nothing.
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     removeDialog(3);
                  }
               }
            });
         }
         break;

      default:
         dialog = super.onCreateDialog(id);
         break;
      }
      return dialog;
   }

   /**
    * The share item is pinned to the toolbar or removed; the refresh item is kept only when
    * needRefreshAction is set, and progress deferred by showRefreshMenu starts here once
    * refreshItem exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (showShareAction)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      if (needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
         {
            showRefreshMenu();
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, contentAd);
   }

   /**
    * Cancels any info fetch and drops the service reference; unbinding has already happened in
    * onStop.
    */
   @Override
   public void onDestroy()
   {
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackInfoItem = null;

      audioService = null;

      super.onDestroy();
   }

   /**
    * Items that set handled are consumed here; the rest, including both shuffle items, also reach
    * super.onOptionsItemSelected.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;

      switch (item.getItemId())
      {
      case R.id.goto_current_track:
         {
            if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
               layoutManager.scrollToPosition(playlist.getCurrentIndex());
            }
            else
            {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
         }
         break;

      case R.id.refresh:
         {
            // The scroll position is saved first so refreshPlaylistView can restore it when the
            // expanded playlist arrives.
            saveListPosition();
            expandPlaylist();
            Analytics.logEvent("Audio", "Refresh", "Audio543441");
            handled = true;
         }
         break;

      // Repeat choices from the menu need a playlist and pass no toast message.
      case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
         }
         break;

      case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
         }
         break;

      case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
         }
         break;

      case R.id.share:
         {
            String shareText = "";
            // Prefers the service's now-playing text plus a shareable uri while a track is
            // prepared, even one from another playlist; otherwise it describes this playlist's
            // current item. Example: text "Song" and uri u give listening_to applied to "Song",
            // then " u".
            if ((audioService != null) && audioService.isPrepared())
            {
               String trackTitle = audioService.getNowPlayingText();
               if ((trackTitle != null) && (trackTitle.length() > 0) && (trackTitle.equals(getString(R.string.no_track)) == false))
               {
                  shareText = getString(R.string.listening_to, trackTitle);
               }
               AudioItem trackItem = audioService.getCurrentItem();
               if ((trackItem != null) && trackItem.isShareableUrl())
               {
                  if (shareText.length() > 0)
                  {
                     shareText += " ";
                  }
                  shareText += trackItem.uri;
               }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
               shareText = describeTrack(playlist.getCurrentItem());
            }
            if (shareText.length() == 0)
            {
               shareText = getString(R.string.listening_to, DefaultLabels.getLabel(this, defaultLabel));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
            handled = true;
         }
         break;

      case R.id.shuffle_mode_off:
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         }
         break;

      case R.id.shuffle_mode_on:
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         }
         break;

      case R.id.stop:
         {
            if (audioService != null)
            {
               Intent trackIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(trackIntent);
            }
            handled = true;
         }
         break;

      default:
         break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   public void onPause()
   {
      // Saving here stores the position before the activity can be stopped or destroyed.
      super.onPause();
      saveListPosition();
      retainingInstance = false;
   }

   /**
    * For dialog 2 it fills each row (heading, line, text) from the saved fields and hides a row
    * whose value is null or empty. For dialog 3 it starts the fetch that suits the pending item,
    * or posts TrackInfoErrorTask when there is none.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      if (id == 2)
      {
         if (showingTrackInfo)
         {
            if (trackInfoView != null)
            {
               TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (titleText != null)
               {
                  titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string
                     .track_has_no_title));
               }
               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               TextView content = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (content != null)
                  {
                     content.setText(trackInfoArtist);
                     content.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (content != null)
                  {
                     content.setVisibility(View.GONE);
                  }
               }
               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               content = (TextView) trackInfoView.findViewById(R.id.album_text);
               if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (content != null)
                  {
                     content.setText(trackInfoAlbum);
                     content.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (content != null)
                  {
                     content.setVisibility(View.GONE);
                  }
               }
               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               content = (TextView) trackInfoView.findViewById(R.id.year_text);
               if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (content != null)
                  {
                     content.setText(trackInfoYear);
                     content.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (content != null)
                  {
                     content.setVisibility(View.GONE);
                  }
               }
               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (content != null)
                  {
                     content.setText(trackInfoShoutcast);
                     content.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (content != null)
                  {
                     content.setVisibility(View.GONE);
                  }
               }
               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               content = (TextView) trackInfoView.findViewById(R.id.description_text);
               if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (content != null)
                  {
                     content.setText(trackInfoDescription);
                     content.setVisibility(View.VISIBLE);
                     // Scrolling is posted so it runs after the dialog has laid out its content;
                     // an immediate scrollTo could be limited before the text height is known.
                     final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollview != null)
                     {
                        scrollview.post(
                           new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              scrollview.scrollTo(0, trackInfoScrollY);
                           }
                        }
                           );
                     }
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (content != null)
                  {
                     content.setVisibility(View.GONE);
                  }
               }
            }
         }
      }
      else if (id == 3)
      {
         // The live-stream branch checks lastBadHtml so a stream whose info page failed before is
         // not fetched again; it goes straight to an empty ShoutcastInfo.
         final AudioItem audioItem = pendingTrackInfoItem;
         if (audioItem != null)
         {
            // Live streams are asked for stream metadata through ShoutcastInfoTask; files go
            // through the tag readers further down.
            if (audioItem.trackType.isLiveStream())
            {
               if (isNewHtml(audioItem.uri))
               {
                  ShoutcastInfoTask.Listener listener =
                     new ShoutcastInfoTask.Listener()
                  {
                     // A successful load clears lastBadHtml for this uri, so a stream that
                     // recovers can be fetched again later. A failure comes as onError and then a
                     // null result, which shows only the title and description.
                     public void onShoutcastInfo(ShoutcastInfo result)
                     {
                        if ((result != null) && (lastBadHtml != null) && lastBadHtml.equals(audioItem.uri))
                        {
                           lastBadHtml = null;
                        }
                        showTrackInfo(audioItem, result);
                     }

                     public void onError(String url, int code)
                     {
                        lastBadHtml = audioItem.uri;
                     }
                  };
                  // The task is stored before execute so the progress dialog's cancel can stop it.
                  ShoutcastInfoTask infoTask = new ShoutcastInfoTask(listener);
                  trackInfoTask = infoTask;
                  infoTask.execute(audioItem.uri);
                  return;
               }
               // A stream that failed before is shown at once with empty metadata instead of being
               // fetched again.
               showTrackInfo(audioItem, ShoutcastInfo.empty());
               return;
            }
            // The file's tags go to TrackInfoCallbackHandler, which shows them with the title and
            // description.
            TrackInfoTask.Listener listener = new TrackInfoCallbackHandler(this, audioItem);
            // Bundled assets are opened by path under the playlist folder; example: folder
            // "Audio543441/playlist_3" and uri "a.mp3" give "Audio543441/playlist_3/a.mp3".
            if (audioItem.isAsset())
            {
               AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
               trackInfoTask = assetTask;
               try
               {
                  String fileName = audioItem.uri;
                  if ((playlist.folder != null) && ("".equals(playlist.folder) == false))
                  {
                     fileName = playlist.folder + "/" + fileName;
                  }
                  assetTask.execute(getAssets().openFd(fileName));
               }
               catch (IOException ioe)
               {
                  // If the asset cannot be opened, the task and pending item are cleared first, so
                  // a later onCancel or onSaveInstanceState does not see a task that never
                  // started. The dialog then shows only the title and description.
                  ioe.printStackTrace();
                  trackInfoTask = null;
                  pendingTrackInfoItem = null;
                  if (handler != null)
                  {
                     handler.post(new ShowTrackInfoTask(this, audioItem));
                  }
               }
               return;
            }
            // Other tracks have their info read from their uri.
            RemoteTrackInfoTask uriTask = new RemoteTrackInfoTask(listener);
            trackInfoTask = uriTask;
            uriTask.execute(audioItem.uri);
            return;
         }
         // With no pending item, for example after the fetch already finished, the error task is
         // posted instead.
         if (handler != null)
         {
            handler.post(new TrackInfoErrorTask(this));
         }
      }
   }

   /**
    * Checks the shuffle and repeat submenu items that match the current modes each time the menu
    * is about to show.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null)
      {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null)
         {
            MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
               ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checkedItem != null)
            {
               checkedItem.setChecked(true);
            }
         }
      }
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null)
      {
         SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            switch (repeatMode)
            {
            case ONE_TRACK:
               checkedId = R.id.repeat_mode_single;
               break;

            case ALL_TRACKS:
               checkedId = R.id.repeat_mode_all;
               break;

            default:
               break;
            }
            MenuItem checkedItem = subMenu.findItem(checkedId);
            if (checkedItem != null)
            {
               checkedItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The request code is the sound type from requestStoragePermissionAndSet. A grant calls
    * setAsSound with pendingTrack; the pending pair is cleared after any result, denial included.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      switch (requestCode)
      {
      case 1:
         if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
         {
            setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
         }
         break;

      case 2:
         if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
         {
            setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;

      case 3:
         if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
         {
            setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
         }
         break;

      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }
      pendingSoundType = -1;
      pendingTrack = -1;
   }

   @Override
   protected void onRestoreInstanceState(Bundle bundle)
   {
      super.onRestoreInstanceState(bundle);
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks that the activity is being kept across a configuration change; onPause clears the
      // mark.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes every key onCreate reads back. The scroll offset is stored only while the info dialog
    * is showing, and onCreate defaults it to 0 otherwise.
    */
   @Override
   public void onSaveInstanceState(Bundle bundle)
   {
      super.onSaveInstanceState(bundle);
      if (pendingTrackInfoItem != null)
      {
         bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      }
      bundle.putString("LastBad7Html", lastBadHtml);
      bundle.putInt("PendingSoundType", pendingSoundType);
      bundle.putInt("PendingTrack", pendingTrack);
      bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if ((showingTrackInfo) && (trackInfoView != null))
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
      bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      bundle.putBoolean("NeedRefreshAction", needRefreshAction);
      bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
      bundle.putString("StatusText", statusText);
   }

   @Override
   protected void onToolbarSwatchReady(int color, int textColor)
   {
      // -1 means no swatch color, so the background stays as it is; textColor is passed on, where
      // -1 means derive from the theme.
      if (color != -1)
      {
         toolbarColor = color;
         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null)
         {
            musicControls.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarColors(textColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      // The base class calls this hook to install the audio screen layout, which contains the
      // stub, list and controls looked up in onCreate.
      setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.valnedex.bts_songs.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.valnedex.bts_songs.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Applies the playlist manager's results. LOADED and EXPANDED both adopt the manager's playlist
    * with the current modes and pass it to the service; NOT_LOADED falls back to expanding; an
    * ERROR with ERROR_EXPANDING hides the refresh progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();
         if ("com.valnedex.bts_songs.Audio543441.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // activelyPlaying is computed before playlist is replaced, because isSamePlaylist must
            // compare against the old playlist.
            boolean activelyPlaying = ((audioService != null)
               && ((audioService.getCurrentPlaylist() == null) || audioService.getCurrentPlaylist().isSamePlaylist(playlist)));
            // Modes are read before playlist is replaced, so they come from preferences or the old
            // playlist rather than the loaded file.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio543441_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               replaceCurrentPlaylist(playlist);
               refreshPlaylistView();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               // The loaded playlist is saved back at once, carrying the modes just applied.
               savePlaylist();
               // The service also gets the new playlist directly when activelyPlaying, whatever
               // replaceCurrentPlaylist decided.
               if (activelyPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.resumePosition = 0;
               }
               updateSeekBar();
               // Restarts blinking when this playlist is paused, as the reload reset the controls
               // through updateSeekBar.
               if ((audioService != null) && isPlayingCurrentPlaylist()
                  && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
               {
                  if (blinkTimer != null)
                  {
                     blinkTimer.start();
                  }
               }
            }
         }
         else if ("com.valnedex.bts_songs.Audio543441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            expandPlaylist();
         }
         else if ("com.valnedex.bts_songs.Audio543441.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same as LOADED, without the save since the expand request asked the manager to save,
            // and it ends by hiding the refresh progress.
            boolean activelyPlaying = ((audioService != null)
               && ((audioService.getCurrentPlaylist() == null) || audioService.getCurrentPlaylist().isSamePlaylist(playlist)));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio543441_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               replaceCurrentPlaylist(playlist);
               refreshPlaylistView();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               if (activelyPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.resumePosition = 0;
               }
            }
            hideRefreshMenu();
         }
         else if ("com.valnedex.bts_songs.Audio543441.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.valnedex.bts_songs.Audio543441.PlaylistManager.broadcast.ERROR".equals(action))
         {
            final String statusName = intent.getStringExtra("com.valnedex.bts_songs.PlaylistManager.extra.STATUS");
            if (statusName != null)
            {
               // The STATUS extra must be a PlaylistStatus name for valueOf to succeed.
               final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status)
               {
               case ERROR_EXPANDING:
                  {
                     hideRefreshMenu();
                  }
                  break;

               default:
                  break;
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

   public class AudioServiceReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();
         // Every broadcast is ignored while the service plays another playlist, so this screen
         // only mirrors its own playlist.
         if (isPlayingCurrentPlaylist())
         {
            if ("com.valnedex.bts_songs.broadcast.STATE_CHANGED".equals(action))
            {
               final String stateStr = intent.getStringExtra("com.valnedex.bts_songs.extra.STATE");
               final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
               switch (state)
               {
               // Preparing shows the new title and the pause button at once and resets the time to
               // 0:00.
               case Preparing:
                  {
                     if (audioService != null)
                     {
                        setTrackTitleText(audioService.getNowPlayingText());
                     }
                     updatePlayPauseButtons(true);
                     resetBlink();

                     if (seekBar != null)
                     {
                        seekBar.setProgress(0);
                     }
                     setCurrentTimeText("0:00");
                  }
                  break;

               // Stopped resets the position and buttons and blanks the title unless no_track is
               // shown.
               case Stopped:
                  {
                     if (seekBar == null)
                     {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                     }
                     if (seekBar != null)
                     {
                        seekBar.setProgress(0);
                     }
                     setCurrentTimeText("0:00");
                     updatePlayPauseButtons(false);
                     resetBlink();
                     if ((statusText != null) && statusText.equals(getString(R.string.no_track)) == false)
                     {
                        setTrackTitleText("");
                     }
                  }
                  break;

               // Playing re-reads everything through updateSeekBar, which also restarts the
               // position updates.
               case Playing:
                  {
                     updateSeekBar();
                     updatePlayPauseButtons(true);
                     resetBlink();
                  }
                  break;

               // Paused shows play and makes the current time blink until resetBlink stops it.
               case Paused:
                  {
                     updatePlayPauseButtons(false);
                     if (blinkTimer != null)
                     {
                        blinkTimer.start();
                     }
                  }
                  break;

               default:
                  break;
               }
               // Rows are redrawn after any state change so the list reflects the new playback
               // state.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.valnedex.bts_songs.broadcast.POSITION_CHANGED".equals(action))
            {
               if (seekBar != null)
               {
                  // The position from the broadcast moves the bar and label directly; 0 is used
                  // when the extra is absent.
                  int pos = intent.getIntExtra("com.valnedex.bts_songs.extra.SEEK_POSITION", 0);

                  seekBar.setProgress(pos);
                  setCurrentTimeText(TimeFormat.format(pos));
               }
            }
            else if ("com.valnedex.bts_songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
               // An empty text shows no_track. A non-empty text while the service is stopped shows
               // blank when the title holds anything other than no_track, matching the Stopped
               // case.
               String playNowText = intent.getStringExtra("com.valnedex.bts_songs.extra.NOW_PLAYING_TEXT");
               if ((playNowText == null) || (playNowText.length() == 0))
               {
                  playNowText = getString(R.string.no_track);
               }
               else
               {
                  if ((audioService != null)
                     && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                     && (statusText != null) && statusText.equals(getString(R.string.no_track)) == false)
                  {
                     playNowText = "";
                  }
               }
               setTrackTitleText(playNowText);
            }
            else if ("com.valnedex.bts_songs.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.valnedex.bts_songs.broadcast.ERROR".equals(action))
            {
               // An error message replaces the track title until the next title update.
               final String error = intent.getStringExtra("com.valnedex.bts_songs.extra.ERROR_MESSAGE");
               if (error != null)
               {
                  setTrackTitleText(error);
               }
            }
         }
      }
   }

   // brings the cache state of every playlist item in line with the files on disk and the player state
   final class PlaylistCacheSyncTask extends AsyncTask
   {
      /**
       * Set by cacheConnection before execute; all state is read through it from the background
       * thread.
       */
      Audio543441 activity;

      @Override
      protected final Object doInBackground(Object[] parms)
      {
         boolean changed = false;
         if ((activity.playlist != null) && (activity.audioCacheService != null))
         {
            boolean wifiOK = NetworkUtils.isWifiConnected();
            boolean networkOK = NetworkUtils.isNetworkAvailable();
            if (activity.audioService != null)
            {
               boolean gotCurrentItem = activity.playlist.isSamePlaylist(activity.audioService.getCurrentPlaylist());
               // When the service plays another playlist, items are compared with
               // AudioItem.empty() instead of a real current item.
               AudioItem currentItem = gotCurrentItem ? activity.audioService.getCurrentItem() : AudioItem.empty();
               final int COUNT = activity.playlist.size();
               for (int i = 0; (i < COUNT) && (isCancelled() == false); i ++)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String uri = item.uri;

                     boolean isCurrent = item.isSameAs(currentItem);
                     if (activity.audioCacheService.containsItem(uri))
                     {
                        final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.downloaded)
                        {
                           // Example: a downloaded item while only mobile data is connected loses
                           // its downloaded flag, even if the file is still on disk.
                           if (!(wifiOK && activity.isCachedFileAvailable(cacheItem.fileName)))
                           {
                              activity.audioCacheService.setItemDownloaded(uri, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (wifiOK && activity.isCachedFileAvailable(cacheItem.fileName))
                           {
                              activity.audioCacheService.setItemDownloaded(uri, true);
                           }
                           else
                           {
                              activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;

                        if (networkOK && (state == CacheItem.CacheState.QUEUED))
                        {
                           if (item.isRemote() && (item.trackType.isLiveStream() == false))
                           {
                              activity.audioCacheService.requestDownload(item.uri);
                           }
                        }
                        else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                           && ((gotCurrentItem == false) || (isCurrent == false)))
                        {
                           activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // The current item gets STREAMING, PLAYING or PAUSED from the service whether
                     // or not the cache already held it; a stopped service leaves it as it is.
                     if (gotCurrentItem && isCurrent)
                     {
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                           }
                           else
                           {
                              activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                           }
                           changed = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else
            {
               final int COUNT = activity.playlist.size();
               for (int i = 0; (i < COUNT) && (isCancelled() == false); i ++)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String uri = item.uri;
                     if (activity.audioCacheService.containsItem(uri))
                     {
                        final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.downloaded)
                        {
                           if (wifiOK && activity.isCachedFileAvailable(cacheItem.fileName))
                           {
                              // continue skips the changed mark for items that are already
                              // consistent.
                              continue;
                           }
                           activity.audioCacheService.setItemDownloaded(uri, false);
                        }
                        else
                        {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           {
                              continue;
                           }
                           if (wifiOK && activity.isCachedFileAvailable(cacheItem.fileName))
                           {
                              activity.audioCacheService.setItemDownloaded(uri, true);
                           }
                           else
                           {
                              activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         return changed;
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object o)
      {
         // The list is redrawn only when some item changed and the task was not cancelled.
         final boolean changed = ((Boolean) o).booleanValue();
         if ((isCancelled() == false) && changed && (activity.recyclerView != null))
         {
            RecyclerView.Adapter curAdapter = activity.recyclerView.getAdapter();
            if (curAdapter != null)
            {
               curAdapter.notifyDataSetChanged();
            }
         }
      }

   }
}
