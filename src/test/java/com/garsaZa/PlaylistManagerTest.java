/*
 * Each test first calls use, which stores the manager class and its action and extra prefixes and
 * registers the receiver. It then builds intents from those prefixes. start creates a fresh
 * service instance and calls finish. finish idles every non-main looper so the IntentService
 * workers run, then idles the main looper to deliver the local broadcasts. It renders them as one
 * space-separated string of short action names, each with its STATUS after a colon if it has one.
 * broadcasts is cleared after every finish, so each result answers only the last step. tearDown
 * unregisters the receiver.
 */
package com.garsaZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives the six playlist managers through intents, as Android starts them, and reads what they
 * answer from their local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Value of the FILENAME extra for the save and load steps.
	 */
	private static final String FILE = "playlist.dat";

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts received since the last finish, in arrival order.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	/**
	 * Set by use; filed, expandIntent, start and finish all read these, so use must come first.
	 */
	private Class<? extends IntentService> type;
	private String actions;
	private String extras;

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	@Test
	public void savedPlaylistLoadsBackInAudioplayerManager() {
		useAudioplayerManager();
		// The method references hide that managers name their playlist accessors differently,
		// Loaded in some and Current in others.
		expandSaveAndLoad(AudioplayerPlaylistManager::setLoadedPlaylist,
				AudioplayerPlaylistManager::getLoadedPlaylist,
				AudioplayerPlaylistManager.createLoadIntent(context, FILE));
	}

	@Test
	public void savedPlaylistLoadsBackInManagerDa8ada8792() {
		// The action prefix comes from the manager itself, while the extras prefix is given as a
		// fixed string.
		use(Audioplayer_1596954609_da8ada8792_PlaylistManager.class,
				Audioplayer_1596954609_da8ada8792_PlaylistManager.getActionPrefix(),
				"com.example.audioapp.PlaylistManager.extra.");
		expandSaveAndLoad(Audioplayer_1596954609_da8ada8792_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1596954609_da8ada8792_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1596954609_da8ada8792_PlaylistManager.createLoadIntent(context, FILE));
	}

	@Test
	public void savedPlaylistLoadsBackInManager07c1c6b189() {
		use(Audioplayer_1596954610_07c1c6b189_PlaylistManager.class,
				Audioplayer_1596954610_07c1c6b189_PlaylistManager.getActionPrefix(),
				"com.demouser.PlaylistManager.extra.");
		expandSaveAndLoad(Audioplayer_1596954610_07c1c6b189_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1596954610_07c1c6b189_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1596954610_07c1c6b189_PlaylistManager.createLoadIntent(context, FILE));
	}

	@Test
	public void savedPlaylistLoadsBackInManager3256055624() {
		use(Audioplayer_1596954609_3256055624_PlaylistManager.class,
				Audioplayer_1596954609_3256055624_PlaylistManager.getActionPrefix(),
				"com.example.player.PlaylistManager.extra.");
		expandSaveAndLoad(Audioplayer_1596954609_3256055624_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1596954609_3256055624_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1596954609_3256055624_PlaylistManager.createLoadIntent(context, FILE));
	}

	@Test
	public void savedPlaylistLoadsBackInManagerC4d32a631c() {
		use(Audioplayer_1596954609_c4d32a631c_PlaylistManager.class,
				Audioplayer_1596954609_c4d32a631c_PlaylistManager.getActionPrefix(),
				"com.sampleclient.PlaylistManager.extra.");
		expandSaveAndLoad(Audioplayer_1596954609_c4d32a631c_PlaylistManager::setLoadedPlaylist,
				Audioplayer_1596954609_c4d32a631c_PlaylistManager::getLoadedPlaylist,
				Audioplayer_1596954609_c4d32a631c_PlaylistManager.createLoadIntent(context, FILE));
	}

	@Test
	public void savedPlaylistLoadsBackInManager0e8921c346() {
		use(Audioplayer_1596954610_0e8921c346_PlaylistManager.class,
				Audioplayer_1596954610_0e8921c346_PlaylistManager.getActionPrefix(),
				"com.exampleapp.PlaylistManager.extra.");
		expandSaveAndLoad(Audioplayer_1596954610_0e8921c346_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1596954610_0e8921c346_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1596954610_0e8921c346_PlaylistManager.createLoadIntent(context, FILE));
	}

	@Test
	public void loadReportsStaleMissingAndUnnamedPlaylists() throws InterruptedException {
		useAudioplayerManager();
		AudioplayerPlaylistManager.setLoadedPlaylist(new Playlist("sample", "Samples"));
		// start reports every broadcast, so PLAYLIST_SAVED alone means no ERROR came with it.
		assertEquals("PLAYLIST_SAVED", start(filed("SAVE", FILE)));

		// The copy is then older than a max age of 1 ms.
		Thread.sleep(10);
		// A MAX_AGE_MILLISECS of 1 against a file at least 10 ms old gives NOT_LOADED with status
		// STALE.
		assertEquals("PLAYLIST_NOT_LOADED:STALE", start(filed("LOAD", FILE)
				.putExtra(extras + "MAX_AGE_MILLISECS", 1L)));
		// The intent built by createLoadIntent still loads the same aged file.
		assertEquals("PLAYLIST_LOADED", start(AudioplayerPlaylistManager.createLoadIntent(context,
				FILE)));

		// A file that does not exist gives NOT_FOUND, and getStatus reports the same afterwards.
		assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", start(filed("LOAD", "missing.dat")));
		assertEquals(PlaylistStatus.NOT_FOUND, AudioplayerPlaylistManager.getStatus(context));
		// An empty file name gives an ERROR, not NOT_FOUND.
		assertEquals("ERROR:ERROR_LOADING", start(filed("LOAD", "")));
	}

	@Test
	public void expandAndSaveFailWithoutPlaylistOrFilename() {
		useAudioplayerManager();
		AudioplayerPlaylistManager.setLoadedPlaylist(null);
		// With no playlist in memory, expanding fails and only one ERROR is sent, with no save
		// broadcast after it.
		assertEquals("ERROR:ERROR_EXPANDING", start(expandIntent(FILE)));
		assertEquals("ERROR:ERROR_SAVING", start(filed("SAVE", FILE)));

		AudioplayerPlaylistManager.setLoadedPlaylist(new Playlist("sample", "Samples"));
		// A null FILENAME makes saving fail even when a playlist is set.
		assertEquals("ERROR:ERROR_SAVING", start(filed("SAVE", null)));
		// The expansion itself succeeds; only the save after it fails.
		assertEquals("PLAYLIST_EXPANDED ERROR:ERROR_SAVING", start(expandIntent(null)));
	}

	@Test
	public void cancelStopsLaterLoadsAndExpansions() {
		useAudioplayerManager();
		AudioplayerPlaylistManager.setLoadedPlaylist(new Playlist("sample", "Samples"));
		assertEquals("PLAYLIST_SAVED", start(filed("SAVE", FILE)));

		// One instance handles all three steps: CANCEL with start id 1, then LOAD and EXPAND with
		// ids 2 and 3 through withIntent.
		final ServiceController<? extends IntentService> manager = Robolectric.buildService(type,
				filed("CANCEL", null)).create().startCommand(0, 1);
		// CANCEL itself broadcasts nothing.
		assertEquals("", finish());
		manager.withIntent(filed("LOAD", FILE)).startCommand(0, 2);
		// The cancel stays in effect for later loads and expansions on the same instance.
		assertEquals("ERROR:CANCELLED_LOADING", finish());
		manager.withIntent(expandIntent(FILE)).startCommand(0, 3);
		assertEquals("ERROR:CANCELLED_EXPANDING", finish());
	}

	private void useAudioplayerManager() {
		use(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getActionPrefix(),
				"com.sampleDev.PlaylistManager.extra.");
	}

	/**
	 * Picks the manager and its name prefixes, and listens to its broadcasts.
	 */
	private void use(Class<? extends IntentService> type, String actions, String extras) {
		this.type = type;
		this.actions = actions;
		this.extras = extras;
		final IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
				"PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			// Each action is the prefix, then "broadcast.", then the name. finish strips the first
			// two parts.
			filter.addAction(actions + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	/**
	 * Expands a playlist with every metadata field set from the sample arrays, saving it, then
	 * loads it back into a new Playlist with the same tracks and metadata.
	 */
	private void expandSaveAndLoad(Consumer<Playlist> setCurrent, Supplier<Playlist> current,
			Intent loadIntent) {
		final Playlist playlist = new Playlist("sample", "Samples");
		// Ten metadata values, compared one by one through Arrays.toString in describe after the
		// round trip.
		playlist.setMetadata(new String[] { "Title", "Subtitle", "Description", "Author",
				"Category", "2", "Comment", "http://example.com/cover.png", "http://example.com/",
				"Key" });
		setCurrent.accept(playlist);
		// SAVE_AFTER_EXPANDING makes one EXPAND also save, so two broadcasts answer it.
		assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", start(expandIntent(FILE)));
		final Playlist saved = current.get();
		// The expansion adds one track for each entry of track_files.
		assertEquals(context.getResources().getStringArray(R.array.track_files).length,
				saved.tracks.size());
		// The expanded playlist is also published as AudioService.expandedPlaylist, as the same
		// instance.
		assertSame(saved, AudioService.expandedPlaylist);

		// With the current playlist cleared, a successful load must have read the file.
		setCurrent.accept(null);
		assertEquals("PLAYLIST_LOADED", start(loadIntent));
		final Playlist loaded = current.get();
		// The load yields a new instance with equal id, name, metadata and tracks.
		assertNotSame(saved, loaded);
		assertEquals(describe(saved), describe(loaded));
		assertSame(loaded, AudioService.loadedPlaylist);
	}

	private Intent filed(String action, String filename) {
		// The action is the prefix, then "action.", then the verb. FILENAME is set even when null,
		// which the failure tests rely on.
		return new Intent(actions + "action." + action, null, context, type)
				.putExtra(extras + "FILENAME", filename);
	}

	private Intent expandIntent(String filename) {
		// The four resource ids point at the parallel sample arrays of files, titles, descriptions
		// and types.
		return filed("EXPAND", filename)
				.putExtra(extras + "FILES_RES_ID", R.array.track_files)
				.putExtra(extras + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(extras + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(extras + "SAVE_AFTER_EXPANDING", true);
	}

	/**
	 * Starts a new instance of the manager with the intent, as startService does.
	 */
	private String start(Intent intent) {
		// Start id 1 on each new instance, as the first startService call gives.
		Robolectric.buildService(type, intent).create().startCommand(0, 1);
		return finish();
	}

	/**
	 * Waits for the workers to handle what they were given, delivers their broadcasts and returns
	 * them in order, each as its name and status.
	 */
	private String finish() {
		// Each IntentService worker has its own looper. Idling it runs onHandleIntent for what was
		// queued, and LocalBroadcastManager then posts the broadcasts to the main looper.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper()) {
				shadowOf(looper).idle();
			}
		}
		// Only now are the local broadcasts delivered to the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		final StringBuilder answers = new StringBuilder();
		for (Intent broadcast : broadcasts) {
			final String status = broadcast.getStringExtra(extras + "STATUS");
			// For example, a LOAD of a missing file renders as "PLAYLIST_NOT_LOADED:NOT_FOUND",
			// and a broadcast without STATUS shows only its name.
			answers.append(answers.length() > 0 ? " " : "")
					.append(broadcast.getAction().substring((actions + "broadcast.").length()))
					.append(status != null ? ":" + status : "");
		}
		// Clearing here keeps earlier answers out of the next step's result.
		broadcasts.clear();
		return answers.toString();
	}

	private static String describe(Playlist playlist) {
		// Flattens id, name, metadata and each track's file, title, description and type into one
		// string, so a failed assertEquals shows where two playlists differ.
		final StringBuilder text = new StringBuilder(playlist.id + "|" + playlist.name
				+ Arrays.toString(playlist.getMetadata()));
		for (AudioItem item : playlist.tracks) {
			text.append('|').append(item.fileName).append(',').append(item.title).append(',')
					.append(item.description).append(',').append(item.type);
		}
		return text.toString();
	}
}
