/*
 * Owns one accepted client socket and its streams, plus the name of the target connection this
 * client subscribed to. The constructor starts a ModbusTCPSlave thread that reads and writes
 * through getInput and getOutput. That thread also resolves getConnection for forwarded requests.
 * shutDown only raises a flag the slave checks between requests. close, called by TCPManagement,
 * releases the streams and socket and clears the management reference so the slave does not remove
 * the connection twice.
 */
package modbus.tcp.server;

import devicemanager.TargetDeviceConnection;
import devicemanager.TargetDeviceConnectionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import modbus.tcp.server.exception.GatewayPathUnavailableException;

public class TCPClientConnection
{

	private TCPManagement m_tcpManagement;
	private Socket m_clientSocket = null;
	private InputStream m_input = null;
	private OutputStream m_output = null;
	private String m_strConnection = null;
	
	private boolean m_blnShutDownClient = false;

	public TCPClientConnection(TCPManagement tcpManagement,
			Socket clientSocket) throws IOException
	{
		m_tcpManagement = tcpManagement;
		m_clientSocket = clientSocket;
		m_input = m_clientSocket.getInputStream();
		m_output = m_clientSocket.getOutputStream();
		// The serving thread starts before the constructor returns, and so before TCPManagement
		// adds this connection to its list.
		new ModbusTCPSlave(this).start();
	}

	@Override
	public String toString()
	{
		return m_clientSocket.getInetAddress().toString();
	}

	public boolean isShutDownClient()
	{
		return m_blnShutDownClient;
	}

	public void shutDown()
	{
		// Sets only the flag; nothing closes the socket here.
		m_blnShutDownClient = true;
	}

	protected void close()
	{
		Logger.getLogger(this.getClass().getName()).info("Shutting down client...");
		try
		{
			m_input.close();
			m_output.close();
			m_clientSocket.close();
		}
		catch (IOException ex)
		{
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE,
					null, ex);
		}
		// Cleared after closing so the slave's exit path sees null and skips
		// removeTCPClientConnection.
		m_tcpManagement = null;
	}
	
	/**
	 * 
	 * @param strConnectionToSubscribe - connection name to subscribe
	 */
	public void subscribeToConnection(String strConnectionToSubscribe)
	{
		// A later subscribe replaces the earlier name; until the first one, the name is null.
		m_strConnection = strConnectionToSubscribe;
	}
	
	public String getConnectionName()
	{
		return m_strConnection;
	}
	
	/**
	 * Looked up by name on every call, so requests follow the latest subscription.
	 */
	public TargetDeviceConnection getConnection() throws GatewayPathUnavailableException
	{
		return TargetDeviceConnectionManager.getTargetDeviceConnectionByName(m_strConnection);
	}

	///////////////////////////////////////////////////////////////////
	// PROTECTED
	///////////////////////////////////////////////////////////////////

	protected TCPManagement getTcpManagement()
	{
		return m_tcpManagement;
	}

	protected InputStream getInput()
	{
		return m_input;
	}

	protected OutputStream getOutput()
	{
		return m_output;
	}

}
