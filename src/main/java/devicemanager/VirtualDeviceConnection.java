package devicemanager;

import java.util.Arrays;
import java.util.HashMap;

import modbus.Modbus;
import modbus.ModbusExceptionResponsePDU;
import modbus.ModbusPDU;
import modbus.Register;
import modbus.wrapper.ExchangeFileIndicationWrapper;
import modbus.wrapper.ExchangeFileRequestWrapper;
import modbus.wrapper.ExchangeModeIndicationWrapper;
import modbus.wrapper.ExchangeModeRequestWrapper;
import modbus.wrapper.ReadCoilsIndicationWrapper;
import modbus.wrapper.ReadCoilsResponseWrapper;
import modbus.wrapper.ReadDeviceIdentificationIndicationWrapper;
import modbus.wrapper.ReadDeviceIdentificationResponseWrapper;
import modbus.wrapper.ReadHoldingRegistersIndicationWrapper;
import modbus.wrapper.ReadHoldingRegistersResponseWrapper;
import modbus.wrapper.WriteMultipleCoilsIndicationWrapper;
import modbus.wrapper.WriteMultipleCoilsResponseWrapper;
import modbus.wrapper.WriteMultipleRegistersIndicationWrapper;
import modbus.wrapper.WriteSingleCoilIndicationWrapper;
import modbus.wrapper.WriteSingleRegisterIndicationWrapper;

import util.UnsignedByte;
import util.Util;

/**
 * Implementaçăo de um dispositivo de destino genérico.
 * 
 * Representa esquematicamente funcionalidades típicas
 * de um dispositivo final acessível via rede.
 * 
 * Utilizado nos testes do projeto e
 * no desenvolvimento de funcionalidades
 * relacionadas a dispositivos acessíveis
 * (p.e. exibir dados corretamente no portal).
 * 
 * Devido ŕ classe ServerDeviceConnection também estender
 * a classe TargetDeviceConnection, a classe também ajuda
 * a caracterizar aspectos do servidor Modbus TCP/IP
 * durante o processo de teste do projeto.
 */
public class VirtualDeviceConnection extends TargetDeviceConnectionAdapter
{
   /**
    * The name the constructor gives this device, under which clients subscribe to it.
    */
   public static final String NAME = "VIRTUAL_DEVICE/VDW-00";
   /**
    * This is static and filled once in the static block, so all instances share it, and every
    * identification response receives this same map.
    */
   private static final HashMap<Byte, byte[]> BASIC_DEVICE_IDENTIFICATION_OBJECTS = new HashMap<Byte, byte[]>();
   public static final byte CONFORMITY_LEVEL = (byte) 0x81;
   
   //Dados modbus
   private boolean[] coils = {
      false, false, false, false,
      false, false, false, false,
      false, false, false, false,
      false, false, false, false,
      false, false, false, false,
      false, false, false, false,
      false, false, false, false,
      false, false, false, false,
      false, false, false, false,
      false, false, false, false,
      false, false, false, false,
      false, false, false, false
   };
   
   /**
    * Ten registers give addresses 0 to 9. The coils array holds 48 entries, addresses 0 to 47. The
    * write handlers bound-check against these lengths.
    */
   private Register[] registers = {
      new Register(0x00),
      new Register(0x01),
      new Register(0x02),
      new Register(0x03),
      new Register(0x04),
      new Register(0x05),
      new Register(0x06),
      new Register(0x07),
      new Register(0x08),
      new Register(0x09),
   };
   
   //Dados Compacta Clp
   private boolean exchangeMode = false;
   private boolean writeMode = false;
   private boolean passwordVerification = false;
   private byte currentSect = 0;
   private int exchangeAddress = 0;
   private int exchangeSize = 0;
   private boolean fileCRCError = false;
   /**
    * 512 * 1024 = 524288 bytes. Exchange File writes to sector 0x01 land here.
    */
   private byte[] flash = new byte[512 * 1024]; //FIXME Implementar get e set
   private byte[] softplc  = new byte[0];
   private byte[] trace_function  = new byte[0];
   private byte[] eeprom  = new byte[0];
   private byte[] memory_card  = new byte[1024 * 1024];
   private byte[] plc11_firmware = new byte[0];
   private byte[] plc11_external_flash  = new byte[0];
   private byte[] plc11_eeprom  = new byte[0];
   private byte[] ram  = new byte[0];
   private byte[] dual_port_ram = new byte[0];
   
