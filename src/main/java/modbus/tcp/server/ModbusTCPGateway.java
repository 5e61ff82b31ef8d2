/*
 * Builds the gateway in a fixed order. The connection manager first receives the gateway's own
 * connection and one virtual device, and only then does the TCP server start listening, so the
 * very first client can subscribe to either.
 */
package modbus.tcp.server;

import devicemanager.ServerDeviceConnection;
import devicemanager.TargetDeviceConnectionManager;
import devicemanager.VirtualDeviceConnection;

import java.io.IOException;

/**
 * Starts the Modbus TCP gateway: the gateway's own connection, one virtual device and the TCP
 * server on the port given as first argument (502 by default).
 */
public class ModbusTCPGateway
{
	public static void main(String[] args) throws IOException
	{
		start(args.length > 0 ? Integer.parseInt(args[0]) : TCPManagement.DEFAULT_MODBUS_TCP_PORT);
	}

	public static TCPManagement start(int intPortNumber) throws IOException
	{
		TargetDeviceConnectionManager.setServerConnection(new ServerDeviceConnection());
		TargetDeviceConnectionManager.addTargetDeviceConnection(new VirtualDeviceConnection());

		// The running TCPManagement is returned so that callers can later shut it down or change
		// its authorized addresses.
		TCPManagement tcpManagement = new TCPManagement(intPortNumber);
		tcpManagement.start();
		return tcpManagement;
	}
}
