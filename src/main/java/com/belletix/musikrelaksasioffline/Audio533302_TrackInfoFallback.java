/*
 * Shows the track info dialog from the item alone, with no fetched info: it closes the progress
 * dialog, stops the time blink, refreshes the adapter, then fills the activity's track info
 * fields.
 */
package com.belletix.musikrelaksasioffline;

final class Audio533302_TrackInfoFallback implements Runnable {
	
	final AudioItem item;
	
	final Audio533302 activity;
	
	Audio533302_TrackInfoFallback(Audio533302 activity, AudioItem item){
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run(){
		activity.removeDialog(Audio533302.GET_TRACK_INFO_DIALOG);
		activity.stopTimeBlink();
		
		activity.refreshAdapter();
		
		activity.trackInfoTitle = item.title;
		// Blanking these keeps values left by an earlier track out of the dialog.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		
		activity.showingTrackInfo = true;
		activity.showDialog(Audio533302.TRACK_INFO_DIALOG);
	}
}
