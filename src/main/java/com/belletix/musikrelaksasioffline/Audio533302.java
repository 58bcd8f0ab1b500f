/*
 * Runs one audio-list screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback by binding to AudioService and sending it action intents, while
 * AudioCacheService keeps per-track download records. onStart binds both services and registers
 * three local broadcast receivers, and onStop undoes all of that, so fields that depend on a
 * service are usable only between onServiceConnected and onStop. Playlist loading and expansion
 * run in Audio533302_PlaylistManager, whose broadcasts replace the playlist field and pass it to
 * the service. Shuffle and repeat modes are stored in shared preferences and copied into both the
 * local playlist and the service's playlist.
 */
package com.belletix.musikrelaksasioffline;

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
import android.content.res.AssetFileDescriptor;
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

public class Audio533302 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance of the screen; isParentReachable asks it, with the "material" tag,
	 * whether the parent screen can be reached from here.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Returns "audio_event", which is the activity type "Audio" lower-cased plus the "_event"
	 * suffix.
	 */
	private static String getAnalyticsEventCategory() {
		return "Audio".toLowerCase() + "_event";
	}

	// Context menu ids
	private final static int RINGTONE_MENU_ID = 1;
	/**
	 * Each id is passed to ContextMenu.add as the group id, and the track index is passed as the
	 * item id, so onContextItemSelected switches on the group and reads the track from the item
	 * id. The ringtone, notification and alarm ids also serve as runtime-permission request codes
	 * in applySoundWithPermission and onRequestPermissionsResult.
	 */
	private final static int NOTIFICATION_SOUND_MENU_ID = 2;
	private final static int ALARM_SOUND_MENU_ID = 3;
	private final static int SHARE_MENU_ID = 4;
	private final static int TRACK_INFO_MENU_ID = 6;
	private final static int DOWNLOAD_AND_PLAY_MENU_ID = 11;
	private final static int DOWNLOAD_MENU_ID = 12;
	private final static int UNQUEUE_TRACK_MENU_ID = 13;
	private final static int PLAY_TRACK_MENU_ID = 14;
	private final static int PLAY_STREAM_MENU_ID = 15;
	private final static int PAUSE_MENU_ID = 16;
	private final static int STOP_MENU_ID = 17;
	private final static int RESET_POSITION_MENU_ID = 18;
	private final static int DELETE_CACHED_FILE_MENU_ID = 19;

	// Request code for the system write settings screen
	private final static int WRITE_SETTINGS_REQUEST = 50;

	// Dialogs
	final static int TRACK_INFO_DIALOG = 2;
	/**
	 * Both are ids for the managed showDialog API. GET_TRACK_INFO_DIALOG is the indeterminate
	 * progress dialog, and onPrepareDialog starts the metadata fetch for it. TRACK_INFO_DIALOG
	 * shows the fetched fields held in the trackInfo* members.
	 */
	final static int GET_TRACK_INFO_DIALOG = 3;

	/**
	 * Holds the track whose info is being fetched. It is non-null from the context-menu choice
	 * until a listener or the cancel path clears it. It is saved under "GettingTrackInfo", so a
	 * recreated activity knows a fetch was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Holds the running metadata task, so that cancelling the progress dialog or destroying the
	 * activity can stop it. Result listeners set it back to null.
	 */
	MetadataTask infoTask;
	/**
	 * Holds the stream URL whose last info request could not connect or returned no data;
	 * isDifferentFromLastUrl then skips a new network request for it. It is volatile so a value
	 * written in a task callback is visible to whichever thread reads it next.
	 */
	volatile String lastFailedUrl;

	/**
	 * Set to true when the activity hands over a non-configuration instance, and reset to false on
	 * every onPause.
	 */
	private boolean retainedForConfig;

	/**
	 * Holds the toolbar swatch colour from onToolbarSwatchReady, which is applied as the
	 * background of the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * The value -1 means not chosen yet; onCreate then fills it from AppInfo.getDefaultColor. The
	 * share fallback passes it to AppInfo.getAppName.
	 */
	int themeIndex;

	/**
	 * Holds the last text given to setTrackTitle. It is saved under "StatusText", and the receiver
	 * and refreshPlayerUi compare it with the no_track string to decide whether to overwrite the
	 * title.
	 */
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	/**
	 * pendingPermissionRequest and pendingPermissionTrack are set and cleared together, and -1 in
	 * both means no sound request is waiting. They carry the menu id and track index across the
	 * permission prompt and the write-settings screen.
	 */
	private int pendingPermissionRequest;
	private int pendingPermissionTrack;
	/**
	 * This screen's playlist. It may be null until a load or expansion broadcast arrives, and it
	 * can be replaced by the service's copy when both are the same playlist.
	 */
	private Playlist playlist;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType;
	/**
	 * Non-null only after onServiceConnected has run, and reset to null in onDestroy. Every
	 * playback action checks it first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * showToast reuses this one Toast, so a new shuffle or repeat message replaces the text of the
	 * previous one.
	 */
	private Toast toast;
	/**
	 * seekBar, currentTimeView and totalTimeView are looked up lazily. seekBar is cleared in
	 * onStop and looked up again by refreshPlayerUi.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton pauseButton;
	private ImageButton playButton;

	/**
	 * The local broadcast manager is obtained in onCreate; onStart registers the receivers with it
	 * and onStop unregisters them.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * This is the refresh action item once the options menu exists, or null when the menu has not
	 * been built or the action was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress should be shown before the menu item exists; onCreateOptionsMenu
	 * then expands the action view. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh action stays in the options menu. It is true when the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * The track-info strings below are kept in fields, and saved in the instance state, so that
	 * onPrepareDialog can fill the dialog again after the activity is recreated.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the description area. It is captured in onSaveInstanceState and
	 * restored by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * serviceBound becomes true in onServiceConnected. serviceBinding marks a bind that has been
	 * requested but not yet connected, so onStart does not bind twice.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private boolean cacheServiceBound;
	private ServiceConnection serviceConnection;
	private ServiceConnection cacheServiceConnection;
	/**
	 * textColor and secondaryTint start as a mostly opaque white and are replaced by
	 * applyThemeColors from the toolbar theme or the swatch.
	 */
	private int textColor;
	private int secondaryTint;
	/**
	 * Tells whether the resource track list must be expanded through the playlist manager rather
	 * than built directly. It is restored from the saved state when the manager is busy.
	 */
	private boolean playlistExpandable;
	/**
	 * Each flag gates both adding a context-menu entry and acting on it in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareMenuEnabled;
	/**
	 * When true, the share item is forced onto the action bar; otherwise it is removed from the
	 * menu.
	 */
	private boolean shareActionShown;
	/**
	 * When true, the first track starts once the service is connected or the adapter is refreshed.
	 * onCreate resets it to false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Alternates on each blink tick; the next tick shows the current-time label when it is true
	 * and hides it when it is false.
	 */
	private boolean blinkVisible;
	/**
	 * Created on the thread that constructs the activity, so runnables posted to it run on that
	 * thread's looper. The metadata listeners use it to remove and show dialogs.
	 */
	private final Handler handler;
	/**
	 * Updates the seek bar and time label, then posts itself again after one second only while the
	 * service is playing, so the loop ends on its own once playback stops.
	 */
	private Runnable progressUpdater;
	/**
	 * Holds the display rotation recorded in onCreate.
	 */
	private int lastRotation;
	private BlinkTimer blinkTimer;
	/**
	 * Holds the track index from the "AutoPlayTrack" intent extra, or -1. It is used once, either
	 * on connect or in refreshAdapter, and then reset to -1.
	 */
	private int autoPlayTrackIndex;
	private CacheSyncHandle cacheHandle;
	/**
	 * Only one sync runs at a time; startCacheTask cancels the previous task, and onStop cancels
	 * the current one.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Sets defaults before onCreate and builds the callbacks that share the activity's state: the
	 * two service connections, the blink timer and the progress updater. Every -1 here means
	 * unset.
	 */
	public Audio533302()
	 {
		themeIndex = -1;
		this.pendingPermissionRequest = -1;
		this.pendingPermissionTrack = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		textColor = 0xDfffffff;
		secondaryTint = 0xDfffffff;
		ringtoneMenuEnabled = true;
		notificationMenuEnabled = true;
		alarmMenuEnabled = true;
		shareMenuEnabled = true;
		shareActionShown = true;
		handler = new Handler();
		lastRotation = -1;
		autoPlayTrackIndex = -1;
		serviceConnection = new ServiceConnection() {
			// On connect, reconciles this screen's playlist with the one the service holds, then
			// handles any autoplay request. Because this runs after binding, it is where an
			// autoplay requested in onCreate actually starts.
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder service) {
				audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
				serviceBound = true;
				refreshPlayerUi();
				// A connection made while our playlist is paused restarts the blinking time
				// display, so the paused state stays visible.
				if (audioService != null && isPlaylistPlaying() && 
						audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
				if (playlist != null && audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					// If the service already holds a non-empty copy of the same playlist, that
					// copy is adopted, keeping its current track and state. If the service holds
					// nothing, ours is handed over. A different non-empty service playlist is left
					// untouched.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					}
					// An explicit track index from the launching intent takes priority over
					// pendingAutoPlay, and both flags are consumed so the track does not start a
					// second time.
					if (autoPlayTrackIndex >= 0) {
						playTrackAt(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						pendingAutoPlay = false;
					}
					else {
						if (pendingAutoPlay) {
							playTrackAt(0);
							pendingAutoPlay = false;
						}
					}
				}
				updateShuffleIcon(getSavedShuffleMode());
				updateRepeatIcon(getSavedRepeatMode());
			}
			
			// Only the flag is cleared here; audioService keeps its last value until onDestroy.
			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				serviceBound = false;
			}
		};
		this.cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder service) {
				audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
				cacheServiceBound = true;
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.startMergeLoader("Audio533302_cache.dat");
				startCacheTask();
			}
			
			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				// cacheHandle is dropped with the connection, so nothing keeps using it after the
				// service goes away.
				cacheServiceBound = false;
				cacheHandle = null;
			}
		};
		// Each tick shows or hides the current-time label in turn. stopTimeBlink always
		// leaves the label visible.
		blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				// After onStop clears seekBar, a pending tick returns here and the loop ends.
				if (audioService == null || seekBar == null) {
					return;
				}
				final int currentPosition = audioService.getCurrentPosition();
				// The service returns -1 when it has no position; the label then reads 0:00.
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormat.format(currentPosition));
				}
				else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		};
	}
	
	/**
	 * Builds the share text for one item: "title (artist, album, year)", plus the URI when the
	 * item's URL is shareable, wrapped in the listening_to string. For example, title "Rain", no
	 * artist, album "Calm" and year "2010" gives "Rain (Calm, 2010)". With no title, the raw URI
	 * is used on its own and no details are added.
	 */
	private String formatNowPlaying(final AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			nowPlaying = audioItem.title;
			if (nowPlaying == null || nowPlaying.length() <= 0) {
				nowPlaying = "";
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
			else {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean validArtist = artist != null && artist.length() > 0;
				final boolean validAlbum = album != null && album.length() > 0;
				final boolean validYear = year != null && year.length() > 0;
				// The parenthesis is added only when at least one of artist, album or year is
				// present, and the fields that are present are joined with ", ".
				if (validArtist || validAlbum || validYear) {
					nowPlaying += " (";
					if (validArtist) {
						nowPlaying += artist;
						if (validAlbum) {
							nowPlaying = nowPlaying + ", " + album;
						}
						if (validYear) {
							nowPlaying = nowPlaying + ", " + year;
						}
					}
					else if (!validAlbum) {
						if (validYear) {
							nowPlaying += year;
						}
					}
					else {
						nowPlaying += album;
						if (validYear) {
							nowPlaying = nowPlaying + ", " + year;
						}
					}
					nowPlaying += ')';
				}
				// The URI goes after any text, separated by a space, so that a link can follow the
				// description.
				if (audioItem.isShareableUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += ' ';
					}
					nowPlaying += audioItem.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, new Object[] { nowPlaying });
	}
	
	/**
	 * A row tap plays that track. A negative index from the adapter is ignored.
	 */
	@Override
	public final void onItemClick(final int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrackAt(trackIndex);
		getAnalyticsEventCategory();
		this.getActivityTitleForAnalytics();
	}
	
	/**
	 * Builds the long-press menu for one row. Every entry carries the row index as its item id,
	 * which onContextItemSelected reads back. An out-of-range index adds nothing, and the ringtone
	 * entry appears only on devices that report phone service.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int trackIndex) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		final AudioItem audioItem = playlist.getItem(trackIndex);
		// Track info is offered only when the row has an item; otherwise the menu gets a generic
		// header.
		if (audioItem != null) {
			contextMenu.setHeaderTitle(audioItem.title);
			contextMenu.add(TRACK_INFO_MENU_ID, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
		else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
			contextMenu.add(RINGTONE_MENU_ID, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (this.notificationMenuEnabled) {
			contextMenu.add(NOTIFICATION_SOUND_MENU_ID, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (this.alarmMenuEnabled) {
			contextMenu.add(ALARM_SOUND_MENU_ID, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (this.shareMenuEnabled) {
			contextMenu.add(SHARE_MENU_ID, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio533302_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return Audio533302.parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Returns from the system write-settings screen. If permission is now granted, the stored
	 * request resumes, and it may still ask for storage permission. Otherwise the pending pair is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
					this.applySoundWithPermission(this.pendingPermissionRequest, this.pendingPermissionTrack);
				}
			}
			else {
				this.pendingPermissionRequest = -1;
				this.pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second permission stage for setting a sound, after write-settings access. The pair is stored
	 * first so that a later asynchronous result can find the track. If storage permission is
	 * missing, a rationale dialog or the system prompt follows, and the result comes back through
	 * onRequestPermissionsResult. If it is already granted, the sound is set at once.
	 */
	private void applySoundWithPermission(final int requestCode, final int trackIndex) {
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionTrack = trackIndex;
		// The menu id doubles as the permission request code, so
		// onRequestPermissionsResult can tell which sound type to set.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						switch (which) {
							// Any other button, and cancel,
							// drop the pending request so that a later result is not applied to a
							// stale track.
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio533302.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio533302.this.pendingPermissionRequest);
								break;
							}
							default: {
								Audio533302.this.pendingPermissionRequest = -1;
								Audio533302.this.pendingPermissionTrack = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio533302.this.pendingPermissionRequest = -1;
						Audio533302.this.pendingPermissionTrack = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			}
		}
		else {
			// Only the three sound ids map to a RingtoneManager type; any other code sets nothing
			// but still clears the pending pair.
			switch (requestCode) {
				case RINGTONE_MENU_ID:
					this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND_MENU_ID:
					this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND_MENU_ID:
					this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingPermissionRequest = -1;
			this.pendingPermissionTrack = -1;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Handles the control bar buttons. Play, pause and stop send intents to the bound service.
	 * Prev and next go to the service only when it holds this playlist; otherwise they just move
	 * the local selection and redraw the list. Shuffle and repeat cycle the saved mode.
	 */
	@Override
	public void onClick(final View v) {
		if (v == null) {
			return;
		}
		final int vid = v.getId();
		Intent intent = null;
		if (vid == R.id.play) {
			if (audioService == null) {
				return;
			}
			// The service is given this playlist, and told to start from the beginning, before the
			// play intent names the current index.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.belletix.musikrelaksasioffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYER_TYPE", 0);
			this.startService(intent);
			getAnalyticsEventCategory();
			this.getActivityTitleForAnalytics();
		}
		else if (vid == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
		} else if (vid == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
		} else if (vid == R.id.prev) {
			// isPlaylistPlaying is true only when a service exists, so audioService is non-null
			// inside this branch.
			if (this.isPlaylistPlaying()) {
				intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (vid == R.id.next) {
			if (this.isPlaylistPlaying()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (vid == R.id.indicator_shuffle) {
			// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
			if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			}
			else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (vid == R.id.indicator_repeat) {
			final Playlist.RepeatMode savedRepeatMode = this.getSavedRepeatMode();
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a
			// toast for each new mode.
			switch (savedRepeatMode) {
				case OFF: {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}
	
	/**
	 * Dispatches on the group id, the menu id, using the item id as the track index. An item id of
	 * -1 and any unknown group go to super. Handled cases either return true directly or break to
	 * the final return true.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int trackIndex = menuItem.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
			case RINGTONE_MENU_ID: {
				if (!this.ringtoneMenuEnabled) {
					break;
				}
				// Without write-settings access, the user is sent to the settings screen first,
				// and onActivityResult resumes the request.
				if (this.canWriteSettings()) {
					this.applySoundWithPermission(RINGTONE_MENU_ID, trackIndex);
					break;
				}
				this.requestWriteSettingsAndSound(RINGTONE_MENU_ID, trackIndex);
				break;
			}
			case NOTIFICATION_SOUND_MENU_ID: {
				if (!this.notificationMenuEnabled) {
					break;
				}
				if (this.canWriteSettings()) {
					this.applySoundWithPermission(NOTIFICATION_SOUND_MENU_ID, trackIndex);
					break;
				}
				this.requestWriteSettingsAndSound(NOTIFICATION_SOUND_MENU_ID, trackIndex);
				break;
			}
			case ALARM_SOUND_MENU_ID: {
				if (!this.alarmMenuEnabled) {
					break;
				}
				if (this.canWriteSettings()) {
					this.applySoundWithPermission(ALARM_SOUND_MENU_ID, trackIndex);
					break;
				}
				this.requestWriteSettingsAndSound(ALARM_SOUND_MENU_ID, trackIndex);
				break;
			}
			case SHARE_MENU_ID: {
				if (!this.shareMenuEnabled) {
					break;
				}
				Intent intent;
				// Shares the selected row's formatted text as plain text through a chooser-less
				// ACTION_SEND. The app-name fallback applies only when the formatted text is
				// empty.
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String nowPlaying = this.formatNowPlaying(audioItem);
						if (nowPlaying.length() == 0) {
							nowPlaying = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.themeIndex) });
						}
						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", nowPlaying);
					}
					else {
						intent = null;
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					intent = null;
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					this.startActivity(intent);
					break;
				}
				break;
			}
			// Stores the item and shows the progress dialog; the fetch itself starts in
			// onPrepareDialog for GET_TRACK_INFO_DIALOG.
			case TRACK_INFO_MENU_ID: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						this.pendingTrackItem = audioItem;
						this.showDialog(GET_TRACK_INFO_DIALOG);
						break;
					}
					break;
				}
				break;
			}
			// Queues a download that starts playback on completion. A PLAY intent carrying the
			// track index, playlist id, manager prefix, title and a nested pending intent that
			// reloads the playlist is wrapped as a PendingIntent for the cache service to fire.
			// Live streams and items that cannot be downloaded are skipped.
			case DOWNLOAD_AND_PLAY_MENU_ID: {
				if (playlist == null) {
					break;
				}
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
					break;
				}
				// Each PendingIntent gets a fresh request code from IdGenerator. Intents that
				// differ only in extras would otherwise match an earlier PendingIntent of the same
				// kind.
				final int token = IdGenerator.next();
				final Playlist pl = this.playlist;
				final String title = audioItem.title;
				final Intent autoPlayIntent = new Intent("com.belletix.musikrelaksasioffline.audio.action.PLAY", null, this, AudioService.class);
				autoPlayIntent.putExtra("com.belletix.musikrelaksasioffline.extra.TRACK_INDEX", trackIndex);
				autoPlayIntent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYER_TYPE", 0);
				if (pl != null) {
					autoPlayIntent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYLIST_ID", pl.id);
				}
				autoPlayIntent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYLIST_MANAGER_PREFIX", Audio533302_PlaylistManager.getKeyPrefix());
				if (title != null && !title.isEmpty()) {
					autoPlayIntent.putExtra("com.belletix.musikrelaksasioffline.extra.TITLE", title);
				}
				final Intent loadIntent = Audio533302_PlaylistManager.createLoadIntent(this, "Audio533302_playlist.json");
				autoPlayIntent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
				final PendingIntent autoPlayPending = PendingIntent.getService(this, token, autoPlayIntent, 0);
				if (autoPlayPending != null) {
					// With a bound cache service the request goes straight to it; otherwise a
					// DOWNLOAD intent starts the service with the same URI, autoplay flag and
					// pending intent.
					if (this.audioCacheService != null) {
						this.audioCacheService.download(audioItem.uri, false, true, autoPlayPending);
					}
					else {
						final Intent cacheIntent = new Intent("com.belletix.musikrelaksasioffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY_INTENT", autoPlayPending);
						this.startService(cacheIntent);
					}
					getAnalyticsEventCategory();
					this.getActivityTitleForAnalytics();
					return true;
				}
				else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			case DOWNLOAD_MENU_ID: {
				if (playlist == null) {
					break;
				}
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
					break;
				}
				// Plain download without autoplay, either through the bound service or through a
				// DOWNLOAD intent with AUTOPLAY set to false.
				if (this.audioCacheService != null) {
					this.audioCacheService.enqueueDownload(audioItem.uri);
					return true;
				}
				final Intent cacheIntent = new Intent("com.belletix.musikrelaksasioffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI", audioItem.uri);
				cacheIntent.putExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY", false);
				this.startService(cacheIntent);
				return true;
			}
			case UNQUEUE_TRACK_MENU_ID: {
				// Cancelling a queued download needs the bound cache service; there is no intent
				// fallback here.
				if (playlist == null || audioCacheService == null) {
					break;
				}
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
					return true;
				}
				break;
			}
			case PLAY_TRACK_MENU_ID:
			case PLAY_STREAM_MENU_ID: {
				this.playTrackAt(trackIndex);
				getAnalyticsEventCategory();
				this.getActivityTitleForAnalytics();
				return true;
			}
			case DELETE_CACHED_FILE_MENU_ID: {
				if (playlist == null) {
					break;
				}
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// Cache deletion uses the bound service when present, or a DELETE intent that
					// starts the service.
					if (audioCacheService != null) {
						audioCacheService.deleteCache(audioItem.uri);
						return true;
					}
					final Intent cacheIntent = new Intent("com.belletix.musikrelaksasioffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI", audioItem.uri);
					this.startService(cacheIntent);
					return true;
				}
				break;
			}
			case PAUSE_MENU_ID: {
				// Pause and stop act only on the row that is the current track of this playlist
				// while the service holds it; any other row breaks out and still returns true.
				if (audioService != null && playlist != null && this.isPlaylistPlaying() && playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(intent);
					return true;
				}
				break;
			}
			case STOP_MENU_ID: {
				if (audioService != null && playlist != null && this.isPlaylistPlaying() && playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
					return true;
				}
				break;
			}
			case RESET_POSITION_MENU_ID: {
				// Resets the saved position of a track. For the current track in the service,
				// playback seeks to 0 and the cache progress is cleared. For another row, only the
				// cache progress is cleared, which needs the cache service. The list is redrawn
				// when something changed.
				if (audioService != null && playlist != null) {
					boolean playItem = false;
					if (this.isPlaylistPlaying() && playlist.isCurrentIndex(trackIndex)) {
						playItem = true;
					}
					if (playItem) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						playItem = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						playItem = true;
					}
					if (playItem) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
						break;
					}
					break;
				}
				break;
			}
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}
		return true;
	}
	
	/**
	 * Builds the screen. It inflates the music controls stub, wires the buttons to onClick,
	 * restores the dialog and menu state from the bundle, and then gets a playlist. If the manager
	 * is idle, it either requests a load or expansion, or builds the playlist directly from
	 * resources. If the manager is busy, a later broadcast delivers the playlist.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio533302_activity_title);
		final ViewStub musicControls = this.findViewById(R.id.music_controls);
		// A failed inflate hides the stub, so the layout has no empty controls area; each button
		// lookup below is null-checked for that case.
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// The inflated controls keep the ids from their own layout.
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		final ImageButton repeatIndicator = this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		this.recyclerView = this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.themeIndex == -1) {
			this.themeIndex = AppInfo.getDefaultColor(this);
		}
		boolean gettingInfo;
		// gettingInfo is true when either the result dialog was showing or a fetch was in
		// progress. It decides the playlist cache age below.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingInfo = this.showingTrackInfo;
			this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				gettingInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingInfo = false;
		}
		final Intent intent = this.getIntent();
		if (intent != null) {
			// -1 means no autoplay was requested. The track starts when the service connects or
			// when the adapter is refreshed.
			this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.pendingAutoPlay = false;
		// Loading is requested only when the manager is neither loading nor expanding, so a
		// recreated activity does not start a second job.
		if (!Audio533302_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio533302_track_types, R.array.Audio533302_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// A saved playlist younger than a day is reused. When
				// a track-info dialog is showing or being fetched, the age is 0, which by the same
				// rule reuses none.
				this.requestPlaylistLoad((!this.showingTrackInfo && !gettingInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// A playlist that needs no expansion is built at once from the four resource
				// arrays, using the saved shuffle and repeat modes, and shown straight away.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio533302/playlist_974206_495624_533302";
				final Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio533302_track_files, R.array.Audio533302_track_titles, R.array.Audio533302_track_descriptions, R.array.Audio533302_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = this.getSavedShuffleMode();
				trackBuilder.repeatMode = this.getSavedRepeatMode();
				trackBuilder.playlistId = this.getClass().getName();
				this.playlist = trackBuilder.build();
				this.refreshAdapter();
			}
		}
		else {
			// While the manager is busy, a fresh start works out expandability itself, and a
			// recreation keeps the values restored above. During expansion, the refresh progress
			// is shown, or deferred until the menu exists.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio533302_track_types, R.array.Audio533302_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio533302_PlaylistManager.isExpanding(this)) {
				this.updateRefreshMenuItem();
			}
		}
		// The volume keys control music volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, this.findViewById(R.id.contentAdLayout));
		// The current display rotation is stored in lastRotation.
		final Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
		// -1 tells applyThemeColors to take the text colour from the toolbar theme, because no
		// swatch is known yet.
		this.applyThemeColors(-1);
	}
	
	/**
	 * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so that
	 * onPrepareDialog can fill it each time it is shown; OK and cancel clear showingTrackInfo. The
	 * progress dialog's cancel stops the fetch and removes the dialog, so the next showDialog
	 * creates it again and starts a new fetch.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case TRACK_INFO_DIALOG: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						Audio533302.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio533302.this.showingTrackInfo = false;
					}
				}).create();
			}
			case GET_TRACK_INFO_DIALOG: {
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(this.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener((DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						// Cancel acts only while a task is running, and removeDialog discards the
						// dialog instead of keeping it for reuse.
						if (Audio533302.this.infoTask != null) {
							Audio533302.this.infoTask.cancel(true);
							Audio533302.this.infoTask = null;
							Audio533302.this.pendingTrackItem = null;
							Audio533302.this.removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});
				return (Dialog)dialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}
	
	/**
	 * The share item is pinned to the action bar or removed. The refresh item is kept only when
	 * the playlist is expandable; if progress was requested before the menu existed, it is
	 * expanded now.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareActionShown) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.updateRefreshMenuItem();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, this.findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Stops the info fetch and the blink timer and drops the service reference. Unbinding itself
	 * happens in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingTrackItem = null;
		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
		}
		this.audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Handles the options menu. Share prefers the service's now-playing text, unless it is the
	 * no_track placeholder, and appends a shareable URL. Without a prepared service, it uses the
	 * local current item. The app name is the last resort.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean actionHandled = true;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.share: {
				String nowPlaying = "";
				if (this.audioService != null && this.audioService.isPrepared()) {
					final String nowPlayingText = this.audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
						nowPlaying = this.getString(R.string.listening_to, new Object[] { nowPlayingText });
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareableUrl()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += ' ';
						}
						nowPlaying += currentItem.uri;
					}
				}
				else {
					if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
						nowPlaying = this.formatNowPlaying(this.playlist.getCurrentItem());
					}
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.themeIndex) });
				}
				final Intent shareMediaIntent = new Intent("android.intent.action.SEND");
				shareMediaIntent.setType("text/plain");
				shareMediaIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
				this.startActivity(shareMediaIntent);
				break;
			}
			// The shuffle choices always leave actionHandled false, and the repeat choices do so
			// only when there is no playlist; such items are also passed to super.
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				actionHandled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				actionHandled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					break;
				}
				actionHandled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					break;
				}
				actionHandled = false;
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					break;
				}
				actionHandled = false;
				break;
			}
			// Saves the scroll position and player state before expansion replaces the playlist,
			// then asks the manager to rebuild it.
			case R.id.refresh: {
				this.savePlaybackState();
				this.expandPlaylist();
				getAnalyticsEventCategory();
				this.getActivityTitleForAnalytics();
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
					break;
				}
				break;
			}
			default: {
				actionHandled = false;
				break;
			}
		}
		if (!actionHandled) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}
	
	/**
	 * Saves the list position and player state on every pause, so refreshAdapter can restore them
	 * later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.retainedForConfig = false;
	}
	
	/**
	 * Fills the info dialog, or starts the fetch behind the progress dialog. For the info dialog,
	 * each of the artist, album, year, stream and description sections is shown with its heading
	 * and divider only when its text is non-empty. The description scroll is restored in a posted
	 * runnable, after layout.
	 */
	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == TRACK_INFO_DIALOG) {
			if (!this.showingTrackInfo) {
				return;
			}
			if (this.trackInfoView == null) {
				return;
			}
			TextView sectionText = this.trackInfoView.findViewById(R.id.title_text);
			if (sectionText != null) {
				// An empty title shows the track_has_no_title string instead of a blank line.
				sectionText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
			}
			boolean visible = false;
			final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			sectionText = this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				visible = true;
			}
			if (visible) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (sectionText != null) {
					sectionText.setText(this.trackInfoArtist);
					sectionText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (sectionText != null) {
					sectionText.setVisibility(View.GONE);
				}
			}
			visible = false;
			final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			sectionText = this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				visible = true;
			}
			if (visible) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (sectionText != null) {
					sectionText.setText(this.trackInfoAlbum);
					sectionText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (sectionText != null) {
					sectionText.setVisibility(View.GONE);
				}
			}
			visible = false;
			final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			sectionText = this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				visible = true;
			}
			if (visible) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (sectionText != null) {
					sectionText.setText(this.trackInfoYear);
					sectionText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (sectionText != null) {
					sectionText.setVisibility(View.GONE);
				}
			}
			visible = false;
			final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			sectionText = this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				visible = true;
			}
			if (visible) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (sectionText != null) {
					sectionText.setText(this.trackInfoShoutcast);
					sectionText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (sectionText != null) {
					sectionText.setVisibility(View.GONE);
				}
			}
			visible = false;
			final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			sectionText = this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
				visible = true;
			}
			if (visible) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (sectionText != null) {
					sectionText.setText(this.trackInfoDescription);
					sectionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// scrollTo is posted so it runs after the dialog has laid out its content;
						// before layout there is nothing to scroll.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, Audio533302.this.trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (sectionText != null) {
					sectionText.setVisibility(View.GONE);
				}
			}
		}
		else if (dialogId == GET_TRACK_INFO_DIALOG) {
			// Picks a source for the info. A live stream gets an HTTP metadata request, unless its
			// URL failed last time, in which case empty info is shown. An asset is read through a
			// file descriptor. Anything else goes to CacheMetadataLoader. With no pending item,
			// the progress dialog is removed.
			final AudioItem item = this.pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (this.isDifferentFromLastUrl(item.uri)) {
						this.pendingTrackItem = item;
						final HttpMetadataLoader shoutcastTask = new HttpMetadataLoader(new MetadataTask.Listener() {
							@Override
							public void onTrackLoaded(final StreamInfo info) {
								Audio533302.this.showTrackInfoDialog(item, info);
							}

							// A stream that cannot be reached or gives no data is not asked again.
							@Override
							public void onError(final String url, final int code) {
								// Only these two errors mark the URL as failed; other codes leave
								// lastFailedUrl unchanged, so the next request goes out again.
								if (code == ERROR_CANNOT_CONNECT || code == ERROR_NO_DATA) {
									Audio533302.this.lastFailedUrl = url;
								}
							}
						});
						this.infoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
						return;
					}
					this.showTrackInfoDialog(item, StreamInfo.empty());
					return;
				}
				this.pendingTrackItem = item;
				final MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
					@Override
					public void onMetadata(final String title, final String album, final String artist, final String year) {
						// The task fields are cleared at once, and the dialog switch is posted to
						// the handler's thread.
						Audio533302.this.infoTask = null;
						Audio533302.this.pendingTrackItem = null;
						handler.post(new Runnable() {
							@Override
							public final void run() {
								Audio533302.this.removeDialog(GET_TRACK_INFO_DIALOG);
								// A blank extracted title falls back to the item's own title. The
								// stream section is set empty because this path has no stream
								// data.
								trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
								trackInfoArtist = artist;
								trackInfoAlbum = album;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								Audio533302.this.showDialog(TRACK_INFO_DIALOG);
							}
						});
					}
				};
				if (item.isAsset()) {
					final AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
					this.infoTask = assetTask;
					try {
						final String uri = item.uri;
						final String folder = (this.playlist != null) ? this.playlist.folder : null;
						// For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null
						// or empty folder leaves just "a.mp3".
						final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						this.infoTask = null;
						this.pendingTrackItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio533302.this.removeDialog(GET_TRACK_INFO_DIALOG);
									Audio533302.this.fillTrackInfo(item, StreamInfo.empty());
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									Audio533302.this.showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
						return;
					}
				}
				final CacheMetadataLoader urlTask = new CacheMetadataLoader(metadataListener);
				this.infoTask = urlTask;
				urlTask.execute(new String[] { item.uri });
				return;
			}
			// With nothing to fetch, the progress dialog is removed in a posted runnable instead
			// of inside this prepare callback.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio533302.this.removeDialog(GET_TRACK_INFO_DIALOG);
					}
				});
			}
		}
	}
	
	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes, so the menu
	 * reflects preferences even before a playlist exists.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			final SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem modeMenuItem;
				if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					modeMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
				}
				else {
					modeMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			final SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				// OFF, and any mode the switch does not list, keep the repeat_mode_off default.
				int modeMenuId = R.id.repeat_mode_off;
				switch (this.getSavedRepeatMode()) {
					case ONE_TRACK: {
						modeMenuId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						modeMenuId = R.id.repeat_mode_all;
						break;
					}
				}
				final MenuItem modeMenuItem = subMenu.findItem(modeMenuId);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The request code is the menu id stored by applySoundWithPermission, and the track comes from
	 * pendingPermissionTrack. A denial or an empty result does nothing. The pending pair is
	 * cleared after every result, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_MENU_ID: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				break;
			}
			case NOTIFICATION_SOUND_MENU_ID: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				break;
			}
			case ALARM_SOUND_MENU_ID: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
					break;
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.pendingPermissionRequest = -1;
		this.pendingPermissionTrack = -1;
	}
	
	/**
	 * Coming back to the screen refreshes an expandable playlist. An expanded one is expanded
	 * again, and a saved one is reloaded if its file is under a day old; other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.reset();
			final PlaylistStatus status = Audio533302_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else {
				if (status == PlaylistStatus.SAVED) {
					this.requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
				}
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Marks that the activity is being recreated for a configuration change; the next onPause
	 * resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the fetch-in-progress item, the failed stream URL, the dialog contents and the menu
	 * flags that onCreate reads back. The scroll offset is captured only while the info dialog is
	 * showing and its view exists.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}
	
	/**
	 * Binds AudioService unless a bind is already connected or in flight, binds the cache service
	 * when it is not bound, and registers the three local receivers. The null checks keep each
	 * receiver registered only once. onStop reverses every step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			final Intent intent = new Intent("com.belletix.musikrelaksasioffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
			bindService(new Intent("com.belletix.musikrelaksasioffline.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.belletix.musikrelaksasioffline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.belletix.musikrelaksasioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.belletix.musikrelaksasioffline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.belletix.musikrelaksasioffline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.belletix.musikrelaksasioffline.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.belletix.musikrelaksasioffline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.belletix.musikrelaksasioffline.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.belletix.musikrelaksasioffline.Audio533302.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.belletix.musikrelaksasioffline.Audio533302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.belletix.musikrelaksasioffline.Audio533302.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.belletix.musikrelaksasioffline.Audio533302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.belletix.musikrelaksasioffline.Audio533302.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}
		// Redraws the controls now; the service may not be connected yet, in which case the idle
		// state is shown until onServiceConnected calls this again.
		this.refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache sync, unbinds both services, unregisters the receivers, and drops cached
	 * view references so that they are looked up again after the next onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio533302_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still in flight is unbound too, so the next onStart binds again.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshMenuItem();
	}
	
	/**
	 * -1 means no swatch colour, so only the text colours are reapplied and the bar background is
	 * left as it is.
	 */
	@Override
	protected void onToolbarSwatchReady(final int toolbarSwatchColor, final int toolbarTextColor) {
		if (toolbarSwatchColor != -1) {
			this.toolbarColor = toolbarSwatchColor;
			final LinearLayout musicControls = this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(toolbarTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
	
	/**
	 * A new task is built every time because an AsyncTask instance can execute only once.
	 * Cancelling the old one first stops two syncs from writing the same cache records.
	 */
	private void startCacheTask() {
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	
	/**
	 * Reconciles the cache service's record for each playlist item with the files on disk and the
	 * player's current state, off the main thread. doInBackground returns true when any record
	 * changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio533302 activity;
		
		/**
		 * Does nothing and returns false unless both the playlist and the cache service are
		 * present. The loops check isCancelled on each item, so a cancelled sync stops partway.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean updated = false;
			if (activity.playlist == null || activity.audioCacheService == null) {
				return updated;
			}
			final boolean cachingEnabled = CacheSettings.isCacheEnabled();
			final boolean queueingEnabled = CacheSettings.isAutoDownloadEnabled();
			if (activity.audioService != null) {
				// The service's current item is used only when the service holds this playlist;
				// otherwise AudioItem.empty() is passed to matches instead.
				final boolean playlistInService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				final AudioItem currentItem = playlistInService ? activity.audioService.getCurrentItem() : AudioItem.empty();
				final int size = activity.playlist.size();
				for (int i = 0; i < size && !this.isCancelled(); i++) {
					final AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						final String uri = item.uri;
						final boolean isCurrent = item.matches(currentItem);
						if (activity.audioCacheService.isAvailable(uri)) {
							final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								// A record marked cached loses the mark when caching is off, or
								// when its file name is empty or the file is missing on disk.
								final boolean fileExists = cachingEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (!fileExists) {
									activity.audioCacheService.setDownloadedFlag(uri, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cachingEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
									activity.audioCacheService.setDownloadedFlag(uri, true);
								}
								else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
							final CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, QUEUED items are handed to the download queue
							// again, except live streams and items that cannot be downloaded.
							if (queueingEnabled && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.enqueueDownload(item.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// PLAYING or STREAMING left on a row that is not the service's
								// current track is turned into STOPPED.
								if (!playlistInService || !isCurrent) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
						}
						// The current track's record follows the player: STREAMING or PLAYING
						// while playing, PAUSED while paused. A stopped player leaves the record
						// unchanged.
						if (playlistInService && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									updated = true;
								}
								else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									updated = true;
								}
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				}
			}
			else {
				// Without the player service, only the file reconciliation runs. The continue
				// statements skip records that already match disk, so they do not count as
				// changes.
				final int size = activity.playlist.size();
				for (int i = 0; i < size && !this.isCancelled(); i++) {
					final AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						final String uri = item.uri;
						if (activity.audioCacheService.isAvailable(uri)) {
							final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								final boolean fileExists = cachingEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (!fileExists) {
									activity.audioCacheService.setDownloadedFlag(uri, false);
								}
								else {
									continue;
								}
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cachingEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
									activity.audioCacheService.setDownloadedFlag(uri, true);
								}
								else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							updated = true;
						}
					}
				}
			}
			return updated;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(final Boolean updated) {
			// A cancelled task or a destroyed list view skips the redraw.
			if (!this.isCancelled() && updated && this.activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	
	/**
	 * Handles local broadcasts from the player service. Every broadcast is ignored unless the
	 * service holds this screen's playlist, so another screen's playback does not change these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!Audio533302.this.isPlaylistPlaying()) {
				return;
			}
			if ("com.belletix.musikrelaksasioffline.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.STATE");
				intent.getIntExtra("com.belletix.musikrelaksasioffline.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlayerState constant; valueOf throws otherwise.
				// After any state, the list is redrawn so the rows show the new state.
				switch (AudioService.PlayerState.valueOf(state)) {
					// Preparing shows the now-playing text with the pause button and resets the
					// time to 0:00 without blinking.
					case Preparing: {
						if (Audio533302.this.audioService != null) {
							Audio533302.this.setTrackTitle(Audio533302.this.audioService.getNowPlayingText());
						}
						Audio533302.this.updatePlayPauseButtons(true);
						Audio533302.this.stopTimeBlink();
						if (Audio533302.this.seekBar != null) {
							Audio533302.this.seekBar.setProgress(0);
						}
						Audio533302.this.setCurrentTime("0:00");
						break;
					}
					case Stopped: {
						if (Audio533302.this.seekBar == null) {
							Audio533302.this.seekBar = Audio533302.this.findViewById(R.id.seekbar);
						}
						if (Audio533302.this.seekBar != null) {
							Audio533302.this.seekBar.setProgress(0);
						}
						Audio533302.this.setCurrentTime("0:00");
						Audio533302.this.updatePlayPauseButtons(false);
						Audio533302.this.stopTimeBlink();
						// On stop, a title other than the no_track placeholder is blanked, so a
						// stale track name does not stay on screen.
						if (Audio533302.this.statusText != null && !Audio533302.this.statusText.equals(Audio533302.this.getString(R.string.no_track))) {
							Audio533302.this.setTrackTitle("");
							break;
						}
						break;
					}
					case Playing: {
						Audio533302.this.refreshPlayerUi();
						Audio533302.this.updatePlayPauseButtons(true);
						Audio533302.this.stopTimeBlink();
						break;
					}
					// Pause shows the play button and starts the blinking time label; Playing and
					// Preparing stop the blinking again.
					case Paused: {
						Audio533302.this.updatePlayPauseButtons(false);
						if (Audio533302.this.blinkTimer != null) {
							Audio533302.this.blinkTimer.start();
						}
						break;
					}
				}
				final RecyclerView.Adapter adapter = Audio533302.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.belletix.musikrelaksasioffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio533302.this.seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.belletix.musikrelaksasioffline.extra.SEEK_POSITION", 0);
					Audio533302.this.seekBar.setProgress(seekPosition);
					Audio533302.this.setCurrentTime(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.belletix.musikrelaksasioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.NOW_PLAYING_TEXT");
				if (title != null && title.length() != 0) {
					// A text update that arrives while the player is stopped and a track title is
					// shown blanks the title. An empty text shows no_track.
					if (Audio533302.this.audioService != null && Audio533302.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio533302.this.statusText != null && !Audio533302.this.statusText.equals(Audio533302.this.getString(R.string.no_track))) {
						title = "";
					}
				}
				else {
					title = Audio533302.this.getString(R.string.no_track);
				}
				Audio533302.this.setTrackTitle(title);
			}
			else if (!"com.belletix.musikrelaksasioffline.broadcast.TRACK_CHANGED".equals(action) && "com.belletix.musikrelaksasioffline.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.ERROR_MESSAGE");
				if (message != null) {
					Audio533302.this.setTrackTitle(message);
				}
			}
		}
	}
	
	/**
	 * Reacts to playlist manager results. LOADED and EXPANDED install the new playlist with the
	 * saved modes, give it to the service, and redraw. NOT_LOADED falls back to expansion.
	 * Expansion errors and cancellation hide the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.belletix.musikrelaksasioffline.Audio533302.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is worked out before playlist is replaced, so it compares the service with
				// the old playlist. It is also true when the service holds no playlist at all.
				final boolean currentTrackIsPlaying = Audio533302.this.audioService != null && (Audio533302.this.audioService.getPlaylist() == null || Audio533302.this.audioService.getPlaylist().isSamePlaylist(Audio533302.this.playlist));
				final Playlist.RepeatMode repeatMode = Audio533302.this.getSavedRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio533302.this.getSavedShuffleMode();
				final Playlist loaded = Audio533302_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					Audio533302.this.playlist = loaded;
					Audio533302.this.playlist.repeatMode = repeatMode;
					Audio533302.this.playlist.shuffleMode = shuffleMode;
					Audio533302.this.syncServicePlaylist(Audio533302.this.playlist);
					Audio533302.this.refreshAdapter();
					Audio533302.this.updateShuffleIcon(Audio533302.this.getSavedShuffleMode());
					Audio533302.this.updateRepeatIcon(Audio533302.this.getSavedRepeatMode());
					// A loaded playlist is saved again at once, and the service receives it a
					// second time when it was already playing this list.
					Audio533302.this.savePlaylistFile();
					if (currentTrackIsPlaying) {
						Audio533302.this.audioService.setPlaylist(Audio533302.this.playlist);
						Audio533302.this.audioService.startPosition = 0;
					}
					Audio533302.this.refreshPlayerUi();
					if (Audio533302.this.audioService != null && Audio533302.this.isPlaylistPlaying() && Audio533302.this.audioService.getState() == AudioService.PlayerState.Paused) {
						if (Audio533302.this.blinkTimer != null) {
							Audio533302.this.blinkTimer.start();
						}
					}
				}
			}
			else if ("com.belletix.musikrelaksasioffline.Audio533302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file means expanding again from the resource arrays, which saves
				// afterwards.
				Audio533302.this.expandPlaylist();
			}
			else if ("com.belletix.musikrelaksasioffline.Audio533302.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean currentTrackIsPlaying = Audio533302.this.audioService != null && (Audio533302.this.audioService.getPlaylist() == null || Audio533302.this.audioService.getPlaylist().isSamePlaylist(Audio533302.this.playlist));
				final Playlist.RepeatMode repeatMode = Audio533302.this.getSavedRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio533302.this.getSavedShuffleMode();
				final Playlist loaded = Audio533302_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					Audio533302.this.playlist = loaded;
					Audio533302.this.playlist.repeatMode = repeatMode;
					Audio533302.this.playlist.shuffleMode = shuffleMode;
					Audio533302.this.syncServicePlaylist(Audio533302.this.playlist);
					Audio533302.this.refreshAdapter();
					Audio533302.this.updateShuffleIcon(Audio533302.this.getSavedShuffleMode());
					Audio533302.this.updateRepeatIcon(Audio533302.this.getSavedRepeatMode());
					if (currentTrackIsPlaying) {
						Audio533302.this.audioService.setPlaylist(Audio533302.this.playlist);
						Audio533302.this.audioService.startPosition = 0;
					}
				}
				// The progress is hidden even when no playlist came back, so the refresh spinner
				// does not stay.
				Audio533302.this.hideRefreshMenuItem();
			}
			else if (!"com.belletix.musikrelaksasioffline.Audio533302.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.belletix.musikrelaksasioffline.Audio533302.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING: {
							break;
						}
						case ERROR_LOADING: {
							break;
						}
						case CANCELLED_EXPANDING:
						case ERROR_EXPANDING: {
							Audio533302.this.hideRefreshMenuItem();
							break;
						}
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.belletix.musikrelaksasioffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.belletix.musikrelaksasioffline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toast messages. Callers pass only the
	 * three types; any other value throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(final int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				return this.getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return this.getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM: {
				return this.getString(R.string.alarm_sound);
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
	}
	
	/**
	 * The label is found on first use and then reused; onStop does not clear it.
	 */
	private void setCurrentTime(final String formattedTime) {
		if (this.currentTimeView == null) {
			this.currentTimeView = this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(formattedTime);
		}
	}
	
	private void setTotalTime(final String formattedTime) {
		if (this.totalTimeView == null) {
			this.totalTimeView = this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(formattedTime);
		}
	}
	
	/**
	 * Selects the track locally and starts it in the service from position 0. Nothing is played
	 * when the adapter, the row or the service is missing, although the local index still moves.
	 * trackTitleView is reset so that the next title update looks the view up again.
	 */
	private void playTrackAt(final int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		final AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
		// The cast above is safe because the adapter is always an AudioListAdapter, set in
		// refreshAdapter.
		final AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoPlay(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.belletix.musikrelaksasioffline.extra.TRACK_INDEX", position);
			this.startService(intent);
			this.trackTitleView = null;
			// Playing before the connection exists binds with the same play intent;
			// onServiceConnected then redraws the controls.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				this.refreshPlayerUi();
			}
		}
	}
	
	/**
	 * True only when a service exists and holds this screen's playlist; it does not tell whether
	 * audio is actually playing.
	 */
	private boolean isPlaylistPlaying() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}
	
	/**
	 * Shows pause instead of play only when playing is true and the service holds this playlist;
	 * every other case shows play.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		boolean showButtons = false;
		if (playing && this.isPlaylistPlaying()) {
			showButtons = true;
		}
		if (this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showButtons) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showButtons) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Stores the text even when the view is missing, so it can be saved and restored with the
	 * instance state.
	 */
	private void setTrackTitle(final String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}
	
	/**
	 * The timer is stopped only once the time label has been found; before that, the call does
	 * nothing.
	 */
	void stopTimeBlink() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(TextView.VISIBLE);
		}
	}
	
	/**
	 * Asks the manager to load the saved playlist file, accepting it only if it is younger than
	 * maxAgeMillisecs. A day is passed normally, and 0 accepts no saved copy.
	 */
	private void requestPlaylistLoad(final long maxAgeMillisecs) {
		final Intent pmIntent = new Intent("com.belletix.musikrelaksasioffline.Audio533302.PlaylistManager.action.LOAD", null, this, Audio533302_PlaylistManager.class);
		pmIntent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME", "Audio533302_playlist.json");
		pmIntent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		this.startService(pmIntent);
	}
	
	/**
	 * Seeds the manager with a playlist carrying the key, source, modes and id, then asks it to
	 * expand the resource arrays and save the result. The reply arrives as PLAYLIST_EXPANDED or
	 * ERROR, and refresh progress shows meanwhile.
	 */
	private void expandPlaylist() {
		final Intent pmIntent = new Intent("com.belletix.musikrelaksasioffline.Audio533302.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio533302_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio533302/playlist_974206_495624_533302";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getSavedShuffleMode();
		builder.repeatMode = this.getSavedRepeatMode();
		builder.playlistId = this.getClass().getName();
		Audio533302_PlaylistManager.setCurrentPlaylist(builder.build());
		pmIntent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533302_track_files);
		pmIntent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533302_track_titles);
		pmIntent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533302_track_descriptions);
		pmIntent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533302_track_types);
		pmIntent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME", "Audio533302_playlist.json");
		pmIntent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(pmIntent);
		this.updateRefreshMenuItem();
	}
	
	/**
	 * Shows the current playlist, creating the adapter on first use and swapping its playlist
	 * later. It also starts a cache sync and restores the saved scroll position. When the service
	 * is connected, it consumes any autoplay request here.
	 */
	void refreshAdapter() {
		startCacheTask();
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio533302));
		}
		else {
			final AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int savedListIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(savedListIndex);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrackIndex >= 0) {
				final boolean currentTrackIsPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on a different
				// playlist, so it does not interrupt a track that is already playing. The index is
				// consumed either way.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !currentTrackIsPlaying)) {
					this.playTrackAt(this.autoPlayTrackIndex);
				}
				this.autoPlayTrackIndex = -1;
			}
			else {
				if (!this.pendingAutoPlay) {
					return;
				}
				final boolean currentTrackIsPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !currentTrackIsPlaying)) {
					this.playTrackAt(0);
				}
			}
			this.pendingAutoPlay = false;
		}
	}

	// Hands the given playlist to the service, keeping the service's current track selected in it
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// With no service or no new playlist, nothing is handed over. When the service holds a
		// different playlist identity, the method returns early and the service keeps its own.
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// For example, the service's index 3 may no longer point at the item it is
					// playing; the playing item is then looked up in the new list by item first,
					// then by URL, and a miss leaves the new list's index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's player state so that rows and saved
				// state match what is playing.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Applies the mode to the local and service playlists, updates the icon, stores the mode name
	 * under "PLAYLIST_MODE", and shows an optional toast. A null or empty message shows nothing.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service copy is shuffled only when its order differs from the freshly
				// shuffled local list.
				final boolean inSync = this.playlist != null && servicePlaylist.hasSameOrder(this.playlist);
				if (!inSync) {
					servicePlaylist.shuffle();
				}
			}
		}
		this.updateShuffleIcon(shuffleMode);
		final SharedPreferences prefs = this.getAppPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getSavedShuffleMode called right after sees the
				// new value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}
	
	/**
	 * Pushes the repeat mode to the service and the local playlist, updates the icon, and stores
	 * the name under "REPEAT_MODE".
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIcon(repeatMode);
		final SharedPreferences prefs = this.getAppPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}
	
	private void showToast(final String message) {
		if (message == null || message.length() <= 0) {
			return;
		}
		if (this.toast == null) {
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (this.toast != null) {
			this.toast.setText(message);
			this.toast.show();
		}
	}
	
	/**
	 * A named preferences file shared by the shuffle and repeat settings. It is separate from the
	 * per-activity getPreferences file that holds the list position.
	 */
	private SharedPreferences getAppPrefs() {
		return this.getSharedPreferences("com.belletix.musikrelaksasioffline.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * The stored name wins, with SEQUENTIAL as the default when the key is missing; a stored name
	 * that is not a ShuffleMode constant makes valueOf throw. The playlist and service fallbacks
	 * apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = this.getAppPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Same scheme as getSavedShuffleMode, for repeat: the stored name or OFF, then the playlist,
	 * then the service.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = this.getAppPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * SHUFFLE tints the current drawable with the full text colour; SEQUENTIAL and any other mode
	 * restore the plain shuffle icon with the dimmer secondary tint.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton indicatorShuffle = this.findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					indicatorShuffle.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS end up tinted with
	 * textColor, while OFF and other modes use secondaryTint.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView indicatorRepeat = this.findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			switch (repeatMode) {
				case OFF: {
					indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					indicatorRepeat.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * The manager reads the playlist from its static slot, so setCurrentPlaylist must come before
	 * the SAVE intent is started.
	 */
	private void savePlaylistFile() {
		final Intent intent = new Intent("com.belletix.musikrelaksasioffline.Audio533302.PlaylistManager.action.SAVE", null, this, Audio533302_PlaylistManager.class);
		intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME", "Audio533302_playlist.json");
		Audio533302_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is, and the playlist's player state and
	 * current index. These go to this activity's private preferences.
	 */
	private void savePlaybackState() {
		if (this.layoutManager == null) {
			return;
		}
		int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleItem == RecyclerView.NO_POSITION) {
			firstVisibleItem = 0;
		}
		final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisibleItem);
				if (this.playlist != null) {
					editor.putString("playerState", this.playlist.playerState.name());
					final int currentIndex = this.playlist.getCurrentIndex();
					editor.putInt("currentTrack", currentIndex);
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * Brings the control bar in line with the service. The seek bar is looked up again on each
	 * call because onStop clears it. With no service, or another playlist in it, everything resets
	 * to the idle state. When prepared, the bar range, title, times and the one-second updater are
	 * set up.
	 */
	private void refreshPlayerUi() {
		this.seekBar = this.findViewById(R.id.seekbar);
		if (this.seekBar == null) {
			return;
		}
		if (this.audioService == null || !this.isPlaylistPlaying()) {
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTime("0:00");
			this.setTotalTime("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.stopTimeBlink();
			final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		this.seekBar.setEnabled(true);
		if (this.audioService.isPrepared()) {
			this.seekBar.setMax(this.audioService.getDuration());
			// The title is replaced only when none is shown or the placeholder is, so an error
			// message from a broadcast stays visible.
			if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
				this.setTrackTitle(this.audioService.getNowPlayingText());
			}
			int progress = this.audioService.getCurrentPosition();
			String time;
			if (progress != -1) {
				this.seekBar.setProgress(progress);
				time = TimeFormat.format(progress);
			}
			else {
				this.seekBar.setProgress(0);
				time = "0:00";
			}
			this.setCurrentTime(time);
			progress = this.audioService.getDuration();
			if (progress != -1) {
				time = TimeFormat.format(progress);
			}
			else {
				time = "0:00";
			}
			this.setTotalTime(time);
			if (this.audioService.isPlaying()) {
				// Starts the progress loop; progressUpdater keeps posting itself only while
				// playback continues.
				this.seekBar.postDelayed(this.progressUpdater, 1000L);
			}
		}
		else {
			this.seekBar.setProgress(0);
		}
		this.seekBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener)new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
				// Dragging always updates the time label, but it seeks only while the service
				// holds this playlist.
				if (fromUser && Audio533302.this.audioService != null) {
					if (Audio533302.this.isPlaylistPlaying()) {
						Audio533302.this.audioService.seekTo(progress);
					}
					Audio533302.this.setCurrentTime(TimeFormat.format(progress));
				}
			}
			
			@Override
			public final void onStartTrackingTouch(final SeekBar seekBar) {
			}
			
			@Override
			public final void onStopTrackingTouch(final SeekBar seekBar) {
			}
		});
		this.updatePlayPauseButtons(this.audioService.isPlaying());
	}
	
	/**
	 * Starts SetRingtoneService for the track once the checks pass. External storage must be
	 * mounted, the index must be valid, live streams are refused, and a ringtone needs phone
	 * service. Each failure shows a toast that names the sound type.
	 */
	private void setTrackAsSound(final int position, final int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem audioItem = null;
				if (this.playlist.isValidIndex(position)) {
					audioItem = this.playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.ringtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.belletix.musikrelaksasioffline.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.belletix.musikrelaksasioffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.belletix.musikrelaksasioffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] {  this.ringtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Returns false for a null URL or for the URL that failed last; any other URL is fetched
	 * again. For example, after "a" fails, "a" returns false and "b" returns true.
	 */
	private boolean isDifferentFromLastUrl(final String url) {
		final String lastFailedUrl = this.lastFailedUrl;
		return url != null && (lastFailedUrl == null || !url.equals(lastFailedUrl));
	}

	/**
	 * Fills the info fields for a stream, or for an item without metadata. Info that is null, or
	 * the same object as StreamInfo.empty(), gives just the track title. Otherwise the song title
	 * goes after a blank line, and the stream section lists status, listeners, peak, maximum and
	 * bitrate on separate lines.
	 */
	private void fillTrackInfo(final AudioItem track, final StreamInfo info) {
		if (info == null || info == StreamInfo.empty()) {
			trackInfoTitle = track.title;
			trackInfoShoutcast = "";
		}
		else {
			final String nl = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = track.title + nl + nl + info.getSongTitle();
			}
			else {
				trackInfoTitle = track.title;
			}
			trackInfoShoutcast = this.getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + this.getString(R.string.metadata_current_listeners, new Object[] { info.currentListeners, info.uniqueListeners }) + nl + this.getString(R.string.metadata_peak_listeners, new Object[] { info.peakListeners }) + nl + this.getString(R.string.metadata_max_listeners, new Object[] { info.maxListeners }) + nl + this.getString(R.string.metadata_bitrate, new Object[] { info.bitrate });
		}
		// Artist, album and year are cleared, so those dialog sections hide.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * Clears the fetch state at once and posts the switch from the progress dialog to the filled
	 * info dialog onto the handler's thread.
	 */
	void showTrackInfoDialog(final AudioItem track, final StreamInfo info) {
		this.infoTask = null;
		this.pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio533302.this.removeDialog(GET_TRACK_INFO_DIALOG);
					Audio533302.this.fillTrackInfo(track, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio533302.this.showDialog(TRACK_INFO_DIALOG);
					isDifferentFromLastUrl(track.uri);
				}
			});
		}
	}
	
	/**
	 * Write-settings access needs a runtime check only from Android M on; older versions always
	 * report access.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}
	
	/**
	 * First permission stage for a sound. The request is stored, then a confirm dialog asks the
	 * user before sending them to the system settings screen.
	 */
	private void requestWriteSettingsAndSound(final int requestCode, final int trackIndex) {
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionTrack = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					// The user is sent to the system write-settings screen
					// for this package, and the result returns through onActivityResult under
					// WRITE_SETTINGS_REQUEST.
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						settingsIntent.setData(Uri.parse("package:com.belletix.musikrelaksasioffline"));
						Audio533302.this.startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST);
						break;
					}
					default: {
						Audio533302.this.pendingPermissionRequest = -1;
						Audio533302.this.pendingPermissionTrack = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio533302.this.pendingPermissionRequest = -1;
				Audio533302.this.pendingPermissionTrack = -1;
			}
		});
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the separate
	 * cancel listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Gates the ringtone entry in the context menu and the ringtone check in setTrackAsSound.
	 */
	private boolean hasPhoneService() {
		final TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
		// Devices without telephony report no phone
		// service. A missing manager is treated as having one.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Before the menu exists, the progress request is remembered in startProgressWhenReady, and
	 * onCreateOptionsMenu applies it later.
	 */
	private void updateRefreshMenuItem() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		}
		else {
			this.startProgressWhenReady = true;
		}
	}
	
	/**
	 * Collapses the refresh action view when the item exists, and cancels any deferred request
	 * either way.
	 */
	private void hideRefreshMenuItem() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}
	
	/**
	 * Derives textColor from the swatch, or from the toolbar theme when -1 is passed; if no theme
	 * is found, the previous colour is kept. secondaryTint starts as textColor and is replaced by
	 * the theme's tint when the theme exists. Both are then applied to the buttons, labels and
	 * indicators.
	 */
	private void applyThemeColors(final int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			this.textColor = toolbarTextColor;
		}
		this.secondaryTint = this.textColor;
		final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.secondaryTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
		}
		final ImageView play = this.findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = this.findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.textColor);
		}
		final TextView currentTime = this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.textColor);
		}
		final ImageView prev = this.findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView next = this.findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIndicator = this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTime = this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.textColor);
		}
	}
}
