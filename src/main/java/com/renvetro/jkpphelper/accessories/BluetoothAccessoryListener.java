/*
 * Opens an RFCOMM server socket with a service record on the default Bluetooth adapter in init().
 * listen() then blocks until one peer connects, closes the server socket and wraps the peer
 * socket's streams in an Accessory. init and cancelListen hold the lock for the whole call, while
 * listen holds it only to read the field.
 */
package com.renvetro.jkpphelper.accessories;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.renvetro.jkpp.Accessory;
import com.renvetro.jkpp.IAccessory;
import com.renvetro.jkpp.IAccessoryListener;

import java.io.IOException;
import java.util.UUID;

/**
 * Accepts one peer on an RFCOMM (SPP) server socket of the default Bluetooth adapter.
 */
public class BluetoothAccessoryListener implements IAccessoryListener
{
	public BluetoothAccessoryListener(String serviceName, String uuid)
	{
		_serviceName = serviceName;
		_uuid = UUID.fromString(uuid);
	}

	public synchronized void init() throws IOException
	{
		cancelListen();
		_serverSocket = BluetoothAdapter.getDefaultAdapter()
				.listenUsingRfcommWithServiceRecord(_serviceName, _uuid);
	}

	public IAccessory listen() throws IOException
	{
		final BluetoothServerSocket serverSocket;
		synchronized (this) {
			serverSocket = _serverSocket;
		}
		// accept runs outside the lock, so cancelListen on another thread can close the server
		// socket and end this call with an IOException.
		final BluetoothSocket socket = serverSocket.accept();
		// The server socket is closed and cleared after each connect, so init() must run again
		// before the next listen().
		cancelListen();
		return new Accessory(socket.getInputStream(), socket.getOutputStream());
	}

	public synchronized void cancelListen()
	{
		if (_serverSocket != null) {
			try {
				_serverSocket.close();
			} catch (IOException e) {
			}
			_serverSocket = null;
		}
	}

	private final String _serviceName;
	private final UUID _uuid;
	private BluetoothServerSocket _serverSocket = null;
}
