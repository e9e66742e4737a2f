package com.renvetro.jkpp;

/**
 * Waits for one peer. init() runs before each listen(); listen() blocks until a peer connects and
 * throws once cancelListen() is called.
 */
public interface IAccessoryListener
{
	void init() throws Exception;

	IAccessory listen() throws Exception;

	void cancelListen();
}
