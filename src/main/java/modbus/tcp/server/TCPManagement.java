/*
 * Listens on a TCP port, by default 502, and on its own thread accepts clients one by one. Each
 * socket is checked against an optional set of allowed addresses. Allowed clients are wrapped in a
 * TCPClientConnection, which starts its own serving thread, and are recorded in the clients list.
 * shutDownServer sets the stop flag, then removes and closes every client and the server socket.
 * Closing the server socket makes a blocked accept throw, which ends run.
 */
package modbus.tcp.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TCPManagement extends Thread
{
	public static final int DEFAULT_MODBUS_TCP_PORT = 502;
	/**
	 * Zero means no limit, per the test in addTCPClientConnection.
	 */
	public static final int MAX_CLIENTS = 0;
	private int m_intPortNumber;
	private ServerSocket serverSocket = null;
	
	private ArrayList<TCPClientConnection> clients = new ArrayList<>();
	private boolean m_blnShutDownServer = false;
	// Addresses allowed to connect; when empty every address is accepted
	private HashSet<InetAddress> m_authorizedAddressList = new HashSet<InetAddress>();

	public TCPManagement() throws IOException
	{
		this(DEFAULT_MODBUS_TCP_PORT);
	}
	
	public TCPManagement(int intPortNumber) throws IOException
	{
		m_intPortNumber = intPortNumber;
		// The port is bound in the constructor, so a busy port fails here as an IOException,
		// before start is called.
		createServerSocket();
	}
	
	private void createServerSocket() throws IOException
	{
		serverSocket = new ServerSocket(m_intPortNumber);
	}

	private void addTCPClientConnection() throws IOException
	{
		if (!m_blnShutDownServer && (MAX_CLIENTS == 0 || clients.size() < MAX_CLIENTS))
		{
			// Blocks until a client connects or the server socket is closed.
			Socket clientSocket = serverSocket.accept();
			if (!isAuthorized(clientSocket))
			{
				Logger.getLogger(this.getClass().getName()).info("Forbiden: "+clientSocket.getInetAddress());
				// Rejected sockets are closed right away and never get a serving thread.
				clientSocket.close();
				return;
			}
			Logger.getLogger(this.getClass().getName()).info("Accepted a connection from: "+clientSocket.getInetAddress());
			TCPClientConnection client = null;
			try
			{
				client = new TCPClientConnection(this, clientSocket);
				// Added only if the constructor succeeded; on IOException the socket is not
				// tracked.
				clients.add(client);
			}
			catch (IOException ex)
			{
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE,
						null, ex);
			}
		}
		else
		{
			Logger.getLogger(this.getClass().getName()).info(
					"Max Accepted Connection Number reached: " + MAX_CLIENTS);
		}
	}

	protected void removeTCPClientConnection(TCPClientConnection client)
	{
		clients.remove(client);
		// Closing clears the client's management reference, so its slave thread will not try to
		// remove it again.
		client.close();
	}
	
	public int getClientConnectionCount()
	{
		return clients.size();
	}

	public void shutDownServer()
	{
		m_blnShutDownServer = true;
		// The flag is set first so the accept loop stops rather than accepting again after the
		// socket is closed.
		close();
	}

	private void close()
	{
		Logger.getLogger(this.getClass().getName()).info("Shutting down server...");
		try
		{
			while (clients.size()>0)
			{
				// Always takes index 0 because each call removes that element, so the list shrinks
				// until empty.
				removeTCPClientConnection(clients.get(0));
			}
			serverSocket.close();
		}
		catch (IOException ex)
		{
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE,
					null, ex);
		}
	}

	@Override
	public void run()
	{
		Logger.getLogger(this.getClass().getName()).info("Waiting for clients...");
		try
		{
			while (!m_blnShutDownServer)
			{
				// An IOException from accept, including the one thrown after close, ends the loop
				// and the thread.
				addTCPClientConnection();
			}
		}
		catch (IOException ex)
		{
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE,
					null, ex);
		}
	}

	public int getPortNumber()
	{
		return m_intPortNumber;
	}

	private boolean isAuthorized(Socket clientSocket)
	{
		// An empty set admits every address; once one address is added, only listed addresses are
		// accepted.
		if (m_authorizedAddressList.size() > 0)
			return m_authorizedAddressList.contains(clientSocket
					.getInetAddress());
		return true;
	}

	public void addAuthorizedAddress(InetAddress address)
	{
		if (address == null)
			throw new IllegalArgumentException("null not valid");
		m_authorizedAddressList.add(address);
	}

	public void removeAuthorizedAddress(InetAddress address)
	{
		m_authorizedAddressList.remove(address);
	}

	public Collection<InetAddress> getAuthorizedAddress()
	{
		// A read-only view, so it reflects later add and remove calls.
		return Collections.unmodifiableCollection(m_authorizedAddressList);
	}
}