   //Outros dados
   static{
	  // Keys 0x00 to 0x02 are the basic Read Device Identification objects. getBytes() uses the
	  // platform default charset.
	  BASIC_DEVICE_IDENTIFICATION_OBJECTS.put((byte)0x00, "WEG".getBytes());
	  BASIC_DEVICE_IDENTIFICATION_OBJECTS.put((byte)0x01, "VDW-00 0 V 0 A".getBytes());
	  BASIC_DEVICE_IDENTIFICATION_OBJECTS.put((byte)0x02, "V1.00".getBytes());
   }
   
   /**
    * Construtor padrăo 
    */
   public VirtualDeviceConnection()
   {
	  setName(NAME);
   }
   
   //<editor-fold defaultstate="collapsed" desc="Implementaçăo do TargetDeviceConnection">

   @Override
   public void closeTargetDeviceConnection()
   {
     //nothing to do here
   }
   
   //</editor-fold>
   
   //<editor-fold defaultstate="collapsed" desc="Serviços Modbus">
   
   public boolean getCoilStatus(int intOutputAddress)
   {
      // These accessors do no range check. A bad address throws ArrayIndexOutOfBoundsException
      // instead of giving a Modbus exception.
      return coils[intOutputAddress];
   }
   
   public void setCoilStatus(int intOutputAddress, boolean outputValue)
   {
      coils[intOutputAddress] = outputValue;
   }
   
   public Register getRegisterValue(int intRegisterAddress)
   {
      return registers[intRegisterAddress];
   }
   
   public void setRegisterValue(int intRegisterAddress, Register registerValue)
   {
      // This stores the given Register reference itself, so a later change to that object by the
      // caller shows here.
      registers[intRegisterAddress] = registerValue;
   }
   
   //</editor-fold>

   //<editor-fold defaultstate="collapsed" desc="Serviços: Processa Requisiçăo">
   
   @Override
   protected ModbusPDU processReadDeviceIdentification(ModbusPDU indicationPDU)
   {
      // The regular and extended object maps are passed empty, so only objects 0x00 to 0x02 are
      // ever offered.
      ReadDeviceIdentificationIndicationWrapper rddReq = 
         new ReadDeviceIdentificationIndicationWrapper(indicationPDU);
         
      return new ReadDeviceIdentificationResponseWrapper(
         rddReq.getReadDeviceIdCode(), 
         CONFORMITY_LEVEL, 
         rddReq.getObjectId(),
         BASIC_DEVICE_IDENTIFICATION_OBJECTS, 
         new HashMap<Byte, byte[]>(), 
         new HashMap<Byte, byte[]>()
      );
   }
   
   /**
    * Processa requisiçăo Read Coils.
    */
   @Override
   protected ModbusPDU processReadCoils(ModbusPDU indicationPDU)
   {
      //requisiçăo
      ReadCoilsIndicationWrapper readCoilsReq = new ReadCoilsIndicationWrapper(indicationPDU);
      
      //resposta
      return new ReadCoilsResponseWrapper(readCoilsReq.getStartingAddress(), 
    	  readCoilsReq.getQuantityOfCoils(), coils);
   }
   
   /**
    * Processa requisiçăo Read Holding Registers.
    */
   @Override
   protected ModbusPDU processReadHoldingRegisters(ModbusPDU indicationPDU)
   {
      //requisiçăo
      ReadHoldingRegistersIndicationWrapper readRegistersReq = 
    	 new ReadHoldingRegistersIndicationWrapper(indicationPDU);
      
      //resposta
      return new ReadHoldingRegistersResponseWrapper(
    	  readRegistersReq.getStartingAddress(), 
    	  readRegistersReq.getQuantityOfRegisters(), registers);
   }
   
   /**
    * Processa requisiçăo Write Multiple Coils.
    */
   @Override
   protected ModbusPDU processWriteMultipleCoils(ModbusPDU indicationPDU)
   {
      //requisiçăo
      WriteMultipleCoilsIndicationWrapper writeMultipleCoilsReq =
         new WriteMultipleCoilsIndicationWrapper(indicationPDU);
      
      //resposta
      return new WriteMultipleCoilsResponseWrapper(writeMultipleCoilsReq.getStartingAddress(),
         writeMultipleCoilsReq.getQuantityOfOutputs(),
    	 writeMultipleCoilsReq.getByteCount(),
    	 writeMultipleCoilsReq.getOutputsValue(), coils);
   }
   
