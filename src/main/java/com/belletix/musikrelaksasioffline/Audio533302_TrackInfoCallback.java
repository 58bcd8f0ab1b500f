package com.belletix.musikrelaksasioffline;

/**
 * Fills the track info fields for the item and shows the track info dialog. Missing info leaves
 * artist, album and year blank.
 */
final class Audio533302_TrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	
	final Audio533302 activity;
	
	Audio533302_TrackInfoCallback(Audio533302 activity, AudioItem item){
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info){
		// The progress dialog closes first, so it never shows together with the info dialog.
		activity.removeDialog(Audio533302.GET_TRACK_INFO_DIALOG);
		activity.stopTimeBlink();
		
		activity.trackInfoTitle = item.title;
		if(info != null){
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// File lookups carry no stream data, so the stream text is cleared instead of kept from
		// before.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		// The flag and all fields are set before showDialog, so the dialog opens with current
		// values.
		activity.showingTrackInfo = true;
		
		activity.refreshAdapter();
		
		activity.showDialog(Audio533302.TRACK_INFO_DIALOG);
	}
	
}
