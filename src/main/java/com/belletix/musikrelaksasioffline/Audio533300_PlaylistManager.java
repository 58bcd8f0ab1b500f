package com.belletix.musikrelaksasioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles load, expand, save and cancel requests one at a time on its worker
 * thread. Progress is kept as a PlaylistStatus in private shared preferences and announced through
 * local broadcasts.
 */
public class Audio533300_PlaylistManager extends IntentService {
	
	/**
	 * Action and broadcast names use this prefix. The extras below use a different one without
	 * "Audio533300", so senders and receivers must use these constants rather than build the names
	 * themselves.
	 */
	private static final String PREFIX = "com.belletix.musikrelaksasioffline.Audio533300.PlaylistManager.";
	
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME =  "com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.belletix.musikrelaksasioffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RESID = "com.belletix.musikrelaksasioffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID = "com.belletix.musikrelaksasioffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESID = "com.belletix.musikrelaksasioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESID = "com.belletix.musikrelaksasioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belletix.musikrelaksasioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =  "com.belletix.musikrelaksasioffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =  "com.belletix.musikrelaksasioffline.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String MANAGER_PREFS = "com.belletix.musikrelaksasioffline.Audio533300.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	
	public Audio533300_PlaylistManager() {
		super("Audio533300_PlaylistManager");
	}
	
	// loader used to load the playlist
	private volatile Playlist.PlaylistLoader loader;
	
	// builder used to expand the playlist
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Written by a cancel request on the main thread and read on the worker thread, hence
	 * volatile. It is never reset, so once set it stays set for the life of this service instance.
	 */
	private volatile boolean cancelled;
	
	// local broadcast manager, used to communicate status changes to AudioService
	private LocalBroadcastManager broadcastManager;
	
	// keep track of the current playlist in memory
	private static Playlist currentPlaylist;
	
