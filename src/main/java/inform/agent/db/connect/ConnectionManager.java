package inform.agent.db.connect;

import inform.adt.InformException;
import inform.adt.collections.IntegerHash;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.ScriptableHost;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Менеджер подключений серверного объекта.
 * Может быть обычным (sessionId == -1) или персональной сессией,
 * которая хранится в общем пуле и "захватывается" server side host`ом на время использования.
 */

public class ConnectionManager extends AbstractConnectionManager implements IntegerHash.Entry {
	/**
	 * incrementAndGet returns 1 first, so personal ids are always positive and never equal the -1
	 * marker of an ordinary manager.
	 */
	private static final AtomicInteger ID_GEN = new AtomicInteger();
	private final static long ATTACH_WAIT_TIME = 5000L;
	private static final IntegerHash<ConnectionManager> pool = new IntegerHash<>();

	private final int sessionId;
	private boolean psCaptured; // флаг о том, является ли данная сессия "захвачена" объектом

	private ConnectionManager(SSContext context, int sessionId, String who, boolean freshNeed) {
		super(context, who, freshNeed);
		this.sessionId = sessionId;
	}

	public ConnectionManager(SSContext context, String who, boolean freshNeed) {
		this(context, -1, who, freshNeed);
	}

	public ConnectionManager(SSContext context, String who) {
		this(context, who, false);
	}

	@Override
	public boolean isPersonalSession() {
		return sessionId != -1;
	}

	@Override
	protected int getPersonalSessionId() {
		return sessionId;
	}


	/**
	 * Создание нового ConnectionManager под нужды serverSide host`а
	 */
	public static ConnectionManager create(ServerSideHost ssHost, String who) {
		final SSContext context = ssHost instanceof ScriptableHost ? ((ScriptableHost) ssHost).getRootContext() : null;
		ConnectionManager result = new ConnectionManager(context, ID_GEN.incrementAndGet(), who, false);
		synchronized (pool) {
			pool.add(result);
		}
		ssHost.personalSessionCreated(result);
		return result;
	}

	/**
	 * Получить ConnectionManager и "захватить" его для нужд serverSide host`а.
	 *
	 * @param sessionId - id персональной сессии<br>
	 *                  Если <= 0 -> делаем новый инстанс
	 * @param ssHost    - server side host, которому нужна эта сессия
	 * @param who       - строка для идентификации при отладке
	 */
	public static ConnectionManager capture(int sessionId, ServerSideHost ssHost, String who)
			throws InformException {

		// Any non-positive id, including 0, means no personal session and yields a new ordinary
		// manager.
		if (sessionId <= 0) sessionId = -1;
		ConnectionManager result;

		if (sessionId == -1) {
			final SSContext context = ssHost instanceof ScriptableHost ? ((ScriptableHost) ssHost).getRootContext() : null;
			// An ordinary manager is never put in the pool, so its capture below never has to
			// wait.
			result = new ConnectionManager(context, who);
		} else {
			synchronized (pool) {
				result = pool.get(sessionId);
			}
		}

		// Only a pool miss gets here: the id was never created or its session was already closed.
		if (result == null) {
			throw new InformException("Получение несуществующей или уже закрытой сессии" +
					"(sessionId: " + sessionId + ")");
		}
		result.capture(ssHost);
		return result;
	}

	/**
	 * Waits on this instance's monitor. wait() releases it, so release() can clear the flag and
	 * notify.
	 */
	private synchronized void capture(ServerSideHost ssHost) throws InformException {
		if (psCaptured) {
			long st = Core.clock();
			// ждём освобождения сессии, но не дольше ATTACH_WAIT_TIME
			while (psCaptured) {
				try {
					this.wait(100);
					// The deadline is checked only after each 100 ms wait, so the real wait can
					// reach about 5100 ms.
					if (Core.clock() - st > ATTACH_WAIT_TIME) break;
				} catch (InterruptedException e) {
					throw InformException.wrap(e);
				}
			}
		}
		if (psCaptured) {
			final String detail = ssHost != null ? ssHost.toLogString() : "неизвестный server side host";
			throw new InformException("Персональная сессия заблокирована")
					.detail("Превышено время ожидания получения сессии" +
							"(sessionId: " + sessionId + ")")
					.detail(detail);
		}
		psCaptured = true;
		this.ssHost = ssHost;
	}

	/**
	 * Полное закрытие сессии: удаление из пула (если это сессия) и закрытие всех подключений
	 */
	public static void close(int sessionId, ServerSideHost ssHost) throws InformException, SQLException {
		if (sessionId == -1) throw new IllegalArgumentException("Сессия не является перснальной");
		// Capturing first makes close wait for the current holder to release, and sets the ssHost
		// that close() reports to.
		ConnectionManager session = capture(sessionId, ssHost, null);
		session.close();
	}

	@Override
	public void release() {
		if (sessionId != -1) {
			// A personal session keeps its connections and stays in the pool for the next capture.
			releaseHook();
			synchronized (this) {
				this.ssHost = null;
				psCaptured = false;
				// notify wakes one waiter. Any others see the cleared flag at their next 100 ms
				// timeout.
				this.notify();
			}
		} else {
			super.release();
		}
	}

	// --------------- Implements ------------------

	@Override
	public int key() {
		return sessionId;
	}

	// --------------- Overrides ------------------

	@Override
	protected void killSessionHelper(DatabaseConnection c, String cause) {
		c.killSession(cause);
	}

	// --------------- Privates ------------------

	private void close() throws InformException {
		if (sessionId != -1) {
			synchronized (pool) {
				// After removal, any later capture of this id fails with the closed-session error.
				pool.remove(sessionId);
			}
			ssHost.personalSessionClosed(this);
		}
		super.release();
	}

}
