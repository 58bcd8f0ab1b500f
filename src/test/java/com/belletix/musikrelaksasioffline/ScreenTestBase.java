package com.belletix.musikrelaksasioffline;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the screen tests share: the host, the screen under test, and how a user drives the screen (taps,
 * the options menu, a row's long-press menu, the permission steps) and reads it.
 */
@Config(shadows = AppHost.TrackArrays.class)
public abstract class ScreenTestBase<A extends Activity> {
    private final Class<A> screen;
    protected AppHost host;
    protected ActivityController<A> controller;
    protected A activity;

    protected ScreenTestBase(Class<A> screen) {
        this.screen = screen;
    }

    protected void start() throws Exception {
        // Subclasses must set host before calling start.
        start(null);
    }

    /** Opens the screen with the intent (null: as the launcher does) and lets it settle. */
    protected void start(Intent intent) throws Exception {
        // setup() takes the screen through create, start and resume; settling then lets its
        // background work and posted callbacks run.
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        host.settle();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected void click(int id) throws Exception {
        click(activity.findViewById(id));
    }

    protected void click(View view) throws Exception {
        assertTrue(view.performClick());
        host.settle();
    }

    protected RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    protected View row(int position) {
        // The row must be laid out; otherwise the view holder is null and this throws.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The titles of the rows shown. */
    protected List<String> rows() {
        List<String> titles = new ArrayList<>();
        // Reads only the rows attached to the list, not every adapter item.
        for (int i = 0; i < list().getChildCount(); i++)
            titles.add(((TextView) list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    /** Shuffle button on and off, then the repeat button through its three modes, with toasts and service modes. */
    protected void toggleShuffleAndCycleRepeat() throws Exception {
        // Expects shuffle off and repeat off at the start; the repeat button then cycles
        // ONE_TRACK, ALL_TRACKS, OFF.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());

        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], host.audio.getRepeatMode());
        }
    }

    /** Drags the seek bar to two seconds: the player and the current time follow. */
    protected SeekBar seekToTwoSeconds() throws Exception {
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener straight away with fromUser true, as a drag would. 2000 ms shows as
        // "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();
        // At least 2000, as playback may already have moved past the seek point.
        assertTrue(host.audio.getCurrentPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
        return seekBar;
    }

    /** The options menu as the action bar shows it. */
    protected Menu menu() {
        // Idles first, so a pending menu rebuild has reached the toolbar.
        AppHost.idle();
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** The options menu once the screen has created and prepared it anew. */
    protected Menu preparedMenu() {
        activity.invalidateOptionsMenu();
        return menu();
    }

    protected void choose(int itemId) throws Exception {
        menu().performIdentifierAction(itemId, 0);
        host.settle();
    }

    /** Long-presses the row and picks the context-menu entry with that title, which the screen must handle. */
    protected void rowMenu(int position, String entry) {
        assertTrue(row(position).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            MenuItem item = (MenuItem) entries.getItem(i);
            if (item.getTitle().toString().equals(entry)) {
                assertTrue(activity.onContextItemSelected(item));
                // Closes the long-press menu, so later dialog lookups do not find it.
                menu.dismiss();
                return;
            }
        }
        fail("no entry " + entry);
    }

    /** The text the screen last handed to a share. */
    protected String sharedText() {
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The track info dialog, once the background lookup has shown it. */
    protected static Dialog trackInfoDialog() throws Exception {
        AppHost.waitFor(ScreenTestBase::infoShown);
        return ShadowDialog.getLatestDialog();
    }

    protected static boolean infoShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the info dialog has title_text, which tells it apart from the progress dialog shown
        // while loading.
        return (dialog != null) && dialog.isShowing() && (dialog.findViewById(R.id.title_text) != null);
    }

    /**
     * Opens the row's track info and turns the device while the lookup is held back: the screen is made
     * anew from its saved state with the progress dialog restored, as Android restores a managed dialog
     * (Robolectric's showDialog keeps it out of the activity's list). Returns the info dialog once the
     * lookups have run.
     */
    protected Dialog turnWhileTrackInfoLoads(int row) throws Exception {
        List<Runnable> lookups = new ArrayList<>();
        // Queues the screen's async tasks instead of running them, so the lookup is still pending
        // across the turn.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        rowMenu(row, "Track info");
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        Bundle dialogs = new Bundle();
        // Uses the bundle keys Activity reads to restore managed dialogs. The id must be the one
        // the screen shows its progress dialog under.
        dialogs.putIntArray("android:savedDialogIds", new int[]{3});
        dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
        saved.putBundle("android:savedDialogs", dialogs);
        controller.pause().stop().destroy();
        // The new screen is built from the saved state, as after a rotation.
        controller = Robolectric.buildActivity(screen).setup(saved);
        activity = controller.get();
        // Runs a copy, because running a lookup may queue more into the list.
        new ArrayList<>(lookups).forEach(Runnable::run);
        host.settle();
        return trackInfoDialog();
    }

    /** The text of the dialog's view, null while the view is not shown. */
    protected static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    protected static void ok(Dialog dialog) {
        assertTrue(((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        AppHost.idle();
    }

    /** The user's "modify system settings" switch for the app (Robolectric's default is allowed). */
    protected void writeSettings(int mode) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /**
     * The user says yes to the screen's question, allows changing system settings on the settings screen
     * and goes back with the result code. Returns the intent that opened the settings screen.
     */
    protected Intent allowWriteSettings(int resultCode) {
        ok(ShadowDialog.getLatestDialog());
        // The dialog's OK must open the system screen for changing settings, and it must be opened
        // for a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, resultCode, null);
        return settings;
    }

    /** The user grants the storage permission the screen asked for last; returns the request. */
    protected ShadowActivity.PermissionsRequest grantStorage() throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Calls the result handler directly after granting, as the system would once the user
        // answers.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        return request;
    }
}
