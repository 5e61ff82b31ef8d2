/*
 * Offers blocking client calls over one ModbusTCPMaster, whose host, port and unit ID the
 * constructors set. connect must be called before any request. readDeviceList and
 * readCommPortsList page through a server-side list until both moreFollows bytes of a reply are
 * zero, and they collect each returned object as a String. A server-busy exception response
 * resends the same request. Any other exception response, or a reply with another function code,
 * ends the call with an exception.
 */
package modbus.tcp.client;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import modbus.Modbus;
import modbus.ModbusADU;
import modbus.ModbusExceptionResponsePDU;
import modbus.ModbusHelper;
import modbus.ModbusPDU;
import modbus.NegativeConfirmationException;
import modbus.exception.ModbusExceptionResponseException;
import modbus.exception.ModbusUnexpectedResponseException;
import modbus.wrapper.ReadCommPortsConfirmationWrapper;
import modbus.wrapper.ReadCommPortsRequestWrapper;
import modbus.wrapper.ReadDeviceListConfirmationWrapper;
import modbus.wrapper.ReadDeviceListRequestWrapper;
import modbus.wrapper.SubscribeClientRequestWrapper;

import util.UnsignedByte;

public class ModbusTCPHelper extends ModbusHelper
{
    /**
     * The single master behind every call; it is also the lock in handshaking, so all requests
     * through this helper share one socket.
     */
    private ModbusTCPMaster client = new ModbusTCPMaster();
    
    
    public ModbusTCPHelper(String hostAddress) throws UnknownHostException, IOException
    {
        // Defaults to port 502 and unit ID 0xFF.
        this(hostAddress, 502, 0xFF);
    }
    
    public ModbusTCPHelper(String hostAddress, int intPort) throws UnknownHostException, IOException
    {
        this(hostAddress, intPort, 0xFF);
    }
    
    public ModbusTCPHelper(String hostAddress, int intPort, int intUnitID) throws UnknownHostException, IOException
    {
        // Only stores the settings; the socket is opened later by connect.
        client.setHostAddress(hostAddress);
        client.setPortNumber(intPort);     
        // Throws IllegalArgumentException for a unit ID outside 0 - 255, so a bad value fails here
        // rather than at send time.
        client.setCurrentUnitID(intUnitID);
    }

    public void connect() throws UnknownHostException, IOException
    {
        client.connect();
    }

    public boolean isConnected()
    {
        return client.isConnected();
    }
    
    public void shutDownClient()
    {
        client.close();
    }

    public void setTimeout(int timeout)
    {
        client.setTimeout(timeout);
    }

    public void setUnitID(int intUnitID)
    {
        client.setCurrentUnitID(intUnitID);
    }
    
    @Override
    protected ModbusPDU handshaking(ModbusPDU requestPDU) throws NegativeConfirmationException
    {
        ModbusADU confirmationADU = null;
        // Holding the master's monitor keeps another thread from sending between this request and
        // its reply on the shared socket and pending list.
        synchronized(client)
        {
            confirmationADU = client.handshaking(requestPDU);
        }
        // Never null here: the master either returns an accepted confirmation or throws
        // NegativeConfirmationException.
        return confirmationADU.getPDU();
    }
    
