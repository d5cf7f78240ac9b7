package inform.agent;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.net.ClientProtocol;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * The agent as the program starts it ({@link Agent#main}), once per test JVM, on the PostgreSQL named by PG* (.ci/run),
 * and a client that speaks the tagged protocol of the README.
 */
public final class TestAgent {
    public static File home;
    /**
     * Set only by start(), under its lock; one agent per test JVM.
     */
    private static boolean started;

    private TestAgent() {
    }

    /**
     * Idempotent. The agent gets a fresh temp home and an ini written from the PG* variables. The
     * client and HTTP ports are picked free at start.
     */
    public static synchronized void start() throws Exception {
        if (started)
            return;
        home = Files.createTempDirectory("agent-test").toFile();
        // The PG* defaults here must match those in update(). An unset or empty variable takes the
        // default.
        String ini = "[Agent]\nMetabaseDBKind=8\nMetabaseDB=//" + env("PGHOST", "127.0.0.1") + ":" + env("PGPORT", "54329") + "/"
                + env("PGDATABASE", "agent") + "\nMetabaseLogin=" + env("PGUSER", "agent") + "\nMetabasePassword="
                + env("PGPASSWORD", "agent") + "\nMetabaseScheme=public\nMetabaseLogScheme=public\nClientConnectionPort=" + freePort()
                + "\nHttpPort=" + freePort() + "\nHomePath=" + home + "\nLogPath=" + home + "/logs/agent.log\n"
                + "[Mount]\nwork=" + home + "\n[BlobFS]\nblob=" + home + "/blobfs\n";
        File file = new File(home, "agent.ini");
        Files.writeString(file.toPath(), ini);
        // started is set only after Agent.main returns. If main throws, the next call tries again
        // with a new temp home.
        Agent.main(new String[] { file.getPath() });
        started = true;
    }

    private static String env(String name, String def) {
        String v = System.getenv(name);
        return v == null || v.isEmpty() ? def : v;
    }

    /**
     * The port comes from the OS (bind to 0). The socket is closed on return so the agent can bind
     * the port itself.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Runs an SQL update on the metabase database, as another agent would; returns the row count. */
    public static int update(String sql, Object... params) throws Exception {
        try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:postgresql://" + env("PGHOST", "127.0.0.1") + ":"
                + env("PGPORT", "54329") + "/" + env("PGDATABASE", "agent"), env("PGUSER", "agent"), env("PGPASSWORD", "agent"));
                java.sql.PreparedStatement ps = c.prepareStatement(sql)) {
            // JDBC parameters are 1-based.
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            return ps.executeUpdate();
        }
    }

    /** the next record of the server, positioned on its tag */
    public static TaggedReader record(DataInputStream in) throws IOException {
        int tag = in.readUnsignedByte();
        int size = in.readUnsignedByte();
        if (tag == 0xFF) {
            tag = size;
            // readInt is big-endian, so the bytes are reversed to get the little-endian size.
            size = Integer.reverseBytes(in.readInt());
        }
        byte[] data = new byte[size];
        in.readFully(data);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The record is written back in normal form so that TaggedReader can parse it. next() then
        // puts the reader on its single record.
        new TaggedWriter(b).putRaw(tag, data);
        TaggedReader r = new TaggedReader(b.toByteArray());
        r.next();
        return r;
    }

    /** A protocol client logged in as a user. */
    public static final class Client implements AutoCloseable {
        private final Socket socket;
        private final OutputStream out;
        private final DataInputStream in;
        private int requestId;

        public Client(String user, String password) throws Exception {
            this(user, password, 0);
        }

        /** @param clientType declared as tagClientType (ClientProtocol.ClientType), 0 - not sent */
        public Client(String user, String password, int clientType) throws Exception {
            start();
            // Ini.ClientConnectionPort is the port from the ini that start() just wrote, so
            // start() must come first.
            socket = new Socket("127.0.0.1", Ini.ClientConnectionPort);
            // A missing answer ends in SocketTimeoutException after 30 s instead of hanging the
            // test.
            socket.setSoTimeout(30000);
            out = socket.getOutputStream();
            in = new DataInputStream(socket.getInputStream());
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            TaggedWriter w = new TaggedWriter(b);
            w.putSignature();
            w.putString(ClientProtocol.tagUserName, user);
            if (clientType != 0)
                w.putInt32(ClientProtocol.tagClientType, clientType);
            w.putEmpty(ClientProtocol.tagEol);
            send(b);
            // The server's 8-byte signature comes first. It is read but not checked.
            byte[] signature = new byte[8];
            in.readFully(signature);
            byte[] salt = null, key = null;
            String refusal = null;
            // The login answer is a run of records up to tagEol. Salt, one-time key and refusal
            // text may arrive in any order.
            for (TaggedReader r; (r = record()).getCurrentTag() != ClientProtocol.tagEol;) {
                if (r.getCurrentTag() == ClientProtocol.tagSalt)
                    salt = r.getRaw();
                else if (r.getCurrentTag() == ClientProtocol.tagDisposableKey)
                    key = r.getRaw();
                else if (r.getCurrentTag() == ClientProtocol.tagError)
                    refusal = r.getString();
            }
            // No key means the login was refused. refusal stays null if the server sent no
            // tagError.
            if (key == null)
                throw new IOException("login failed: " + refusal);
            // hash = SHA-256(SHA-256(salt, UTF-8 password), key). Each digest() resets md, so the
            // second hash covers only h1 and key.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            byte[] h1 = md.digest(password.getBytes(StandardCharsets.UTF_8));
            md.update(h1);
            b = new ByteArrayOutputStream();
            w = new TaggedWriter(b);
            w.putRaw(ClientProtocol.tagHash, md.digest(key));
            w.putEmpty(ClientProtocol.tagEol);
            send(b);
            String error = null;
            boolean ok = false;
            // Only a tagLoginOK before tagEol counts as success. An error text alone still fails.
            for (TaggedReader r; (r = record()).getCurrentTag() != ClientProtocol.tagEol;) {
                if (r.getCurrentTag() == ClientProtocol.tagLoginOK)
                    ok = true;
                else if (r.getCurrentTag() == ClientProtocol.tagError)
                    error = r.getString();
            }
            if (!ok)
                throw new IOException("login failed: " + error);
        }

        private void send(ByteArrayOutputStream b) throws IOException {
            out.write(b.toByteArray());
            out.flush();
        }

        private TaggedReader record() throws IOException {
            return TestAgent.record(in);
        }

        /** Runs a request; returns the bytes of its content records, or throws with the server's error text. */
        public byte[] request(int type, double attr1, double attr2, byte[] content) throws IOException {
            // options 0 means no chunks are sent, and the input is not chunked.
            return run(type, attr1, attr2, content, 0, new byte[0][], null);
        }

        /** Runs a request that reads its input in chunks (optChuncked): header, each chunk, end of input; returns as request(). */
        public byte[] requestChunked(int type, double attr1, double attr2, byte[]... chunks) throws IOException {
            return run(type, attr1, attr2, null, ClientProtocol.optChuncked, chunks, null);
        }

        /** Runs a challenge-response request (optChuncked): the first content chunk of the answer goes to reply, whose
         *  result is sent back as the client's chunk; returns the rest of the result, or throws as request(). */
        public byte[] requestReply(int type, double attr1, double attr2, byte[] content, java.util.function.UnaryOperator<byte[]> reply)
                throws IOException {
            return run(type, attr1, attr2, content, ClientProtocol.optChuncked, null, reply);
        }

        /** chunks == null: the input stays open for the reply */
        private byte[] run(int type, double attr1, double attr2, byte[] content, int options, byte[][] chunks,
                java.util.function.UnaryOperator<byte[]> reply) throws IOException {
            // Ids start at 1 for each client. Replies carry them back and are matched on them.
            int id = ++requestId;
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            TaggedWriter h = new TaggedWriter(header);
            // Header fields: 1 type, 2 attr1, 3 attr2, 4 content (left out when null), 5 request
            // id, 6 options (left out when 0).
            h.putInt32(1, type);
            h.putDouble(2, attr1);
            h.putDouble(3, attr2);
            if (content != null)
                h.putRaw(4, content);
            h.putInt32(5, id);
            if (options != 0)
                h.putInt32(6, options);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            TaggedWriter w = new TaggedWriter(b);
            w.putRaw(ClientProtocol.tagRequestHeader, header);
            // Chunks go in the same write as the header, then the end marker. With chunks == null
            // (requestReply) the input stays open for the reply chunk.
            if (chunks != null && options != 0) {
                for (byte[] chunk : chunks)
                    putChunk(w, ClientProtocol.tagChunkedData, id, chunk);
                putChunk(w, ClientProtocol.tagChunkedDataEnd, id, null);
            }
            send(b);
            java.io.ByteArrayOutputStream result = new java.io.ByteArrayOutputStream();
            // Records other than content, end and error are dropped here, including notifications
            // that arrive during a request.
            while (true) {
                TaggedReader r = record();
                int tag = r.getCurrentTag();
                if (tag != ClientProtocol.tagContent && tag != ClientProtocol.tagEndOfResult && tag != ClientProtocol.tagResultError)
                    continue;
                TaggedReader sub = new TaggedReader(r.getRaw());
                int rid = -1;
                byte[] data = null;
                String message = null, detail = null;
                while (sub.next()) {
                    switch (sub.getCurrentTag()) {
                    case 5 -> rid = sub.getInt();
                    case 4 -> data = sub.getRaw();
                    case 7 -> message = sub.getString();
                    case 8 -> detail = sub.getString();
                    default -> sub.skip();
                    }
                }
                // Replies to other requests on this connection are skipped.
                if (rid != id)
                    continue;
                // With a reply function, only the first content chunk goes to it and is not part
                // of the result. reply is then cleared, so later chunks are collected.
                if (tag == ClientProtocol.tagContent && reply != null) {
                    b = new ByteArrayOutputStream();
                    putChunk(new TaggedWriter(b), ClientProtocol.tagChunkedData, id, reply.apply(data));
                    send(b);
                    reply = null;
                }
                else if (tag == ClientProtocol.tagContent && data != null)
                    result.write(data);
                else if (tag == ClientProtocol.tagEndOfResult)
                    return result.toByteArray();
                else if (tag == ClientProtocol.tagResultError)
                    throw new IOException(message + (detail == null || detail.isEmpty() ? "" : ": " + detail));
            }
        }

        /**
         * A chunk record holds the request id (5) and, unless data is null as for the end marker,
         * the data (4).
         */
        private static void putChunk(TaggedWriter w, int tag, int id, byte[] data) throws IOException {
            ByteArrayOutputStream c = new ByteArrayOutputStream();
            TaggedWriter cw = new TaggedWriter(c);
            cw.putInt32(5, id);
            if (data != null)
                cw.putRaw(4, data);
            w.putRaw(tag, c);
        }

        /** Waits (up to the socket timeout) for the next record with this tag sent outside requests
         *  (tagChangeNotification, tagImMessage) and returns its data. */
        public byte[] notification(int tag) throws IOException {
            // Records with other tags are dropped, replies included. With no match, the socket
            // timeout ends the wait with SocketTimeoutException.
            while (true) {
                TaggedReader r = record();
                if (r.getCurrentTag() == tag)
                    return r.getRaw();
            }
        }

        /** Asks the server to close (tagCloseConnection) and waits for it, so that the client no longer counts against the
         *  licence's client limit when this returns. */
        @Override
        public void close() throws IOException {
            // try (socket) closes the socket in every case. The server's close shows up as end of
            // stream; reading to it makes close() wait.
            try (socket) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                new TaggedWriter(b).putEmpty(ClientProtocol.tagCloseConnection);
                send(b);
                while (in.read(new byte[256]) >= 0)
                    ;
            }
            catch (IOException e) {
                // already closed by the server
            }
        }
    }

    /** tagged records a test writes */
    public interface Tags {
        void write(TaggedWriter w) throws IOException;
    }

    /** the bytes of the records the writer puts */
    public static byte[] tags(Tags tags) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(b);
        tags.write(w);
        // Flush before toByteArray so the buffered records are in the bytes.
        w.flush();
        return b.toByteArray();
    }

    /** id of the admin user the first start creates */
    public static final double ADMIN = 6.0;

    /** Adds a node through the client port (rqAddNode) and returns its id. */
    public static double addNode(int type, double parent, String name) throws Exception {
        // The admin logs in with an empty password.
        try (Client c = new Client("admin", "")) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            TaggedWriter w = new TaggedWriter(b);
            // Request fields: 2 node type, 3 parent id, 4 name as ANSI text.
            w.putInt32(2, type);
            w.putDouble(3, parent);
            w.putAnsi(4, name);
            TaggedReader r = new TaggedReader(c.request(inform.common.RequestTypes.rqAddNode, 0, 0, b.toByteArray()));
            // The first record of the answer is the new node's id.
            r.next();
            return r.getDouble();
        }
    }

    /** Sets a node's binary and/or DSL content as the admin (MtdEngine.setNodeContent, with history). */
    public static void setContent(double id, byte[] content, String dsl) throws Exception {
        inform.agent.scripts.AdminNotifier.SSHost host = new inform.agent.scripts.AdminNotifier.SSHost(ADMIN, id);
        inform.agent.mtd.MtdEngine.setNodeContent(host.getSSContext(), host, id, 0, content, dsl, ADMIN, 0, null);
    }

    /** Creates a server module (type 47) from DSL text and runs it as a job does (ServerScriptExecutor). */
    public static Object runModule(String dsl, byte[] parameters) throws Throwable {
        start();
        // nanoTime keeps node names distinct across tests sharing the metabase.
        double id = addNode(47, 0.0, "module " + System.nanoTime());
        setContent(id, null, dsl);
        inform.agent.scripts.AdminNotifier.SSHost host = new inform.agent.scripts.AdminNotifier.SSHost(ADMIN, id);
        return inform.agent.scripts.ServerScriptExecutor.execute(host.getSSContext(), 0, id, parameters, host);
    }

    /** Runs JavaScript as the onExecute function of a new server module; returns its result. */
    public static Object runScript(String body) throws Throwable {
        // The body runs inside onExecute, so it must `return` its result.
        return runModule("//#region SERVER PROPS\nvar serverModule = MtdServer.serverModule({onExecute: 'onExecute'});\n//#endregion SERVER PROPS\n"
                + "//#region SERVER SCRIPT\nfunction onExecute() {\n" + body + "\n}\n//#endregion SERVER SCRIPT\n", null);
    }

    /** Adds a table node (type 12) whose DSL holds the fields (MtdTable.field({...}) texts) and table props ({rawName: ...}). */
    public static double addTable(String props, String... fields) throws Exception {
        start();
        double id = addNode(12, 0.0, "table " + System.nanoTime());
        // Each field text is one element of the fields array.
        setContent(id, null, "//#region TABLE FIELDS\nconst fields = [" + String.join(",\n", fields) + "];\n//#endregion TABLE FIELDS\n"
                + "//#region TABLE PROPS\nconst table = MtdTable.table(" + props + ");\n//#endregion TABLE PROPS\n");
        return id;
    }
}
