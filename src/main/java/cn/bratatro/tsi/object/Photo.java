/*
 * Plain data holder for one photo: identity, text, owner, five image URLs from thumbnail to
 * original, and three counters. It has no behaviour of its own. Callers fill it through the
 * setters and read it through the getters, and any field never set stays null, or -1 for the
 * counters.
 */
package cn.bratatro.tsi.object;

/**
 * One photo as a source reports it. The counters start at -1, which means "not fetched yet".
 */
public class Photo {
	private String id;
	private String title;
	private String desc;
	private String ownerName;
	private String ownerPhotoURL;
	private String urlForThumbnail;
	private String urlForSmall;
	private String urlForMedium;
	private String urlForLarge;
	private String urlForOriginal;
	/**
	 * -1 keeps "not fetched" apart from a real count of 0, so readers must check for a negative
	 * value before showing a number. Setting a counter back to -1 marks it as not fetched again.
	 */
	private int likeCounter = -1;
	private int dislikeCounter = -1;
	private int commentsCounter = -1;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public String getOwnerPhotoURL() {
		return ownerPhotoURL;
	}

	public void setOwnerPhotoURL(String ownerPhotoURL) {
		this.ownerPhotoURL = ownerPhotoURL;
	}

	public void setUrlForThumbnail(String urlForThumbnail) {
		this.urlForThumbnail = urlForThumbnail;
	}

	public String getUrlForSmall() {
		return urlForSmall;
	}

	public void setUrlForSmall(String urlForSmall) {
		this.urlForSmall = urlForSmall;
	}

	public String getUrlForMedium() {
		return urlForMedium;
	}

	public void setUrlForMedium(String urlForMedium) {
		this.urlForMedium = urlForMedium;
	}

	public String getUrlForLarge() {
		return urlForLarge;
	}

	public void setUrlForLarge(String urlForLarge) {
		this.urlForLarge = urlForLarge;
	}

	public void setUrlForOriginal(String urlForOriginal) {
		this.urlForOriginal = urlForOriginal;
	}

	public int getLikeCounter() {
		return likeCounter;
	}

	public void setLikeCounter(int likeCounter) {
		this.likeCounter = likeCounter;
	}

	public int getDislikeCounter() {
		return dislikeCounter;
	}

	public void setDislikeCounter(int dislikeCounter) {
		this.dislikeCounter = dislikeCounter;
	}

	public int getCommentsCounter() {
		return commentsCounter;
	}

	public void setCommentsCounter(int commentsCounter) {
		this.commentsCounter = commentsCounter;
	}
}
