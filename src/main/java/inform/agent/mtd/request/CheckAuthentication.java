/*
 * Authenticates a user by challenge and response within one request. It looks up the user by name
 * and refuses unknown or blocked users. It then sends the stored salt and a one-time key, and in
 * processInputChunk compares the client's hash with one computed from the stored user hash and
 * that key. Only after a match is the user's role returned. The userNode and disposibleKey fields
 * carry state from execute into processInputChunk, and isSha256 selects the same algorithm family
 * in both steps.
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
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.Security;
import inform.agent.mtd.nodes.UserNode;

public class CheckAuthentication extends Request {
    public CheckAuthentication(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }

    public void execute() throws Throwable {
        TaggedReader in = createRequestContentReader(); // 1) в запросе передается имя пользователя
        String userName = "";
        String domain = "";
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 20: userName = in.getAnsi(); break;
                case 41: domain = in.getAnsi(); break;
                default:
            }
        }
        // The message matches the one for a hash mismatch, so an unknown name and a wrong password
        // look the same to the client.
        userNode = MtdEngine.getUserNodeByName(userName);
        if (userNode == null) {
            throw new InformException("Неверное имя пользователя или неправильный пароль");
        }
        boolean activeDirectoryAuthorization = userNode.isActiveDirectoryAuthorization();
        if (activeDirectoryAuthorization) {
            userNode = MtdEngine.getActiveDirectoryUserNodes(userName);
        }
        LogContext.Builder blockCause = new LogContext.Builder();
        // blockCause collects details, but only the generic message is thrown.
        if (userNode.isAccountBlocked(blockCause)) {
            throw new InformException("Пользователь заблокирован");
        }
        // 2) Отправка "соли" и одноразового ключа
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(chunk);
        // Active Directory users are resolved and checked for blocking, then rejected here before
        // any salt is sent.
        if (activeDirectoryAuthorization) {
            throw new InformException("Аутентификация AD не поддерживается");
        }
        else
        if (userNode.isSha256()) {
            disposibleKey = Security.sha256GenerateSalt();
            salt = userNode.getSha256Salt();
        }
        else {
            disposibleKey = Security.generateSalt();
            salt = userNode.getSecuritySalt();
        }
        out.putRaw(22, salt);
        out.putRaw(24, disposibleKey);
        out.flush();
        // The salt and the key must reach the client before its reply is read, since the client
        // builds its hash from them.
        sendChunk(chunk.internalBuffer(), chunk.size());
        // 3) получение уникального ключа, сгенерированного на стороне клиента
        //    на основе его пароля, соли и одноразового ключа
        setChunkedInput();
        // The client's reply arrives in processInputChunk. A mismatch there throws, so the role
        // below is never sent.
        processChunkedInput();
        // 4) отправка результата
        chunk.reset();
        // The same buffer and writer are reused for the final message after being reset.
        out.reset(chunk);
        out.putInt32(38, userNode.getRole().toInt());
        out.flush();
        sendResult(null, 0, chunk.internalBuffer(), chunk.size());
    }

    @Override
    protected void processInputChunk(byte[] chunk) throws Exception {
        // An empty chunk is ignored without ending the input.
        if (chunk == null || chunk.length == 0) {
            return;
        }
        TaggedReader in = new TaggedReader(chunk);
        // A tag 21 of exactly 32 bytes is checked as 32 bytes; any other size or a missing tag is
        // checked against 16. For example, a 20-byte tag is validated as a 16-byte one.
        if (!in.next() || in.getCurrentTagSize() != 32) {
            in.checkCurrentTag(21, 16);
        }
        else {
            in.checkCurrentTag(21, 32);
        }
        byte[] clientHash = in.getRaw();
        byte[] calcHash;
        if (userNode.isSha256()) {
            byte[] userHash = userNode.getSha256Hash();
            calcHash = Security.sha256CalculateH2(userHash, disposibleKey);
        }
        else {
            byte[] userHash = userNode.getSecurityHash();
            calcHash = Security.calculateH2(userHash, disposibleKey);
        }
        // Input is ended only after the hashes match; otherwise the exception aborts the exchange.
        if (!Security.isHashEquals(calcHash, clientHash)) {
            throw new InformException("Неверное имя пользователя или неправильный пароль");
        }
        endInputChunk();
    }

    private UserNode userNode = null;
    /**
     * Created in execute and needed again here to recompute the expected hash.
     */
    private byte[] disposibleKey;
    private byte[] salt;
}
