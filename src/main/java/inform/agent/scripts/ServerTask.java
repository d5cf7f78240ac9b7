/*
 * Holds the server-side script of a module: it stores the execute script text read from its tagged
 * stream, publishes the module id as the constant "moduleID", and can switch to a database
 * connection manager of its own, which close then releases. Two static helpers split and rebuild
 * signed tagged content, where tag 111 carries the signature.
 */
package inform.agent.scripts;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.connect.ConnectionManager;

import java.io.IOException;

/**
 * класс скрипта спецификации модуля
 *
 */
public class ServerTask extends ServerSideExecutable {

	public static final String READONLY_LICENSE_MODULE_ERROR = "Изменение данных при проверке ограничений продукта запрещено";

	public static final String LICENSE_MODULE_SIGN_ERROR = "Подпись модуля лицензирования не действительна";

	private static final int TAG_SS_ONEXECUTE = 0x03;

	private String onExecute;

	private boolean isolated = false;

	// ID узла дерева, где расположена спецификация
	public final double nodeId;

	public ServerTask(SSContext parentConext, double nodeID,
			ServerSideHost ssHost, AbstractConnectionManager dbManager,
			Task parent) {
		super(parentConext, 7, nodeID, ssHost, dbManager, parent);
		nodeId = nodeID; // ID узла дерева, где расположена спецификация
		if (ssContext != null) {
			ssContext.nodeId = nodeID;
			ssContext.script = "module";
		}
		putConstProperty(this, "moduleID", nodeID);
	}

	/**
	 * Walks the tags once: the raw bytes of each tag 111 become the returned signature, with the
	 * last one winning, and every other tag's raw bytes are appended to signableContent in order;
	 * null is returned when no such tag exists.
	 */
	public static byte[] getSignableContent(byte[] content, ByteArrayOutputStream signableContent) throws IOException {
		byte[] sign = null;
		TaggedReader in = new TaggedReader(content);
		while (in.next()) {
			switch (in.getCurrentTag()) {
				case 111:
					sign = in.getRaw();
					break;
				default:
					signableContent.write(in.getRaw());
					break;
			}
		}
		return sign;
	}

	public static byte[] getSignedContent(byte[] content, byte[] sign) throws IOException {
		// The sign must not be null, as its length sizes the buffer; any tag 111 already present
		// is dropped and a single new one holding sign is written after all other tags.
		ByteArrayOutputStream newContent = new ByteArrayOutputStream(content.length + sign.length + 6);
		TaggedWriter out = new TaggedWriter(newContent);
		TaggedReader in = new TaggedReader(content);
		while (in.next()) {
			switch (in.getCurrentTag()) {
				case 111:
					break;
				default:
					in.transferTag(out);
					break;
			}
		}
		out.putRaw(111, sign);
		out.flush();
		return newContent.toByteArray();
	}

	@Override
	public void setIsolated() {
		// A repeated call returns early, so only one manager is captured per isolation.
		if (isolated)
			return;
		isolated = true;
		dbManager = ConnectionManager.capture(-1, getHost(), "ServerTask::setIsolated");
	}

	@Override
	public void close() {
		try {
			super.close();
		} finally {
			// The flag is cleared before release so a second close does not release again; a
			// failing release is only logged, and the field is emptied either way.
			if (isolated) {
				isolated = false;
				try {
					dbManager.release();
				} catch (Throwable e) {
					Core.logger.error("ServerTask[isolated]::close", e);
				}
				dbManager = null;
			}
		}
	}

	@Override
	protected void loadTag(int tag, TaggedReader reader) throws IOException,
			TaggedReaderException {
		switch (tag) {
		case TAG_SS_ONEXECUTE:
			onExecute = reader.getAnsi();
			break;
		}
	}

	@Override
	public String getClassName() {
		return "ServerTask";
	}

	public String getOnExecute() {
		return onExecute;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	public byte[] getModifiedParameters() throws IOException {
		// Null when no parameters are set.
		return parameters != null ? parameters.getModifiedParameters() : null;
	}
}
