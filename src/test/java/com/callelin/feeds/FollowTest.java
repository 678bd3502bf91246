/*
 * Checks how Follow.getInstance builds its source and celeb lists from the CelebPref preferences:
 * saved JSON is read first, older comma-separated lists are converted to JSON, and when neither
 * exists the default sites are downloaded. setUp gives each test a fresh process and creates the
 * SO instance before Follow runs; describe turns each pivot into its class name, its id and
 * "first" when firstLoad is set.
 */
package com.callelin.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Where the followed pivots come from: saved JSON first, then the older comma lists. */
@RunWith(RobolectricTestRunner.class)
public class FollowTest {
	private Context context;
	private SharedPreferences sp;

	@Before
	public void setUp() throws Exception {
		Harness.freshProcess();
		context = RuntimeEnvironment.getApplication();
		sp = context.getSharedPreferences("CelebPref", 0);
		// SO.getInstance runs before each test calls Follow.getInstance.
		SO.getInstance(context);
	}

	private static List<String> describe(List<? extends Pivot> pivots) {
		List<String> out = new ArrayList<String>();
		for (Pivot p : pivots)
			out.add(p.getClass().getSimpleName() + " " + p.id + (p.firstLoad ? " first" : ""));
		return out;
	}

	@Test
	public void savedJsonIsUsedAndUnknownIdsAreDroppedOnlyInMemory() throws Exception {
		String sources = "[{\"id\":11},{\"id\":1000005,\"type\":1001}]";
		sp.edit().putString(Follow.SP_KEY_FOLLOW_JSON_SOURCES, sources)
				.putString(Follow.SP_KEY_FOLLOW_JSON_CELEBS, "[{\"id\":103},{\"id\":9,\"name\":\"A Page\",\"type\":2001},"
						+ "{\"id\":77,\"name\":\"Tw\",\"screen_name\":\"tw\",\"type\":2002}]").commit();

		Follow follow = Follow.getInstance(context);

		assertEquals(List.of("MoboSource 11"), describe(follow.sources));
		// Celbs keep their stored order: type 2001 gives an FbCeleb, 2002 a TwitterCeleb, and an
		// entry without a type a MoboCeleb.
		assertEquals(List.of("MoboCeleb 103", "FbCeleb 9", "TwitterCeleb 77"), describe(follow.celebs));
		// Source 1000005 is missing from the list in memory, but the stored JSON is left byte for
		// byte as it was.
		assertEquals(sources, sp.getString(Follow.SP_KEY_FOLLOW_JSON_SOURCES, null));
	}

	@Test
	public void olderCommaListsAreMigratedToJsonWithTheirTypes() throws Exception {
		// The non-numeric entries x and y are skipped.
		sp.edit().putString("sourceFollow", "12,2,x,1000003").putString("celebFollow", "104,y").commit();

		Follow follow = Follow.getInstance(context);

		assertEquals(List.of("MoboSource 12", "FacebookSource 2"), describe(follow.sources));
		assertEquals(List.of("MoboCeleb 104"), describe(follow.celebs));
		JSONArray saved = new JSONArray(sp.getString(Follow.SP_KEY_FOLLOW_JSON_SOURCES, null));
		// Id 2 is saved with type 1002, and 1000003, absent from the list in memory, is still
		// saved with type 1001.
		assertEquals("[{\"id\":12},{\"id\":2,\"type\":1002},{\"id\":1000003,\"type\":1001}]", saved.toString());
		assertEquals("[{\"id\":104}]", sp.getString(Follow.SP_KEY_FOLLOW_JSON_CELEBS, null));
		// Migration does not create the auto-added list.
		assertFalse(sp.contains("autoAddedSources"));
	}

	@Test
	public void aFailedFirstDownloadOfTheSitesIsNotSavedSoTheNextStartDownloadsThem() throws Exception {
		java.io.File download = new java.io.File(context.getCacheDir(), "mobosourcefollow.tmp");
		download.mkdirs(); // the download cannot be written
		Follow.getInstance(context);
		// With the download failing, no sources JSON is saved.
		assertFalse(sp.contains(Follow.SP_KEY_FOLLOW_JSON_SOURCES));

		download.delete();
		Harness.freshProcess();
		// With the download possible again, the next start yields the four default sites, each
		// marked for first load.
		assertEquals(List.of("MoboSource 10 first", "MoboSource 11 first", "MoboSource 12 first", "FacebookSource 2 first"),
				describe(Follow.getInstance(context).sources));
	}
}
