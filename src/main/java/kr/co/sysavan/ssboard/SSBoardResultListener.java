package kr.co.sysavan.ssboard;

/**
 * Told what happens in the board dialog.
 */
public interface SSBoardResultListener {
	void onClosed();
	void onError(String reason);
	void onArticleContentClicked(String url);
	void onNumNewArticlesChecked(int articleCnt);
}
