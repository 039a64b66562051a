/*
 * Polls Util.getSmsStatus until it returns anything other than -1, then clears the owner's waiting
 * flag, sets a success message on 1 or a failure message otherwise, and repaints.
 */
package main;

final class SendPasswordTask implements Runnable
{
	private final LoginScreen owner;

	SendPasswordTask(LoginScreen owner)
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
			owner.waiting = false;
			owner.statusMessage = "Tin nhắn MK sẽ được gửi cho bạn.";
			owner.canvas.repaint();
		}
		else
		{
			owner.waiting = false;
			owner.statusMessage = "Không gửi được tin nhắn";
			owner.canvas.repaint();
		}
	}
}
