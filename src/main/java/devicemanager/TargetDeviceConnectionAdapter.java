package devicemanager;

import modbus.ModbusExceptionResponsePDU;
import modbus.ModbusPDU;
import modbus.tcp.server.exception.ServerFailureException;
import modbus.wrapper.EncapsulatedInterfaceTransportIndicationWrapper;

/**
 * Adaptador da classe base para conexão com
 * dispositivos de destino (dispositivos finais do roteamento Modbus).
 * 
 * Permite a reutilização do código declarado para um serviço específico do protocolo Modbus,
 * através da herança para classes filhas, que apenas terão que sobrescrever
 * este código caso algum serviço do protocolo precise ser implementado de
 * forma diferente.
 */
public abstract class TargetDeviceConnectionAdapter extends TargetDeviceConnection
{
   /**
    * Processa uma requisição enviada por um cliente de destino (adaptador) de
    * um Gateway Modbus TCP/IP.
    * 
    * Reserva acesso do TargetDeviceConnection para apenas uma thread (único <i>request</i>)
    * enquanto processa o serviço.
    * 
    * (Synchronized para que seja processado apenas um serviço por vez.)
    */
   @Override
   public synchronized ModbusPDU processService(ModbusPDU indicationPDU)
      throws ServerFailureException
   {
      //dados relevantes
      ModbusPDU responsePDU;

      // Because the method is synchronized on this connection, a slow handler holds up every other
      // request to the same target device, though not requests to other devices.
      try {
    	 // The function code is a signed byte. Every case label below is under 0x80, so the labels
    	 // match as written, and any code with the high bit set falls to default.
    	 byte byteFunctionCode = indicationPDU.getFunctionCode();

    	 //executa serviço
    	 switch(byteFunctionCode) {
	         // Each case only delegates to a protected hook. Subclasses should override the hook
	         // and not this switch, so that the lock and the exception wrapping keep applying to
	         // every service.
	         case 0x01: //Read Coils
	        	responsePDU = processReadCoils(indicationPDU);
	            break;
	         
	         case 0x02: //Read Discrete Inputs
	            responsePDU = processReadDiscreteInputs(indicationPDU);
	            break;
	         
	         case 0x03: //Read Holding Registers
	            responsePDU = processReadHoldingRegisters(indicationPDU);
	            break;
	         
	         case 0x04: //Read Input Registers
	            responsePDU = processReadInputRegisters(indicationPDU);
	            break;
	            
	         case 0x05: //Write Single Coil
	        	responsePDU = processWriteSingleCoil(indicationPDU);
	            break;
	         
	         case 0x06: //Write Single Register
	            responsePDU = processWriteSingleRegister(indicationPDU);
	            break;
	            
	         // Codes marked serial-only are still dispatched. Whether they answer is up to the
	         // subclass, and by default they get Illegal Function.
	         case 0x07: //Read Exception Status (apenas serial)
	        	responsePDU = processReadExceptionStatus(indicationPDU);
	            break;
	         
	         case 0x08: //Diagnostics (apenas serial)
	            responsePDU = processDiagnostics(indicationPDU);
	            break;
	         
	         case 0x0B: //Get Comm Event Counter (apenas serial)
	            responsePDU = processGetCommEventCounter(indicationPDU);
	            break;
	         
	         case 0x0C: //Get Comm Event Log (apenas serial)
	            responsePDU = processGetCommEventLog(indicationPDU);
	            break;
	            
	         case 0x0F: //Write Multiple Coils
	            responsePDU = processWriteMultipleCoils(indicationPDU);
	            break;
	         
	         case 0x10: //Write Multiple Registers
	            responsePDU = processWriteMultipleRegisters(indicationPDU);
	            break;
	         
	         case 0x11: //Report Slave ID (apenas serial)
	            responsePDU = processReportSlaveID(indicationPDU);
	            break; 
	         
	         case 0x14: //Read File Record (apenas serial)
	            responsePDU = processReadFileRecord(indicationPDU);
	            break;
	         
	         case 0x15: //Write File Record (apenas serial)
	        	responsePDU = processWriteFileRecord(indicationPDU);
	        	break;
	         
	         case 0x16: //Mask Write Register
	            responsePDU = processMaskWriteRegister(indicationPDU);
	            break;
	         
	         case 0x17: //Read/Write Multiple Registers
	            responsePDU = processReadWriteMultipleRegisters(indicationPDU);
	            break;
	         
	         case 0x18: //Read FIFO Queue
	            responsePDU = processReadFifoQueue(indicationPDU);
	            break;
	         
	         // This code is split again by MEI type in processEncapsulatedInterfaceTransport, so a
	         // subclass supports Read Device Identification by overriding
	         // processReadDeviceIdentification.
	         case 0x2B: //Encapsulated Interface Transport
	        	responsePDU = processEncapsulatedInterfaceTransport(indicationPDU);
	            break;
	            
	         // From here on the codes fall in the Modbus user-defined ranges (0x41 to 0x48 and
	         // 0x64 to 0x6E), so their meaning comes only from the handlers in this program.
	         case 0x42: //Exchange File
	        	responsePDU = processExchangeFile(indicationPDU);
	            break;
	         
	         case 0x43: //Run Mode
	        	responsePDU = processRunMode(indicationPDU);
	            break;
	            
	         case 0x47: //Exchange Mode
		    responsePDU = processExchangeMode(indicationPDU);
		    break;
		    
	    case 0x48: //Read/Write Bytes
		responsePDU = processReadWriteBytes(indicationPDU);
		break;
	         
	         case 0x64: //Read Device List
	        	responsePDU = processReadDeviceList(indicationPDU);
	            break;
	         
	         case 0x65: //Subscribe Client
	           responsePDU = processSubscribeClient(indicationPDU);
	           break;
	            
	         case 0x66: //Read Comm Ports List
	        	responsePDU = processReadCommPortsList(indicationPDU);
	            break;
	            
	         // Any code not listed here answers with exception code 1 (Illegal Function), and so
	         // does a hook a subclass adds without a matching case. It is answered, not thrown.
	         default:
	   		  responsePDU = illegalFunction(indicationPDU);
	      }
    	  
    	  // An exception response returned by a hook goes back like a normal response. Only thrown
    	  // exceptions turn into ServerFailureException.
    	  return responsePDU;
      }
      catch(Exception ex) {
    	 throw new ServerFailureException(ex);
      }
   }
   
