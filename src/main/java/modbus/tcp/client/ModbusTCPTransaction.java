/*
 * Tracks one client request: it holds the request and reply frames, and it matches received frames
 * against a two-byte transaction identifier drawn from a counter shared by all instances.
 */
package modbus.tcp.client;

import modbus.tcp.ModbusTCPADU;

import util.Util;

public class ModbusTCPTransaction
{
    ModbusTCPRequestADU m_requestADU;
    ModbusTCPConfirmationADU m_confirmationADU;

    private boolean m_blnAvailable = true;
    private byte[] m_identifier;
    /**
     * Static, so identifiers run in sequence across every master in the process; starting at -1
     * makes the first one 0.
     */
    private static int m_intGlobalTransactionIdentifier = -1;

    protected ModbusTCPTransaction(boolean blnAvailable)
    {
        m_blnAvailable = blnAvailable;

        if(blnAvailable)
        {
            m_identifier = getNextTransactionIdentifier();
        }
    }

    public boolean isAvailable()
    {
        return m_blnAvailable;
    }

    public byte[] getTransactionIdentifier()
    {
        return m_identifier;
    }

    public void setRequest(ModbusTCPRequestADU requestADU)
    {
        m_requestADU = requestADU;
    }

    public ModbusTCPRequestADU getRequest()
    {
        return m_requestADU;
    }

    /**
     * Compares the two identifier bytes only; the unit ID and function code play no part.
     */
    public boolean checkIdentifier(ModbusTCPADU adu)
    {
        byte[] aduTransactionIdentifier = adu.getHeader().getTransactionIdentifier();
        return ((aduTransactionIdentifier[0] == m_identifier[0]) && (aduTransactionIdentifier[1] == m_identifier[1]));
    }

    public void setConfirmation(ModbusTCPConfirmationADU confirmationADU)
    {
        m_confirmationADU = confirmationADU;
    }

    /**
     * Wraps after 0xFFFF: 65535 + 1 gives 65536 % 65536 = 0; the short cast keeps the low 16 bits
     * of values above 32767.
     */
    private static byte[] getNextTransactionIdentifier()
    {
        // next Transaction identifier
        m_intGlobalTransactionIdentifier = (m_intGlobalTransactionIdentifier + 1)%0x10000; // modulo 2^16
        return Util.toByteArray((short)m_intGlobalTransactionIdentifier);
    }

}
