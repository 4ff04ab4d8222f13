/*
 * Robolectric tests that launch the audio player screens, let the services they start run to the
 * end through AudioplayerStart, and then check the rows the track list shows and what tapping a
 * row brings up. launch records each controller so the @After method can destroy every screen a
 * test opened. tap clicks a row and requires a showing ProgressDialog. tapForInfo then waits for a
 * newer dialog and returns the alert's message. tapForToast makes the metadata shadow throw for
 * one path and expects a toast while the progress dialog is still the latest. Tags must be
 * registered on ShadowMediaMetadataRetriever before the tap reads them.
 */
package com.garsaZa;

import static com.garsaZa.AudioplayerStart.idleUntil;
import static com.garsaZa.AudioplayerStart.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

	/**
	 * The tests expect row 0 of the sample list to use MORNING, since its info ends with that
	 * path. Row 1 must read EVENING, since tapForToast taps row 1 and the failure is keyed on
	 * EVENING.
	 */
	private static final String MORNING = "/sdcard/Music/morning.mp3";
	private static final String EVENING = "/sdcard/Music/evening.mp3";

	/**
	 * Every controller launched in the current test, so that destroyScreens can destroy each
	 * screen. Each test instance gets a fresh list.
	 */
	private final List<ActivityController<?>> launched = new ArrayList<ActivityController<?>>();

	/**
	 * setup() takes the screen through create, start, resume and visible. runStartedServices then
	 * runs every service the screen asked for and delivers their broadcasts, so the returned
	 * screen has already received what they sent.
	 */
	private <T extends AudioplayerActivity> T launch(Class<T> screen) throws Exception {
		final ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		launched.add(controller);
		runStartedServices();
		return controller.get();
	}

	/** The broadcast manager outlives each test's application: the screens unregister from it. */
	@After
	public void destroyScreens() {
		for (ActivityController<?> controller : launched) {
			controller.destroy();
		}
	}

	/**
	 * Reads the text of each row the RecyclerView has laid out as a child, in display order.
	 */
	private static List<String> shownTracks(AudioplayerActivity activity) {
		final RecyclerView trackList = activity.findViewById(R.id.track_list);
		final List<String> titles = new ArrayList<String>();
		for (int i = 0; i < trackList.getChildCount(); i++) {
			// Each row must be a bare TextView, or the cast throws ClassCastException.
			titles.add(((TextView) trackList.getChildAt(i)).getText().toString());
		}
		return titles;
	}

	/**
	 * Returns the progress dialog the screen must show right after the click, before any
	 * background work answers. The assertion fails the test if the latest dialog is not a showing
	 * ProgressDialog.
	 */
	private static Dialog tap(AudioplayerActivity activity, int row) {
		((RecyclerView) activity.findViewById(R.id.track_list)).getChildAt(row).performClick();
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		return progress;
	}

	private static String tapForInfo(AudioplayerActivity activity, int row) throws Exception {
		final Dialog progress = tap(activity, row);
		// Polls up to 500 rounds of 10 ms, idling the main looper each round, until a newer dialog
		// replaces the progress one. After a timeout the next line reads whichever alert is
		// latest.
		idleUntil(() -> ShadowDialog.getLatestDialog() != progress);
		final AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		return shadowOf(info).getMessage().toString();
	}

	private static void tapForToast(AudioplayerActivity activity, String unreadable) throws Exception {
		// Reading tags for this path now throws IllegalArgumentException. The row tapped is fixed
		// at 1, so the path must be the one row 1 uses.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable),
				new IllegalArgumentException("no such file"));
		final Dialog progress = tap(activity, 1);
		idleUntil(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		// When the tags cannot be read, no dialog follows the progress one; only the toast
		// appears.
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	/**
	 * Registers title, artist, album, genre and year for the path, so the screen finds them when
	 * it reads that file.
	 */
	private static void addTags(String path) {
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
	}

	@Test
	public void launcherExpandsAndSavesTheSamplePlaylistThenLoadsItBack() throws Exception {
		// The expected rows come from the track_titles resource array, not from fixed strings.
		final List<String> titles = Arrays.asList(RuntimeEnvironment.getApplication().getResources()
				.getStringArray(R.array.track_titles));

		assertEquals(titles, shownTracks(launch(AudioplayerActivity.class)));
		// The first launch must have saved the sample playlist to the app's private file named
		// playlist.
		assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("playlist").exists());

		// Clearing the in-memory playlist makes the second launch read that file back instead of
		// reusing the static copy.
		AudioplayerPlaylistManager.setLoadedPlaylist(null);
		assertEquals(titles, shownTracks(launch(AudioplayerActivity.class)));
		assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void tapOnATrackShowsItsTags() throws Exception {
		addTags(MORNING);
		// The message holds title, artist, album, genre and year, one per line, followed by the
		// path. The dialog title is checked next as "Morning", so it does not come from the title
		// tag "Sunrise".
		assertEquals("Sunrise\nThe Band\nDays\nJazz\n1999\n" + MORNING,
				tapForInfo(launch(AudioplayerActivity.class), 0));
		assertEquals("Morning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void tapOnAStreamShowsTheItemOnly() throws Exception {
		// Row 3 is a stream with no tags registered, so its message holds only the item's address.
		assertEquals("https://radio.example.com/live.mp3", tapForInfo(launch(AudioplayerActivity.class), 3));
	}

	@Test
	public void unreadableTrackRecordsItsFileNameAndShowsTheToast() throws Exception {
		final AudioplayerActivity activity = launch(AudioplayerActivity.class);
		tapForToast(activity, EVENING);
		// The screen keeps the path that failed in trackErrorMessage.
		assertEquals(EVENING, activity.trackErrorMessage);
	}

	@Test
	public void c4d32a631cScreenShowsTrackInfoThroughItsOwnCallbacks() throws Exception {
		addTags(MORNING);
		final Audioplayer_1596954609_c4d32a631c activity = launch(Audioplayer_1596954609_c4d32a631c.class);
		// This screen leaves out the title and year tags and lists artist, album and genre before
		// the path.
		assertEquals("The Band\nDays\nJazz\n" + MORNING, tapForInfo(activity, 0));
		assertTrue(activity.trackInfoReady);
		assertEquals(MORNING, activity.infoSource);

		tapForToast(activity, EVENING);
		assertEquals(EVENING, activity.errorMessage);
	}

	@Test
	public void da8ada8792ScreenShowsTrackInfoThroughItsOwnCallbacks() throws Exception {
		addTags(MORNING);
		final Audioplayer_1596954609_da8ada8792 activity = launch(Audioplayer_1596954609_da8ada8792.class);
		// This screen shows artist, album and year, then the text "A sample track" where the
		// others show the path.
		assertEquals("The Band\nDays\n1999\nA sample track", tapForInfo(activity, 0));
		assertTrue(activity.trackInfoReady);

		// For the stream on row 3 it shows only "A sample stream", not the address.
		assertEquals("A sample stream", tapForInfo(activity, 3));

		tapForToast(activity, EVENING);
		assertEquals(EVENING, activity.errorMessage);
	}
}
