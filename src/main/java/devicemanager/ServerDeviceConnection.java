/*
 * Answers the requests addressed to the gateway itself rather than to a field device. It serves
 * device identification from fixed tables, paged listings of registered connection names and of
 * serial ports, and client subscriptions. A subscription naming an unregistered serial, Ethernet
 * or USB path makes createConnection build a matching TargetDeviceConnection, which is then
 * registered with TargetDeviceConnectionManager. Both listings keep their pending names in
 * instance lists, so a type -1 request continues whatever listing this object last started. Each
 * page is filled up to ModbusPDU.MAX_PDU_SIZE.
 */
package devicemanager;

import communications.serial.SerialComm;
import communications.usb.USBComm1;

import java.util.ArrayList;
import java.util.HashMap;

import modbus.Modbus;
import modbus.ModbusExceptionResponsePDU;
import modbus.ModbusPDU;
import modbus.serial.client.ModbusSerialRTUMaster;
import modbus.tcp.client.ModbusTCPMaster;
import modbus.tcp.server.exception.GatewayPathUnavailableException;
import modbus.usb.client.ModbusUsbRTUMaster;
import modbus.wrapper.ReadCommPortsIndicationWrapper;
import modbus.wrapper.ReadCommPortsResponseWrapper;
import modbus.wrapper.ReadDeviceIdentificationIndicationWrapper;
import modbus.wrapper.ReadDeviceIdentificationResponseWrapper;
import modbus.wrapper.ReadDeviceListIndicationWrapper;
import modbus.wrapper.ReadDeviceListResponseWrapper;
import modbus.wrapper.SubscribeClientIndicationWrapper;
import modbus.wrapper.SubscribeClientResponseWrapper;

import util.Util;

public class ServerDeviceConnection extends TargetDeviceConnectionAdapter {

    public static final String SERVER_CONNECTION_NAME = "SERVER_CONNECTION";
    public static final String SERVER_COMM_PORTS = "SERVER_COMM_PORTS";
    /**
     * These maps go from object ID to value and are passed to the identification response. Only
     * the basic map has entries (IDs 0 to 2); the regular and extended maps stay empty.
     */
    public static final HashMap<Byte, byte[]> BASIC_DEVICE_IDENTIFICATION_OBJECTS;
    public static final HashMap<Byte, byte[]> REGULAR_DEVICE_IDENTIFICATION_OBJECTS;
    public static final HashMap<Byte, byte[]> EXTENDED_DEVICE_IDENTIFICATION_OBJECTS;

    static {
        BASIC_DEVICE_IDENTIFICATION_OBJECTS = new HashMap<Byte, byte[]>();
        BASIC_DEVICE_IDENTIFICATION_OBJECTS.put((byte) 0, "ExampleVendor".getBytes());
        BASIC_DEVICE_IDENTIFICATION_OBJECTS.put((byte) 1, "Gateway Server".getBytes());
        BASIC_DEVICE_IDENTIFICATION_OBJECTS.put((byte) 0x02, "V1.00".getBytes());
        REGULAR_DEVICE_IDENTIFICATION_OBJECTS = new HashMap<Byte, byte[]>();
        EXTENDED_DEVICE_IDENTIFICATION_OBJECTS = new HashMap<Byte, byte[]>();
    }
    public static final byte CONFORMITY_LEVEL = (byte) 0x81;

    public ServerDeviceConnection() {
        setName(SERVER_CONNECTION_NAME);
    }

    @Override
    public void closeTargetDeviceConnection() {
    }

    @Override
    protected ModbusPDU processReadDeviceIdentification(ModbusPDU indicationPDU) {
        // Only the requested read code and object ID come from the client; the conformity level
        // and the object tables are fixed for the server.
        ReadDeviceIdentificationIndicationWrapper wrapper = new ReadDeviceIdentificationIndicationWrapper(indicationPDU);

        return new ReadDeviceIdentificationResponseWrapper(
                wrapper.getReadDeviceIdCode(),
                CONFORMITY_LEVEL,
                wrapper.getObjectId(),
                BASIC_DEVICE_IDENTIFICATION_OBJECTS,
                REGULAR_DEVICE_IDENTIFICATION_OBJECTS,
                EXTENDED_DEVICE_IDENTIFICATION_OBJECTS);
    }
    /**
     * Holds the names still waiting to be sent by processReadDeviceList; each page removes the
     * names it sends from the front.
     */
    private ArrayList<String> deviceList = new ArrayList<String>();
    private ArrayList<String> commList = new ArrayList<String>();
    private boolean m_blnReadDeviceListOn = false;
    private long m_lngReadDeviceListTime = 0L;
    /**
     * A listing that has been idle for this many ms no longer blocks a new type 0 request.
     */
    private int m_intReadDeviceListTimeout = 5000; //ms

