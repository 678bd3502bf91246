package com.callelin.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
	@Test
	public void freshInstallDownloadsCatalogueFollowsDefaultsAndFillsRows() throws Exception {
		Mth mth = Harness.startMth();

		assertEquals(SO.DB_V2_EXISTS, SO.getStatus(mth));
		Follow follow = Follow.getInstance(mth);
		List<Long> sources = new ArrayList<Long>(), celebs = new ArrayList<Long>();
		for (Pivot p : follow.sources)
			sources.add(p.id);
		for (Pivot p : follow.celebs)
			celebs.add(p.id);
		assertEquals(List.of(10L, 11L, 12L, 2L), sources);
		assertEquals(List.of(101L, 102L), celebs);

		List<String> titles = Harness.rowTitles(mth, 11);
		assertTrue(titles.toString(), titles.contains("Compiler pioneer honored with a new lab"));
		assertTrue(Harness.texts(mth.getWindow().getDecorView()).contains("City council approves new bridge"));
	}
}
