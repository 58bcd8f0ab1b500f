package com.belletix.musikrelaksasioffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, since 1 equals Toast.LENGTH_LONG.
 */
final class Audio533302$19 implements Runnable {
	final Audio533302 this$0;
	
	Audio533302$19(Audio533302 activity){
		super();
		this.this$0 = activity;
	}
	
	@Override
	public final void run(){
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
