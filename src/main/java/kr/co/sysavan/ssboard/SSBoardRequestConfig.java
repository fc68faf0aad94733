/*
 * Collects one board request: each setter stores a query field in mParams under a fixed lowercase
 * name, and SSBoardManager.startSSBoardDialog reads mUrl, mParams and mListener. Because mParams
 * is a LinkedHashMap, fields reach the URL in the order they were first set, and setting a key
 * again replaces its value without moving it. A null value leaves the field out.
 */
package kr.co.sysavan.ssboard;

import java.util.LinkedHashMap;

/**
 * What the board dialog opens: the board URL and the fields sent in its query string.
 */
public class SSBoardRequestConfig {
	String mUrl = null;
	final LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();
	SSBoardResultListener mListener = null;

	public void setUrl(String url) {
		mUrl = url;
	}
	public void setPlayerKey(String playerKey) {
		put("playerkey", playerKey);
	}
	public void setBoardTitle(String boardTitle) {
		put("boardtitle", boardTitle);
	}
	public void setBoardsetUid(String boardsetUid) {
		put("boardsetuid", boardsetUid);
	}
	public void setBoardUid(String boardUid) {
		put("boarduid", boardUid);
	}
	/**
	 * Takes no argument and always sends forwriting=true; a request that never calls it sends no
	 * forwriting field.
	 */
	public void setForWriting() {
		put("forwriting", "true");
	}
	public void setUserName(String userName) {
		put("username", userName);
	}
	public void setUserTitle(String userTitle) {
		put("usertitle", userTitle);
	}
	public void setUserProfileImageUrl(String userProfileImageUrl) {
		put("userprofileimageurl", userProfileImageUrl);
	}
	public void setBoardImageUrl(String boardImageUrl) {
		put("boardimageurl", boardImageUrl);
	}
	public void put(String key, String value) {
		mParams.put(key, value);
	}
	public void setRegisterResultListener(SSBoardResultListener listener) {
		mListener = listener;
	}
}