   //<editor-fold defaultstate="collapsed" desc="Serviços: Processa Requisição">
   
   /**
    * Processa requisição Read Coils.
    * 
    * Padrão é retornar uma exceção Illegal Function caso
    * não implementado.
    * @param indicationPDU
    * @return
    */
   protected ModbusPDU processReadCoils(ModbusPDU indicationPDU)
      throws ServerFailureException
   {
	  // Every hook that is not overridden returns the same thing: exception code 1 with the
	  // request's function code. A subclass overrides only the services it supports.
	  return illegalFunction(indicationPDU);
   }
   
   /**
    * Processa requisição Read Discrete Inputs.
    * 
    * Padrão é retornar uma exceção Illegal Function caso
    * não implementado.
    * @param indicationPDU
    * @return
    */
   protected ModbusPDU processReadDiscreteInputs(ModbusPDU indicationPDU)
      throws ServerFailureException
   {
	  return illegalFunction(indicationPDU);
   }
   
   /**
    * Processa requisição Read Holding Registers.
    * 
    * Padrão é retornar uma exceção Illegal Function caso
    * não implementado.
    * @param indicationPDU
    * @return
    */
   protected ModbusPDU processReadHoldingRegisters(ModbusPDU indicationPDU)
      throws ServerFailureException
   {
	  return illegalFunction(indicationPDU);
   }
   
   /**
    * Processa requisição Read Input Registers.
    * 
    * Padrão é retornar uma exceção Illegal Function caso
    * não implementado.
    * @param indicationPDU
    * @return
    */
   protected ModbusPDU processReadInputRegisters(ModbusPDU indicationPDU)
      throws ServerFailureException
   {
	  return illegalFunction(indicationPDU);
   }
   
   /**
    * Processa requisição Write Single Coil.
    * 
    * Padrão é retornar uma exceção Illegal Function caso
    * não implementado.
    * @param indicationPDU
    * @return
    */
   protected ModbusPDU processWriteSingleCoil(ModbusPDU indicationPDU)
      throws ServerFailureException
   {
	  return illegalFunction(indicationPDU);
   }
   
   /**
    * Processa requisição Write Single Register.
    * 
    * Padrão é retornar uma exceção Illegal Function caso
    * não implementado.
    * @param indicationPDU
    * @return
    */
   protected ModbusPDU processWriteSingleRegister(ModbusPDU indicationPDU)
      throws ServerFailureException
   {
	  return illegalFunction(indicationPDU);
   }
   
   /**
    * Processa requisição Read Exception Status (serial).
    * 
    * Padrão é retornar uma exceção Illegal Function caso
    * não implementado.
    * @param indicationPDU
    * @return
    */
   protected ModbusPDU processReadExceptionStatus(ModbusPDU indicationPDU)
      throws ServerFailureException
   {
	  return illegalFunction(indicationPDU);
   }
   
