/*
 * Drives one client connection: a login handshake first, then routing of request headers, chunked
 * input, end-of-input and cancel tags to per-request objects. State moves from LOGIN to CHALLENGE
 * on the first tagEol, when the server sends a salt and disposable key, and to LIVE once the
 * second tagEol verifies the hash; a JWT login skips the challenge and goes straight to LIVE. Any
 * refusal sets CLOSED and closes the channel after the reply. Running requests are kept in a map
 * keyed by request id, added by startRequest and removed by requestFinished or on rejection. Every
 * outgoing frame passes through sendRaw, which prepends the stream signature once.
 */
package inform.agent.net;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.AbstractTaggedReader;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TagVersionInfo;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.LogContext;
import inform.agent.PhaThread;
import inform.agent.ProductInfo;
import inform.agent.Request;
import inform.agent.RequestHeader;
import inform.agent.VersionInfo;
import inform.agent.am.Telemeter;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.PersistentSessionEngine;
import inform.agent.mtd.nodes.OverriddenNodeHashTable;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.mtd.nodes.VirtualUser;
import inform.agent.scripts.AdminNotifier;
import inform.agent.web.JWT;
import inform.common.Empty;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

import io.jsonwebtoken.JwtException;

/**
 * Подключённый клиент: вход в систему, затем приём запросов, их порций данных и отмены
 * (протокол описан в README, "Wire protocol").
 * <p>Вход: клиент присылает сведения о себе и имя пользователя, завершая их тегом tagEol; сервер отвечает
 * солью и одноразовым ключом; клиент присылает tagHash = H2(H1(пароль, соль), ключ) и tagEol; сервер отвечает
 * tagLoginOK с id сессии или tagLoginFailed с текстом ошибки и закрывает соединение. Вместо пароля - JWT (без вызова)
 * или постоянная сессия (вызов её одноразовым ключом); ключ из authorized_keys подписывает одноразовый ключ.</p>
 */
public class Client extends ClientProtocol {
    /**
     * LOGIN collects login tags until the first tagEol, CHALLENGE waits for the hashed reply, LIVE
     * accepts requests, and CLOSED ignores everything except ping and close.
     */
    private enum State { LOGIN, CHALLENGE, LIVE, CLOSED }
    /**
     * The same text is used for an unknown user, a wrong hash and a rejected token, so the reply
     * reads the same in each of those cases.
     */
    private static final String BAD_LOGIN = "Неверное имя пользователя или неправильный пароль";

    private final ClientSession session;
    private final ClientLoginInfo loginInfo = new ClientLoginInfo();
    private final VersionInfo version = new VersionInfo();
    private final ProductInfo product = new ProductInfo();
    /**
     * Requests in progress by client request id; it is written from the network side and from
     * request threads through requestFinished, so it is a concurrent map.
     */
    private final ConcurrentHashMap<Integer, Request> requests = new ConcurrentHashMap<>();
    /**
     * Keys of personal database connection managers opened for this client, closed in close().
     */
    private final Set<Integer> personalSessions = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because isLive is read from other threads, e.g. when notifications are sent or
     * liveClientCount scans all clients.
     */
    private volatile State state = State.LOGIN;
    /**
     * Guards close so that its cleanup runs once, even when it is called repeatedly or
     * concurrently.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    private ClientType clientType = ClientType.Default;
    private int clientLevel;
    /**
     * Uses the server's offset until the client sends tagTimeZoneOffset.
     */
    private int timeZoneOffset = DateTime.serverZoneOffset();
    private double rootNodeId;
    private double sessionId;
    private Security security;
    private volatile OverriddenNodeHashTable overriddenNodes;
    private String compName = "";
    /**
     * Read and set only inside the synchronized sendRaw; it becomes true once the stream signature
     * has gone out.
     */
    private boolean signatureSent;
    // вход
    private UserNode loginUser;
    private byte[] disposableKey;
    private byte[] loginHash;
    private String certName;
    private byte[] keySignature;
    private String jwt;
    private boolean persistentSessionInit;

    public Client(ClientSession session) {
        this.session = session;
    }

    public ClientSession getSession() {
        return session;
    }

    public ProductInfo getProduct() {
        return product;
    }

    public VersionInfo getVersion() {
        return version;
    }

    /** Узел, открытый клиентом как корень (точка входа), 0 - корень дерева. */
    public double getRootNodeId() {
        return rootNodeId;
    }

    public double getUserId() {
        return loginInfo.userId;
    }