	// builds an intent that loads the given playlist file, accepting a playlist of any age
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio533300_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the age check in loadPlaylist, which accepts any age when
		// maxAgeMillis <= 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getPrefix(){
		return PREFIX;
	}

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    static void setCurrentPlaylist(Playlist playlist){
    	currentPlaylist = playlist;
    }

	/**
	 * In-memory copy of the status. Other components use readStatus, which reads the copy
	 * persisted by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Expanding counts as loading here.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static PlaylistStatus readStatus(ContextWrapper context){
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus status = defaultStatus;
		
		String statusStr = defaultStatus.name();
		SharedPreferences prefs = context.getSharedPreferences(MANAGER_PREFS, MODE_PRIVATE);
		if(prefs != null){
			if(prefs.contains(STATUS_PREF)){
				statusStr = prefs.getString(STATUS_PREF, defaultStatus.name());
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		
		return status;
		
	}

	/**
     * Called when the service is created.
     */
    @Override
	public void onCreate() {
        // must call super
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /**
     * Called when the service is started normally or via context.startService().
     * 
     * Cancel requests are handled here at once, so that a running load or expand
     * job on the worker thread can be stopped.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// check whether this is an Intent to cancel a load operation
    	if(intent != null && ACTION_CANCEL.equals(intent.getAction())){
    		// The worker thread checks this flag after a load and before an expand.
    		cancelled = true;
    		if(loader != null){
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if(expander != null){
    			expander.cancel();
    		}
    		// Stopping the service leads to onDestroy, which cancels any running jobs.
    		stopSelf();
    	}
    	
        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
	}

	/**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     * 
     * Any running load (unless saving) or expand job is cancelled here.
     */
    @Override
	public void onDestroy() {
    	// A save in progress is left to finish. Only a load is cancelled here.
    	if(status != PlaylistStatus.SAVING) {
	    	if(loader != null && (loader.isLoading() || loader.isSaving())){
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	if(expander != null && (expander.isRunning() || expander.isPending())){
    		expander.cancel();
    	}
    	
        super.onDestroy();
	}

    /**
     * This method is invoked on the worker thread with a request to process. 
     * Only one Intent is processed at a time, but the processing happens on a worker thread 
     * that runs independently from other application logic. So, if this code takes a long 
     * time, it will hold up other requests to the same IntentService, but it will not hold 
     * up anything else.
     * 
     * When all requests have been handled, the IntentService stops itself, so you should 
     * not call stopSelf().
     * 
     */
	@Override
	protected void onHandleIntent(Intent intent) {
        if(intent != null){
        	String action = intent.getAction();
        	if(ACTION_LOAD.equals(action)){ // load the playlist
	        	setStatus(PlaylistStatus.LOADING);
				// get the filename to load
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// and the maximum allowed delay between the play list creation time and the load time (default: one day)
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if(filename != null && !"".equals(filename)) {
	        		// now load the playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	        	
		        	// Any of the three cancel signals discards the loaded result.
		        	if(!cancelled && (loader == null || !loader.isCancelled())
		        			&& (expander == null || !expander.isCancelled())){
			        	if(playlist != null){
			        		// broadcast an intent to notify AudioService
			        		if(playlist != null){
			        			Intent loadedIntent = new Intent();
			        			loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
			        			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        			// currentPlaylist is replaced only after a load that succeeded and
			        			// was not cancelled.
			        			currentPlaylist = playlist;
			        			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			        			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        			broadcastManager.sendBroadcast(loadedIntent);
			        		}
			        	}
			        	else {
		        			Intent loadedIntent = new Intent();
		        			loadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		        			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			// status is whatever loadPlaylist left: STALE, NOT_FOUND or
		        			// ERROR_LOADING.
		        			loadedIntent.putExtra(EXTRA_STATUS, status.name());
		        			loadedIntent.putExtra(EXTRA_FILENAME, filename);
		        			broadcastManager.sendBroadcast(loadedIntent);
		        		}
		        	}
		        	else {
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
		        	}
				}
				else {
					// Reached when the filename is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
        	}
        	else if(ACTION_EXPAND.equals(action)){ // expand and (optionally) save the playlist
            		setStatus(PlaylistStatus.EXPANDING);
            		if(currentPlaylist != null) {
            			// get the playlist id for broadcasting
            			String playlistId = currentPlaylist.id;
	        			// resource ids of the arrays used to expand the playlist
	        			int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
	        			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
	        			int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
	        			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
	        			String filename = intent.getStringExtra(EXTRA_FILENAME);
	        			// whether or not to save the playlist once expanded
	        			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            		
	            			Playlist playlist = null;
		            		if(cancelled) {
		            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            				broadcastError(null, currentPlaylist.id);
	            				return;
		            		}
		            		else if(currentPlaylist != null) {
		            			Resources res = getResources();
		            			if(res != null) {
				    				expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
				    				if(expander != null){
				    					String[] filenames = res.getStringArray(filesResId);
				    					String[] titles = res.getStringArray(titlesResId);
				    					String[] descriptions = res.getStringArray(descResId);
				    					String[] trackTypes = res.getStringArray(typesResId);
		    			        		// initialise the expanded playlist
				    					expander.description = currentPlaylist.description;
				    					expander.author = currentPlaylist.author;
				    					expander.category = currentPlaylist.category;
				    					expander.artwork = currentPlaylist.artwork;
	
				    					// The builder first takes its metadata from the current
				    					// playlist, then its tracks from the four parallel
				    					// resource arrays.
				    					playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
				    				}
		            			}
		            		}
		            		else {
		            			playlist = null;
		            		}
		            		
		            		// Cancellation takes precedence over any playlist that was built.
		            		if(expander != null && expander.isCancelled()) {
		            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            			broadcastError(null, playlistId);
		            		}
		            		else if(playlist != null){
		            			// update status (broadcast any subscribers)
		            			setStatus(PlaylistStatus.EXPANDED);
		            			
		            			// pass the playlist to the service
		            			AudioService.expandPlaylistInService(playlist);
		            			
		            			if(playlist != null){
		                			// broadcast an intent to notify AudioService
		                			Intent loadedIntent = new Intent();
		                			loadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		                			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                			currentPlaylist = playlist;
		                			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        		        	// and broadcast the intent
		                			broadcastManager.sendBroadcast(loadedIntent);
		            			}
		            			
		        	        	if(saveAfterExpanding){
		        	        		// Saving overwrites the EXPANDED status with SAVING and then
		        	        		// SAVED or ERROR_SAVING.
		        	        		savePlaylist(playlist, filename);
		        	        	}
		            		}
		            		else {
		    	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
			            		broadcastError(null, playlistId);
		            		}
            		}
            		else {
    	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, null);
            		}
        	}
        	else if(ACTION_SAVE.equals(action)){ // save the playlist to file
        		setStatus(PlaylistStatus.SAVING);
        		
        		//Retrieve the filename for saving into.
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		
        		// currentPlaylist may be null here, in which case savePlaylist reports
        		// ERROR_SAVING.
        		savePlaylist(currentPlaylist, filename);
        	}
        	else if(ACTION_CANCEL.equals(action)){ // cancelling is handled in onStartCommand
        		
        	}
        }
	}
	
	private void savePlaylist(Playlist playlist, String filename){
        	// A null playlist, or a null or empty filename, gives ERROR_SAVING and an error
        	// broadcast.
        	if(playlist != null && filename != null && !"".equals(filename)) {
    			try {
	    			// write the playlist to the given file
    				setStatus(PlaylistStatus.SAVING);
	    			// The loader field is replaced, so a later cancel request targets this save
	    			// loader.
	    			loader = new Playlist.PlaylistLoader(playlist);

	    			if(loader != null) {
        				loader.save(this, filename);
        				
	            		setStatus(PlaylistStatus.SAVED);
	        	        Intent savedIntent = new Intent();
	        		    savedIntent.setAction(ACTION_PLAYLIST_SAVED);
	        		    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		    savedIntent.putExtra(EXTRA_FILENAME, filename);
	        		    
	        		    broadcastManager.sendBroadcast(savedIntent);
	    			}
    			}
    			catch(IOException e){
    				e.printStackTrace();
	            	setStatus(PlaylistStatus.ERROR_SAVING);
            		broadcastError(filename, null);
    			}
    		}
    		else {
            	setStatus(PlaylistStatus.ERROR_SAVING);
        		broadcastError(filename, null);
    		}
    }
	
	/**
	 * commit writes synchronously, so readStatus from other components sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		
		// save the status in any case
		// to the private shared preferences
		SharedPreferences prefs = getSharedPreferences(MANAGER_PREFS, MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString(STATUS_PREF, status.name());
				// and commit the status change to the shared preferences
				editor.commit();
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
		Playlist playlist = null;
			loader = new Playlist.PlaylistLoader();
			
			if(loader != null){
				try {
					// The time is taken before loading, so the time spent loading is not counted
					// in the age.
					long now = System.currentTimeMillis();
					
					loader.load(this, filename);
					
					// A cancelled load returns null and leaves the status to the caller; a failed
					// one sets ERROR_LOADING.
					if(!loader.isCancelled() && !loader.hasFailed()){
						
						// check the age of the playlist
						long playlistAgeMillis = now - loader.timestamp;
						// Example: with a maximum of 86,400,000 ms, a playlist created 90,000,000
						// ms ago is STALE. A negative age, meaning creation after now, is also
						// STALE.
						if(maxAgeMillis <= 0 || ( playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis)) {
							playlist = loader.getPlaylist(this);
		            		setStatus(PlaylistStatus.FRESH);
		            		// The service receives the playlist only when it is fresh.
		            		AudioService.savePlaylistToService(playlist);
						}
						else {
		            		setStatus(PlaylistStatus.STALE);
							
						}
						
					}
					else if(loader.hasFailed()){
	            		setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				catch(FileNotFoundException e) {
            		setStatus(PlaylistStatus.NOT_FOUND);
				}
				catch(IOException e){
					e.printStackTrace();
            		setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		
		return playlist;
	}
	
	private void broadcastError(String filename, String playlistId){
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status as it stands when this is called, so setStatus must run first.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
}