    public String[] readDeviceList() throws NegativeConfirmationException, ModbusExceptionResponseException, ModbusUnexpectedResponseException
    {
        // começa a obter os dispositivos a partir da posição 0
        // o parámetro moreFollows só não terá mais que saber
        // quando lhe responder que já não há mais dispositivos.

        byte requestType = 0x00;
        
        // Starts nonzero so that a first pass ending in a server-busy reply, which leaves this
        // untouched, still loops; the loop has no pass limit and ends only on two zero bytes or an
        // exception.
        byte[] moreFollows = new byte[]{-1,-1};
        ArrayList<String> objects = new ArrayList<String>();
        do
        {
            // Create the request
            ModbusPDU requestPDU = new ReadDeviceListRequestWrapper(requestType);

            // Call the server

            ModbusPDU confirmationPDU = handshaking(requestPDU);

            // A busy reply falls through with requestType unchanged, so the identical request goes
            // out again at once, with no pause.
            if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU))
            {
                // If the server is busy we'll attempt to resend the request
                // Only the one position in the devices list.
                if (!isServerBusyException(confirmationPDU))
                    throw new ModbusExceptionResponseException(confirmationPDU);
            }
            else if (confirmationPDU.getFunctionCode() == Modbus.READ_DEVICE_LIST_FUNCTION_CODE)
            {
                ReadDeviceListConfirmationWrapper wrapper =	new ReadDeviceListConfirmationWrapper(confirmationPDU);

                moreFollows = wrapper.getMoreFollows();					
                // The count byte is read unsigned, e.g. 0xC8 gives 200, then capped at the number
                // of object arrays present, with a null array counting as zero, so the loop cannot
                // index past the array.
                int intNumberOfObjects = UnsignedByte.toIntValue(wrapper.getNumberOfObjects());
                byte[][] objectsBytes = wrapper.getObjects();
                intNumberOfObjects = Math.min(intNumberOfObjects, objectsBytes == null ? 0 : objectsBytes.length);

                for (int intObjectIndex = 0; intObjectIndex < intNumberOfObjects; intObjectIndex++)
                {
                    // Bytes are decoded with the platform default charset.
                    objects.add(new String(objectsBytes[intObjectIndex]));
                }

                // Set only after a list reply, so busy replies before the first page still ask
                // from the start.
                requestType = (byte) 0xFF; // now I want the next only.
            }
            else throw new ModbusUnexpectedResponseException(confirmationPDU);	
        }
        while ((moreFollows[0] != 0x00) || (moreFollows[1] != 0x00));

        return objects.toArray(new String[0]);		
    }
    

    /**
     * Same paging as readDeviceList, using the comm-ports request, reply wrapper and function
     * code; the same cap and loop-ending rule apply.
     */
    public String[] readCommPortsList() throws NegativeConfirmationException, ModbusExceptionResponseException, ModbusUnexpectedResponseException
    {
        // começa a obter o primeiro dispositivo
        // o parámetro moreFollows só não terá mais que saber
        // quando lhe responder que já não há mais dispositivos.

        byte requestType = 0x00;

        byte[] moreFollows = new byte[]{-1,-1};
        ArrayList<String> objects = new ArrayList<String>();
        do
        {
            // Create the request
            ModbusPDU requestPDU = new ReadCommPortsRequestWrapper(requestType);

            // Call the server

            ModbusPDU confirmationPDU = handshaking(requestPDU);

            if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU))
            {
                // If the server is busy we'll attempt to resend the request
                // Only the one position in the devices list.
                if (!isServerBusyException(confirmationPDU))
                    throw new ModbusExceptionResponseException(confirmationPDU);
            }
            else if (confirmationPDU.getFunctionCode() == Modbus.READ_COMM_PORTS_FUNCTION_CODE)
            {
                ReadCommPortsConfirmationWrapper wrapper = new ReadCommPortsConfirmationWrapper(confirmationPDU);

                moreFollows = wrapper.getMoreFollows();					
                int intNumberOfObjects = UnsignedByte.toIntValue(wrapper.getNumberOfObjects());
                byte[][] objectsBytes = wrapper.getObjects();
                intNumberOfObjects = Math.min(intNumberOfObjects, objectsBytes == null ? 0 : objectsBytes.length);

                for (int intObjectIndex = 0; intObjectIndex < intNumberOfObjects; intObjectIndex++)
                {
                    objects.add(new String(objectsBytes[intObjectIndex]));
                }

                requestType = (byte) 0xFF; // now I want the next only.
            }
            else throw new ModbusUnexpectedResponseException(confirmationPDU);	
        }
        while ((moreFollows[0] != 0x00) || (moreFollows[1] != 0x00));

        return objects.toArray(new String[0]);		
    }

    /**
     * Sends one request carrying the given string and checks only the kind of reply.
     */
    public void subscribeClient(String strConnection) throws NegativeConfirmationException, ModbusExceptionResponseException, ModbusUnexpectedResponseException
    {
        // Create the request
        ModbusPDU requestPDU = new SubscribeClientRequestWrapper(strConnection);

        // Call the server
        ModbusPDU confirmationPDU = handshaking(requestPDU);

        // Unlike the list reads, a server-busy exception response is not retried here.
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU))
        {
            throw new ModbusExceptionResponseException(confirmationPDU);
        }
        else if (confirmationPDU.getFunctionCode() == Modbus.SUBSCRIBE_CLIENT_FUNCTION_CODE)
        {
            // nothing to do with the confirmation ...
            // no errors no exceptions confirmation !!!
        }
        else throw new ModbusUnexpectedResponseException(confirmationPDU);	
    }
    
}
