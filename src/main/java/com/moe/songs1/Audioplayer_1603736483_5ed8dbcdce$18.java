package com.moe.songs1;

// Shows the track info dialog without the fetched track info
final class Audioplayer_1603736483_5ed8dbcdce$18 implements Runnable{
	final Audioplayer_1603736483_5ed8dbcdce outer;
	private final AudioItem item;
	
	Audioplayer_1603736483_5ed8dbcdce$18(Audioplayer_1603736483_5ed8dbcdce outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// The same steps as onTrackInfo with no info, so dialog 2 shows only title and
		// description.
		outer.removeDialog(3);
		outer.onProgressDialogCancel();
		outer.resetScreenDim();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.onProgressUpdate();
		outer.trackInfoAvailable = true;
		outer.showDialog(2);    	    	
	}
}