   /**
    * Processa requisiçăo Write Multiple Registers.
    */
   @Override
   protected ModbusPDU processWriteMultipleRegisters(ModbusPDU indicationPDU)
   {
      //requisiçăo
      WriteMultipleRegistersIndicationWrapper writeMultipleRegistersReq =
         new WriteMultipleRegistersIndicationWrapper(indicationPDU);
      
      //valida quantity of registers e byte count
      int intStartingAddress = 0xFFFF & Util.toWord(writeMultipleRegistersReq.getStartingAddress());
      // Masking with 0xFFFF turns the word into an unsigned value from 0 to 65535, so 0xFFFF reads
      // as 65535 and not -1.
      int intQuantityOfRegisters = 0xFFFF & Util.toWord(writeMultipleRegistersReq.getQuantityOfRegisters());
      int intByteCount = UnsignedByte.toIntValue(writeMultipleRegistersReq.getByteCount());
         
      // The quantity must be 1 to 123 (0x007B), and the byte count must be exactly two per
      // register. For example, 3 registers need a byte count of 6. Anything else gives code 3
      // (Illegal Data Value).
      if(intQuantityOfRegisters < 0x0001 || 
         intQuantityOfRegisters > 0x007B || 
         intByteCount != (intQuantityOfRegisters * 2))
      {
    	 return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE);
      }
         
