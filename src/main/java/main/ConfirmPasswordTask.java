/*
 * Polls Util.getSmsStatus until it returns anything other than -1; on 1 it sets the owner's
 * waiting flag and repaints.
 */
package main;

final class ConfirmPasswordTask implements Runnable
{
	private final LoginScreen owner;

	ConfirmPasswordTask(LoginScreen owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		int result = -1;
		while(result == -1)
		{
			result = Util.getSmsStatus();
		}
		if(result == 1)
		{
			owner.waiting = true;
			owner.canvas.repaint();
		}
	}
}
