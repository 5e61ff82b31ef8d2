/*
 * Base for the targets the gateway forwards Modbus requests to. It holds a name and a description,
 * each capped at MAX_NAME_LENGTH bytes, and leaves closing and request handling to subclasses.
 */
package devicemanager;

import modbus.ModbusPDU;
import modbus.tcp.server.UserApplicationInterface;
import modbus.tcp.server.exception.ServerFailureException;

public abstract class TargetDeviceConnection implements UserApplicationInterface {

    public static final int MAX_NAME_LENGTH = 248;
    private String name;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // The cap counts bytes in the platform default charset, so 248 ASCII characters pass but
        // fewer multi-byte characters may not. A null name throws NullPointerException.
        if(name.getBytes().length > MAX_NAME_LENGTH) {
            throw new IllegalArgumentException("name > MAX_NAME_LENGTH");
        }
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        if(description.getBytes().length > MAX_NAME_LENGTH) {
            throw new IllegalArgumentException("description > MAX_NAME_LENGTH");
        }
        this.description = description;
    }

    @Override
    public String toString() {
        return name;
    }

    public abstract void closeTargetDeviceConnection();

    @Override
    public abstract ModbusPDU processService(ModbusPDU indicationPDU) throws ServerFailureException;
}
