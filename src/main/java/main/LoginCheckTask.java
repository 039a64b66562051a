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
            if(!owner.checkSavedLogin())
            {
                owner.storage .clear();
                return;
            }
			new StringBuffer().append("user name show :").append(owner.userName).toString();
			new StringBuffer().append("user name read :").append(owner.savedName).toString();
			new StringBuffer().append("pass clear:").append(owner.password).toString();
			new StringBuffer().append("pass read:").append(owner.savedPass).toString();
			if(owner.userName != null)
			{
				if(!owner.userName.equals(owner.savedName) || !owner.password.equals(owner.savedPass))
				{
					owner.storage .clear();
					owner.storage .write(owner.userName);
					owner.storage .write(owner.password);
				}
			}
			owner.userName = null;
			owner.savedName = null;
			owner.password = null;
			owner.savedPass = null;
			owner.storage .close();
		}
		catch(Exception e)
		{

		}
	}
}