    public double getSessionId() {
        return sessionId;
    }

    public Security security() {
        return security;
    }

    /** Смещение часового пояса клиента от UTC, с. */
    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    /** Уровень возможностей клиента (tagClientLevel) не ниже level. */
    public boolean isClientLevel(int level) {
        return clientLevel >= level;
    }

    @Override
    public boolean isLive() {
        // A client counts as live only after accept and only while its channel stays connected;
        // notification sending and the licence count both depend on this.
        return state == State.LIVE && session.isConnected();
    }

    public void setOverriddenNodes(OverriddenNodeHashTable nodes) {
        // MtdEngine is notified after every assignment, including an assignment of null.
        overriddenNodes = nodes;
        MtdEngine.notifyWasOverriddenNodes();
    }

    public OverriddenNodeHashTable getOverriddenNodes() {
        return overriddenNodes;
    }

    // ---------------------------------------------------------------- входящие теги

    @Override
    public void handleTag(AbstractTaggedReader in) throws Exception {
        // Ping and close are handled in every state, including before login and after a refusal.
        switch (in.getCurrentTag()) {
            case tagPing:
                send(tagPong, Empty.byteArray, 0);
                return;
            case tagCloseConnection:
                session.closeChannel();
                return;
        }
        // In the CLOSED state all other tags are dropped.
        if (state == State.LIVE)
            handleRequestTag(in);
        else if (state != State.CLOSED)
            handleLoginTag(in);
    }

    private void handleRequestTag(AbstractTaggedReader in) throws IOException {
        switch (in.getCurrentTag()) {
            case tagRequestHeader:
                startRequest(new RequestHeader(this, in.getRaw()));
                break;
            case tagChunkedData: {
                // One chunk frame may carry several id/data pairs; each data tag goes to the
                // request named by the latest preceding id tag, and data that comes before any id,
                // or whose id is not in the map, is dropped.
                TaggedReader data = new TaggedReader(in.getRaw());
                Request request = null;
                while (data.next()) {
                    if (data.getCurrentTag() == RequestHeader.TAG_ID)
                        request = requests.get(data.getInt());
                    else if (data.getCurrentTag() == RequestHeader.TAG_DATA && request != null)
                        request.addInputChunk(data.getRaw());
                }
                break;
            }
            case tagChunkedDataEnd: {
                // End-of-input and cancel for an unknown or already finished request id are
                // ignored.
                Request request = requests.get(new TaggedReader(in.getRaw()).getInt(RequestHeader.TAG_ID));
                if (request != null)
                    request.endInput();
                break;
            }
            case tagCancelRequest: {
                Request request = requests.get(new TaggedReader(in.getRaw()).getInt(RequestHeader.TAG_ID));
                if (request != null)
                    request.cancel();
                break;
            }
        }
    }

    private void startRequest(RequestHeader header) throws IOException {
        Request request;
        try {
            // A RuntimeException while creating the request is logged and returned to the client
            // as an error for that request id; it does not propagate out of handleTag.
            request = RequestExecutor.create(header);
        }
        catch (RuntimeException e) {
            Core.logger.error(null, e);
            sendRequestError(header.id, e.toString());
            return;
        }
        // A null result is reported as an unknown request type.
        if (request == null) {
            sendRequestError(header.id, "Неизвестный запрос " + header.type);
            return;
        }
        // The request is registered before execution so that chunks and cancels arriving while it
        // starts can find it.
        requests.put(header.id, request);
        try {
            RequestExecutor.execute(request);
        }
        catch (RejectedExecutionException e) {
            // When the executor refuses the task, the entry is removed again so that the map holds
            // only accepted requests.
            requests.remove(header.id);
            sendRequestError(header.id, "Сервер останавливается");
        }
    }

    /** Запрос завершён (из потока запроса). */
    public void requestFinished(Request request) {
        // The two-argument remove deletes the entry only if it still maps to this request, so a
        // newer request reusing the same id stays registered.
        requests.remove(request.getRequestId(), request);
    }

