package main;

final class LoginFormTask implements Runnable
{
	private final LoginScreen owner;

	LoginFormTask(LoginScreen owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		owner.storage = new RecordStorage();
		owner.storage .open();
		owner.savedName = owner.storage .getFirst();
		owner.savedPass = owner.storage .getSecond();
		owner.userName = owner.savedName;
		owner.password = owner.savedPass;
		new StringBuffer().append("user name read :").append(owner.userName).toString();
		new StringBuffer().append("pass read :").append(owner.password).toString();
		if(owner.userName == null)
		{
			owner.userName = "";
		}
		if(owner.password == null)
		{
			owner.password = "";
		}
		else if(owner.password.length() >= 6)
		{
			StringBuffer passwordBuffer = new StringBuffer();
			for(int i = 0; i < owner.password.length(); i++)
			{
				passwordBuffer.append("*");
			}
			owner.passwordField.setText(passwordBuffer.toString());
			owner.passwordField.textBuffer.setLength(0);
			owner.passwordField.textBuffer.append(owner.password);
			owner.sender.sendJoin(owner.userName);
			owner.canvas.repaint();
			owner.submited = true;
		}

	}
}
