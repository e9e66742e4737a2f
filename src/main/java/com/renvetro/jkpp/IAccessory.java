package com.renvetro.jkpp;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * A connected peer: its properties and the two streams JKPP frames travel on.
 */
public interface IAccessory
{
	Map<String, Object> getProperties();

	InputStream getInputStream();

	OutputStream getOutputStream();
}