   /**
    * Processa requisição Diagnostics (serial).
    * 
    * Padrão é retornar uma exceção Illegal Function caso
    * não implementado.
    * @param indicationPDU
    * @return
    */
   protected ModbusPDU processDiagnostics(ModbusPDU indicationPDU)
      throws ServerFailureException
   {
	  return illegalFunction(indicationPDU);
   }
   
   /**
    * Processa requisição Get Comm Event Counter (serial).
    * 
    * Padrão é retornar uma exceção Illegal Function caso
    * não implementado.
    * @param indicationPDU
    * @return
    */
   protected ModbusPDU processGetCommEventCounter(ModbusPDU indicationPDU)
      throws ServerFailureException
   {
	  return illegalFunction(indicationPDU);
   }
   
   /**
    * Processa requisição Get Comm Event Log (serial).
    * 
    * Padrão é retornar uma exceção Illegal Function caso
    * não implementado.
    * @param indicationPDU
    * @return
    */
   protected ModbusPDU processGetCommEventLog(ModbusPDU indicationPDU)
      throws ServerFailureException
   {
	  return illegalFunction(indicationPDU);
   }
   
   /**
    * Processa requisição Write Multiple Coils.
    * 
    * Padrão é retornar uma exceção Illegal Function caso
    * não implementado.
    * @param indicationPDU
    * @return
    */
   protected ModbusPDU processWriteMultipleCoils(ModbusPDU indicationPDU)
      throws ServerFailureException
   {
	  return illegalFunction(indicationPDU);
   }
   
   /**
    * Processa requisição Write Multiple Registers.
    * 
    * Padrão é retornar uma exceção Illegal Function caso
    * não implementado.
    * @param indicationPDU
    * @return
    */
   protected ModbusPDU processWriteMultipleRegisters(ModbusPDU indicationPDU)
      throws ServerFailureException
   {
	  return illegalFunction(indicationPDU);
   }
   
   /**
    * Processa requisição Report Slave ID (serial).
    * 
    * Padrão é retornar uma exceção Illegal Function caso
    * não implementado.
    * @param indicationPDU
    * @return
    */
   protected ModbusPDU processReportSlaveID(ModbusPDU indicationPDU)
      throws ServerFailureException
   {
	  return illegalFunction(indicationPDU);
   }
   
   /**
    * Processa requisição Read File Record (serial).
    * 
    * Padrão é retornar uma exceção Illegal Function caso
    * não implementado.
    * @param indicationPDU
    * @return
    */
   protected ModbusPDU processReadFileRecord(ModbusPDU indicationPDU)
      throws ServerFailureException
   {
	  return illegalFunction(indicationPDU);
   }
   
   /**
    * Processa requisição Write File Record (serial).
    * 
    * Padrão é retornar uma exceção Illegal Function caso
    * não implementado.
    * @param indicationPDU
    * @return
    */
   protected ModbusPDU processWriteFileRecord(ModbusPDU indicationPDU)
      throws ServerFailureException
   {
	  return illegalFunction(indicationPDU);
   }
   
   /**
    * Processa requisição Mask Write Register.
    * 
    * Padrão é retornar uma exceção Illegal Function caso
    * não implementado.
    * @param indicationPDU
    * @return
    */
   protected ModbusPDU processMaskWriteRegister(ModbusPDU indicationPDU)
      throws ServerFailureException
   {
	  return illegalFunction(indicationPDU);
   }
   
   /**
    * Processa requisição Read/Write Multiple Registers.
    * 
    * Padrão é retornar uma exceção Illegal Function caso
    * não implementado.
    * @param indicationPDU
    * @return
    */
   protected ModbusPDU processReadWriteMultipleRegisters(ModbusPDU indicationPDU)
      throws ServerFailureException
   {
	  return illegalFunction(indicationPDU);
   }
   
   /**
    * Processa requisição Read FIFO Queue.
    * 
    * Padrão é retornar uma exceção Illegal Function caso
    * não implementado.
    * @param indicationPDU
    * @return
    */
   protected ModbusPDU processReadFifoQueue(ModbusPDU indicationPDU)
      throws ServerFailureException
   {
	  return illegalFunction(indicationPDU);
   }
   
   /**
    * Processa requisição Encapsulated Interface Transport.
    * 
    * Redireciona processamento para uma das submethods do serviço, dependendo
    * do valor do MEI Type (considera apenas dos serviços Read Device Identification).
    */
   protected ModbusPDU processEncapsulatedInterfaceTransport(ModbusPDU indicationPDU)
      throws ServerFailureException
   {
      ModbusPDU responsePDU;
      
      //verifica MEI Type
      EncapsulatedInterfaceTransportIndicationWrapper meiReq = 
    	  new EncapsulatedInterfaceTransportIndicationWrapper(indicationPDU);
      
      // MEI type 0x0E is Read Device Identification. It is the only MEI type dispatched.
      switch(meiReq.getMEIType()) {
    	 case 0x0E: //Read Device Identification
    	   responsePDU = processReadDeviceIdentification(indicationPDU);
    	   break;
      
    	 default:
    	   // An unknown MEI type answers with code 3 (Illegal Data Value) and not code 1, because
    	   // function 0x2B itself is accepted and only the subcode is rejected.
    	   responsePDU = new ModbusExceptionResponsePDU(
    	      indicationPDU.getFunctionCode(), (byte)3);
      }
      
      return responsePDU;
   }
   
