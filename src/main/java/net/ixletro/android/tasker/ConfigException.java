package net.ixletro.android.tasker;

// the saved profile data is there but cannot be read; the monitor does not start on it
public class ConfigException extends RuntimeException
{
	public ConfigException(Throwable cause)
	{
		super(cause);
	}
}
