/*
 * Checks the app's first start against the local server: the downloaded catalogue, the default
 * follows and their filled rows, and a second download when the stored catalogue file is damaged.
 */
package com.callelin.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
	@Test
	public void freshInstallDownloadsCatalogueFollowsDefaultsAndFillsRows() throws Exception {
		Mth mth = Harness.startMth();

		// After the first start the catalogue status reads DB_V2_EXISTS.
		assertEquals(SO.DB_V2_EXISTS, SO.getStatus(mth));
		Follow follow = Follow.getInstance(mth);
		List<Long> sources = new ArrayList<Long>(), celebs = new ArrayList<Long>();
		for (Pivot p : follow.sources)
			sources.add(p.id);
		for (Pivot p : follow.celebs)
			celebs.add(p.id);
		// Default sources in row order: three of the app's own sites, then the Facebook source, id
		// 2.
		assertEquals(List.of(10L, 11L, 12L, 2L), sources);
		assertEquals(List.of(101L, 102L), celebs);

		List<String> titles = Harness.rowTitles(mth, 11);
		assertTrue(titles.toString(), titles.contains("Compiler pioneer honored with a new lab"));
		// The headline must also appear among the visible texts of the whole window.
		assertTrue(Harness.texts(mth.getWindow().getDecorView()).contains("City council approves new bridge"));
	}

	@Test
	public void aDamagedCatalogueIsDownloadedAgain() throws Exception {
		// Starts once to learn the path of the sources database file; freshProcess then waits
		// until no app thread is still running before the file is overwritten.
		String sources = SO.getInstance(Harness.startMth()).dbSources.dbFilePath;
		Harness.freshProcess();
		// Writes 5,600 bytes of text (14 characters repeated 400 times) over the database.
		Files.write(Paths.get(sources), "not a database".repeat(400).getBytes());
		Mth broken = Robolectric.buildActivity(Mth.class).setup().get();
		Harness.waitFor("the message", () -> ShadowAlertDialog.getLatestAlertDialog() != null && broken.getString(R.string.searchadapter_data_corrupt)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Confirming the message starts a new Mth, opened here in the same process.
		Mth mth = Harness.openMth(shadowOf(broken).getNextStartedActivity());
		shadowOf(mth).clickMenuItem(R.id.refreshfeed); // the new catalogue comes with an empty feed table
		assertTrue(Harness.rowTitles(mth, 11).contains("Compiler pioneer honored with a new lab"));
	}
}
