/*
 * Wraps Context.bindService for services of this app. bind starts the binding, and
 * onServiceConnected unwraps the LocalBinder the service returns and keeps the service object. The
 * caller's own ServiceConnection is told after that. A binding can be bound yet not connected, so
 * callers check isConnected before relying on getService.
 */
package net.ixletro.android.tasker;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

/**
 * A binding to one of the app's own services, which returns a LocalBinder from onBind: bind, ask
 * whether it is connected, get the service object, unbind. The listener hears of the connection.
 */
public class ServiceBinding implements ServiceConnection
{
	// what a service of the app returns from onBind, so a binding can reach the service itself
	public static class LocalBinder extends Binder
	{
		private final Service service;

		public LocalBinder(Service service)
		{
			this.service = service;
		}

		public Service getService()
		{
			return service;
		}
	}

	private final Context context;
	private final ServiceConnection listener;
	private Object service = null;
	private boolean bound = false;

	public ServiceBinding(Context context, ServiceConnection listener)
	{
		this.context = context;
		this.listener = listener;
	}

	// flags as Context.bindService takes them
	public boolean bind(Class<?> serviceClass, int flags)
	{
		// Records whether the platform accepted the binding; unbind relies on this to skip
		// unbinding a connection that was never made.
		bound = context.bindService(new Intent(context, serviceClass), this, flags);
		return bound;
	}

	public void unbind()
	{
		if (bound)
			context.unbindService(this);
		bound = false;
		service = null;
	}

	public boolean isConnected()
	{
		return service != null;
	}

	// null until connected
	public Object getService()
	{
		return service;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		// The cast needs a LocalBinder, so only services that return one from onBind can be bound
		// this way. The field is set before the listener runs, so the listener can already call
		// getService.
		service = ((LocalBinder) binder).getService();
		listener.onServiceConnected(name, binder);
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// bound stays true here, so a later unbind still releases the binding.
		service = null;
		listener.onServiceDisconnected(name);
	}

	@Override
	public String toString()
	{
		return "ServiceBinding[" + context.getClass().getSimpleName() + "]";
	}
}
