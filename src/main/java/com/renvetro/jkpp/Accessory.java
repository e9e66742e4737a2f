/*
 * Holds one input stream, one output stream and a property map, returning each by reference; the
 * map starts empty and callers change it in place through getProperties.
 */
package com.renvetro.jkpp;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class Accessory implements IAccessory
{
	public Accessory(InputStream in, OutputStream out)
	{
		_in = in;
		_out = out;
	}
	
	public Map<String, Object> getProperties()
	{
		return _map;
	}

	public InputStream getInputStream()
	{
		return _in;
	}
	
	public OutputStream getOutputStream()
	{
		return _out;
	}

	private final Map<String, Object> _map = new HashMap<String, Object>();
	private final InputStream _in;
	private final OutputStream _out;
}
