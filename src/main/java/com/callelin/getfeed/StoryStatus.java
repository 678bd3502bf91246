package com.callelin.getfeed;

import java.util.Date;

public class StoryStatus {
	public final static int CONFIRMED_DUPLICATE = 0;
	public final static int CONFIRMED_NON_DUPLICATE = 1;
	public final static int LINK_IS_AD = 3;
	/**
	 * An unset value is 0, which counts as CONFIRMED_DUPLICATE.
	 */
	public int isDuplicate;
	public Date date;
	public Utils.StatusFactory sf;
	/** If story content is changed then story needs updating. */
	public boolean storyNeedsUpdate;

	/**
	 * @param sf used when story scrapes finish.
	 */
	public StoryStatus(Utils.StatusFactory sf) {
		storyNeedsUpdate = false;
		this.sf = sf;
	}

	/**
	 * Non-duplicates always need finishing. Duplicates need it only at depth 1 or when flagged for
	 * update. LINK_IS_AD and other values never do.
	 */
	public boolean needsFinishing(int updateDepth) {
		boolean needsFinishing = false;
		switch (this.isDuplicate){
		case CONFIRMED_DUPLICATE:
			if (updateDepth == 1 || storyNeedsUpdate) {
				needsFinishing = true;
			}
			break;
		case CONFIRMED_NON_DUPLICATE:
			needsFinishing = true;
			break;
		default:
			break;
		}
		return needsFinishing;
	}

	public long sourcesNeedUpdate() {
		return 0;
	}

	/**
	 * Indicate that story download failed.
	 * @param err
	 */
	public void setDownloadFail(String err) {
		// Override this to store download fail state.
	}
}
