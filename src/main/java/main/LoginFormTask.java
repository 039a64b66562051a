/*
 * Opens a new RecordStorage and copies its first and second entries into the saved and current
 * name and password, turning null into an empty string. Only a saved password of six or more
 * characters prefills the form: both boxes are filled, remember is ticked and the screen repaints.
 */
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
		LoginScreen.setStorage(owner, new RecordStorage());
		LoginScreen.getStorage(owner).open();
		LoginScreen.setSavedUserName(owner, LoginScreen.getStorage(owner).getFirst());
		LoginScreen.setSavedPassword(owner, LoginScreen.getStorage(owner).getSecond());
		LoginScreen.setUserName(owner, LoginScreen.getSavedUserName(owner));
		LoginScreen.setPassword(owner, LoginScreen.getSavedPassword(owner));
		if(LoginScreen.getUserName(owner) == null)
		{
			LoginScreen.setUserName(owner, "");
		}
		if(LoginScreen.getPassword(owner) == null)
		{
			LoginScreen.setPassword(owner, "");
		}
		else if(LoginScreen.getPassword(owner).length() >= 6)
		{
			// The display text gets one asterisk per character, so 7 characters show as 7
			// asterisks, while maskedText holds the real password.
			StringBuffer passwordBuffer = new StringBuffer();
			for(int i = 0; i < LoginScreen.getPassword(owner).length(); i++)
			{
				passwordBuffer.append("*");
			}
			LoginScreen.getPasswordBox(owner).setText(passwordBuffer.toString());
			LoginScreen.getPasswordBox(owner).maskedText.setLength(0);
			LoginScreen.getPasswordBox(owner).maskedText.append(LoginScreen.getPassword(owner));
			LoginScreen.getUserNameBox(owner).setText(LoginScreen.getUserName(owner));
			owner.canvas.repaint();
			LoginScreen.setRememberChecked(owner, true);
		}

	}
}
