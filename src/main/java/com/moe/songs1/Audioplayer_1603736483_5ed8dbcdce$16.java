package com.moe.songs1;

// Receives the outcome of resolving an audio item
final class Audioplayer_1603736483_5ed8dbcdce$16 implements ItemResolver.LoadCallback{
    private final AudioItem item;
	final Audioplayer_1603736483_5ed8dbcdce outer;
    Audioplayer_1603736483_5ed8dbcdce$16(Audioplayer_1603736483_5ed8dbcdce outer, AudioItem item) {
    	this.outer = outer;
    	this.item = item;
    }
	@Override
	public final void onResult(ItemResult result)
	{	
		// The item is passed along with the result, so the outer class knows which request
		// finished.
		outer.onResolveComplete(item, result);
	}
	@Override
	public final void onMessage(String timeString, int resultCode)
	{
		// Only the result codes -3 and -1 keep the message
		if (resultCode == -3 || 
				resultCode == -1)
		{
			// Any other code leaves the previously stored message unchanged.
			outer.lastErrorMessage = timeString;
		}	                                                          
	}
}
