package com.renvetro.jkpp;

/**
 * A frame that could not be read whole: a start or end marker where header bytes belong.
 */
public class FrameReadException extends Exception
{
	private static final long serialVersionUID = 1L;
}
