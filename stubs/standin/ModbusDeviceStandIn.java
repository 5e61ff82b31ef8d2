/*
 * Stand-in for a Modbus target device (a PLC): no real device exists here. It is a plain Modbus
 * server over three links, each optional:
 *   --tcp PORT        Modbus TCP (MBAP header) on a loopback port
 *   --serial PATH     Modbus RTU frames (address, PDU, CRC) on a serial device path, e.g. the
 *                     /dev/ttyS91 end of a socat pseudo-terminal pair; --address sets its slave
 *                     address (1 by default) and --key HEX an AES key for encrypted frames
 *   --usb PORT        bare PDUs on the loopback port that the USBIO stand-in connects to
 *   --password TEXT   the password that function 0x45 accepts
 *   --sdcard DIR      the folder that stands for the SD card of function 0x49
 * It keeps one process image: coils and holding registers that the writes change, discrete
 * inputs that read the coils, input registers that read the holding registers, and its device
 * identification objects; a byte memory for each POU call index (function 0x48); the SD card
 * folder. Every answer is computed from the request and that state.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import modbus.ModbusHelper;
import org.bouncycastle.util.encoders.Hex;
import modbus.serial.CRC;

import util.SDCardFileObject;
import util.SDCardFunction;

public class ModbusDeviceStandIn implements Closeable {

    public static final int IMAGE_SIZE = 100;

    private static final String[] IDENTIFICATION_OBJECTS = {
        "Stand-in",
        "PLC-STANDIN",
        "V0.1",
        "http://localhost/modbus-device-stand-in",
        "Modbus target device stand-in for the gateway and the library tests: coils, registers, identification",
        "Plain process image of " + IMAGE_SIZE + " coils and " + IMAGE_SIZE + " holding registers over TCP, RTU and USB",
        "No user application: every answer is computed from the request and the process image"
    };
    private static final int LAST_BASIC_OBJECT = 2;
    private static final byte CONFORMITY_LEVEL = (byte) 0x82;

    private final boolean[] m_coils = new boolean[IMAGE_SIZE];
    private final int[] m_registers = new int[IMAGE_SIZE];
    private final int m_intAddress;
    private final byte[] m_key;
    private final List<Closeable> m_links = new CopyOnWriteArrayList<>();
    private volatile boolean m_blnRunning = true;

    public static final int MEMORY_SIZE = 1024;
    private final Map<Integer, byte[]> m_memories = new HashMap<>();
    private byte[] m_storedData = new byte[0];
    private byte[] m_password;

    private File m_sdCard;
    private final ByteArrayOutputStream m_name = new ByteArrayOutputStream();
    private File[] m_listing = new File[0];
    private int m_intListed;
    private int m_intNameOffset;
    private File m_renameTarget;
    private InputStream m_readFile;
    private OutputStream m_writeFile;

    public ModbusDeviceStandIn(int intAddress, byte[] key) {
        m_intAddress = intAddress;
        m_key = key;
    }

    public static void main(String[] args) throws Exception {
        int intAddress = 1;
        byte[] key = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--address")) {
                intAddress = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--key")) {
                key = Hex.decode(args[i + 1]);
            }
        }
        ModbusDeviceStandIn device = new ModbusDeviceStandIn(intAddress, key);
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--password": device.setPassword(args[i + 1]); break;
                case "--sdcard": device.setSdCard(new File(args[i + 1])); break;
                case "--tcp": System.out.println("Modbus TCP on port " + device.serveTcp(Integer.parseInt(args[i + 1]))); break;
                case "--usb": System.out.println("USB PDUs on port " + device.serveUsb(Integer.parseInt(args[i + 1]))); break;
                case "--serial": device.serveSerial(args[i + 1]); System.out.println("Modbus RTU on " + args[i + 1] + ", address " + intAddress); break;
            }
        }
        // the links run on daemon threads, until the program is stopped
        Thread.currentThread().join();
    }

    public void setPassword(String strPassword) {
        m_password = Arrays.copyOf(strPassword.getBytes(StandardCharsets.ISO_8859_1), 16);
    }

    public void setSdCard(File sdCard) {
        m_sdCard = sdCard;
    }

    // ---------------------------------------------------------------- links

    /**
     * Modbus TCP; returns the port bound (a free one for 0).
     */
    public int serveTcp(int intPort) throws IOException {
        return serve(intPort, true);
    }

    /**
     * Bare PDUs, one request a read, for the USBIO stand-in; returns the port bound.
     */
    public int serveUsb(int intPort) throws IOException {
        return serve(intPort, false);
    }

    private int serve(int intPort, boolean blnMBAP) throws IOException {
        ServerSocket server = new ServerSocket(intPort, 5, InetAddress.getLoopbackAddress());
        m_links.add(server);
        start(() -> {
            while (m_blnRunning) {
                Socket socket = server.accept();
                m_links.add(socket);
                start(() -> {
                    if (blnMBAP) {
                        tcpConnection(socket);
                    } else {
                        usbConnection(socket);
                    }
                });
            }
        });
        return server.getLocalPort();
    }

    private void tcpConnection(Socket socket) throws IOException {
        DataInputStream input = new DataInputStream(socket.getInputStream());
        OutputStream output = socket.getOutputStream();
        byte[] header = new byte[7];
        while (true) {
            input.readFully(header);
            byte[] pdu = new byte[(((header[4] & 0xFF) << 8) | (header[5] & 0xFF)) - 1];
            input.readFully(pdu);
            byte[] response = answer(pdu);
            // The MBAP header goes back as it came, with the transaction identifier, protocol
            // identifier and unit identifier unchanged, and only its length field is recomputed.
            // Neither the protocol identifier nor the unit identifier is checked, although the
            // Modbus TCP spec sets the protocol identifier to 0.
            byte[] adu = Arrays.copyOf(header, 7 + response.length);
            adu[4] = (byte) ((response.length + 1) >> 8);
            adu[5] = (byte) (response.length + 1);
            System.arraycopy(response, 0, adu, 7, response.length);
            output.write(adu);
        }
    }

    private void usbConnection(Socket socket) throws IOException {
        InputStream input = socket.getInputStream();
        byte[] buffer = new byte[512];
        int intCount;
        while ((intCount = input.read(buffer)) > 0) {
            socket.getOutputStream().write(answer(Arrays.copyOf(buffer, intCount)));
        }
    }

    /**
     * RTU on a serial device path. A frame ends when no byte came for 10 ms.
     */
    public void serveSerial(String strPath) throws IOException {
        FileInputStream input = new FileInputStream(strPath);
        FileOutputStream output = new FileOutputStream(strPath);
        m_links.add(input);
        m_links.add(output);
        start(() -> {
            byte[] frame = new byte[0];
            long lngLastByte = 0;
            while (m_blnRunning) {
                int intAvailable = input.available();
                if (intAvailable > 0) {
                    int intLength = frame.length;
                    frame = Arrays.copyOf(frame, intLength + intAvailable);
                    lngLastByte = System.currentTimeMillis();
                    frame = Arrays.copyOf(frame, intLength + input.read(frame, intLength, intAvailable));
                } else if (frame.length > 0 && System.currentTimeMillis() - lngLastByte >= 10) {
                    byte[] reply = rtuAnswer(frame);
                    if (reply != null) {
                        output.write(reply);
                        output.flush();
                    }
                    frame = new byte[0];
                } else {
                    Thread.sleep(2);
                }
            }
        });
    }

    /**
     * The reply frame, or null for a frame that is broken, for another slave or a broadcast.
     */
    private byte[] rtuAnswer(byte[] frame) throws GeneralSecurityException {
        if (m_key != null && frame.length % 16 == 0) {
            try {
                frame = cipher(Cipher.DECRYPT_MODE).doFinal(frame);
            } catch (GeneralSecurityException notEncrypted) {
                // read as a plain frame, as the master does
            }
        }
        if (frame.length < 4 || !Arrays.equals(CRC.calculateCRC(frame, 0, frame.length - 2),
                Arrays.copyOfRange(frame, frame.length - 2, frame.length))) {
            return null;
        }
        int intAddress = frame[0] & 0xFF;
        if (intAddress != m_intAddress && intAddress != 0) {
            return null;
        }
        byte[] response = answer(Arrays.copyOfRange(frame, 1, frame.length - 2));
        // A broadcast runs for every function code, reads included, and only its reply is dropped.
        // The Modbus spec allows broadcast only for write requests.
        if (intAddress == 0) {
            return null;
        }
        byte[] reply = new byte[response.length + 3];
        reply[0] = frame[0];
        System.arraycopy(response, 0, reply, 1, response.length);
        System.arraycopy(CRC.calculateCRC(reply, 0, response.length + 1), 0, reply, response.length + 1, 2);
        return m_key == null ? reply : cipher(Cipher.ENCRYPT_MODE).doFinal(reply);
    }

    /**
     * AES, CBC, PKCS7 padding, with the IV that ModbusSerialRTUMaster uses (0 to 15).
     */
    private Cipher cipher(int intMode) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        for (int i = 0; i < iv.length; i++) {
            iv[i] = (byte) i;
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(intMode, new SecretKeySpec(m_key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    interface Link {
        void run() throws Exception;
    }

    private void start(Link link) {
        Thread thread = new Thread(() -> {
            try {
                link.run();
            } catch (Exception ex) {
                // the link was closed or broke: it ends here
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() {
        m_blnRunning = false;
        for (Closeable link : m_links) {
            try {
                link.close();
            } catch (IOException ex) {
            }
        }
    }

    // ---------------------------------------------------------------- Modbus

    public synchronized byte[] answer(byte[] pdu) {
        byte functionCode = pdu[0];
        ByteBuffer request = ByteBuffer.wrap(pdu, 1, pdu.length - 1);
        try {
            switch (functionCode) {
                case 1:
                case 2:
                    return readBits(functionCode, word(request), word(request));
                case 3:
                case 4:
                    return readRegisters(functionCode, word(request), word(request));
                case 5:
                    return writeSingleCoil(pdu, word(request), word(request));
                case 6:
                    return writeSingleRegister(pdu, word(request), word(request));
                case 15:
                    return writeMultipleCoils(word(request), word(request), request);
                case 16:
                    return writeMultipleRegisters(functionCode, word(request), word(request), request);
                case 22:
                    return maskWriteRegister(pdu, word(request), word(request), word(request));
                case 23:
                    return readWriteMultipleRegisters(word(request), word(request), word(request), word(request), request);
                case 43:
                    return readDeviceIdentification(request.get(), request.get(), request.get() & 0xFF);
                case 0x45:
                    return password(pdu);
                case 0x48:
                    return readWriteBytes(pdu, request);
                case 0x49:
                    return sdCardAccess(pdu);
                default:
                    return exception(functionCode, 1);
            }
        } catch (BufferUnderflowException | IndexOutOfBoundsException shortRequest) {
            return exception(functionCode, 3);
        } catch (IOException failed) {
            return exception(functionCode, 4);
        }
    }

    private static int word(ByteBuffer buffer) {
        return buffer.getShort() & 0xFFFF;
    }

    private static byte[] exception(byte functionCode, int intExceptionCode) {
        return new byte[] {(byte) (functionCode | 0x80), (byte) intExceptionCode};
    }

    private static boolean outside(int intStart, int intQuantity) {
        return intStart + intQuantity > IMAGE_SIZE;
    }

    private byte[] readBits(byte functionCode, int intStart, int intQuantity) {
        if (intQuantity < 1 || intQuantity > 2000) {
            return exception(functionCode, 3);
        }
        if (outside(intStart, intQuantity)) {
            return exception(functionCode, 2);
        }
        byte[] response = new byte[2 + (intQuantity + 7) / 8];
        response[0] = functionCode;
        response[1] = (byte) (response.length - 2);
        for (int i = 0; i < intQuantity; i++) {
            if (m_coils[intStart + i]) {
                response[2 + i / 8] |= 1 << (i % 8);
            }
        }
        return response;
    }

    private byte[] readRegisters(byte functionCode, int intStart, int intQuantity) {
        if (intQuantity < 1 || intQuantity > 125) {
            return exception(functionCode, 3);
        }
        if (outside(intStart, intQuantity)) {
            return exception(functionCode, 2);
        }
        ByteBuffer response = ByteBuffer.allocate(2 + 2 * intQuantity);
        response.put(functionCode).put((byte) (2 * intQuantity));
        for (int i = 0; i < intQuantity; i++) {
            response.putShort((short) m_registers[intStart + i]);
        }
        return response.array();
    }

    private byte[] writeSingleCoil(byte[] pdu, int intAddress, int intValue) {
        if (intValue != 0xFF00 && intValue != 0x0000) {
            return exception(pdu[0], 3);
        }
        if (outside(intAddress, 1)) {
            return exception(pdu[0], 2);
        }
        m_coils[intAddress] = intValue == 0xFF00;
        return pdu;
    }

    private byte[] writeSingleRegister(byte[] pdu, int intAddress, int intValue) {
        if (outside(intAddress, 1)) {
            return exception(pdu[0], 2);
        }
        m_registers[intAddress] = intValue;
        return pdu;
    }

    private byte[] writeMultipleCoils(int intStart, int intQuantity, ByteBuffer request) {
        if (intQuantity < 1 || intQuantity > 1968 || (request.get() & 0xFF) != (intQuantity + 7) / 8
                || request.remaining() < (intQuantity + 7) / 8) {
            return exception((byte) 15, 3);
        }
        if (outside(intStart, intQuantity)) {
            return exception((byte) 15, 2);
        }
        int intFirst = request.position();
        for (int i = 0; i < intQuantity; i++) {
            m_coils[intStart + i] = (request.get(intFirst + i / 8) & (1 << (i % 8))) != 0;
        }
        return ByteBuffer.allocate(5).put((byte) 15).putShort((short) intStart).putShort((short) intQuantity).array();
    }

    private byte[] writeMultipleRegisters(byte functionCode, int intStart, int intQuantity, ByteBuffer request) {
        if (intQuantity < 1 || intQuantity > 123 || (request.get() & 0xFF) != 2 * intQuantity
                || request.remaining() < 2 * intQuantity) {
            return exception(functionCode, 3);
        }
        if (outside(intStart, intQuantity)) {
            return exception(functionCode, 2);
        }
        for (int i = 0; i < intQuantity; i++) {
            m_registers[intStart + i] = word(request);
        }
        return ByteBuffer.allocate(5).put(functionCode).putShort((short) intStart).putShort((short) intQuantity).array();
    }

    private byte[] maskWriteRegister(byte[] pdu, int intAddress, int intAndMask, int intOrMask) {
        if (outside(intAddress, 1)) {
            return exception(pdu[0], 2);
        }
        m_registers[intAddress] = (m_registers[intAddress] & intAndMask) | (intOrMask & ~intAndMask & 0xFFFF);
        return pdu;
    }

    private byte[] readWriteMultipleRegisters(int intReadStart, int intReadQuantity, int intWriteStart, int intWriteQuantity, ByteBuffer request) {
        if (intReadQuantity < 1 || intReadQuantity > 125 || intWriteQuantity < 1 || intWriteQuantity > 121
                || (request.get() & 0xFF) != 2 * intWriteQuantity || request.remaining() < 2 * intWriteQuantity) {
            return exception((byte) 23, 3);
        }
        if (outside(intReadStart, intReadQuantity) || outside(intWriteStart, intWriteQuantity)) {
            return exception((byte) 23, 2);
        }
        for (int i = 0; i < intWriteQuantity; i++) {
            m_registers[intWriteStart + i] = word(request);
        }
        return readRegisters((byte) 23, intReadStart, intReadQuantity);
    }

    /**
     * Read codes 1 (basic) and 2 or 3 (regular; there are no extended objects) stream the objects
     * from the given id, in as many answers as they need; code 4 reads one object.
     */
    private byte[] readDeviceIdentification(byte meiType, byte readCode, int intObjectId) {
        if (meiType != 0x0E) {
            return exception((byte) 43, 1);
        }
        if (readCode < 1 || readCode > 4) {
            return exception((byte) 43, 3);
        }
        int intLast = readCode == 1 ? LAST_BASIC_OBJECT : IDENTIFICATION_OBJECTS.length - 1;
        if (readCode == 4) {
            if (intObjectId > intLast) {
                return exception((byte) 43, 2);
            }
            intLast = intObjectId;
        } else if (intObjectId > intLast) {
            intObjectId = 0;
        }
        ByteBuffer response = ByteBuffer.allocate(253);
        response.put(new byte[] {43, 0x0E, readCode, CONFORMITY_LEVEL, 0, 0, 0});
        int intCount = 0;
        for (int intId = intObjectId; intId <= intLast; intId++) {
            byte[] value = IDENTIFICATION_OBJECTS[intId].getBytes();
            if (response.remaining() < 2 + value.length) {
                response.put(4, (byte) 0xFF).put(5, (byte) intId);
                break;
            }
            response.put((byte) intId).put((byte) value.length).put(value);
            intCount++;
        }
        response.put(6, (byte) intCount);
        return Arrays.copyOf(response.array(), response.position());
    }

    // ---------------------------------------------------------------- functions of the PLC

    /**
     * Mode 3 or 2, the password (16 bytes) and a trailer; an accepted one is answered with four
     * bytes of the level.
     */
    private byte[] password(byte[] pdu) {
        byte mode = pdu[1];
        if (pdu.length != 20 || (mode != 2 && mode != 3)) {
            return exception((byte) 0x45, 3);
        }
        if (m_password == null || !Arrays.equals(m_password, Arrays.copyOfRange(pdu, 2, 18))) {
            return exception((byte) 0x45, 0x40);
        }
        byte level = mode == 3 ? (byte) 0x10 : (byte) 0xFE;
        return new byte[] {0x45, 4, level, level, level, level};
    }

    /**
     * Mode 1 reads and mode 2 writes the memory of a POU call index at an offset; mode 4 stores a
     * block of it, which mode 5 then reads in slices.
     */
    private byte[] readWriteBytes(byte[] pdu, ByteBuffer request) {
        byte mode = request.get();
        if (mode == 5) {
            int intOffset = word(request);
            if (intOffset > m_storedData.length) {
                return exception((byte) 0x48, 2);
            }
            int intCount = Math.min(word(request), Math.min(m_storedData.length - intOffset, 247));
            return ByteBuffer.allocate(6 + intCount).put((byte) 0x48).put(mode).putShort((short) intOffset)
                    .putShort((short) intCount).put(m_storedData, intOffset, intCount).array();
        }
        byte[] memory = m_memories.computeIfAbsent(word(request), index -> new byte[MEMORY_SIZE]);
        int intOffset = request.getInt();
        int intCount;
        switch (mode) {
            case 1:
                intCount = Math.min(request.get() & 0xFF, 244);
                break;
            case 2:
                intCount = request.get() & 0xFF;
                break;
            case 4:
                intCount = word(request);
                break;
            default:
                return exception((byte) 0x48, 3);
        }
        if (intOffset < 0 || intOffset + intCount > MEMORY_SIZE) {
            return exception((byte) 0x48, 2);
        }
        if (mode == 1) {
            byte[] response = Arrays.copyOf(pdu, 9 + intCount);
            response[8] = (byte) intCount;
            System.arraycopy(memory, intOffset, response, 9, intCount);
            return response;
        }
        if (mode == 2) {
            request.get(memory, intOffset, intCount);
            return Arrays.copyOf(pdu, 9);
        }
        m_storedData = Arrays.copyOfRange(memory, intOffset, intOffset + intCount);
        return pdu;
    }

    /**
     * The commands of util.SDCardFunction on the SD card folder. Names come in chunks of the
     * name and a 0 byte, flagged while incomplete; the command runs on the last one.
     */
    private byte[] sdCardAccess(byte[] pdu) throws IOException {
        byte command = pdu[1];
        if (m_sdCard == null) {
            throw new IOException("no SD card");
        }
        switch (command) {
            case SDCardFunction.READ_DIR:
                return readDir();
            case SDCardFunction.READ_FILE:
                byte[] data = m_readFile.readNBytes(ModbusHelper.MAX_SDCARD_DATA_FILE);
                return ByteBuffer.allocate(3 + data.length).put((byte) 0x49).put(command).put((byte) data.length).put(data).array();
            case SDCardFunction.WRITE_FILE:
                m_writeFile.write(pdu, 3, pdu[2] & 0xFF);
                return new byte[] {0x49, command};
            case SDCardFunction.CLOSE_FILE:
                closeFiles();
                return new byte[] {0x49, command};
            case SDCardFunction.OPEN_DIR:
            case SDCardFunction.MK_DIR:
            case SDCardFunction.OPEN_FILE:
            case SDCardFunction.DELETE:
            case SDCardFunction.RENAME:
            case SDCardFunction.STATUS:
            case SDCardFunction.CREATE_FILE:
                m_name.write(pdu, 3, pdu.length - 4);
                if (pdu[2] != 0) {
                    return new byte[] {0x49, command};
                }
                File file = new File(m_sdCard, m_name.toString(StandardCharsets.ISO_8859_1).replace('\\', '/'));
                m_name.reset();
                return fileCommand(command, file);
            default:
                return exception((byte) 0x49, 1);
        }
    }

    private byte[] fileCommand(byte command, File file) throws IOException {
        switch (command) {
            case SDCardFunction.OPEN_DIR:
                File[] listing = file.listFiles();
                if (listing == null) {
                    throw new IOException("not a folder: " + file);
                }
                Arrays.sort(listing);
                m_listing = listing;
                m_intListed = 0;
                m_intNameOffset = 0;
                break;
            case SDCardFunction.MK_DIR:
                Files.createDirectory(file.toPath());
                break;
            case SDCardFunction.OPEN_FILE:
                closeFiles();
                m_readFile = new FileInputStream(file);
                break;
            case SDCardFunction.CREATE_FILE:
                closeFiles();
                m_writeFile = new FileOutputStream(file);
                break;
            case SDCardFunction.DELETE:
                Files.delete(file.toPath());
                break;
            case SDCardFunction.RENAME:
                // the target comes first, then the source
                if (m_renameTarget == null) {
                    m_renameTarget = file;
                } else {
                    File target = m_renameTarget;
                    m_renameTarget = null;
                    Files.move(file.toPath(), target.toPath());
                }
                break;
            case SDCardFunction.STATUS:
                if (!file.exists()) {
                    throw new IOException("no such file: " + file);
                }
                LocalDateTime modified = LocalDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified()), ZoneId.systemDefault());
                return ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x49).put(command)
                        .putInt((int) file.length())
                        .putShort((short) ((modified.getYear() - 1980) << 9 | modified.getMonthValue() << 5 | modified.getDayOfMonth()))
                        .putShort((short) (modified.getHour() << 11 | modified.getMinute() << 5 | modified.getSecond() / 2))
                        .put(attributes(file)).array();
        }
        return new byte[] {0x49, command};
    }

    /**
     * The next entry of the open folder, its name in chunks of at most 59 bytes; exception 0x50
     * after the last.
     */
    private byte[] readDir() {
        if (m_intListed >= m_listing.length) {
            return exception((byte) 0x49, 0x50);
        }
        File entry = m_listing[m_intListed];
        byte[] name = entry.getName().getBytes(StandardCharsets.ISO_8859_1);
        int intCount = Math.min(ModbusHelper.MAX_SDCARD_DIR_OR_FILE, name.length - m_intNameOffset);
        boolean blnIncomplete = m_intNameOffset + intCount < name.length;
        byte[] response = ByteBuffer.allocate(5 + intCount).put((byte) 0x49).put((byte) SDCardFunction.READ_DIR)
                .put(attributes(entry)).put((byte) (blnIncomplete ? 1 : 0)).put(name, m_intNameOffset, intCount).array();
        if (blnIncomplete) {
            m_intNameOffset += intCount;
        } else {
            m_intListed++;
            m_intNameOffset = 0;
        }
        return response;
    }

    private static byte attributes(File file) {
        return (byte) ((file.isDirectory() ? SDCardFileObject.AM_DIR : SDCardFileObject.AM_ARC)
                | (file.canWrite() ? 0 : SDCardFileObject.AM_RDO) | (file.isHidden() ? SDCardFileObject.AM_HID : 0));
    }

    private void closeFiles() throws IOException {
        if (m_readFile != null) {
            m_readFile.close();
            m_readFile = null;
        }
        if (m_writeFile != null) {
            m_writeFile.close();
            m_writeFile = null;
        }
    }
}
