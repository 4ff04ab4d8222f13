package com.garsaZa;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would, with Robolectric as the host: launches AudioplayerActivity,
 * runs each service it starts until the playlist is in, and prints the track list.
 * Run: mvn -q test -Dtest=AudioplayerStart
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerStart {

	@Test
	public void start() throws Exception {
		final AudioplayerActivity activity = Robolectric.setupActivity(AudioplayerActivity.class);
		runStartedServices();
		final RecyclerView trackList = activity.findViewById(R.id.track_list);
		System.out.println(activity.getTitle() + " lists " + trackList.getChildCount() + " tracks:");
		for (int i = 0; i < trackList.getChildCount(); i++) {
			System.out.println("  " + ((TextView) trackList.getChildAt(i)).getText());
		}
	}

	/**
	 * Starts each service the app asked for, lets an IntentService's worker thread finish, then
	 * delivers what it broadcast on the main thread, until no service is asked for.
	 */
	static void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			final Service service = Robolectric.buildService(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
					.create().startCommand(0, 1).get();
			if (service instanceof IntentService) {
				final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
				looper.setAccessible(true);
				shadowOf((Looper) looper.get(service)).idle();
			}
			idleMain();
		}
	}

	/** Runs what is due on the main thread, frames included. */
	static void idleMain() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Waits for work on other threads, such as TrackLoader's, to answer on the main thread. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idleMain();
		}
	}
}
