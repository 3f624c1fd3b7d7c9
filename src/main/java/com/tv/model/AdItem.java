/*
 * Immutable holder of one ad's image URL, set in the constructor and read by getImageUrl.
 */
package com.tv.model;

/**
 * One ad of the ads list (the reply of get_ads.php): only its image is shown.
 */
public class AdItem {
	private final String imageUrl;

	public AdItem(String title, String link, String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
