package com.ixbetor.soudais;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Network checks read from the device's interfaces, so no Context is needed: an interface that is
 * up and not loopback is a network, and Wi-Fi (wlan*) or Ethernet (eth*) ones are unmetered.
 */
public final class NetworkUtils
{
	static boolean isNetworkAvailable()
	{
		return hasInterface(false);
	}
	
	static boolean isUnmetered()
	{
		return hasInterface(true);
	}
	
	/**
	 * With false, any interface that is up and not loopback counts. With true, its name must also
	 * start with wlan or eth. Any other up interface counts only for isNetworkAvailable.
	 */
	private static boolean hasInterface(boolean unmetered)
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces gives null when the device has no interfaces, which means no
			// network.
			if (interfaces != null)
			{
				for (NetworkInterface networkInterface : Collections.list(interfaces))
				{
					String name = networkInterface.getName();
					if (networkInterface.isUp() && !networkInterface.isLoopback() &&
							(!unmetered || name.startsWith("wlan") || name.startsWith("eth")))
					{
						return true;
					}
				}
			}
		} catch (SocketException e)
		{
			// no interface could be read: no network
		}
		return false;
	}
}
