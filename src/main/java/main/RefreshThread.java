/*
 * Runs LoginScreen.sendRequest for its owner on its own thread.
 */
package main;

final class RefreshThread extends Thread
{
	private final LoginScreen owner;

	RefreshThread(LoginScreen owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		LoginScreen.sendRequest(owner);
	}
}
