/*
 * Runs a Modbus TCP client against the gateway. It connects, then subscribes to a device by name,
 * and every data call that follows goes to that device until the next subscribeClient switches the
 * target. Coils and holding registers are written and then read back. The device list can only be
 * read with the gateway's own connection as the target.
 */
import java.util.Arrays;

import modbus.Register;
import modbus.tcp.client.ModbusTCPHelper;

/**
 * Exemplo de cliente: subscreve o dispositivo virtual do gateway, escreve e lê coils e
 * holding registers, lê a identificação do dispositivo e, subscrito à conexão do gateway, a lista
 * de dispositivos.
 *
 * java -cp target/modbus-gateway-1.0.jar examples/GatewayClient.java HOST PORT
 */
public class GatewayClient
{
    public static void main(String[] args) throws Exception
    {
        ModbusTCPHelper client = new ModbusTCPHelper(args[0], Integer.parseInt(args[1]));
        client.connect();
        client.subscribeClient("VIRTUAL_DEVICE/VDW-00");

        client.writeSingleCoil((short) 0, true);
        client.writeMultipleCoils((short) 1, new boolean[] {false, true, true});
        System.out.println("Coils 0-3: " + Arrays.toString(client.readCoils((short) 0, (short) 4)));

        // Register 0 gets 1234 and registers 1 and 2 get 55 and 66, so the read of three registers
        // from 0 covers every written value.
        client.writeSingleRegister((short) 0, (short) 1234);
        client.writeMultipleRegisters((short) 1, new short[] {55, 66});
        Register[] registers = client.readHoldingRegisters((short) 0, (short) 3);
        System.out.println("Holding registers 0-2: " + Arrays.toString(registers));

        System.out.println("Device identification: " + Arrays.toString(client.readBasicDeviceIdentification()));

        // A lista de dispositivos é servida pela conexão do próprio gateway.
        client.subscribeClient("SERVER_CONNECTION");
        System.out.println("Device list: " + Arrays.toString(client.readDeviceList()));

        client.shutDownClient();
    }
}
