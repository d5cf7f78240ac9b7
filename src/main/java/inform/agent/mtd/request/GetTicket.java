/*
 * Reads a node id and an operation code, validates them, and asks TicketEngine for a new ticket
 * tied to the calling client, returning either the ticket key or a failure message.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.TicketEngine;

/**
 * Запрос на создание Тикета для операции над узлом.
 */
public class GetTicket extends Request {

    public static final int TAG_TICKET_NODE_ID = 0x01;

    public static final int TAG_TICKET_OP_CODE = 0x02;

    public static final int TAG_TICKET_FAIL_MESSAGE = 0x03;

    public static final int TAG_TICKET_KEY = 0x04;

    public GetTicket(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }

    @Override
    public void execute() throws Throwable {
        double nodeId = 0;
        int opCode = 0;
        TaggedReader in = createRequestContentReader();
        while (in.next())
            switch (in.getCurrentTag()) {
                case TAG_TICKET_NODE_ID:
                    nodeId = in.getDouble();
                    break;
                case TAG_TICKET_OP_CODE:
                    opCode = in.getInt();
                    break;
            }
        // The checks run in order and stop at the first failure, so at most one message is
        // written; for example nodeId 0 with opCode 5 reports only the node id.
        boolean fail = false;
        RequestResult result = new RequestResult(this);
        TaggedWriter out = result.getWriter();
        if (!fail && nodeId <= 0) {
            out.putString(TAG_TICKET_FAIL_MESSAGE, "The nodeId is incorrect.");
            fail = true;
        }
        // Only operation code 1 is accepted.
        if (!fail && opCode != 1) {
            out.putString(TAG_TICKET_FAIL_MESSAGE, "OpCode is incorrect.");
            fail = true;
        }
        if (!fail) synchronized (this) {
            TicketEngine.Ticket ticket = TicketEngine.getNewTicket(nodeId, opCode, client());
            // When no ticket or an empty key comes back, the response carries neither a key nor a
            // failure message.
            if (ticket != null && !ticket.getKey().isEmpty()) {
                out.putString(TAG_TICKET_KEY, ticket.getKey());
            }
        }
        out.flush();
        result.sendResult();
    }
}
