package com.belletix.musikrelaksasioffline;

/**
 * Callback for an item's metadata lookup that shows the track info dialog once the lookup
 * succeeds.
 */
final class Audio533302$16 implements MetadataTask.Listener {
	/* synthetic field */
	final AudioItem val$item;
	
	final Audio533302 this$0;
	
	Audio533302$16(Audio533302 activity, AudioItem item){
		super();
		this.this$0 = activity;
		this.val$item = item;
	}
	
	@Override
	public final void onTrackLoaded(StreamInfo info){
		this$0.showTrackInfoDialog(val$item, info);
	}
	
	@Override
	public final void onError(String html, int error){
		// The HTML is kept only for these two error codes. Other failures are ignored.
		if(error == -3 || error == -1){
			this$0.lastFailedHtml = html;
		}
	}
	
}
