package com.moe.songs1;

import android.widget.Toast;

// Shows a toast when the track info could not be obtained
final class Audioplayer_1603736483_5ed8dbcdce$19 implements Runnable{
	final Audioplayer_1603736483_5ed8dbcdce outer;
	
	Audioplayer_1603736483_5ed8dbcdce$19(Audioplayer_1603736483_5ed8dbcdce outer) {
		this.outer = outer;
	}
	@Override
	public final void run()
	{
		// Only dialog 3 is removed here. No track info dialog is shown, just the toast.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();       	
	}
}
