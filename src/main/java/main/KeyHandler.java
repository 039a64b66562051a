/*
 * Callbacks that receive seat, player-count, host, ready-count and view-id updates as ints.
 */
package main;

public interface KeyHandler {
	public void onMySeat(int seat);
	
	public void onPlayingCount(int count);
	
	public void onHost(int seat);
	
	public void onReadyCount(int count);
	
	public void onViewId(int viewId);
}
