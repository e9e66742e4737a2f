package com.renvetro.jkpptools;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;

import java.util.List;

public class ServiceUtils {
	/**
	 * Returns true if any running service's class name equals the binary name of the given
	 * class, as the system reports it (Outer$Inner for a nested class).
	 */
	public static boolean isStartedService(Context context, Class<? extends Service> service) {
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for the whole list, so no running service is left out of the
		// check.
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		String serviceName = service.getName();
		for (ActivityManager.RunningServiceInfo info : services) {
			if (serviceName.equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
