package com.belletix.musikrelaksasioffline;

/**
 * Callback for an item's metadata lookup that shows the track info dialog once the lookup
 * succeeds.
 */
final class Audio533302_MetadataListener implements MetadataTask.Listener {
	final AudioItem item;
	
	final Audio533302 activity;
	
	Audio533302_MetadataListener(Audio533302 activity, AudioItem item){
		super();
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * The result goes to showTrackInfoDialog with the item it was looked up for.
	 */
	@Override
	public final void onTrackLoaded(StreamInfo info){
		activity.showTrackInfoDialog(item, info);
	}
	
	@Override
	public final void onError(String url, int error){
		// The url is kept only for these two error codes. Other failures are ignored.
		if(error == ERROR_NO_DATA || error == ERROR_CANNOT_CONNECT){
			// An earlier URL is replaced only by these two codes; other codes keep it.
			activity.lastFailedUrl = url;
		}
	}
	
}
