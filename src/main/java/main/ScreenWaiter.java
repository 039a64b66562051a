/*
 * Waits until the owner's main canvas is hidden, then releases its scenes and clears it.
 */
package main;

final class ScreenWaiter implements Runnable {

	private final Main owner;

	ScreenWaiter(final Main owner) {
		this.owner = owner;
	}

	public final void run() {
		while (Main.getMainCanvas(owner).isShown())
			;
		Main.getMainCanvas(owner).releaseScenes();
		Main.clearMainCanvas(owner,null);
	}
}
