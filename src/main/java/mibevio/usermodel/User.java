/*
 * A plain holder for one follower's fields. Every field starts null, and UserContentHandler relies
 * on that null to keep only the first value it sees for each field.
 */
package mibevio.usermodel;

/**
 * One follower as the weibo classes read it; back holds the profile image URL.
 */
public class User {
	private String id = null;
	private String screenName = null;
	private String back = null;
	private String following = null;
	private String protect = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public String getBack() {
		return back;
	}

	public void setBack(String back) {
		this.back = back;
	}

	public String getFollowing() {
		return following;
	}

	public void setFollowing(String following) {
		this.following = following;
	}

	public void setProtect(String protect) {
		this.protect = protect;
	}
}
