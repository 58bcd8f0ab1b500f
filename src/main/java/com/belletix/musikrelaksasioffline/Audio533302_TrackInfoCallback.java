package com.belletix.musikrelaksasioffline;

/**
 * Fills the track info fields for the item and shows dialog 2. Missing info leaves artist, album
 * and year blank.
 */
final class Audio533302$17 implements TrackInfoCallback {
	/* synthetic field */
	final AudioItem val$item;
	
	final Audio533302 this$0;
	
	Audio533302$17(Audio533302 activity, AudioItem item){
		super();
		this.this$0 = activity;
		this.val$item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info){
		this$0.removeDialog(3);
		this$0.stopTrackTitleBlink();
		
		this$0.trackInfoTitle = val$item.title;
		if(info != null){
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		
		this$0.showingTrackInfo = true;
		
		this$0.refreshAdapter();
		
		this$0.showDialog(2);
	}
	
}
