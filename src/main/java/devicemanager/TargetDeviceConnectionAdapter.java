package devicemanager;

import modbus.Modbus;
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
	         case Modbus.READ_COILS_FUNCTION_CODE: //Read Coils
	        	responsePDU = processReadCoils(indicationPDU);
	            break;
	         
	         case Modbus.READ_DISCRETE_INPUTS_FUNCTION_CODE: //Read Discrete Inputs
	            responsePDU = processReadDiscreteInputs(indicationPDU);
	            break;
	         
	         case Modbus.READ_HOLDING_REGISTERS_FUNCTION_CODE: //Read Holding Registers
	            responsePDU = processReadHoldingRegisters(indicationPDU);
	            break;
	         
	         case Modbus.READ_INPUT_REGISTERS_FUNCTION_CODE: //Read Input Registers
	            responsePDU = processReadInputRegisters(indicationPDU);
	            break;
	            
	         case Modbus.WRITE_SINGLE_COIL_FUNCTION_CODE: //Write Single Coil
	        	responsePDU = processWriteSingleCoil(indicationPDU);
	            break;
	         
	         case Modbus.WRITE_SINGLE_REGISTER_FUNCTION_CODE: //Write Single Register
	            responsePDU = processWriteSingleRegister(indicationPDU);
	            break;
	            
	         // Codes marked serial-only are still dispatched. Whether they answer is up to the
	         // subclass, and by default they get Illegal Function.
	         case Modbus.READ_EXCEPTION_STATUS_FUNCTION_CODE: //Read Exception Status (apenas serial)
	        	responsePDU = processReadExceptionStatus(indicationPDU);
	            break;
	         
	         case Modbus.DIAGNOSTICS_FUNCTION_CODE: //Diagnostics (apenas serial)
	            responsePDU = processDiagnostics(indicationPDU);
	            break;
	         
	         case Modbus.GET_COMM_EVENT_COUNTER_FUNCTION_CODE: //Get Comm Event Counter (apenas serial)
	            responsePDU = processGetCommEventCounter(indicationPDU);
	            break;
	         
	         case Modbus.GET_COMM_EVENT_LOG_FUNCTION_CODE: //Get Comm Event Log (apenas serial)
	            responsePDU = processGetCommEventLog(indicationPDU);
	            break;
	            
	         case Modbus.WRITE_MULTIPLE_COILS_FUNCTION_CODE: //Write Multiple Coils
	            responsePDU = processWriteMultipleCoils(indicationPDU);
	            break;
	         
	         case Modbus.WRITE_MULTIPLE_REGISTERS_FUNCTION_CODE: //Write Multiple Registers
	            responsePDU = processWriteMultipleRegisters(indicationPDU);
	            break;
	         
	         case Modbus.REPORT_SLAVE_ID_FUNCTION_CODE: //Report Slave ID (apenas serial)
	            responsePDU = processReportSlaveID(indicationPDU);
	            break; 
	         
	         case Modbus.READ_FILE_RECORD_FUNCTION_CODE: //Read File Record (apenas serial)
	            responsePDU = processReadFileRecord(indicationPDU);
	            break;
	         
	         case Modbus.WRITE_FILE_RECORD_FUNCTION_CODE: //Write File Record (apenas serial)
	        	responsePDU = processWriteFileRecord(indicationPDU);
	        	break;
	         
	         case Modbus.MASK_WRITE_REGISTER_FUNCTION_CODE: //Mask Write Register
	            responsePDU = processMaskWriteRegister(indicationPDU);
	            break;
	         
	         case Modbus.READ_WRITE_MULTIPLE_REGISTERS_FUNCTION_CODE: //Read/Write Multiple Registers
	            responsePDU = processReadWriteMultipleRegisters(indicationPDU);
	            break;
	         
	         case Modbus.READ_FIFO_QUEUE_FUNCTION_CODE: //Read FIFO Queue
	            responsePDU = processReadFifoQueue(indicationPDU);
	            break;
	         
	         // This code is split again by MEI type in processEncapsulatedInterfaceTransport, so a
	         // subclass supports Read Device Identification by overriding
	         // processReadDeviceIdentification.
	         case Modbus.ENCAPSULATED_INTERFACE_TRANSPORT_FUNCTION_CODE: //Encapsulated Interface Transport
	        	responsePDU = processEncapsulatedInterfaceTransport(indicationPDU);
	            break;
	            
	         // From here on the codes fall in the Modbus user-defined ranges (0x41 to 0x48 and
	         // 0x64 to 0x6E), so their meaning comes only from the handlers in this program.
	         case Modbus.EXCHANGE_FILE_FUNCTION_CODE: //Exchange File
	        	responsePDU = processExchangeFile(indicationPDU);
	            break;
	         
	         case Modbus.RUN_MODE_FUNCTION_CODE: //Run Mode
	        	responsePDU = processRunMode(indicationPDU);
	            break;
	            
	         case Modbus.EXCHANGE_MODE_FUNCTION_CODE: //Exchange Mode
		    responsePDU = processExchangeMode(indicationPDU);
		    break;
		    
	    case Modbus.READWRITEBYTES_FUNCTION_CODE: //Read/Write Bytes
		responsePDU = processReadWriteBytes(indicationPDU);
		break;
	         
	         case Modbus.READ_DEVICE_LIST_FUNCTION_CODE: //Read Device List
	        	responsePDU = processReadDeviceList(indicationPDU);
	            break;
	         
	         case Modbus.SUBSCRIBE_CLIENT_FUNCTION_CODE: //Subscribe Client
	           responsePDU = processSubscribeClient(indicationPDU);
	           break;
	            
	         case Modbus.READ_COMM_PORTS_FUNCTION_CODE: //Read Comm Ports List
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
    	 case Modbus.READ_DEVICE_IDENTIFICATION_MEI_TYPE: //Read Device Identification
    	   responsePDU = processReadDeviceIdentification(indicationPDU);
    	   break;
      
    	 default:
    	   // An unknown MEI type answers with code 3 (Illegal Data Value) and not code 1, because
    	   // function 0x2B itself is accepted and only the subcode is rejected.
    	   responsePDU = new ModbusExceptionResponsePDU(
    	      indicationPDU.getFunctionCode(), Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE);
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
	      indicationPDU.getFunctionCode(), Modbus.ILLEGAL_FUNCTION_EXCEPTION_CODE);
   }
   
   //</editor-fold>
}
