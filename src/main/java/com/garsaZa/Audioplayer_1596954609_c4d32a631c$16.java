package com.garsaZa;

/**
 * Callback for loading one AudioItem. A result is handed to the outer player together with that
 * item.
 */
final class Audioplayer_1596954609_c4d32a631c$16 implements TrackLoader.LoadCallback
{
	final Audioplayer_1596954609_c4d32a631c this$0;
	
	final AudioItem val$audioItem;
	
	@Override
	public final void onLoaded(LoadResult loadresult)
	{
		Audioplayer_1596954609_c4d32a631c.access$2900(this$0, val$audioItem, loadresult);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Only -1 and -3 record the message. Other codes are ignored and leave errorMessage as it
		// was.
		switch (i)
		{
		case -1:
			this$0.errorMessage = s;
			break;
		case -3:
			this$0.errorMessage = s;
			break;
		}
	}
	
	Audioplayer_1596954609_c4d32a631c$16(Audioplayer_1596954609_c4d32a631c audioplayer_1596954609_c4d32a631c, AudioItem audioitem)
	{
		this$0 = audioplayer_1596954609_c4d32a631c;
		val$audioItem = audioitem;
	}
}
