package com.moe.songs1;

// Shows the track info dialog once the track info has been fetched
final class Audioplayer_1603736483_5ed8dbcdce$17 implements TrackInfoCallback{
    private final AudioItem item;
	final Audioplayer_1603736483_5ed8dbcdce outer;


    Audioplayer_1603736483_5ed8dbcdce$17(Audioplayer_1603736483_5ed8dbcdce outer, AudioItem item) {
    	this.outer = outer;
    	this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
		// Dialog 3 is removed and progress cancelled before dialog 2 opens. Missing info becomes
		// empty strings rather than nulls.
		outer.removeDialog(3);
		outer.onProgressDialogCancel();
		outer.trackTitle = item.title;
		
		if (info != null)
		{
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackGenre = info.genre;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.onProgressUpdate();
		// Set before showDialog(2), so the dialog finds the fields filled.
		outer.trackInfoAvailable = true;
		outer.resetScreenDim();    	    		
		outer.showDialog(2);
    }
}
