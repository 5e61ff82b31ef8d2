package devicemanager;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import modbus.tcp.server.exception.GatewayPathUnavailableException;

/**
 * Гerenciador de dispositivos de destino conectados no servidor Modbus TCP/IP.
 * 
 * Contűm referências a todos os dispositivos de destino
 * conectados ao servidor, essas conexőes possibilitam obter 
 * informaçűes de equipamentos finais (Modbus serial, etc).
 */
public class TargetDeviceConnectionManager
{
   /*
    * TODO Caso um dispositivo já esteja conectado no servidor Modbus TCP/IP
    * (possuindo uma conexăo funcional ou năo), năo é possível conectá-lo 
    * novamente a partir do portal; retornar mensagem de erro "já conectado".
    */
   
   // A copy-on-write list, so a thread that looks up or walks the list is not disturbed by
   // connections added or removed at the same time.
   
   private static List<TargetDeviceConnection> targetDevices = new CopyOnWriteArrayList<TargetDeviceConnection>();
   
   /**
    * The server connection is checked before the list, so a target device registered under the
    * same name is never returned by name lookup. It stays a default ServerDeviceConnection until
    * setServerConnection replaces it.
    */
   private static TargetDeviceConnection serverDevice = new ServerDeviceConnection();
   
   public static void setServerConnection(ServerDeviceConnection serverConnection){
	   // Passing null here makes every later name lookup throw NullPointerException at
	   // serverDevice.getName().
	   serverDevice = serverConnection;
   }
   
   /**
    * Retorna o TargetDeviceConnection correspondente ao nome informado.
    * 
    * Caso năo encontrado, retorna uma exceçăo da classe GatewayPathUnavailableException.
    * @param strTargetDeviceConnectionName
    * @return
    */
   public static TargetDeviceConnection getTargetDeviceConnectionByName(String strTargetDeviceConnectionName)
      throws GatewayPathUnavailableException
   {
	  if(serverDevice.getName().equals(strTargetDeviceConnectionName))
	   {
	  	   return serverDevice;
	   }
	  
	  // When several devices share a name, the one added first wins.
	  Iterator<TargetDeviceConnection> it = targetDevices.iterator();
	  
	  //procura o destino com o nome informado
      while(it.hasNext()) 
      {
    	 TargetDeviceConnection connection = it.next();
    	 
    	 // The match is exact and case-sensitive. A null name never matches and ends in
    	 // GatewayPathUnavailableException.
    	 if(connection.getName().equals(strTargetDeviceConnectionName))
    	 {
    		return connection;
    	 }
      }
	  
	  throw new GatewayPathUnavailableException();
   }
   
   /**
    * Adiciona uma conexăo para um dispositivo de destino ŕ lista.
    * 
    * Chamado quando um dispositivo de destino acabou de conectar-se com o servidor.
    * @param connection
    */
   //OPT: Colocar isso no TargetDeviceConnectionReceptor com previa verificaçăo de existęncia.
   public static void addTargetDeviceConnection(TargetDeviceConnection connection)
   {
	  // Nothing checks for duplicates, so the same connection can be added twice, and one remove
	  // then takes out only one copy.
	  targetDevices.add(connection);
   }
   
   /**
    * Remove uma conexăo para um dispositivo de destino ŕ lista.
    * 
    * Pode ser chamado quando a conexăo com um dispositivo é fechada, por exemplo.
    * @param connection
    */
   public static void removeTargetDeviceConnection(TargetDeviceConnection connection)
   {
	  // List.remove(Object) drops the first element that is equal to the argument and does
	  // nothing if none is.
	  targetDevices.remove(connection);
   }
   
   /**
    * Retorna lista imutável com todos os dispositivos finais com conexőes ŕ um servidor Modbus TCP/IP
    * na Rede.
    */
   public static List<TargetDeviceConnection> getTargetDevices()
   {
	  // The view cannot be modified, but it is live: later add and remove calls show through it.
	  return Collections.unmodifiableList(targetDevices);
   }
}
