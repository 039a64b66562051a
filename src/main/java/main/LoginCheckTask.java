/*
 * Reconciles stored login data with the login screen's fields. Storage is cleared when remember is
 * unticked, and rewritten when the entered name or password differs from the saved pair.
 * Afterwards all four credential fields are nulled and storage is closed.
 */
package main;

final class LoginCheckTask implements Runnable
{
	private final LoginScreen owner;

	LoginCheckTask(LoginScreen owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		try
		{
            if(!LoginScreen.isRememberChecked(owner))
            {
                LoginScreen.getStorage(owner).clear();
                return;
            }
			if(LoginScreen.getUserName(owner) != null)
			{
				if(!LoginScreen.getUserName(owner).equals(LoginScreen.getSavedUserName(owner)) || !LoginScreen.getPassword(owner).equals(LoginScreen.getSavedPassword(owner)))
				{
					LoginScreen.getStorage(owner).clear();
					// The name is written before the password, the order LoginFormTask reads back
					// through getFirst and getSecond.
					LoginScreen.getStorage(owner).write(LoginScreen.getUserName(owner));
					LoginScreen.getStorage(owner).write(LoginScreen.getPassword(owner));
				}
			}
			LoginScreen.setUserName(owner, null);
			LoginScreen.setSavedUserName(owner, null);
			LoginScreen.setPassword(owner, null);
			LoginScreen.setSavedPassword(owner, null);
			LoginScreen.getStorage(owner).close();
		}
		catch(Exception e)
		{

		}
	}
}
