/*
 * Serves one client socket on its own thread, in a loop that reads a request, validates it,
 * produces a reply and writes the reply back. Each read becomes an indication ADU, and checkPDU
 * wraps it in a transaction. The transaction is then answered in one of two ways. If it is
 * accepted, processService answers it, either locally for the subscribe code or through the
 * connection the client subscribed to. Otherwise it gets an exception response. The loop ends on
 * end of stream, on the client's shutdown flag or on an I/O or runtime error. The connection is
 * then removed from its TCPManagement unless the server already did that.
 */
package modbus.tcp.server;

import devicemanager.ServerDeviceConnection;
import devicemanager.TargetDeviceConnection;
import devicemanager.TargetDeviceConnectionManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import modbus.Modbus;
import modbus.ModbusPDU;
import modbus.tcp.ModbusTCPADU;
import modbus.tcp.server.exception.ErrorOnMBAPException;
import modbus.tcp.server.exception.GatewayPathUnavailableException;
import modbus.tcp.server.exception.ServerFailureException;
import modbus.wrapper.SubscribeClientIndicationWrapper;

import util.Util;

/**
 * One instance per TCPClientConnection, which starts it from its constructor.
 */
public class ModbusTCPSlave extends Thread
{
	private TCPClientConnection m_tcpClientConnection;
	// Max # of transactions that can be handled concurrently
	private static final int NUMBER_MAX_OF_TRANSACTION = 1;

	public ModbusTCPSlave(TCPClientConnection tcpClientConnection)
	{
		m_tcpClientConnection = tcpClientConnection;
	}

	@Override
	public void run()
	{

		Logger.getLogger(this.getClass().getName()).log(Level.INFO,
				"Waiting commands from {0}", m_tcpClientConnection.toString());

		try
		{
			// The shutdown flag is only checked between requests, so a thread blocked in
			// receiveIndication stays there until data, end of stream or a socket error arrives.
			while (!m_tcpClientConnection.isShutDownClient())
			{
				// Receive a ModbusPDU and references it to an new transaction
				ModbusTCPIndicationADU indicationADU = receiveIndication();
				// A null indication means read returned zero or -1 (end of stream), so the client
				// is treated as gone.
				if (indicationADU == null)
					break;

				ModbusTCPTransaction transaction;
				try
				{
					// Try detection of a proper ModbusPDU
					transaction = checkPDU(indicationADU);
				}
				catch (ErrorOnMBAPException errorOnMBAP)
				{
					// A bad MBAP header gets no reply at all; the loop simply waits for the next
					// request.
					continue;
				}

				if (transaction.isAccepted())
				{
					try
					{
						// Generate a response
						ModbusPDU responsePDU = processService(indicationADU
								.getPDU());
						transaction.buildResponse(responsePDU);
					}
					catch (ServerFailureException processingNotOK)
					{
						// server device failure
						transaction
								.buildExceptionResponse(Modbus.SERVER_FAILURE_EXCEPTION_CODE);
					}
					catch (GatewayPathUnavailableException processingNotOK)
					{
						// gateway path unavailable
						transaction
								.buildExceptionResponse(Modbus.GATEWAY_PATH_UNAVAILABLE_EXCEPTION_CODE);
					}
				}
				else
				{
					// An available but unaccepted transaction means the function code failed
					// parseIndicationPDU, hence illegal function; an unavailable one means no
					// transaction slot was free.
					if (transaction.isAvailable())
						// illegal function
						transaction
								.buildExceptionResponse(Modbus.ILLEGAL_FUNCTION_EXCEPTION_CODE);
					else
						// server device busy
						transaction
								.buildExceptionResponse(Modbus.SERVER_BUSY_EXCEPTION_CODE);
				}

				// Every path through the branches above has set a response on the transaction
				// before it is sent here.
				sendResponse(transaction);
				releaseTransaction(transaction);
			}

		}
		catch (IOException | RuntimeException ex)
		{
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null,
					ex);
		}

