/*
 * Shows one fixed audio playlist in a RecyclerView and drives a bound AudioService by sending it
 * start-service intents for play, pause, stop, previous and next. onStart binds the audio and
 * cache services and registers three local broadcast receivers, and onStop undoes all of this.
 * Service broadcasts keep the seek bar, time labels, title and play/pause buttons current, but
 * only while the service is playing this screen's playlist. The playlist is built straight from
 * resource arrays or, when it is expandable, obtained from the playlist manager service, which
 * loads a saved JSON file or expands the arrays and then broadcasts the result; the receiver
 * adopts that result, syncs it to the service and saves it. Shuffle and repeat modes are stored in
 * a private preferences file and applied to both the local and the service playlist, while
 * context-menu actions cover ringtones, sharing, track info and cached downloads.
 */
package com.belletix.musikrelaksasioffline;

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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio533297 extends AndromoActivity  implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Handles AudioService broadcasts for player state, position, now-playing text and errors.
     * Every action is ignored unless the service is playing this activity's playlist, so playback
     * of another playlist cannot move this screen's controls or overwrite its title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The early return covers every action below, including ERROR and
            // NOW_PLAYING_TEXT_CHANGED, not just state changes.
            if (!isPlayingPlaylist())
                return;
            if ("com.belletix.musikrelaksasioffline.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name a PlayerState constant. valueOf throws
                // IllegalArgumentException for any other name and NullPointerException when the
                // extra is missing.
                String state = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.STATE");
                intent.getIntExtra("com.belletix.musikrelaksasioffline.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state))
                {
                    case Stopped:
                    {
                        // onStop clears seekBar, so a Stopped event that arrives before bindUi has
                        // run again looks the view up here before resetting it.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updateControls(false);
                        stopBlink();
                        // The title is cleared only when it currently shows something other than
                        // the no-track placeholder, so that placeholder stays visible after a
                        // stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitle("");
                        break;
                    }

                    case Playing:
                    {
                        // Playing goes through bindUi rather than only updating the buttons,
                        // because the duration, the seek-bar maximum and the one-second progress
                        // loop become available only once the service is prepared.
                        bindUi();
                        updateControls(true);
                        stopBlink();
                        break;
                    }

                    case Paused:
                    {
                        updateControls(false);
                        // In the paused state the blink timer toggles the current-time label on
                        // and off. Each of the other states calls stopBlink, which also makes the
                        // label visible again.
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    }

                    case Preparing:
                    {
                        // While preparing, the pause button already shows (updateControls(true))
                        // and the position resets to 0:00. The service's now-playing text replaces
                        // the title before playback starts.
                        if (audioService != null)
                            setTitle(audioService.getNowPlayingText());
                        updateControls(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                }

                // After any state change the whole list is redrawn so its rows can reflect the new
                // state of the current track. recyclerView is assigned in onCreate before any
                // receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.belletix.musikrelaksasioffline.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is in the same units as the seek bar's maximum, which bindUi
                    // sets from getDuration, and it is passed unchanged to TimeFormat.format. A
                    // missing extra counts as 0.
                    int position = intent.getIntExtra("com.belletix.musikrelaksasioffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }

            else if ("com.belletix.musikrelaksasioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track placeholder. A non-empty text that
                // arrives while the service is stopped and the title is not already the
                // placeholder blanks the title. For example, with the service stopped and the
                // title showing a track name, a repeat of that name produces "".
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    title = "";
                setTitle(title);
            }

            else if ("com.belletix.musikrelaksasioffline.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.belletix.musikrelaksasioffline.broadcast.ERROR".equals(action))
            {
                // A service error replaces the title with its message. A broadcast without a
                // message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.belletix.musikrelaksasioffline.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTitle(errorMessage);
            }
        }
    }

    /**
     * Receives the answers to the LOAD, EXPAND and SAVE requests sent by startPlaylistLoad,
     * expandPlaylist and savePlaylist. The resulting playlist is not carried in the intent; it is
     * read from the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.belletix.musikrelaksasioffline.Audio533297.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // canSync is computed before the playlist field is replaced, so it tests the
                // service against the old playlist. It is true when the service has no playlist
                // yet or holds the same playlist as this screen.
                boolean canSync = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Get the current repeat/shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result means the manager has nothing to hand over, and the broadcast then
                // changes nothing.
                Playlist loaded = Audio533297_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;

                    // Apply the repeat mode and shuffle mode to the playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The field has already been set to the loaded playlist, so
                    // syncServicePlaylist copies the service's current track index and player
                    // state onto the loaded list before the adapter shows it.
                    syncServicePlaylist(playlist);

                    // Update the adapter, repeat mode and shuffle mode.
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist.
                    savePlaylist();

                    // Hand the playlist to the service if it was playing the old one.
                    if (canSync)
                    {
                        audioService.setPlaylist(playlist);
                        // Every place that hands a playlist to the service also resets
                        // startPosition to 0, and this one keeps that pattern.
                        audioService.startPosition = 0;
                    }

                    // Update the UI.
                    bindUi();
                    // bindUi does not start the blink timer, so a service already paused on this
                    // playlist has its blinking restored here.
                    if (audioService != null && isPlayingPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                        {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }

            else if ("com.belletix.musikrelaksasioffline.Audio533297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();

            else if ("com.belletix.musikrelaksasioffline.Audio533297.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Follows the same steps as PLAYLIST_LOADED, with three differences: there is no
                // explicit save here because expandPlaylist already asked the manager to save
                // after expanding, bindUi is not called, and the refresh progress is hidden even
                // when no playlist came back.
                boolean canSync = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Get the current repeat/shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio533297_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;

                    // Apply the repeat mode and shuffle mode to the playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the adapter, repeat mode and shuffle mode.
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (canSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Ends the progress started by expandPlaylist, whether or not a playlist was
                // produced.
                hideRefresh();
            }

            else if ("com.belletix.musikrelaksasioffline.Audio533297.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.belletix.musikrelaksasioffline.Audio533297.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant. Only failed or
                    // cancelled expansions end the refresh progress; load and save errors leave
                    // the screen as it is.
                    switch (PlaylistStatus.valueOf(statusName))
                    {
                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING:
                        {
                            hideRefresh();
                            break;
                        }

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.belletix.musikrelaksasioffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            else if ("com.belletix.musikrelaksasioffline.SetRingtoneService.ERROR".equals(action))
            {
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

    /**
     * Builds share text of the form title (album, artist, year), leaving out any part that is
     * empty, and appends the URI when the item reports a shareable URL. For example, title "Rain"
     * with album "Calm", artist "Trio" and no year gives "Rain (Calm, Trio)". An item without a
     * title uses its URI instead, and a null track gives an empty argument, which is then wrapped
     * in the listening_to format string.
     */
    private String nowPlayingText(AudioItem track)
    {
        String trackTitle = "";
        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean haveAlbum = (album == null || album.length() == 0) ? false : true;
                boolean haveArtist = (artist == null || artist.length() == 0) ? false : true;
                boolean haveYear = (year == null || year.length() == 0) ? false : true;

                trackTitle += title;
                if (haveAlbum || haveArtist || haveYear)
                {
                    trackTitle += " (";
                    if (haveAlbum)
                    {
                        trackTitle += album;
                        if (haveArtist)
                            trackTitle += ", " + artist;
                        if (haveYear)
                            trackTitle += ", " + year;
                    }
                    else if (haveArtist)
                    {
                        trackTitle += artist;
                        if (haveYear)
                            trackTitle += ", " + year;
                    }
                    else if (haveYear)
                        trackTitle += year;
                    trackTitle += ")";
                }
                // The URI is appended only in the branch that has a title; in the untitled branch
                // the URI is already the whole text.
                if (track.isShareableUrl())
                {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += track.uri;
                }
            }
            else
            {
                // Without a title and without a URI, trackTitle stays "" and the result is just
                // the listening_to text with an empty argument.
                String url = track.uri;
                if (url != null && url.length() > 0)
                    trackTitle = track.uri;
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Request codes 1 to 3 stand for the three sound types and are used both with
     * requestPermissions and in onRequestPermissionsResult. WRITE_SETTINGS_PERMISSION is the
     * startActivityForResult code that onActivityResult checks when the user returns from the
     * system write-settings screen.
     */
    private static final int RINGTONE_PERMISSION = 1;
    private static final int NOTIFICATION_PERMISSION = 2;
    private static final int ALARM_PERMISSION = 3;
    private static final int WRITE_SETTINGS_PERMISSION = 50;
    /**
     * These hold the chosen action and list row while a permission dialog, system prompt or
     * settings screen is open, because the answer arrives in a later callback. The value -1 means
     * nothing is pending, and each exit path resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * If storage write permission is already granted, the ringtone is set at once. Otherwise the
     * method shows its own rationale dialog first (when the platform says one is due) or asks the
     * system directly. The answer comes back to onRequestPermissionsResult with the same request
     * code.
     */
    private void requestPermissionFor(int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingRequestCode was set to requestCode on entry, so it holds
                                // the same value here inside the listener.
                                ActivityCompat.requestPermissions(Audio533297.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            }

                            // Declining, pressing any other button, or cancelling the dialog below
                            // drops the pending request, so a later callback cannot act on a stale
                            // row.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        }
        else
        {
            // A request code other than the three sound types sets nothing, but it still clears
            // the pending state below.
            switch (requestCode)
            {
                case RINGTONE_PERMISSION:
                {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case NOTIFICATION_PERMISSION:
                {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case ALARM_PERMISSION:
                {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * White serves as the unresolved value. onCreate replaces it with AppInfo.getDefaultColor when
     * it is still white, and the share code passes it to AppInfo.getAppName.
     */
    int defaultColor = Color.WHITE;
    private Toast toast = null;
    /**
     * applyColors recalculates both colours from the toolbar theme or the toolbar swatch before
     * the indicators use them.
     */
    private int activeColor = Color.WHITE - 0x20000000;
    private int inactiveColor = Color.WHITE - 0x20000000;
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is set as soon as
     * bindService is called and cleared in onStop, so onStart and playTrack do not bind a second
     * time while a connection is pending.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShare = true;
    /**
     * playlistExpandable means the playlist comes through the manager service. refreshing records
     * progress that was requested before the menu item existed, needRefreshAction keeps the
     * refresh menu entry, and pendingAutoPlay asks for track 0 to start once both the playlist and
     * the service are ready.
     */
    private boolean playlistExpandable;
    private boolean refreshing;
    private boolean needRefreshAction;
    private boolean pendingAutoPlay;
    private boolean retaining;

    /**
     * With Color.WHITE the active colour is taken from the primary text colour of the toolbar
     * theme; any other value is used as given. The inactive colour is a tint of the active one
     * under the same theme, or equals it when there is no toolbar theme. Transport buttons and
     * time labels are painted with the active colour, and the shuffle and repeat icons with the
     * inactive one until their update methods repaint them.
     */
    private void applyColors(int color)
    {
        if (color == Color.WHITE)
        {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // When the colour is white and the theme attribute resolves to 0, activeColor keeps
            // its previous value.
            if (toolbarThemeResId != 0)
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
        }
        else
            activeColor = color;

        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
            inactiveColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        imageView = findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * This is the central test of whether service events and controls belong to this screen. It is
     * false when there is no service or no playlist, and otherwise it is decided by
     * Playlist.isSamePlaylist.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle drawable and dim it. SHUFFLE only switches
     * to the active colour and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * A single Toast is reused, so quick toggles replace its text instead of queueing several
     * toasts. Null or empty text is ignored.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, reshuffles each where
     * needed, updates the icon and stores the mode name under PLAYLIST_MODE. commit writes the
     * preferences synchronously, so getShuffleMode reads the new value immediately after.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when it does not already have the same order as
            // the local list. This stops a list shared with this screen, which was just shuffled
            // above, from being shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable, ALL_TRACKS keeps the plain repeat drawable,
     * and both use the active colour. OFF and any other mode show the plain drawable in the
     * inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the local playlist, then to the icon, and
     * finally commits it under REPEAT_MODE so that getRepeatMode and the options menu see it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Holds the display rotation read in onCreate, or -1 until then.
     */
    private int rotation = -1;

    /**
     * This named file holds the shuffle and repeat modes. It is separate from the activity-scoped
     * getPreferences file that savePosition and updateAdapter use for the list index.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.belletix.musikrelaksasioffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, which defaults to OFF. The chain of fallbacks (playlist, then service,
     * then OFF) is reached only when no preferences object is returned, because valueOf either
     * returns a constant or throws for a stored name that is not one.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode but for PLAYLIST_MODE, with SEQUENTIAL as the default and as the
     * final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, the player state and the current track in this
     * activity's own preferences. NO_POSITION, meaning no row is fully visible, is saved as 0.
     */
    private void savePosition()
    {
        if (layoutManager == null)
            return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
            index = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                // updateAdapter reads listIndex back to scroll the list to the same row.
                prefsEditor.putInt("listIndex", index);
                if (playlist != null)
                {
                    prefsEditor.putString("playerState", playlist.playerState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so the answer there
     * is true and the ringtone actions go straight to the storage check.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Returns true when the device reports any phone type other than NONE, and also when no
     * TelephonyManager is returned. It decides whether the ringtone entry is offered and whether
     * setRingtone refuses the ringtone type.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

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

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 when track-info
     * state was restored and one day otherwise; onRestart passes one day.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.belletix.musikrelaksasioffline.Audio533297.PlaylistManager.action.LOAD", null, this, Audio533297_PlaylistManager.class);
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME", "Audio533297_playlist.json");
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Before starting the service, publishes through setCurrentPlaylist a playlist built only from
     * the key, source, current modes and activity class name. It then passes the IDs of the four
     * resource arrays and asks for a save after expanding. The result arrives as
     * PLAYLIST_EXPANDED, and showRefresh starts the progress that the receiver later ends.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.belletix.musikrelaksasioffline.Audio533297.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio533297_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio533297/playlist_974206_495624_533297";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        Audio533297_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533297_track_files);
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533297_track_titles);
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533297_track_descriptions);
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533297_track_types);
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME", "Audio533297_playlist.json");
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    /**
     * Moves the local cursor and then, when the adapter has an item at that row and the service
     * exists, hands the whole playlist to the service with auto-play off and sends a play intent
     * for that index. If the service is not yet bound, it binds with the same intent; otherwise it
     * refreshes the UI at once.
     */
    private void playTrack(int track)
    {
        if (playlist != null)
            playlist.setCurrentIndex(track);

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(track);
        if (item == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.belletix.musikrelaksasioffline.extra.TRACK_INDEX", track);
        startService(intent);
        // Clearing titleView makes bindUi's title condition true, so the title is replaced with
        // the service's now-playing text. The next setTitle also finds the view again.
        titleView = null;
        if (!serviceBound)
        {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
            bindUi();
    }

    /**
     * Starts a cache sync, then creates the adapter or gives the existing one the new playlist,
     * and restores the saved scroll row. It also runs a pending auto-play once both the playlist
     * and the service exist. An explicit autoPlayTrack takes priority over pendingAutoPlay, and
     * either one plays only when the service is stopped or is paused on another playlist.
     */
    void updateAdapter()
    {
        startCacheTask();
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533297));
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Start a pending auto-play track once both the playlist and the service are available.
        if (playlist == null || audioService == null)
            return;
        if (autoPlayTrack >= 0)
        {
            boolean canSync = playlist.isSamePlaylist(audioService.getPlaylist());
            // Example: if the service is paused on this same playlist, canSync is true, so nothing
            // plays, but autoPlayTrack is still reset to -1. The paused track is therefore not
            // replaced by a later call.
            if (audioService.isStopped() || (audioService.isPaused() && !canSync))
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        }
        else if (pendingAutoPlay)
        {
            boolean canSync = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !canSync))
                playTrack(0);
        }
        else
            return;
        pendingAutoPlay = false;
    }

    /**
     * The manager reads the playlist from its static current playlist, so this must be set before
     * the SAVE intent starts the service.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.belletix.musikrelaksasioffline.Audio533297.PlaylistManager.action.SAVE", null, this, Audio533297_PlaylistManager.class);
        intent.putExtra("com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME", "Audio533297_playlist.json");
        Audio533297_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands newPlaylist to the service while keeping the service's position. Callers assign the
     * field before calling, so matches compares against the new list as well. If the service holds
     * a playlist that is not the same playlist, the method returns and leaves the service alone.
     * Otherwise the service's current item is located in the new list, first by item and then by
     * URL, and its player state is copied across. A service with no playlist simply receives the
     * new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
            return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepare();

            if (!servicePlaylist.matches(playlist))
            {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                int currentServiceIndex = servicePlaylist.getCurrentIndex();
                AudioItem serviceTrack = null;
                // The service's own index is trusted only when the item at that index is the item
                // the service is actually playing. Otherwise the current item is searched for in
                // the new list, and if it is not found the index stays -1 and is not applied.
                if (currentServiceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentServiceIndex), audioService.getCurrentItem()))
                {
                    serviceTrack = audioService.getCurrentItem();
                    if (serviceTrack != null)
                    {
                        currentServiceIndex = newPlaylist.indexOf(serviceTrack);
                        if (currentServiceIndex == -1)
                            currentServiceIndex = newPlaylist.indexOfUrl(serviceTrack.uri);
                    }
                    else
                        currentServiceIndex = -1;
                }

                // Make sure the new queue has a valid current position.
                if (newPlaylist.isValidIndex(currentServiceIndex))
                    newPlaylist.setCurrentIndex(currentServiceIndex);
            }

            // Update the new queue's player state.
            newPlaylist.playerState = audioService.getState();
        }

        // Update the service.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * When the service connects, the UI is bound and blinking restarts if the service is paused on
     * this playlist. If the service has no playlist or an empty one, it receives this screen's
     * playlist; if it already holds the same playlist, this screen adopts the service's instance
     * so both work on one object. serviceBinding is not cleared here; onStop clears it.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder localBinder = (ServiceBinder)binder;
            audioService = (AudioService)localBinder.serviceRef.get();
            serviceBound = true;
            bindUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // The service already holds this playlist; use its instance.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // Unlike updateAdapter, a pending auto-play here starts regardless of whether the
                // service is stopped, paused or playing.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the contents of the track-info dialog. onSaveInstanceState saves
     * them and onCreate restores them, so the dialog can be shown again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the item whose info is being fetched and metadataTask is the running fetch.
     * Both are cleared when a result is shown or the progress dialog is cancelled, and pendingItem
     * is saved across recreation.
     */
    AudioItem pendingItem;
    MetadataTask metadataTask;
    /**
     * The metadata error callback writes this field and the UI thread reads it; volatile makes a
     * write from one thread visible to the other.
     */
    volatile String lastBadUrl;
    private CacheSyncHandle cacheSync;
    /**
     * When the cache service connects, it is pointed at the shared cache file and asked to merge
     * this activity's own cache file. A sync then runs so list rows show download and playback
     * states. A disconnect clears cacheBound and cacheSync but keeps the cacheService reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder localBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)localBinder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startMergeLoader("Audio533297_cache.dat");
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheSync = null;
        }
    };
    /**
     * An AsyncTask can run only once, so each sync uses a new instance. The previous one is
     * cancelled with interruption first, so at most one sync from this method is still allowed to
     * deliver a result.
     */
    private void startCacheTask()
    {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }
    /**
     * Runs in the background to reconcile the cache record of each playlist item with the files on
     * disk and with the player's state. It returns whether anything changed so that onPostExecute
     * redraws the list only when needed. The activity reference is set by startCacheTask before
     * execute, and its fields are read from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio533297 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // The service's current item only counts when it plays this playlist.
                    boolean servicePlay = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (servicePlay)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String fromUri = item.uri;
                        boolean current = item.matches(currentItem);

                        // Only URIs the cache service knows about are reconciled; other rows are
                        // skipped here.
                        if (activity.cacheService.isAvailable(fromUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                            // A cached entry stays cached only while caching is enabled, with a
                            // non-empty file name whose file exists on disk; otherwise the cached flag
                            // is cleared.
                            if (cacheItem.cached)
                            {
                                // A missing file, a blank file name or disabled caching clears the
                                // cached flag, so the row no longer claims to be playable offline.
                                if (!(cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()))
                                {
                                    activity.cacheService.setDownloadedFlag(fromUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists())
                                    activity.cacheService.setDownloadedFlag(fromUri, true);
                                else
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;

                            // Queued downloads are only started when auto download is on, and never
                            // for live streams.
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.enqueueDownload(item.uri);
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                if (!servicePlay || !current)
                                {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // This block sits outside the isAvailable check, so the current track's
                        // status is set to STREAMING, PLAYING or PAUSED from the service even for
                        // a URI the cache has no record of. A stopped service changes nothing
                        // here.
                        if (servicePlay && current)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the cached flag is reconciled. Playback statuses are
                    // not touched and queued downloads are not started.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String fromUri = item.uri;
                        if (activity.cacheService.isAvailable(fromUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                            if (cacheItem.cached)
                            {
                                if (!(cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()))
                                {
                                    activity.cacheService.setDownloadedFlag(fromUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists())
                                    activity.cacheService.setDownloadedFlag(fromUri, true);
                                else
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The Boolean is read by onPostExecute, which redraws only on true.
            if (changed)
                return new Boolean(true);
            return new Boolean(false);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task or an unchanged result skips the redraw.
            Boolean changed = (Boolean)result;
            if (isCancelled() || !changed)
                return;
            if (activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

    }

    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The Handler is created with the activity on the main thread, so the runnables that
     * showTrackInfo and the metadata callbacks post through it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once per second. It re-posts itself on the seek bar only while
     * the service reports playing, so pausing or stopping ends the loop, and bindUi starts it
     * again. A position of -1 is written to the bar as is, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;
            if (seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * When the service is playing this playlist, bindUi enables the seek bar. If the service is
     * prepared, it sets the maximum to the duration, fills in position and times, and starts the
     * progress loop while playing. Otherwise it puts the bar, times, buttons and title back to the
     * no-track state and stops blinking. The title is overwritten only when no view is cached or
     * the status is null or the placeholder, so an error message survives a rebind.
     */
    private void bindUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTitle(audioService.getNowPlayingText());
                    int current = audioService.getCurrentPosition();
                    if (current != -1)
                    {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormat.format(current));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    if (total != -1)
                        setTotalTime(TimeFormat.format(total));
                    else
                        setTotalTime("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each bind. The service seeks only for a drag by
                // the user while this playlist is playing; the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            // Seek the service to the new position.
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });
                updateControls(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both OK and Cancel, which is why the callers switch on which.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the caller says playing and the service is playing this
     * playlist; otherwise the play button shows. The two buttons are never visible together.
     */
    private void updateControls(boolean playing)
    {
        playing = (playing && isPlayingPlaylist());
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Making the label visible again matters because the timer may have stopped while the label
     * was hidden. Until setCurrentTime has cached the view, this method does nothing, including
     * stopping the timer.
     */
    void stopBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    /**
     * statusText mirrors the shown title. It is saved across recreation and compared with the
     * no-track string by the receiver and bindUi.
     */
    private void setTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * True only for a non-null string that differs from lastBadUrl; null never counts as different.
     */
    private boolean isDifferentUrl(String url)
    {
        // For example, with lastBadUrl "x", the URL "y" gives true and "x" gives false. With
        // lastBadUrl null, any non-null URL gives true.
        if (url != null && !url.equals(lastBadUrl))
            return true;
        return false;
    }

    private PlayerType playerType = PlayerType.STREAM;
    private static boolean firstLaunch = true;
    boolean showingTrackInfo;
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * Read from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is consumed
     * by whichever of updateAdapter and onServiceConnected first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    private MenuItem refreshItem;

    /**
     * If the refresh menu item exists, its action view is expanded to show progress. Otherwise
     * refreshing is set so that onCreateOptionsMenu starts the progress once the item is created.
     * This flag is also saved as StartProgressWhenActionReady across recreation.
     */
    private void showRefresh()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshing = false;
        }
        else
            refreshing = true;
    }

    private void hideRefresh()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshing = false;
    }

    /**
     * Each tick shows or hides the current-time label according to blinkOn and then flips it, so
     * the label alternates while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;

    /**
     * Play hands the whole playlist to the service and asks it to play the playlist's current
     * index, or 0 without a playlist. Previous and next go to the service only when it is playing
     * this playlist. Otherwise they move the local cursor, redraw the list, or show a toast when
     * there is no playlist.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play)
        {
            // Start playing the selected track.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.belletix.musikrelaksasioffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            if (isPlayingPlaylist())
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between the two modes according to the stored mode, not the playlist's own
            // field.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
            switch (getRepeatMode())
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row position as its item ID and the action as its group ID, and
     * onContextItemSelected reads both back. Track info is offered only for a non-null item, and
     * the ringtone entry only on a device that has telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneAllowed && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An item ID of -1 carries no row, so the base class handles it.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        Intent intent = null;
        switch (item.getGroupId())
        {
            case 1:
            {
                if (ringtoneAllowed)
                {
                    // Without write-settings access, the system settings screen comes first, and
                    // onActivityResult then continues with requestPermissionFor using the pending
                    // code and row. Otherwise the storage permission check follows directly.
                    if (canWriteSettings())
                        requestPermissionFor(RINGTONE_PERMISSION, itemId);
                    else
                        requestWriteSettings(RINGTONE_PERMISSION, itemId);
                }
                break;
            }

            case 2:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        requestPermissionFor(NOTIFICATION_PERMISSION, itemId);
                    else
                        requestWriteSettings(NOTIFICATION_PERMISSION, itemId);
                }
                break;
            }

            case 3:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        requestPermissionFor(ALARM_PERMISSION, itemId);
                    else
                        requestWriteSettings(ALARM_PERMISSION, itemId);
                }
                break;
            }

            case 4:
            {
                if (shareAllowed)
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null)
                        {
                            String trackText = nowPlayingText(track);
                            // An empty share text falls back to the listening_to string filled
                            // with the app name.
                            if (trackText.length() == 0)
                                trackText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }

            case 6:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        track.type.isLiveStream();
                        // onPrepareDialog reads pendingItem when the progress dialog is shown and
                        // starts the metadata fetch for it.
                        pendingItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Downloads the track and then plays it. The play intent names this track index, the
            // playlist ID, the manager prefix and the title, and it carries a second PendingIntent
            // that reloads the saved playlist file. PendingIntents that differ only in their
            // extras are treated as the same by the platform, so each gets a fresh request code
            // from IdGenerator to stop one download's play intent from replacing another's.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.next();
                        Playlist playbackQueue = playlist;
                        String trackTitle = track.title;
                        Intent playIntent = new Intent("com.belletix.musikrelaksasioffline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.belletix.musikrelaksasioffline.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYER_TYPE", 0);
                        if (playbackQueue != null)
                            playIntent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYLIST_ID", playbackQueue.id);
                        playIntent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYLIST_MANAGER_PREFIX", Audio533297_PlaylistManager.getPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.belletix.musikrelaksasioffline.extra.TITLE", trackTitle);

                        Intent playlistIntent = Audio533297_PlaylistManager.createLoadIntent(this, "Audio533297_playlist.json");
                        playIntent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent notificationIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (notificationIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // With a bound cache service the download is requested directly. Otherwise
                        // an explicit DOWNLOAD intent carries the same URI and the autoplay
                        // PendingIntent.
                        if (cacheService != null)
                            cacheService.download(track.uri, false, true, notificationIntent);
                        else
                        {
                            intent = new Intent("com.belletix.musikrelaksasioffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI", track.uri);
                            intent.putExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY", true);
                            intent.putExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY_INTENT", notificationIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            // Unlike group 11, this queues the download without auto-play and without a play
            // intent.
            case 12:
            {
                // Queue the track for download.
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        if (cacheService != null)
                            cacheService.enqueueDownload(track.uri);
                        else
                        {
                            intent = new Intent("com.belletix.musikrelaksasioffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI", track.uri);
                            intent.putExtra("com.belletix.musikrelaksasioffline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 13:
            {
                // Cancel download
                if (playlist != null && cacheService != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                        cacheService.cancelDownload(track.uri);
                }
                break;
            }

            // Both groups play the row, as a tap on it does.
            case 14:
            case 15:
            {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause, like the stop in group 17, acts only when the row is the current track of the
            // playlist the service is playing. For any other row the menu item does nothing.
            case 16:
            {
                // Pause the track (only applies to the current track)
                if (audioService != null && playlist != null)
                {
                    boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (current)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17:
            {
                // Stop the track (only applies to the current track)
                if (audioService != null && playlist != null)
                {
                    boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (current)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // For the current track, the service seeks to 0 and the cache's saved position for
            // that URI is cleared. For another row, only the saved position is cleared, and only
            // when the cache service is bound. The list is redrawn when either happened.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    boolean needsUpdate = false;
                    if (current)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        needsUpdate = true;
                    }
                    else if (cacheService != null)
                    {
                        // Clear the cache's position
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        needsUpdate = true;
                    }

                    if (needsUpdate)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case 19:
            {
                // Remove the track from the cache
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteCache(track.uri);
                        else
                        {
                            intent = new Intent("com.belletix.musikrelaksasioffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belletix.musikrelaksasioffline.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        // Returns true for every handled group, even when a guard prevented the action.
        return true;
    }

    /**
     * Stores the pending code and row, asks the user for confirmation, and on OK opens the system
     * write-settings screen for this package. The user's choice comes back in onActivityResult
     * under WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettings(int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belletix.musikrelaksasioffline"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * These IDs are used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Receives the result for a live stream. It clears the fetch state at once, then posts to the
     * handler to close the progress dialog, fill the dialog fields and show the track dialog.
     * Artist, album and year are cleared because stream info does not supply them.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        metadataTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Real stream info adds the current song title below the item title and builds
                    // the statistics text. A null or empty info, as passed for a URL that failed
                    // before, gives only the item title and no statistics.
                    if (info != null && info != StreamInfo.empty())
                    {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // The result is five lines: online or offline according to whether
                        // streamStatus is non-zero, current and unique listeners, peak listeners,
                        // maximum listeners, and bitrate.
                        String stats = Audio533297.this.getString((info.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                        stats += Audio533297.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator;
                        stats += Audio533297.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator;
                        stats += Audio533297.this.getString(R.string.metadata_max_listeners, info.maxListeners) + separator;
                        stats += Audio533297.this.getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = stats;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK);

                    isDifferentUrl(item.uri);
                }
            });
        }
    }

    /**
     * Managed dialogs are created once per ID and then reused. The track dialog's view is kept in
     * trackInfoView so that onPrepareDialog can fill it each time it is shown. Closing it with OK
     * or by cancelling clears showingTrackInfo, so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and drops the pending item. With
                // no task running, cancelling leaves the fields unchanged.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs each time a managed dialog is shown, including when it is shown again after recreation.
     * For the progress dialog it starts the fetch for pendingItem in one of three ways: an HTTP
     * loader for live streams, an asset loader for bundled files, or a cache loader for anything
     * else. A null item posts a failure message. For the track dialog it copies the stored fields
     * into the views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A live stream is fetched again only when its URI differs from lastBadUrl;
                        // otherwise the empty result is shown at once.
                        if (isDifferentUrl(item.uri))
                        {
                            pendingItem = item;
                            HttpMetadataLoader httpMetadataTask = new HttpMetadataLoader(new MetadataTask.Listener()
                            {
                                @Override
                                public void onTrackLoaded(StreamInfo info)
                                {
                                    showTrackInfo(item, info);
                                }

                                // A stream that cannot be reached or gives no data is not asked again.
                                @Override
                                public void onError(String url, int code)
                                {
                                    // Only an unreachable stream or one that returns no data is
                                    // recorded, so the next request for that URL skips the
                                    // network. Other error codes record nothing.
                                    if ((code == ERROR_CANNOT_CONNECT) || (code == ERROR_NO_DATA))
                                        lastBadUrl = url;
                                }
                            });
                            metadataTask = httpMetadataTask;
                            httpMetadataTask.execute(item.uri);
                        }
                        else
                            showTrackInfo(item, StreamInfo.empty());
                    }
                    else
                    {
                        pendingItem = item;
                        MetadataTask.Listener metadataListener = new MetadataTask.Listener()
                        {
                            // The result is posted through the handler so that the dialogs are
                            // closed and opened on the main thread. An empty title falls back to
                            // the item's own title.
                            @Override
                            public void onMetadata(final String title, final String album, final String artist, final String year)
                            {
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(metadataListener);
                            metadataTask = task;
                            try
                            {
                                String filename = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when it has one.
                                // For example, folder "music" with URI "a.mp3" opens
                                // "music/a.mp3", while a null or empty folder opens "a.mp3".
                                if (folder != null && !"".equals(folder))
                                    filename = folder + "/" + filename;
                                task.execute(getAssets().openFd(filename));
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, no task runs. The dialog shows
                                // the title followed by a blank line and the file-not-found text.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            String title = item.title;
                                            String separator = System.getProperty("line.separator");
                                            String trackText = title + separator + separator;
                                            trackText += Audio533297.this.getString(R.string.metadata_file_not_found);
                                            trackInfoTitle = trackText;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            CacheMetadataLoader cacheTask = new CacheMetadataLoader(metadataListener);
                            metadataTask = cacheTask;
                            cacheTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Reached when there is no pending item, for instance when the
                                // dialog is shown again without one. It shows the failure text in
                                // place of the title.
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = getString(R.string.metadata_failed_to_get_track_info);
                                trackInfoShoutcast = "";
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = "";
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK);
                            }
                        });
                    }
                }
            }
        }

        // Each of the artist, album, year, statistics and description sections has a heading, a
        // divider line and a text view. All three are shown only when the stored text is non-empty
        // and hidden with GONE otherwise, so empty sections take no space.
        if (id == DIALOG_TRACK)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so that it runs after the new text has been
                            // laid out. trackInfoScrollY comes from onSaveInstanceState, so the
                            // dialog reopens at the same place after rotation.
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
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_PERMISSION:
            {
                // On return from the settings screen, the flow continues to the storage permission
                // for the pending row only if write access was granted and a request is still
                // pending; otherwise the pending state is cleared.
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingPosition != -1)
                        requestPermissionFor(pendingRequestCode, pendingPosition);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates the playback controls into their stub, wires the click listeners and sets up the
     * list, then restores the track-info and status state. It reads an optional auto-play track
     * from the launching intent. If the manager is idle, an expandable playlist is loaded through
     * it and a plain one is built from the resource arrays at once. If the manager is busy, the
     * screen waits for its broadcast and shows progress while it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio533297_activity_title);

        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // Keep the inflated layout's own ID.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null)
                musicControlsStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean refreshPlaylist = false;

        if (defaultColor == Color.WHITE)
            defaultColor = AppInfo.getDefaultColor(this);

        String lastMessage = null;
        if (savedInstanceState != null)
        {
            // The playlist is loaded with a maximum age of 0 when the track dialog was open or
            // track info was being fetched.
            refreshPlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = refreshPlaylist;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                refreshPlaylist = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            lastMessage = savedInstanceState.getString("StatusText");
            statusText = lastMessage;
            if (lastMessage != null)
                setTitle(lastMessage);
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // The manager is asked only when it is not already busy. If it is busy, its broadcast
        // delivers the result once onStart has registered the receiver.
        if (!Audio533297_PlaylistManager.isBusy(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio533297_track_types, R.array.Audio533297_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. The value is 0 when
                // track-info state was restored.
                long maxAgeMillis = ((showingTrackInfo || refreshPlaylist) ? 0 : 24 * 60 * 60 * 1000);
                startPlaylistLoad(maxAgeMillis);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio533297/playlist_974206_495624_533297";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio533297_track_files, R.array.Audio533297_track_titles, R.array.Audio533297_track_descriptions, R.array.Audio533297_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.playlistId = getClass().getName();
                playlist = trackBuilder.build();
                // The service may not be bound yet, so updateAdapter shows the list now and any
                // auto-play waits for onServiceConnected.
                updateAdapter();
            }
        }
        else
        {
            // After recreation the expandable flags come from the saved state; they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio533297_track_types, R.array.Audio533297_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio533297_PlaylistManager.isExpanding(this))
                showRefresh();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // White makes applyColors take the colours from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyColors(Color.WHITE);
    }

    /**
     * A non-white swatch becomes the controls bar's background, which is found under
     * music_controls because the stub kept the inflated layout's ID. The text colour is passed to
     * applyColors, where white again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor)
    {
        if (swatch != Color.WHITE)
        {
            toolbarColor = swatch;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyColors(textColor);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        if (pendingItem != null)
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        savedState.putString("LastBad7Html", lastBadUrl);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", refreshing);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For an expandable playlist, the ad state is reset. Then, if the manager's last status is
     * EXPANDED, the playlist is expanded again; if it is SAVED, the saved file is reloaded with a
     * one-day age limit. Any other status does nothing here.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio533297_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(24 * 60 * 60 * 1000L);
        }
    }

    /**
     * Binds the audio and cache services with BIND_AUTO_CREATE and registers the three local
     * receivers. Each receiver is registered only when its field is null, and onStop unregisters
     * it and clears the field again. bindUi then shows the current state, even before the service
     * has connected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before bindService, so a second onStart before onServiceConnected
        // does not bind again.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent startIntent = new Intent("com.belletix.musikrelaksasioffline.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.belletix.musikrelaksasioffline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent("com.belletix.musikrelaksasioffline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.belletix.musikrelaksasioffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belletix.musikrelaksasioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belletix.musikrelaksasioffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belletix.musikrelaksasioffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belletix.musikrelaksasioffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.belletix.musikrelaksasioffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belletix.musikrelaksasioffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.belletix.musikrelaksasioffline.Audio533297.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belletix.musikrelaksasioffline.Audio533297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belletix.musikrelaksasioffline.Audio533297.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belletix.musikrelaksasioffline.Audio533297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belletix.musikrelaksasioffline.Audio533297.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        bindUi();

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers and drops the
     * cached seek bar and title views, so the next bindUi looks them up afresh.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio533297_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still in progress must also be released, so serviceBinding alone is enough to
        // unbind.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefresh();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running metadata fetch and stops the blink timer. It also drops the service
        // reference so that later callbacks treat the service as missing.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        if (blinkTimer != null)
            blinkTimer.stop();

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the scroll row, the player state and the current track each time the screen loses
        // focus.
        savePosition();
        retaining = false;
    }

    /**
     * The share action is forced into the toolbar. The refresh item is kept only when
     * needRefreshAction is set, and progress requested before the menu existed (refreshing) is
     * started now. The base class's three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShare)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing)
                showRefresh();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
        if (shuffleParent != null)
        {
            SubMenu shuffleMenu = shuffleParent.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                MenuItem option = shuffleMenu.findItem((shuffle == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (option != null)
                    option.setChecked(true);
            }
        }

        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
        if (repeatParent != null)
        {
            SubMenu repeatMenu = repeatParent.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeat = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeat)
                {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem option = repeatMenu.findItem(id);
                if (option != null)
                    option.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track)
        {
            // This entry shows the no-current-track toast and nothing else.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (itemId == R.id.refresh)
        {
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (itemId == R.id.share)
        {
            String trackText = "";
            // With a prepared service, the text is listening_to plus the service's now-playing
            // text, unless that text is empty or the placeholder, followed by the current item's
            // URI when it is a shareable URL. Without a prepared service, the local current item
            // is formatted with nowPlayingText. If both give nothing, the app name is used.
            if (audioService != null && audioService.isPrepared())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    trackText = getString(R.string.listening_to, title);

                // Append the track URI when it is a URL.
                AudioItem track = audioService.getCurrentItem();
                if (track != null && track.isShareableUrl())
                {
                    if (trackText.length() > 0)
                        trackText += " ";
                    trackText += track.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
                trackText = nowPlayingText(playlist.getCurrentItem());

            if (trackText.length() == 0)
                trackText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
            startActivity(shareIntent);
            handled = true;
        }
        else if (itemId == R.id.shuffle_mode_on)
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        else if (itemId == R.id.shuffle_mode_off)
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        else if (itemId == R.id.repeat_mode_single)
        {
            // The repeat entries take effect only when a playlist exists.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (itemId == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    /**
     * The stored row is acted on only when the first result is a grant. The pending state is
     * cleared for every request code, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case NOTIFICATION_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case ALARM_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * The checks run in order: external storage must be mounted, a playlist must exist, the row
     * must be valid, the item must not be a live stream, and the ringtone type also needs
     * telephony. Each failure shows a toast. If all pass, SetRingtoneService receives the item,
     * the playlist folder and the type.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (track == null)
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        else if (track.type.isLiveStream())
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        else
        {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.belletix.musikrelaksasioffline.SetRingtoneService.AUDIO_ITEM", track);
            intent.putExtra("com.belletix.musikrelaksasioffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.belletix.musikrelaksasioffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio533297_activity_title);
    }

    /**
     * Maps the three RingtoneManager types used in this screen to their labels. Any other value
     * throws IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType)
    {
        int stringId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                stringId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                stringId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                stringId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(stringId);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the static ParentChecker, passing the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The candidate parent activities are listed in the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the banner again when the base class reports a delayed ad load, as onCreate does.
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }
}