      //verifica se os endereços estão dentro dos registradores do dispositivo virtual
      if(intStartingAddress + intQuantityOfRegisters > registers.length) {
    	 // Start 8 with quantity 3 ends at 11, past the 10 registers, which gives code 2 (Illegal
    	 // Data Address). The sum cannot overflow, since both values are at most 65535.
    	 return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), Modbus.ILLEGAL_DATA_ADDRESS_EXCEPTION_CODE);
      }
      else {
    	 //copia valores
    	 Register[] registersValue = writeMultipleRegistersReq.getRegistersValue();
         
    	 // The request's Register objects are stored by reference. registersValue is expected to
    	 // hold at least intQuantityOfRegisters entries.
    	 for(int i = 0; i < intQuantityOfRegisters; i++) {
    		registers[intStartingAddress + i] = registersValue[i];
    	 }
    	 
    	 // The response copies the start and quantity bytes exactly as received, not the masked
    	 // ints.
    	 byte[] pdu = new byte[5]; //1 byte Function Code; 2 bytes Starting Address; 2 bytes Quantity of Registers
         pdu[0] = indicationPDU.getFunctionCode();                              
         System.arraycopy(writeMultipleRegistersReq.getStartingAddress(), 0, pdu, 1, 2);
         System.arraycopy(writeMultipleRegistersReq.getQuantityOfRegisters(), 0, pdu, 3, 2);
                                          
         return new ModbusPDU(pdu);
      }
   }
   
   /**
    * Processa requisiçăo Write Single Coil.
    */
   @Override
   protected ModbusPDU processWriteSingleCoil(ModbusPDU indicationPDU)
   {
	  //requisiçăo
      WriteSingleCoilIndicationWrapper writeCoilReq = 
         new WriteSingleCoilIndicationWrapper(indicationPDU);
      
      //valores recebidos      
      int intOutputAddress = 0xFFFF & Util.toWord(writeCoilReq.getOutputAddress());
      // Only 0xFF00 (on) and 0x0000 (off) are accepted. Any other value gives code 3.
      int intOutputValue = 0xFFFF & Util.toWord(writeCoilReq.getOutputValue());
      
      //erro: exceçăo para valor inválido
      if(intOutputValue != 0xFF00 && intOutputValue != 0x0000)  {
         return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE);
      }
      
      // The value is checked before the address, so a bad value at a bad address reports code 3,
      // not code 2.
      if(intOutputAddress > coils.length - 1) {
    	 return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), Modbus.ILLEGAL_DATA_ADDRESS_EXCEPTION_CODE);
      }
      else {
    	 //copia dados e responde a requisiçăo com eco
         coils[intOutputAddress] = (intOutputValue == 0xFF00);
         
    	 // A successful write answers with an echo of the whole request PDU.
    	 return new ModbusPDU(indicationPDU.getBytes());
      }
   }
   
   /**
    * Processa requisiçăo Write Single Register.
    */
   @Override
   protected ModbusPDU processWriteSingleRegister(ModbusPDU indicationPDU)
   {
	  //requisiçăo
      WriteSingleRegisterIndicationWrapper writeRegisterReq = 
         new WriteSingleRegisterIndicationWrapper(indicationPDU);
      
      //valores recebidos      
      int intRegisterAddress = 0xFFFF & Util.toWord(writeRegisterReq.getRegisterAddress());
      // The value bytes are not checked here. Whatever the wrapper returns goes straight into a
      // new Register.
      byte[] registerValue = writeRegisterReq.getRegisterValue();
      
      if(intRegisterAddress > registers.length - 1) {
    	 return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), Modbus.ILLEGAL_DATA_ADDRESS_EXCEPTION_CODE);
      }
      else {
    	 //copia dados e responde a requisiçăo com eco
    	 registers[intRegisterAddress] = new Register(registerValue);
                                   
    	 return new ModbusPDU(indicationPDU.getBytes());
      }
   }
   
   //</editor-fold>
   
   //<editor-fold defaultstate="collapsed" desc="Compacta Clp: Implementaçăo de Serviços">
   
   @Override
   protected ModbusPDU processRunMode(ModbusPDU indicationPDU)
   {
	   if(fileCRCError) {
	   	  // While a CRC error is flagged, Run Mode answers 0x30 and leaves exchange mode as it
	   	  // was.
	   	  return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), Modbus.FILE_CRC_FAILURE_EXCEPTION_CODE);
	   }
	   
	   // Leaving exchange mode makes later Exchange File requests answer 0x20 until a new Exchange
	   // Mode request arrives.
	   exchangeMode =  false;
	   
	   //FIXME Apagar Arquivo
	   
	   return new ModbusPDU(indicationPDU.getFunctionCode(), new byte[]{0x00});   
   }
   
   @Override
   protected ModbusPDU processExchangeMode(ModbusPDU indicationPDU)
   {
	   // Exchange mode is cleared before parsing. If the wrapper throws, the device stays out of
	   // exchange mode, though some settings may already be updated.
	   exchangeMode =  false;
	   
	   //processa request
	   ExchangeModeIndicationWrapper emReq = 
		  new ExchangeModeIndicationWrapper(indicationPDU);
	   
	   this.currentSect = emReq.getSect();
	   
	   byte[] opts = emReq.getOpts();
	   // In opts[1], bit 0 sets write mode and bit 1 sets password verification, so 0x03 sets
	   // both. opts must hold at least two bytes.
	   this.writeMode = (opts[1] & 0x01) > 0;
	   this.passwordVerification = (opts[1] & 0x02) > 0;
	   
	   // exchangeAddress is the flash offset that later Exchange File writes use.
	   this.exchangeAddress = Util.toInt(emReq.getAddr());
	   this.exchangeSize = Util.toInt(emReq.getSize());
	   
	   //TODO Obter tamanho do arquivo na partiçăo
	   if(writeMode) {
		   
	   }
	   
	   //cria resposta e sinaliza estado de exchange mode
	   exchangeMode = true;
	   
	   // A successful request answers with an echo of the request.
	   return new ModbusPDU(indicationPDU.getBytes()); //eco
   }
   
   @Override
   protected ModbusPDU processExchangeFile(ModbusPDU indicationPDU)
   {
	  //TODO Definir como tratar diferentes file types ao armazenar arquivos internamente (array de bytes)
	  ExchangeFileIndicationWrapper efReq = 
		 new ExchangeFileIndicationWrapper(indicationPDU);
	  
	  // Exchange File requires a successful Exchange Mode first, and otherwise answers 0x20.
	  if(!this.exchangeMode) {
		 return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), Modbus.NOT_IN_PROG_MODE_EXCEPTION_CODE); 
	  }
	  
	  if(efReq.getMode() == ExchangeFileRequestWrapper.WRITE_MODE) //write
	  {
		  // The count is unsigned, 0 to 255.
		  int intNumBytes = UnsignedByte.toIntValue(efReq.getNumBytes());
		  byte[] bytes = efReq.getWriteBytes();
		  
		  // Only sector 0x01 stores data. Other sectors fall through and still answer success with
		  // nothing stored.
		  switch(currentSect)
		  {
		  	case ExchangeModeRequestWrapper.DRIVE_FLASH_SECTION:
		  		// The payload must exist and hold at least the declared count, or the answer is
		  		// code 3.
		  		if(bytes == null || intNumBytes > bytes.length) {
		  			return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE);
		  		}
		  		// The bound is written as flash.length - intNumBytes so the check cannot overflow.
		  		// With 10 bytes, the highest accepted address is 524278.
		  		if(exchangeAddress < 0 || exchangeAddress > flash.length - intNumBytes) {
		  			return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), Modbus.ILLEGAL_DATA_ADDRESS_EXCEPTION_CODE);
		  		}
		  		//armazena bytes na flash
		  		System.arraycopy(bytes, 0, flash, exchangeAddress, intNumBytes);
		  		// exchangeAddress moves past the stored bytes, so consecutive writes follow each other.
		  		exchangeAddress += intNumBytes;
		  		break;
		  
	  	  }
		  
		  return new ModbusPDU(indicationPDU.getFunctionCode(), new byte[]{0x00});
	  }
	  else if(efReq.getMode() == ExchangeFileRequestWrapper.READ_MODE) //read
	  {
		  byte[] bytes = new byte[0];
	
		  // The data is a status byte, a count byte and then the bytes. With the empty array here
		  // it is {0x01, 0x00}.
		  byte[] data = new byte[2 + bytes.length];
		  
		  data[0] = 0x01; //[0]: STATUS
		  data[1] = (byte)bytes.length; //[1]: QUANTITY OF DATA
		  System.arraycopy(bytes, 0, data, 2, bytes.length);
		  
		  return new ModbusPDU(indicationPDU.getFunctionCode(), data);
	  }
	  else {
		  // Modes other than 0 (write) and 1 (read) answer with code 3.
		  return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE);
	  }
   }
   
   /**
    * Processa requisiçăo Read/Write Bytes.
    */
   @Override
   protected ModbusPDU processReadWriteBytes(ModbusPDU indicationPDU) 
   {
   	   //TODO Utilizar arrays de bytes para apagar, escrever e ler variáveis na implemantaçăo do CompactaClp
	   return super.processReadWriteBytes(indicationPDU);
   }
   
   //</editor-fold>
   
   //<editor-fold defaultstate="collapsed" desc="MAIN">
   
   //TODO Remover antes de finalizar etapa de testes
   public static void main(String[] args)
   {
   	   // This drives one Exchange Mode request and then a 10-byte Exchange File write, printing
   	   // the exchange state after each.
   	   ModbusPDU indicationPDU_exchangeMode = new ExchangeModeRequestWrapper(new byte[]{0x00, 0x03},
   	   	  (byte)0x01, new byte[4], new byte[]{0x00, 0x00, 0x00, 0x0A});
   	   
   	   VirtualDeviceConnection connection = new VirtualDeviceConnection();
   	   
   	   connection.processExchangeMode(indicationPDU_exchangeMode);

   	   System.out.println("Exchange Mode: " + connection.exchangeMode);
   	   System.out.println("Section: " + connection.currentSect);
   	   System.out.println("Write Mode: " + connection.writeMode);
   	   System.out.println("Password Mode: " + connection.passwordVerification);
   	   System.out.println("Address: " + connection.exchangeAddress);
   	   System.out.println("Size: " + connection.exchangeSize);
   	   System.out.println("CRC Error: " + connection.fileCRCError);
   	   System.out.println("Flash: " + Arrays.toString(Arrays.copyOf(connection.flash, 20)));
   	   
   	   byte[] bytes = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09};
   	   
   	   ModbusPDU indicationPDU_write = 
   	   	 new ExchangeFileRequestWrapper((byte)0x00, (byte)bytes.length, bytes);
   	   
   	   connection.processExchangeFile(indicationPDU_write);
   	   
   	   System.out.println("Exchange Mode: " + connection.exchangeMode);
   	   System.out.println("Section: " + connection.currentSect);
   	   System.out.println("Write Mode: " + connection.writeMode);
   	   System.out.println("Password Mode: " + connection.passwordVerification);
   	   System.out.println("Address: " + connection.exchangeAddress);
   	   System.out.println("Size: " + connection.exchangeSize);
   	   System.out.println("CRC Error: " + connection.fileCRCError);
   	   System.out.println("Flash: " + Arrays.toString(Arrays.copyOf(connection.flash, 20)));
   }
   
   //</editor-fold>
   
   //TODO Fazer métodos de acesso aos registradores do cc9000igtw sem precisar de referenciar array diretamente com a classe Util
}
