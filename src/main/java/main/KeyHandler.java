package main;

public interface KeyHandler {
	public void onKeyDown(int keyCode);
	
	public void onKeyUp(int keyCode);
	
	public void onKeyRepeat(int keyCode);
	
	public void onKeyFire(int keyCode);
	
	public void onKeyCancel(int keyCode);
}