    @Override
    protected ModbusPDU processReadDeviceList(ModbusPDU indicationPDU) {
        ReadDeviceListIndicationWrapper wrapper = new ReadDeviceListIndicationWrapper(indicationPDU);
        // Request type 0 starts a new listing, -1 fetches the following part
        if (wrapper.getRequestType() == 0) {
            // A second start is refused with SERVER_BUSY only while a listing is unfinished and
            // was last touched under 5000 ms ago. For example, a start arriving 6000 ms after the
            // last page abandons the old listing and begins anew.
            if (m_blnReadDeviceListOn
                    && (System.currentTimeMillis() - m_lngReadDeviceListTime) < m_intReadDeviceListTimeout) {
                return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), Modbus.SERVER_BUSY_EXCEPTION_CODE);
            }
            m_blnReadDeviceListOn = true;
            m_lngReadDeviceListTime = System.currentTimeMillis();
            // The names are copied now, so connections added or removed later do not change the
            // pages of this listing.
            if (TargetDeviceConnectionManager.getTargetDevices().isEmpty()) {

                deviceList.clear();
            } else {
                deviceList.clear();
                for (TargetDeviceConnection deviceConnection : TargetDeviceConnectionManager.getTargetDevices()) {
                    deviceList.add(deviceConnection.getName());
                }
            }
        } else if (wrapper.getRequestType() == -1) {
            // Each continuation refreshes the time, so a new start cannot overrun a listing that
            // is still being paged.
            m_lngReadDeviceListTime = System.currentTimeMillis();
            if (deviceList.isEmpty()) {
            }
        } else {
            return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(),
                    Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE);
        }

        // Calculando tamanho do body
        int intResponseByteCount = 4; //1byte (conformity level) + 2bytes (more follows) + 1byte (Number of objects)
        byte[] moreFollows = {0, 0};
        ArrayList<String> objects = new ArrayList<String>();
        // Each name costs one length byte plus its bytes in the default charset. For example,
        // three names of 20 bytes give 4 + 21 + 21 + 21 = 67; all three are sent if 67 does not
        // exceed MAX_PDU_SIZE. Otherwise the loop stops at the first name that would not fit.
        while (!deviceList.isEmpty()) {
            String strDeviceID = deviceList.get(0);
            int intDeviceIdByteCount = 1;
            intDeviceIdByteCount += strDeviceID.getBytes().length;
            if (intResponseByteCount + intDeviceIdByteCount > ModbusPDU.MAX_PDU_SIZE) {
                // moreFollows takes the count of names still left, as the two bytes Util.splitWord
                // returns, so the client can ask for them with a type -1 request.
                moreFollows = Util.splitWord((short) deviceList.size());
                break;
            } else {
                moreFollows = new byte[]{0, 0};
                objects.add(strDeviceID);
                intResponseByteCount += intDeviceIdByteCount;
                deviceList.remove(0);
            }
        }

        ReadDeviceListResponseWrapper responsePDU = new ReadDeviceListResponseWrapper(moreFollows, objects);

        // Once every name has been sent, the listing ends, so the next type 0 request is never
        // busy.
        if (deviceList.isEmpty()) {
            m_blnReadDeviceListOn = false;
            m_lngReadDeviceListTime = 0L;
            System.out.println("blnTransmittingDeviceList = false;");
        }

        return responsePDU;
    }

    @Override
    protected ModbusPDU processReadCommPortsList(ModbusPDU indicationPDU) {

        ReadCommPortsIndicationWrapper wrapper = new ReadCommPortsIndicationWrapper(indicationPDU);
        // Each type 0 request rebuilds the port list from SerialComm, -1 fetches the following
        // part; any other type gets exception 3 (Illegal Data Value).
        if (wrapper.getRequestType() == 0) {
            m_blnReadDeviceListOn = true;

            commList.clear();

            for (String serialPort : SerialComm.getPorts()) {
                commList.add(serialPort);
            }
        }

        else if (wrapper.getRequestType() != -1) { 
            return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE);
        }
        // Pages are cut by the same byte count as the device list: 4 fixed bytes, plus one length
        // byte and the name bytes for each port.
        int intResponseByteCount = 4;
        byte[] moreFollows = {0, 0};
        ArrayList<String> objects = new ArrayList<String>();
        while (!commList.isEmpty()) {
            String strDeviceID = commList.get(0);
            int intDeviceIdByteCount = 1;
            intDeviceIdByteCount += strDeviceID.getBytes().length;
            if (intResponseByteCount + intDeviceIdByteCount > ModbusPDU.MAX_PDU_SIZE) {
                // The remaining port names stay in commList for the following type -1 request.
                moreFollows = Util.splitWord((short) commList.size());
                break;
            } else {
                moreFollows = new byte[]{0, 0};
                objects.add(strDeviceID);
                intResponseByteCount += intDeviceIdByteCount;
                commList.remove(0);
            }
        }

        ReadCommPortsResponseWrapper responsePDU = new ReadCommPortsResponseWrapper(moreFollows, objects);

        if (deviceList.isEmpty()) {
            m_blnReadDeviceListOn = false;
            m_lngReadDeviceListTime = 0L;
            System.out.println("blnTransmittingDeviceList = false;");
        }

        return responsePDU;
    }

    /**
     * The subscription itself is recorded by ModbusTCPSlave. A Serial, Ethernet or USB key whose
     * name is not registered yet creates that connection; the connections of one serial port or
     * one host:port share their master. Any other unknown name is answered later with exception
     * 10.
     */
    @Override
    protected ModbusPDU processSubscribeClient(ModbusPDU indicationPDU) {
        String strDeviceID = new SubscribeClientIndicationWrapper(indicationPDU).getDeviceID();
        try {
            // Only the part before the first '#' is looked up by name; when it is found, nothing
            // is created.
            TargetDeviceConnectionManager.getTargetDeviceConnectionByName(strDeviceID.split("#")[0]);
        } catch (GatewayPathUnavailableException notRegistered) {
            // The whole device ID, including anything after '#', is parsed into the timing
            // message.
            TargetDeviceConnection connection = createConnection(Util.createCommMessage(strDeviceID));
            if (connection != null) {
                TargetDeviceConnectionManager.addTargetDeviceConnection(connection);
            }
        }
        // The reply echoes the request whether a connection was found, created, or could not be
        // built.
        return new SubscribeClientResponseWrapper(indicationPDU);
    }

    /**
     * Returns a new connection for a parsed serial, Ethernet or USB message, or null for any other
     * message type. Serial reuses the master of an existing connection on the same port name, and
     * Ethernet the master for the same host and TCP port; only the unit ID differs. In that case
     * the message's timing settings are not applied to the shared master.
     */
    private TargetDeviceConnection createConnection(Util.TimingMessage message) {
        if (message instanceof Util.SerialMessage) {
            Util.SerialMessage serial = (Util.SerialMessage) message;
            for (TargetDeviceConnection deviceConnection : TargetDeviceConnectionManager.getTargetDevices()) {
                if (deviceConnection instanceof ModbusSerialRTUDeviceConnection
                        && ((ModbusSerialRTUDeviceConnection) deviceConnection).getProtocol().getPortName().equals(serial.getSerialPort())) {
                    return new ModbusSerialRTUDeviceConnection(((ModbusSerialRTUDeviceConnection) deviceConnection).getProtocol(), serial.getUnitId());
                }
            }
            // A new master opens its SerialComm instance with the message's line settings and
            // takes its timeout and delays from the same message.
            ModbusSerialRTUMaster protocol = new ModbusSerialRTUMaster(SerialComm.getDeviceInstance(serial.getSerialPort(),
                    serial.getBaudrate(), serial.getDatabits(), serial.getStopbits(), serial.getParity(), serial.getTimeout()));
            protocol.setTimeout(serial.getTimeout());
            protocol.setTransmissionDelay(serial.getTransmissionDelay());
            protocol.setResponseDelay(serial.getResponseDelay());
            return new ModbusSerialRTUDeviceConnection(protocol, serial.getUnitId());
        }
        if (message instanceof Util.EthernetMessage) {
            Util.EthernetMessage ethernet = (Util.EthernetMessage) message;
            for (TargetDeviceConnection deviceConnection : TargetDeviceConnectionManager.getTargetDevices()) {
                if (deviceConnection instanceof ModbusTCPDeviceConnection
                        && ((ModbusTCPDeviceConnection) deviceConnection).getProtocol().getHostAddress().equals(ethernet.getHost())
                        && ((ModbusTCPDeviceConnection) deviceConnection).getProtocol().getPortNumber() == ethernet.getTcpPort()) {
                    return new ModbusTCPDeviceConnection(((ModbusTCPDeviceConnection) deviceConnection).getProtocol(), ethernet.getUnitId());
                }
            }
            // The new TCP master is not connected here; ModbusTCPDeviceConnection connects it on
            // its first request.
            ModbusTCPMaster protocol = new ModbusTCPMaster();
            protocol.setHostAddress(ethernet.getHost());
            protocol.setPortNumber(ethernet.getTcpPort());
            protocol.setTimeout(ethernet.getTimeout());
            protocol.setTransmissionDelay(ethernet.getTransmissionDelay());
            protocol.setResponseDelay(ethernet.getResponseDelay());
            return new ModbusTCPDeviceConnection(protocol, ethernet.getUnitId());
        }
        if (message instanceof Util.UsbMessage) {
            // Each USB subscription builds its own USBComm1, passing the unit ID as the device
            // index.
            ModbusUsbRTUMaster protocol = new ModbusUsbRTUMaster(new USBComm1(message.getTimeout()).getDeviceInstance(message.getUnitId()));
            protocol.setTimeout(message.getTimeout());
            protocol.setTransmissionDelay(message.getTransmissionDelay());
            protocol.setResponseDelay(message.getResponseDelay());
            return new ModbusUsbRTUDeviceConnection(protocol);
        }
        return null;
    }
}
