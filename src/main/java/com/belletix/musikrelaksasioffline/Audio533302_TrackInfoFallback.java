package com.belletix.musikrelaksasioffline;

/**
 * Fallback that shows only the item's title and description, with every other track info field
 * blank.
 */
final class Audio533302$18 implements Runnable {
	
	final AudioItem val$item;
	
	final Audio533302 this$0;
	
	Audio533302$18(Audio533302 activity, AudioItem item){
		super();
		this.this$0 = activity;
		this.val$item = item;
	}
	
	@Override
	public final void run(){
		this$0.removeDialog(3);
		this$0.stopTrackTitleBlink();
		
		this$0.refreshAdapter();
		
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		
		
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
