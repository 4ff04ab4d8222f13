/*
 * Relays a track load to the c4d32a631c player screen, passing the item captured at construction
 * with the result, and keeps some status messages.
 */
package com.garsaZa;

final class Audioplayer_1596954609_c4d32a631c_TrackLoadCallback implements TrackLoader.LoadCallback
{
	final Audioplayer_1596954609_c4d32a631c activity;
	
	final AudioItem item;
	
	@Override
	public final void onLoaded(LoadResult loadResult)
	{
		activity.onTrackLoad(item, loadResult);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// Codes -1 and -3 both store the message in errorMessage. Any other code is ignored.
		switch (code)
		{
		case -1:
			activity.errorMessage = message;
			break;
		case -3:
			activity.errorMessage = message;
			break;
		}
	}
	
	Audioplayer_1596954609_c4d32a631c_TrackLoadCallback(Audioplayer_1596954609_c4d32a631c activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