    private void sendRequestError(int requestId, String message) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(data);
        out.putInt32(RequestHeader.TAG_ID, requestId);
        out.putString(Request.TAG_ERROR_MESSAGE, message);
        out.putString(Request.TAG_ERROR_DETAIL, "");
        out.flush();
        // Only the first size bytes of the internal buffer are sent.
        send(tagResultError, data.internalBuffer(), data.size());
    }

    // ---------------------------------------------------------------- вход

    private void handleLoginTag(AbstractTaggedReader in) throws Exception {
        switch (in.getCurrentTag()) {
            // Login tags may arrive in any order and only store values; nothing is checked until
            // tagEol.
            case tagVersionInfo: version.setBinary(in.getRaw()); break;
            case tagProductInfo: product.load(new TaggedReader(in.getRaw())); break;
            case tagClientType: clientType = ClientType.getType(in.getInt()); break;
            case tagClientLevel: clientLevel = in.getInt(); break;
            case tagTimeZoneOffset: timeZoneOffset = in.getInt(); break;
            case tagUserName: loginInfo.userName = in.getString(); break;
            case tagCompName: compName = in.getString(); break;
            case tagUserNodeID: rootNodeId = in.getDouble(); break;
            case tagHash: loginHash = in.getRaw(); break;
            case tagCertName: certName = in.getString(); break;
            case tagProcessAuthorizedKey: keySignature = in.getRaw(); break;
            case tagJWT: jwt = in.getString(); break;
            // Persistent-session values arrive nested in tagExtraTag; a Hash2 here and a tagHash
            // both set loginHash, and whichever arrives later wins.
            case tagExtraTag: {
                TaggedReader extra = new TaggedReader(in.getRaw());
                while (extra.next())
                    switch (extra.getCurrentTag()) {
                        case tagExtraTag_PersistentSessionInit: persistentSessionInit = true; break;
                        case tagExtraTag_PersistentSessionSucceed: loginInfo.persistentSessionId = extra.getDouble(); break;
                        case tagExtraTag_PersistentSessionHash2: loginHash = extra.getRaw(); break;
                    }
                break;
            }
            case tagEol:
                try {
                    // The first tagEol sends the challenge (or accepts a JWT login), and the
                    // second checks the reply.
                    if (state == State.LOGIN)
                        challenge();
                    else
                        authenticate();
                }
                catch (JwtException | InformException e) {
                    Core.logger.warn("Отказ во входе {}: {}", loginInfo.userName, e.getMessage());
                    loginFailed(BAD_LOGIN);
                }
                break;
        }
    }

    // пользователь по имени входа: узел метабазы или таблицы пользователей (после синхронизации с метабазой),
    // иначе учётная запись из LDAP
    private static UserNode findUser(String name) throws Exception {
        // syncUser runs before the lookup, so the lookup sees its result.
        MtdEngine.syncUser(name);
        UserNode user = MtdEngine.getUserNodeByName(name);
        // Without LDAP a user missing locally stays null and the login fails later; with LDAP, a
        // name unknown locally is turned into a user node from an LDAP query.
        if (!LdapUser.useLDAP())
            return user;
        ServerNode.Descriptor d = MtdEngine.serverNode().descriptor();
        if (user == null)
            return LdapUser.createUserNode(LdapUser.queryUserInfo(name, d), d);
        return user;
    }

    // вход по JWT, постоянной сессии или паролю; для двух последних - вызов с одноразовым ключом
    private void challenge() throws Exception {
        UserNode user;
        if (jwt != null) {
            // For a WebSocket session that has an origin, the token is parsed with that origin;
            // otherwise JWT.DEFAULT_TRUSTED_ORIGIN is used.
            String origin = session instanceof WebSocketSession && ((WebSocketSession) session).origin != null
                ? ((WebSocketSession) session).origin : JWT.DEFAULT_TRUSTED_ORIGIN;
            user = findUser(new JWT(jwt, origin).username);
            // A token login never reaches the challenge: an admitted user is accepted at once, and
            // a refused user has already received the failure from isAdmitted.
            if (isAdmitted(user))
                accept(user);
            return;
        }
        // A persistent session id takes precedence over the user name.
        if (loginInfo.persistentSessionId != 0) {
            user = PersistentSessionEngine.syncLoginInfoAndGetUserNode(loginInfo);
            // When no user is found for the session, the session is removed and the reply carries
            // PersistentSessionExpired.
            if (user == null) {
                PersistentSessionEngine.removePersistentSession(loginInfo.persistentSessionId);
                loginFailed("Постоянная сессия истекла", tagExtraTag_PersistentSessionExpired);
                return;
            }
        }
        else
            user = loginInfo.userName == null ? null : findUser(loginInfo.userName);
        if (!isAdmitted(user))
            return;
        // When authorized keys are required, a missing or unknown certificate name is treated as a
        // wrong password, raising the failed-login counters and sending the generic message.
        if (isAuthorizedKeyRequired() && (Strings.isVoid(certName) || !Core.isLoginCertExists(certName))) {
            wrongPassword(user.getId());
            return;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(data);
        out.putInt32(tagProtoVersion, CLIENT_AGENT_PROTOCOL_VERSION);
        // A persistent login gets only a SHA-256 disposable key inside tagExtraTag; a password
        // login gets the account's salt and a key of the kind matching the account's hash scheme.
        if (loginInfo.persistentSessionId != 0) {
            disposableKey = inform.agent.mtd.Security.sha256GenerateSalt();
            out.putRaw(tagExtraTag, extraTag(tagExtraTag_PersistentSessionDisposableKey, disposableKey));
        }
        else {
            disposableKey = user.isSha256() ? inform.agent.mtd.Security.sha256GenerateSalt() : inform.agent.mtd.Security.generateSalt();
            out.putRaw(tagSalt, user.isSha256() ? user.getSha256Salt() : user.getSecuritySalt());
            out.putRaw(tagDisposableKey, disposableKey);
        }
        out.putEmpty(tagEol);
        out.flush();
        // The user is stored, and the state changed, before the reply goes out, so authenticate
        // can use them as soon as the next tagEol arrives.
        loginUser = user;
        state = State.CHALLENGE;
        sendRaw(data.toByteArray());
    }

    // проверки учётной записи и версии клиента, общие для всех способов входа
    private boolean isAdmitted(UserNode user) throws IOException {
        // Checks run in this order and the first failure sends its own message and closes; e.g. a
        // blocked account is reported as blocked even when its failed-attempt count is also
        // exceeded.
        if (user == null) {
            loginFailed(BAD_LOGIN);
            return false;
        }
        if (user.isActiveDirectoryAuthorization()) {
            loginFailed("Вход через Active Directory не поддерживается");
            return false;
        }
        // The same cause builder is passed to both the account-block check and the failed-count
        // check.
        LogContext.Builder cause = new LogContext.Builder();
        if (user.isAccountBlocked(cause)) {
            loginFailed("Пользователь заблокирован");
            return false;
        }
        String guessing = LoginController.isBlocked(user.getId());
        if (guessing != null) {
            loginFailed(guessing);
            return false;
        }
        if (MtdEngine.isFailedLoginCountExceed(user.getId(), cause)) {
            loginFailed("Вход временно заблокирован: превышено число неудачных попыток входа");
            return false;
        }
        // The minimum version depends on the client's major version, while the maximum is global;
        // a version outside either bound is refused.
        TagVersionInfo minVersion = Core.getMinClientVersion(version.getMajor());
        if (version.lessThen(minVersion) || Core.getMaxClientVersion().lessThen(version)) {
            loginFailed("Версия клиента " + version + " не поддерживается сервером (минимальная " + minVersion + ")");
            return false;
        }
        return true;
    }

    // ключ из authorized_keys (Core.needCheckAuthorizedKeys) нужен клиентам, для типа которых он проверяется
    private boolean isAuthorizedKeyRequired() {
        return Core.needCheckAuthorizedKeys() && clientType.checkAuthorizedKey;
    }

    private void authenticate() throws Exception {
        UserNode user = loginUser;
        boolean persistent = loginInfo.persistentSessionId != 0;
        // H2 is computed from the persistent session's H1, or from the account's stored hash using
        // SHA-256 or the older scheme, and in every case it is combined with this connection's
        // disposable key.
        byte[] calcHash = persistent ? inform.agent.mtd.Security.sha256CalculateH2(loginInfo.persistentSessionH1, disposableKey)
            : user.isSha256() ? inform.agent.mtd.Security.sha256CalculateH2(user.getSha256Hash(), disposableKey)
            : inform.agent.mtd.Security.calculateH2(user.getSecurityHash(), disposableKey);
        // A missing reply hash, a mismatch, or an invalid authorized-key signature over the
        // disposable key when one is required all end as a wrong password.
        if (loginHash == null || !inform.agent.mtd.Security.isHashEquals(calcHash, loginHash)
                || isAuthorizedKeyRequired() && !Core.isAuthorizedKeyValid(certName, keySignature, disposableKey)) {
            wrongPassword(user.getId());
            return;
        }
        // Only persistent logins update the session record, which gets the current product name
        // and version.
        if (persistent)
            PersistentSessionEngine.updatePersistentSessionOnLogin(loginInfo.persistentSessionId, userAgent());
        accept(user);
    }

    private void wrongPassword(double userId) throws IOException {
        // The failure is recorded in both LoginController and MtdEngine before the refusal is
        // sent.
        LoginController.failedLogin(userId, LoginController.Result.Failed);
        MtdEngine.registerFailedLoginCount(userId, false);
        loginFailed(BAD_LOGIN);
    }

    // вход выполнен, если позволяет лицензия: каждый подключённый клиент учитывается в её лимите;
    // учётной записи, управляемой LDAP, при входе по JWT или паролю продлевается срок действия
    private void accept(UserNode user) throws Exception {
        double userId = user.getId();
        // The solution codes are cloned before sorting so that the user's own array is not
        // reordered; the sorted copy is used for the limit lookup.
        String[] codes = user.getSolutionCodes();
        codes = codes == null ? null : codes.clone();
        if (codes != null)
            Arrays.sort(codes);
        int limit = Core.clientLimit(codes);
        // A limit of zero or less means no limit; otherwise the login is refused once live clients
        // reach the limit. For example, with limit 5 and 5 live clients this login fails, because
        // this client is not yet live and is not counted.
        if (limit > 0 && liveClientCount() >= limit) {
            loginFailed("Превышено число подключений, разрешённое лицензией (" + limit + ")");
            return;
        }
        // The LDAP refresh runs only for non-persistent logins of server-managed virtual users.
        if (loginInfo.persistentSessionId == 0 && LdapUser.useLDAP() && user instanceof VirtualUser && ((VirtualUser) user).isServerManaged()) {
            ServerNode.Descriptor d = MtdEngine.serverNode().descriptor();
            LdapUser.updateUserNode(userId, LdapUser.queryUserInfo(user.getName(), d), d, true);
        }
        // Success is recorded in the same two places where failures were recorded.
        LoginController.successLogin(userId);
        MtdEngine.registerFailedLoginCount(userId, true);
        loginInfo.userId = userId;
        loginInfo.userName = user.getName();
        security = new Security(userId);
        sessionId = Core.generateId();
        // The challenge data is dropped once the login has succeeded.
        loginUser = null;
        disposableKey = null;
        loginHash = null;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(data);
        out.putEmpty(tagLoginOK);
        out.putDouble(tagSessionId, sessionId);
        out.putDouble(tagUserNodeID, userId);
        out.putString(tagServerHostName, Core.getHostName());
        // H1 is a fresh random SHA-256 salt stored with the new session; the client receives the
        // id and H1 only if initPersistentSession succeeds, otherwise InitFailed is sent and the
        // login still succeeds.
        if (persistentSessionInit) {
            // постоянная сессия ("запомнить меня"): клиент хранит её id и H1 для входа без пароля
            loginInfo.persistentSessionId = Core.generateId();
            loginInfo.persistentSessionH1 = inform.agent.mtd.Security.sha256GenerateSalt();
            if (PersistentSessionEngine.initPersistentSession(loginInfo, userAgent())) {
                ByteArrayOutputStream extra = new ByteArrayOutputStream();
                TaggedWriter w = new TaggedWriter(extra);
                w.putDouble(tagExtraTag_PersistentSessionSucceed, loginInfo.persistentSessionId);
                w.putRaw(tagExtraTag_PersistentSessionHash1, loginInfo.persistentSessionH1);
                w.flush();
                out.putRaw(tagExtraTag, extra);
            }
            else
                out.putRaw(tagExtraTag, extraTag(tagExtraTag_PersistentSessionInitFailed, Empty.byteArray));
        }
        out.putEmpty(tagEol);
        out.flush();
        // The state becomes LIVE before the reply is sent, so requests sent right after tagLoginOK
        // are routed as requests.
        state = State.LIVE;
        sendRaw(data.toByteArray());
        Core.logger.info("Вход пользователя {} ({}) с {} {}, клиент {} {}", loginInfo.userName, Core.idstr(userId),
            session.socketAddress(), compName, product.name(), version);
    }

    private String userAgent() {
        return product.name() + " " + version;
    }

    // данные tagExtraTag из одного вложенного тега
    private static byte[] extraTag(int tag, byte[] value) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(data);
        out.putRaw(tag, value);
        out.flush();
        return data.toByteArray();
    }

    /**
     * Counts live clients across every session for the licence check in accept.
     */
    private static int liveClientCount() {
        int count = 0;
        for (Client c : ClientSession.getClients())
            if (c.isLive())
                count++;
        return count;
    }

    private void loginFailed(String message) throws IOException {
        loginFailed(message, 0);
    }

    /** @param extraTag вложенный тег tagExtraTag ответа (PersistentSessionExpired), 0 - нет */
    private void loginFailed(String message, int extraTag) throws IOException {
        Core.logger.warn("Отказ во входе {} с {}: {}", loginInfo.userName, session.socketAddress(), message);
        // CLOSED is set at once so that further tags other than ping and close are ignored, and
        // the listener closes the channel after the reply is written.
        state = State.CLOSED;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(data);
        out.putEmpty(tagLoginFailed);
        if (extraTag != 0)
            out.putRaw(tagExtraTag, extraTag(extraTag, Empty.byteArray));
        out.putString(tagError, message);
        out.putEmpty(tagEol);
        out.flush();
        sendRaw(data.toByteArray()).addListener(ChannelFutureListener.CLOSE);
    }

    // ---------------------------------------------------------------- отправка

    /** Отправить клиенту посылку: тег frameTag с данными. */
    public void send(int frameTag, byte[] data, int size) throws IOException {
        send(frameTag, data, size, 0);
    }

    /**
     * Отправить клиенту посылку.
     * @param timeout сколько ждать окончания отправки, мс; 0 - не ждать
     */
    public void send(int frameTag, byte[] data, int size, long timeout) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream(size + 6);
        TaggedWriter out = new TaggedWriter(frame);
        out.putRaw(frameTag, data, size);
        out.flush();
        ChannelFuture future = sendRaw(frame.toByteArray());
        // With a positive timeout the caller blocks for up to that many milliseconds while the
        // write completes; the outcome is not checked, and an interrupt does not end the wait.
        if (timeout > 0)
            future.awaitUninterruptibly(timeout);
    }

    // первой посылке сервера предшествует сигнатура потока
    private synchronized ChannelFuture sendRaw(byte[] bytes) throws IOException {
        // The method is synchronized, so the signature is always written first and frames from
        // different threads are written one at a time, never interleaved with the signature.
        if (!signatureSent) {
            ByteArrayOutputStream signature = new ByteArrayOutputStream();
            TaggedWriter out = new TaggedWriter(signature);
            out.putSignature();
            out.flush();
            session.write(signature.toByteArray());
            signatureSent = true;
        }
        return session.write(bytes);
    }

    // ---------------------------------------------------------------- закрытие и диагностика

    /** Соединение закрыто: отменить запросы, снять блокировки схем, закрыть персональные сессии БД. */
    @Override
    public void close(String reason) {
        // compareAndSet lets only the first call proceed.
        if (!closed.compareAndSet(false, true))
            return;
        boolean wasLive = state == State.LIVE;
        state = State.CLOSED;
        // Requests are cancelled in any state, but lock and session cleanup apply only to a client
        // that had logged in.
        for (Request request : requests.values())
            request.cancel();
        if (!wasLive)
            return;
        Core.logger.info("Отключение пользователя {} с {}: {}", loginInfo.userName, session.socketAddress(), reason);
        MtdEngine.unlockClientSchemeLocks(this);
        for (Integer id : personalSessions) {
            // Each personal session is closed separately, so a failure is logged and the remaining
            // sessions are still closed.
            try {
                ConnectionManager.close(id, new AdminNotifier.SSHost(loginInfo.userId, sessionId));
            }
            catch (Exception e) {
                Core.logger.error(null, e);
            }
        }
        personalSessions.clear();
    }

    /**
     * Registered by key so that close() can close these sessions on disconnect.
     */
    public void personalSessionCreated(ConnectionManager manager) {
        personalSessions.add(manager.key());
    }

    public void personalSessionClosed(ConnectionManager manager) {
        personalSessions.remove(manager.key());
    }

    public void logRunningRequest() {
        for (Request request : requests.values()) {
            // Requests without a thread are skipped; for the others the log gets the request, its
            // running time and the thread's stack.
            Thread thread = request.getThread();
            if (thread == null)
                continue;
            StringBuilder text = new StringBuilder();
            text.append(request.toLogString()).append(", ").append(request.getRunningTime()).append(" ms\n");
            PhaThread.dumpStackTrace(text, thread);
            Core.logger.info(text.toString());
        }
    }

    // телеметрия клиентов не собирается (Core.gatherTelemetry первой версии пуст)
    @Override
    public void gatherTelemetry(Telemeter.Gatherer gatherer) {
    }
}
