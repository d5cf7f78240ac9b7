/*
 * Reports whether an account node is temporarily locked out and, on request, clears that lock,
 * replying with a single boolean tag. It resolves the account, checks the caller's access mask,
 * and treats the node as locked when LoginController reports a block or the failed-login count is
 * exceeded. It then reads one tag from the request body to decide what to do.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.LogContext;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.VirtualUser;
import inform.agent.net.LoginController;
import inform.agent.net.Security;

public class TemporaryLockUserStatus extends Request
{
	private final static int TAG_TLUS_GET_IS_LOCKED		= 1;
	private final static int TAG_TLUS_IS_LOCKED			= 2;
	private final static int TAG_TLUS_ULOCK				= 3;

	public TemporaryLockUserStatus(RequestHeader rq)
	{
		super(rq, RequestDuration.SHORT);
	}

	@Override
	public void execute() throws Throwable
	{
		Security security = security();
		double nodeId = getTranslatedNodeID();

		AccountNode accountNode = null;
		// When the users table is enabled the virtual user is tried first; if that lookup gives
		// null or the table is off, getValidAccountNode resolves the node.
		if(MtdEngine.serverNode().descriptor().useUsersTable)
		{
			accountNode = VirtualUser.getUser(nodeId);
		}
		if(accountNode == null)
			accountNode = MtdEngine.getValidAccountNode(getTranslatedNodeID());
		
		int am = security.accessMask(accountNode); 
		// The rights check runs before any output is built, so a denied caller gets only the
		// exception.
		if(AccessMask.accessDenied(1073741824, am))
			throw new InformException("Недостаточно прав для изменения атрибутов узла");

		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(result);
		
		// Nodes whose type is not 3 get false without any login state or request content being
		// read.
		if(accountNode.getType() != 3)
		{
			out.putBool(TAG_TLUS_IS_LOCKED, false);
			out.flush();
			sendResult(result.internalBuffer(), result.size());
			return;
		}

		LogContext.Builder blockCause = new LogContext.Builder();
		
		boolean hasTemporaryLock = (LoginController.isBlocked(nodeId) != null) || MtdEngine.isFailedLoginCountExceed(nodeId, blockCause);
		
		TaggedReader in = createRequestContentReader();
		// Only the first tag of the body is read; an empty body or an unknown tag falls through to
		// an empty sendResult().
		if(in.next())
			switch(in.getCurrentTag())
			{
			case TAG_TLUS_GET_IS_LOCKED:
			{
				out.putBool(TAG_TLUS_IS_LOCKED, hasTemporaryLock);
				out.flush();
				sendResult(result.internalBuffer(), result.size());
				return;
			}
			case TAG_TLUS_ULOCK:
			{
				if(hasTemporaryLock)
				{
					// The login block and the failed-login count are reset first, then the
					// security and engine caches are invalidated, and only then is the node's own
					// lock cleared.
					LoginController.successLogin(nodeId);
					MtdEngine.registerFailedLoginCount(nodeId, true);
					
					AccountNode.invalidateSecurity();
					MtdEngine.invalidate();
					accountNode.trySetLock(MtdEngine.getMtdCache(), false);
					
					// The state is computed again so the reply shows what remains after unlocking,
					// for example still true if a block survives.
					hasTemporaryLock = (LoginController.isBlocked(nodeId) != null) || MtdEngine.isFailedLoginCountExceed(nodeId, blockCause);
				}
				out.putBool(TAG_TLUS_IS_LOCKED, hasTemporaryLock);
				out.flush();
				sendResult(result.internalBuffer(), result.size());
				return;
			}
			}

		sendResult();
	}
}