		Logger.getLogger(this.getClass().getName()).log(Level.INFO,
				"Not Waiting for commands from {0}",
				m_tcpClientConnection.toString());
		// The connection may already have been closed by the server shutdown
		TCPManagement tcpManagement = m_tcpClientConnection.getTcpManagement();
		// TCPClientConnection.close clears its management reference, so null means the server
		// already removed and closed this connection and removing it again is skipped.
		if (tcpManagement != null)
			tcpManagement.removeTCPClientConnection(m_tcpClientConnection);
	}

	private ModbusTCPIndicationADU receiveIndication() throws IOException
	{
		// MBAP header plus maximum PDU size
		byte[] buffer = new byte[ModbusTCPADU.MAX_ADU_SIZE];
		// A single read call; whatever bytes it returns, up to MAX_ADU_SIZE, are treated as
		// exactly one ADU.
		int intBytesRead = m_tcpClientConnection.getInput().read(buffer);
		if (intBytesRead > 0)
		{
			Logger.getLogger(this.getClass().getName()).log(Level.INFO,
					"Indication: {0}", Util.toHexString(buffer, 0, intBytesRead));
			// Trims the buffer to the bytes actually read, e.g. a 12-byte request yields a 12-byte
			// array, not a MAX_ADU_SIZE one.
			return new ModbusTCPIndicationADU(Arrays.copyOf(buffer,
					intBytesRead));

		}
		else
		{
			Logger.getLogger(this.getClass().getName()).info(
					"Indication: no response");
		}
		return null;
	}

	/**
	 * Detect errors on the MBAP header; if the header is not proper, an
	 * exception is thrown meaning that the indication is discarded. Otherwise
	 * a transaction is returned, accepted only if its PDU is valid
	 * 
	 * @param indicationADU
	 *            The request ModbusADU
	 * @return The transaction for the indication
	 * @throws ErrorOnMBAPException
	 *             if the MBAP header is not valid (discarded)
	 */
	private ModbusTCPTransaction checkPDU(ModbusTCPIndicationADU indicationADU)
			throws ErrorOnMBAPException
	{
		// check for poorly-formed MBAPHeader
		if (indicationADU.parseMBAPHeader())
		{
			// Instantiate a Transaction, e.g. check if transaction available
			ModbusTCPTransaction transaction = instantiateTransaction();
			if (transaction.isAvailable())
			{
				// Identifier and indication must be set before parseIndicationPDU, which reads the
				// indication's PDU.
				transaction.setTCPConnectionIdentifier(m_tcpClientConnection);
				transaction.setIndication(indicationADU);

				// check for ModbusPDU poorly-formed
				if (transaction.parseIndicationPDU())
				{
					transaction.setAccepted(true);
				}
				else
				{
					transaction.setAccepted(false);
				}
				return transaction;
			}
			else
			{
				transaction.setAccepted(false);
				return transaction;
			}
		}
		// Reached only when parseMBAPHeader returns false; run catches this and drops the request.
		throw new ErrorOnMBAPException("MB indication discarded");
	}

	/**
	 * Returns a new instance for a transaction
	 * 
	 * @return an available transaction
	 */
	private ModbusTCPTransaction instantiateTransaction()
	{
		// Always available, since only one transaction is ever in flight per connection.
		return new ModbusTCPTransaction(true);
	}

	/**
	 * Releases the transaction; nothing to do for single transactions
	 * 
	 * @param transaction
	 */
	public void releaseTransaction(ModbusTCPTransaction transaction)
	{
	}

	/**
	 * Process services: the subscribe function code is handled locally, the
	 * others by the subscribed connection
	 * 
	 * @throws ServerFailureException
	 * @throws GatewayPathUnavailableException
	 */
	private ModbusPDU processService(ModbusPDU indicationPDU)
			throws ServerFailureException, GatewayPathUnavailableException
	{
		ModbusPDU responsePDU;
		// The subscribe code is answered here; every other code goes to the target connection
		// named by the client's last subscribe request.
		byte functionCode = indicationPDU.getFunctionCode();
		switch (functionCode)
		{
		// custom subscribe client function code
		case Modbus.SUBSCRIBE_CLIENT_FUNCTION_CODE:
		{
			responsePDU = processLocalService(indicationPDU);
			break;
		}
		default:
		{
			UserApplicationInterface connection = m_tcpClientConnection
					.getConnection();
			// If the target connection lookup fails, the GatewayPathUnavailableException
			// propagates to run, which replies with the gateway path unavailable exception code.
			responsePDU = connection.processService(indicationPDU);
			break;
		}
		}
		return responsePDU;
	}

	/**
	 * 
	 * @param transaction
	 *            The transaction that holds the response; it could be also an
	 *            error response
	 * @throws IOException
	 */
	private void sendResponse(ModbusTCPTransaction transaction)
			throws IOException
	{
		// The response is written before it is checked for empty bytes; the check below only
		// chooses what to log.
		if (transaction != null)
		{
			ModbusTCPResponseADU responseADU = transaction.getResponse();
			m_tcpClientConnection.getOutput().write(responseADU.getBytes());
			if (responseADU.getBytes() != null
					&& responseADU.getBytes().length > 0)
			{
				Logger.getLogger(this.getClass().getName()).log(Level.INFO,
						"Response: {0}",
						Util.toHexString(responseADU.getBytes(), 0, responseADU.getBytes().length));
			}
			else
			{
				Logger.getLogger(this.getClass().getName()).info(
						"Response: no response");
			}
		}
	}

	protected ModbusPDU processLocalService(ModbusPDU indicationPDU)
			throws ServerFailureException, GatewayPathUnavailableException
	{
		ModbusPDU responsePDU = null;
		byte functionCode = indicationPDU.getFunctionCode();
		switch (functionCode)
		{
		// custom subscribe client function code
		case Modbus.SUBSCRIBE_CLIENT_FUNCTION_CODE:
		{
			SubscribeClientIndicationWrapper wrapper = new SubscribeClientIndicationWrapper(
					indicationPDU);
			String deviceID = wrapper.getDeviceID();
			// The device ID's first '#'-separated field names the target, e.g. "plc1#502"
			// subscribes to "plc1"; without a '#', the whole ID is used.
			String[] connectionParams = deviceID.split("#");
			m_tcpClientConnection.subscribeToConnection(connectionParams[0]);
			
			// After the subscription is recorded, the subscribe request itself is answered by the
			// server connection, and its reply is returned unchanged.
			TargetDeviceConnection serverConnection = TargetDeviceConnectionManager
					.getTargetDeviceConnectionByName(ServerDeviceConnection.SERVER_CONNECTION_NAME);
			return serverConnection.processService(indicationPDU);
		}
		}
		// Function codes other than subscribe yield null.
		return responsePDU;
	}

}
