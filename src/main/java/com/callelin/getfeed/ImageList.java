/*
 * Gathers candidate images for a story, merging entries that share a URL, and picks one.
 * getBestImage fills in unknown sizes, drops images outside 72–1499 pixels or with an aspect ratio
 * above 2.6, sorts by descending Img weight, demotes images not on a subdomain and validates the
 * head of the list until a validated image leads. eliminate removes images that have a hyperlink
 * but are not on a subdomain, and images counted more than once in RssSaxHandler.AllImages.
 */
package com.callelin.getfeed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.client.CookieStore;

public class ImageList {
	private ArrayList<Img> images;
	public final static int MIN_IMG_WIDTH = 72;
	public final static int MIN_IMG_HEIGHT = 72;
	public final static int MAX_IMG_WIDTH = 1500;
	public final static int MAX_IMG_HEIGHT = 1500;
	private Utils.DimensionGetter dimGetter;

	public ImageList(Utils.DimensionGetter dimGetter) {
		images = new ArrayList<Img>();
		this.dimGetter = dimGetter;
	}

	/**
	 * URLs match trimmed and case-insensitively; a duplicate only fills the stored entry's unknown
	 * (-1) width or height and missing hyperlink, so the first known values stay.
	 */
	public void add(Img image) {
		if (image == null)
			return;
		for (Img image2 : images) {
			// same url
			if (image2.imgUrl.trim().equalsIgnoreCase(image.imgUrl.trim())) {
				// maybe we have a height or a width
				if (image2.width == -1 && image.width != -1)
					image2.width = image.width;
				if (image2.height == -1 && image.height != -1)
					image2.height = image.height;
				if (image2.hyperlink == null && image.hyperlink != null)
					image2.hyperlink = image.hyperlink;
				return;
			}
		}
		images.add(image);
	}

	public Img getBestImage(CookieStore cookieStore, int maxScrapeDistance, boolean clearTextOnly) {
		// Stays 0: every step looks at the head of the sorted list.
		int i = 0;
		updateUnknownSizes(cookieStore, clearTextOnly);
		eliminateByDimension();
		ImageComparator compare = new ImageComparator();
		Collections.sort(images, compare);
		// eliminateByDimension may have emptied the list, which yields null.
		if (images.size() > 0) {
			// A demoted image gets height -3, so it later fails the minimum-height check and can
			// never be returned; the loop stops at the first subdomain image or one already
			// demoted.
			while (!images.get(i).isSubDomain && images.get(i).height != -3) {
				// demote images that are not on a subdomain
				images.get(i).height = -3;
				images.get(i).width = 0;
				Collections.sort(images, compare);
			}
			// Validation can change an image's size and weight, so the list is re-sorted after
			// each one until the head reports validated.
			while (!images.get(i).isValidated()) {
				images.get(i).validate(cookieStore, clearTextOnly, dimGetter);
				// possibly breaks the ordering by weight
				// so re-order
				Collections.sort(images, compare);
			}
			// Bounds are checked again because validation may have changed the sizes since
			// eliminateByDimension ran.
			if (images.get(i).width >= MIN_IMG_WIDTH && images.get(i).width < MAX_IMG_WIDTH && images.get(i).height >= MIN_IMG_HEIGHT && images.get(i).height < MAX_IMG_HEIGHT
					&& images.get(i).scrapeDistance <= maxScrapeDistance)
				return images.get(i);
		}

		return null;
	}

	public int count() {
		return images.size();
	}

	public String getUrl(int index) {
		return images.get(index).imgUrl;
	}

	public Img get(int index) {
		return images.get(index);
	}

	private void updateUnknownSizes(CookieStore cookieStore, boolean clearTextOnly) {
		for (int i = images.size() - 1; i >= 0; i--) {
			Img img = images.get(i);
			if (img.width == -1 || img.height == -1) {
				img.validate(cookieStore, clearTextOnly, this.dimGetter);
			}
		}
	}

	public void eliminate(RssSaxHandler.AllImages allImages) {
		// Iterating backwards lets removals happen without skipping unvisited entries.
		for (int i = images.size() - 1; i >= 0; i--) {
			Img img = images.get(i);
			if (img.hyperlink != null && !img.isSubDomain) {
				images.remove(i);
				continue;
			}
			String thisImgUrl = images.get(i).imgUrl;
			for (int j = 0; j < allImages.size(); j++) {
				RssSaxHandler.ImageWithCount imgWithCount = allImages.get(j);
				if (imgWithCount.imgUrl.equalsIgnoreCase(thisImgUrl) && imgWithCount.count > 1) {
					images.remove(i);
					break;
				}
			}
		}
	}

	private void eliminateByDimension() {
		for (int i = images.size() - 1; i >= 0; i--) {
			Img img = images.get(i);
			if (img.height < MIN_IMG_HEIGHT || img.width < MIN_IMG_WIDTH || img.height >= MAX_IMG_HEIGHT || img.width >= MAX_IMG_WIDTH) {
				images.remove(i);
				continue;
			}
			float ratio;
			if (img.height > img.width) {
				// Width and height are at least 72 here, so there is no division by zero; 300x100
				// gives 3.0 and is dropped, 260x100 gives 2.6 and stays.
				ratio = (float) img.height / img.width;
			} else {
				ratio = (float) img.width / img.height;
			}
			if (ratio > 2.6f) {
				images.remove(i);
				continue;
			}
		}
	}

	private final static class ImageComparator implements Comparator<Img> {
		@Override
		public int compare(Img img0, Img img1) {
			// Higher weight sorts first.
			return img1.getWeight() - img0.getWeight();
		}
	}
}
