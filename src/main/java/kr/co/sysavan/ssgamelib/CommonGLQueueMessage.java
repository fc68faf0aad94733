package kr.co.sysavan.ssgamelib;

/**
 * Runs a bridge's result on the game's thread.
 */
public interface CommonGLQueueMessage {
	void run(Runnable run);
}
