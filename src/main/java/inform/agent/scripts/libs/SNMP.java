/*
 * Gives scripts SNMP v2c GET and SET over one UDP session that the constructor opens and close()
 * releases. Both get and set build a PDU with a single binding. send turns the agent address into
 * a community target and calls idle() on the task's host, if there is one. It then sends
 * synchronously and returns the first variable of the reply, or throws InformException on no reply
 * or an error status.
 */
package inform.agent.scripts.libs;

import inform.adt.InformException;
import inform.agent.scripts.Task;
import inform.common.SmartScriptableObject;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Клиент SNMP v2c для скрипта: чтение и запись значений по OID. Закрывается вместе с задачей.
 * Адрес агента - "host/port" или "udp:host/port" (порт по умолчанию 161).
 */
public class SNMP extends SmartScriptableObject implements AutoCloseable {
    /**
     * Timeout in milliseconds, as snmp4j targets take it. With RETRIES = 1 a silent agent is asked
     * twice, so one call can block for about 6 s before failing.
     */
    private static final long TIMEOUT = 3000;
    private static final int RETRIES = 1;

    private final Task task;
    private final Snmp snmp;

    public SNMP(Task task, Scriptable scope) throws IOException {
        setParentScope(scope);
        this.task = task;
        // listen() must run before any send, or the UDP mapping receives no replies and every
        // request ends with no response.
        snmp = new Snmp(new DefaultUdpTransportMapping());
        snmp.listen();
    }

    @Override
    public String getClassName() {
        return "SNMP";
    }

    private static CommunityTarget<Address> target(String address, String community) {
        // Example: "agent" becomes "udp:agent/161", "agent/1161" becomes "udp:agent/1161", and
        // "tcp:agent/1161" is kept as given.
        String spec = address.contains(":") ? address : "udp:" + address;
        if (!spec.contains("/"))
            spec += "/161";
        CommunityTarget<Address> target = new CommunityTarget<>(GenericAddress.parse(spec), new OctetString(community));
        target.setVersion(SnmpConstants.version2c);
        target.setTimeout(TIMEOUT);
        target.setRetries(RETRIES);
        return target;
    }

    private Variable send(String address, String community, PDU pdu) throws IOException {
        // The task, or its host, may be null; then nothing is notified before the send blocks.
        if (task != null && task.getHost() != null)
            task.getHost().idle();
        ResponseEvent<Address> event = snmp.send(pdu, target(address, community));
        PDU response = event.getResponse();
        // snmp4j gives a null response when the request timed out after all retries.
        if (response == null)
            throw new InformException("SNMP: нет ответа от " + address);
        if (response.getErrorStatus() != PDU.noError)
            throw new InformException("SNMP: " + response.getErrorStatusText());
        // Only the first binding is read, which is the single binding that get and set add.
        return response.get(0).getVariable();
    }

    /** Значение oid строкой. */
    @FunctionTag
    public String get(String address, String community, String oid) throws IOException {
        PDU pdu = new PDU();
        pdu.setType(PDU.GET);
        pdu.add(new VariableBinding(new OID(oid)));
        // toString() gives the variable's text form, for example an OctetString as text or an
        // integer as its digits.
        return send(address, community, pdu).toString();
    }

    /** Записать строковое значение oid. */
    @FunctionTag
    public void set(String address, String community, String oid, String value) throws IOException {
        PDU pdu = new PDU();
        pdu.setType(PDU.SET);
        // The value is always sent as an OctetString, whatever type the OID has on the agent.
        pdu.add(new VariableBinding(new OID(oid), new OctetString(value)));
        send(address, community, pdu);
    }

    @Override
    @FunctionTag
    public void close() throws IOException {
        // Releases the UDP transport opened in the constructor. Because it is also a script
        // function, a script can close it before the task does.
        snmp.close();
    }
}
