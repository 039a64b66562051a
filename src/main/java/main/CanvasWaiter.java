/*
 * Loops until the owner's lucky-coin canvas is no longer shown, then releases its resources and
 * clears it to null.
 */
package main;

final class CanvasWaiter implements Runnable {

  private final Main owner;

  CanvasWaiter(final Main owner) {
    this.owner = owner;
  }

  public final void run() {
    while (Main.getLuckyCoinCanvas(owner).isShown())
      ;
    Main.getLuckyCoinCanvas(owner).releaseResources();
    Main.clearLuckyCoinCanvas(owner,null);
  }
}