   /**
    * Processa subcódigo Read Device Identification dentro da requisição
    * Encapsulated Interface Transport.
    * 
    * Padrão é retornar uma exceção Illegal Function caso
    * não implementado.
    * @param indicationPDU
    * @return
    */
   protected ModbusPDU processReadDeviceIdentification(ModbusPDU indicationPDU)
      throws ServerFailureException
   {
	  // This is reached only through the MEI dispatch above. A subclass overriding only this
	  // method serves Read Device Identification, while other MEI types still get code 3.
	  return illegalFunction(indicationPDU);
   }
   
   /**
    * Processa requisição Exchange File.
    * 
    * Padrão é retornar uma exceção Illegal Function caso
    * não implementado.
    * @param indicationPDU
    * @return
    */
   protected ModbusPDU processExchangeFile(ModbusPDU indicationPDU)
      throws ServerFailureException
   {
      return illegalFunction(indicationPDU);
   }
   
   /**
    * Processa requisição Run Mode.
    * 
    * Padrão é retornar uma exceção Illegal Function caso
    * não implementado.
    * @param indicationPDU
    * @return
    */
   protected ModbusPDU processRunMode(ModbusPDU indicationPDU)
      throws ServerFailureException
   {
	  return illegalFunction(indicationPDU);
   }
   
   /**
    * Processa requisição Exchange Mode.
    * 
    * Padrão é retornar uma exceção Illegal Function caso
    * não implementado.
    * @param indicationPDU
    * @return
    */
   protected ModbusPDU processExchangeMode(ModbusPDU indicationPDU)
      throws ServerFailureException
   {
	  return illegalFunction(indicationPDU);
   }
   
   /**
    * Processa requisição Read/Write Bytes.
    * 
    * Padrão é retornar uma exceção Illegal Function caso
    * não implementado.
    * @param indicationPDU
    * @return
    */
   protected ModbusPDU processReadWriteBytes(ModbusPDU indicationPDU)
   {
	   // Unlike the other hooks, this one declares no checked exception, so an override cannot
	   // throw ServerFailureException. Failures must be unchecked, and processService wraps those.
	   return illegalFunction(indicationPDU);
   }
   
   /**
    * Processa requisição Read Device List.
    * 
    * Não é comumente implementado, assim o método responde
    * com o código de exceção Illegal Function por padrão.
    * @param indicationPDU
    * @return
    */
   protected ModbusPDU processReadDeviceList(ModbusPDU indicationPDU)
      throws ServerFailureException
   {
	  return illegalFunction(indicationPDU);
   }
   
   /**
    * Processa requisição Device Communication Ports List.
    * 
    * Não é comumente implementado, assim o método responde
    * com o código de exceção Illegal Function por padrão.
    * @param indicationPDU
    * @return
    */
   protected ModbusPDU processReadCommPortsList(ModbusPDU indicationPDU)
      throws ServerFailureException
   {
	  return illegalFunction(indicationPDU);
   }
   
   /**
    * Processa requisição Subscribe Client.
    * 
    * Não é comumente implementado, assim o método responde
    * com o código de exceção Illegal Function por padrão.
    * @param indicationPDU
    * @return
    */
   protected ModbusPDU processSubscribeClient(ModbusPDU indicationPDU)
      throws ServerFailureException
   {
	  return illegalFunction(indicationPDU);
   }
   
   //</editor-fold>
   
   //<editor-fold defaultstate="collapsed" desc="Métodos Auxiliares">
   
   /**
    * Retorna uma exceção Illegal Function caso a função solicitada não possa
    * ser executada.  
    * 
    * Útil para implementar o TargetDeviceConnection a partir de um pré-existente,
    * sem que precisem ser implementados manualmente todos os serviços.
    * @param indicationPDU
    * @return
    */
   private ModbusPDU illegalFunction(ModbusPDU indicationPDU)
   {
	  // The exception response carries the request's function code and code 1 (Illegal Function).
	  // How the function code is marked as an exception is left to ModbusExceptionResponsePDU.
	  return new ModbusExceptionResponsePDU(
	      indicationPDU.getFunctionCode(), (byte)1);
   }
   
   //</editor-fold>
}
