package inform.agent.mtd;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.CoreTags;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestAgent;
import inform.agent.db.types.DataType;
import inform.agent.mtd.nodes.ServerNode;

import java.io.IOException;

/**
 * A users table (identity management) as an administrator sets it up: a table node (type 12) in the metabase,
 * its structure made by Metadata.updateTableStructure, and the server node's users-table block naming its fields.
 * Field ids: 1 user id (the primary key: a record id is a user id), 3 login, 4 role, 5 deleted, 6 blocked, 7 server-managed,
 * 8 end date.
 */
public final class UsersTableFixture implements AutoCloseable {
    /**
     * These ids appear both in the table content and in the users-table slots below.
     */
    public static final int ID = 1, LOGIN = 3, ROLE = 4, DELETED = 5, BLOCKED = 6, SERVER_MANAGED = 7, END_DATE = 8;
    /** the table node */
    public final double table;
    private final byte[] oldServerContent;
    private final ByteArrayOutputStream usersBlock = new ByteArrayOutputStream();

    /**
     * Order matters: the node, its content, the database table, the users block, then the old
     * server content is saved before serverNode() overwrites it. close() puts it back.
     */
    public UsersTableFixture() throws Throwable {
        table = TestAgent.addNode(12, 0.0, "users " + System.nanoTime());
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(b);
        w.putDouble(1, 0.0);
        // nanoTime keeps the raw table name distinct on each run.
        w.putString(2, "T_USERS_" + System.nanoTime());
        field(w, ID, "ID", DataType.PRIMARY_KEY, true);
        field(w, LOGIN, "LOGIN", DataType.STRING, false);
        field(w, ROLE, "ROLE_ID", DataType.FLOAT, false);
        field(w, DELETED, "DELETED", DataType.BOOLEAN, false);
        field(w, BLOCKED, "BLOCKED", DataType.BOOLEAN, false);
        field(w, SERVER_MANAGED, "SERVER_MANAGED", DataType.BOOLEAN, false);
        field(w, END_DATE, "END_DATE", DataType.DATE_TIME, false);
        w.flush();
        TestAgent.setContent(table, b.toByteArray(), null);
        // Metadata.updateTableStructure makes the database table from the content just saved.
        TestAgent.runScript("return Metadata.updateTableStructure(" + (long) table + ", false);");

        // slots of UsersTable -> fields
        w = new TaggedWriter(usersBlock);
        w.putEmpty(ServerNode.Descriptor.TAG_SYSTEM_TABLE_ID);
        w.putDouble(CoreTags.TAG_NODE_REF, table);
        // Each pair is a UsersTable slot and the field id written into it.
        int[][] slots = { { UsersTable.utfUserId, ID }, { UsersTable.utfLogin, LOGIN }, { UsersTable.utfRoleId, ROLE },
                { UsersTable.utfDeleted, DELETED }, { UsersTable.utfBlocked, BLOCKED }, { UsersTable.utfServerManaged, SERVER_MANAGED },
                { UsersTable.utfEndDate, END_DATE } };
        for (int[] slot : slots) {
            w.putInt32(ServerNode.Descriptor.TAG_SYSTEM_TABLE_FIELD, slot[0]);
            w.putInt32(ServerNode.Descriptor.TAG_SYSTEM_TABLE_FIELD_ID, slot[1]);
        }
        w.putBool(ServerNode.Descriptor.TAG_SYSTEM_TABLE_USE, true);
        w.flush();
        oldServerContent = MtdEngine.serverNode().getContent();
        serverNode(null);
    }

    /**
     * A field is an empty tag 10 followed by a stream of its properties. Only strings get a size
     * (100), and only the primary key gets tag 14.
     */
    private static void field(TaggedWriter w, int id, String name, DataType type, boolean primaryKey) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        TaggedWriter f = new TaggedWriter(b);
        f.putInt32(1, id);
        f.putString(2, name);
        f.putString(4, name);
        f.putInt32(5, type.toInt());
        if (type == DataType.STRING)
            f.putInt32(6, 100);
        if (primaryKey)
            f.putBool(14, true);
        f.flush();
        w.putEmpty(10);
        w.putRaw(CoreTags.TAG_STREAM, b);
    }

    /** the server node content: the users-table block and, when given, the LDAP block */
    public void serverNode(ByteArrayOutputStream ldap) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(b);
        w.putEmpty(12);
        w.putRaw(CoreTags.TAG_STREAM, usersBlock);
        if (ldap != null) {
            w.putEmpty(28);
            w.putRaw(CoreTags.TAG_STREAM, ldap);
        }
        w.flush();
        TestAgent.setContent(2.0, b.toByteArray(), null);
    }

    /** the server node as it was */
    @Override
    public void close() throws Exception {
        // A null old content is written back as an empty array.
        TestAgent.setContent(2.0, oldServerContent == null ? new byte[0] : oldServerContent, null);
    }
}
