package inform.agent.net;

import inform.adt.taggedio.AbstractTaggedReader;
import inform.agent.am.Telemeter;

import java.io.IOException;

/**
 * Base for the handler of one connection's tagged protocol. Tag numbers below are wire values
 * shared with the peer: changing one breaks peers that still use the old number.
 */
public abstract class ClientProtocol
{
	public boolean isLive()
	{
		return true;
	}
	
	/**
	 * Called for each incoming tag, with the reader positioned on it.
	 */
	public abstract void handleTag(AbstractTaggedReader reader) throws Exception;
	
	public abstract void close(String reason);

	public abstract void gatherTelemetry(Telemeter.Gatherer gatherer) throws IOException;


	/** Информация о текущей версии Протокола связи между клиентом и сервером. */
	public static final int CLIENT_AGENT_PROTOCOL_VERSION = 10;
	
	/** Заголовок запроса */
	public static final int tagRequestHeader = 1;
	/** Заголовок результата выполнения (Прочитав заголовок результата, переходим к чтению контента результата)*/
	public static final int tagResultHeader = 2;
	/** Контент: Данные. */
	public static final int tagContent = 3;
	
	/** Контент: Конец контента */
	public static final int tagEndOfResult = 4;
	/** Информация об ошибке выполнения */
	public static final int tagResultError = 5;
	
	/** Пинг */
	public static final int tagPing = 6;
	/** Версия протокола */
	public static final int tagProtoVersion = 7;
	/** Для gateway, для установки соответствующего криптослоя */
	public static final int tagIsHttpsProtocol = 8;
	/** Конец строки */
	public static final int tagEol = 9;
	
	/** Вход выполнен успешно */
	public static final int tagLoginOK = 10;
	/** Ошибка входа */
	public static final int tagLoginFailed = 11;
	/** Признак выхода */
	public static final int tagLoginOut = 12;
	/** Выход по ошибке */
	public static final int tagError = 13;
	/** Признак переключения на порт */
	public static final int tagLoginRedirectToPort = 14;
	/** Признак перенаправления на агента */
	public static final int tagLoginToAgent = 14;
	/** Прекратить выполнение запроса */
	public static final int tagCancelRequest = 15;
	
	/** Признак закрытия коннекта */
	public static final int tagCloseConnection = 16;
	/** Серверный логин */
	public static final int tagServerToServerLogin = 17;
	/** Состояние запроса */
	public static final int tagRequestState = 18;
	/** Тип контента */
	public static final int tagContentType = 19;
	
	/** Имя пользователя */
	public static final int tagUserName						= 20;
	/** Хэш */
	public static final int tagHash							= 21;
	/** Соль */
	public static final int tagSalt							= 22;
	/** Одноразовый ключ для входа */
	public static final int tagDisposableKey 				= 24;
	/** Доверенное соединение */
	public static final int tagTrastedConn					= 25;
	/** Имя Windows-пользователя */
	public static final int tagWinName						= 26;
	/** Имя Windows-компа */
	public static final int tagCompName						= 27;
	/** ID объектного узла пользователя (если он есть) */
	public static final int tagUserNodeID					= 29;
	/** ID коннекта клиента на сервер */
	public static final int tagConnectedClientID			= 30;
	/** Тип соединения клиента */
	public static final int tagConnectionType				= 31;
	
	/** Команда Агента Assembly: Перечислить агентов */
	public static final int tagCmdEnumAgents				= 32;
	
	/** Команда Агента Assembly: Остановить Агента */
	public static final int tagCmdStopAgent					= 33;
	/** Результат выполнения команды */
	public static final int tagCmdProcessed					= 34;
	/** Команда Агента Assembly: Получить Список потоков заданий*/
	public static final int tagCmdGetAgentThreads			= 35;
	
	/** Команда Агента Assembly: получить информацию об Агенте (версия, хост) */
	public static final int tagCmdAgentInfo					= 36;
	
	/** Текстовая информация об Агенте (вывод tagCmdAgentInfo) */
	public static final int tagAgentInfo					= 37;
	
	/** Команда Агенту: разослать пользователям сообщение */
	public static final int tagCmdSendBrodrastMessage		= 38;
	
	/** Команда АМ: получить настройки */
	public static final int tagCmdGetSettings				= 39;
	
	/** Команда АМ: установить настройки */
	public static final int tagCmdSetSettings				= 40;
	
	/** Тэг, используемый при вводе по ActiveDirectory */
	public static final int tagDomainName					= 41;
	
	/** Команда Агенту: вход через ActiveDirectory */
	public static final int tagActiveDirectoryLogin			= 42;
	
	/** Идентификатор пользователя */
	public static final int tagMasterUser					= 43;
	
	/** Сетевое имя хоста, на котором находится сервер, возвращается в качестве результата от сервера */
	public static final int tagServerHostName				= 44;
	
	/** Данные авторизации в ActiveDirectory */		
	public static final int tagActiveDirectoryAuthorizationData		= 45;
	
	/** Если есть данный тэг в ответе от сервера, то требуется авторизация по ActiveDirectory */
	public static final int tagRequireAuthorizationData = 46;
	
	/** Ошибка авторизации */
	public static final int tagAuthorizationFailed		= 47;
	/**
	 * A flag value, not a tag. It is numbered apart from the tag sequence.
	 */
	public static final int ADF_NTLM = 1;
	
	/** Команда получения информации об Агенте (версия, хост, БД) */
	public static final int tagCmdGetAgentSettings				= 48;
	
	/** HTTPPort */
	public static final int tagAgentHttpPort					= 49;
	
	/** id сервера */
	public static final int tagServerId							= 50;
	/** id агента */
	public static final int tagAgentId							= 51;

	/**
	 * Tags 52–60 describe an agent or one of its threads in agent listings.
	 */
	public static final int tagAgentBegin						= 52;
	public static final int tagAgentEnd							= 53; 
	public static final int tagAgentName						= 54;
	public static final int tagAgentDescription					= 55;
	public static final int tagAgentStatus						= 56;
	public static final int tagAgentClientCount					= 57;
	public static final int tagChangeNotification				= 58;
	public static final int tagAgentThreadStatus				= 59;
	public static final int tagAgentThreadCount					= 60;
	/** Имя запускаемой программы */
	public static final int tagAppName							= 61;
	
	public static final int tagClientUpdateInfo					= 62;
	
	/** Сообщение сотруднику */
	public static final int tagImMessage						= 63;
	
	public static final int tagLoginToAgentManager				= 64;
	public static final int tagSetAgentManagerLogin				= 65;

	public static final int tagLoginToAMRequired				= 66;
	
	public static final int tagLockAgentManager					= 67;
	public static final int tagLockAgent						= 68;
	public static final int tagAgentLocked						= 69;
	public static final int tagAgentManagerLocked				= 70;

	public static final int tagVersionInfo						= 71;

	/** Признак разрыва соединения с клиентом самим сервером */
	public static final int tagKillClientConnection				= 72;

	/** Логи от агента АМ  */
	public static final int tagCmdGetLogs						= 73;
	/**
	 * Name and size of a log file, paired with tagCmdGetLogs.
	 */
	public static final int tagLogName							= 74;
	public static final int tagLogSize							= 75;

	public static final int tagAgentThreadExtendedInfo			= 76;
	public static final int tagChangeUserPassword				= 77;

	/** Тэг уровня клиента */
	public static final int tagClientLevel = 78;	
	public static final int tagResultInfo = 79;
	
	/** параметры обновления клиента*/
	public static final int tagClientUpdateOption				= 80;
	public static final int tagCmdGetJavaInfo					= 81;
	
	/** Версия агента-менеджера */
	public static final int tagAgentManagerVersion				= 83;
	/** Дополнительная информация о соединении агента с БД */
	public static final int tagAgentDBConnection				= 84;
	public static final int tagAgentWorkTime					= 85;
	
	/** Упакованный контент */
	public static final int tagPackedContent					= 86;
	
	public static final int tagServerSideIDTemplate				= 87;
	public static final int tagChunkedData						= 88;
	public static final int tagChunkedDataEnd					= 89;

	/** Последнее время получения телеметрии */
	public static final int tagAgentLastTelemetry				= 90;
	
	/** Статистика агента */
	public static final int tagCmdAgentStatistics				= 91;
	
	/** Дополнительные параметры */
	public static final int tagAgentExtraInfo					= 92;
	
	/** Дополнительная информация о коннекте */
	public static final int TAG_AEI_PID							= 32;
	/**
	 * These numbers (32, 37–42) coincide with top-level tags such as tagCmdEnumAgents and
	 * tagAgentInfo. They can only be told apart by the context they are read in.
	 */
	public static final int TAG_AEI_FQDN						= 37;
	public static final int TAG_AEI_FORCE_AUTH_PASSWORD_MIN_LENGTH	= 38;
	public static final int TAG_AEI_FORCE_AUTH_PASSWORD_COMPLEX		= 39;
	public static final int TAG_AEI_FORCE_AUTH_PASSWORD_DIFFERENT	= 40;
	public static final int TAG_AEI_FORCE_AUTH_PASSWORD_ADMIN_LENGTH	= 41;
	public static final int TAG_AEI_FORCE_AUTH_PASSWORD_SERVICE_LENGTH	= 42;
	/** Дополнительная информация об Агенте Менеджера */
	public static final int tagAgentManagerInfo					= 93;

	/** Статистика агента */
	public static final int tagCmdAgentPStatistics				= 94;
	
	/** Статистика агента менеджера */
	public static final int tagCmdAMStatistics					= 95;


	/** время открытия агента */
	public static final int tagAMOpenAgentTime									= 96;
	/** ид сессии сервера для текущего коннекта */
	public static final int tagSessionId				= 97;
	
	/** Ответ на ping */
	public static final int tagPong							= 103;
	
	/** чтение логов клиента */
	public static final int tagGetClientLog							= 104;
	
	/** прочитать конфиг сислоггера */
	public static final int tagSysLogInfo 			= 116;
	
	/** Внешний IP адрес клиента */
	public static final int tagClientIPonServer 			= 118;
	/** Убить все соединения у одного клиента*/
	public static final int tagKillAllClientConnections = 119;
	
	/** Директивные тэги */
	public static final int tagOption = 120;
	/**
	 * Bit flags, not tags, and they can be combined: both set gives 0x00000009.
	 */
	public static final int OPTION_NEED_TASK_HISTORY 						= 0x00000001;
	public static final int CONNECT_OPTION_TLS_OVER_TCP						= 0x00000008;

	public static final int tagAgentShareKey = 121;
	
	/** Дополнительные параметры запроса */
	public static final int tagRequestExtraParams = 122;
	
	/** Дополнительный заголовок запроса */
	public static final int tagRequestExtraHeader = 123;
	
	/** ИД запускаемого приложения */
	public final static int tagApplicationID = 126;

	/** ИД http сессии */
	public final static int tagHttpSessionID = 127;
	
	/** Информация о продукте или приложении */
	public final static int tagProductInfo = 128;
	/**
	 * Sub-tags of tagProductInfo. They restart at 1 and overlap top-level tags, so they are valid
	 * only inside that tag's content.
	 */
	public final static int tagProductInfo_Name = 1;
	public final static int tagProductInfo_Platform = 2;
	public final static int tagProductInfo_Architecture = 3;
	public final static int tagProductInfo_Channel = 4;
	public final static int tagProductInfo_Update = 5;
	
	/** ИД пользователя, производящего действие */
	public final static int tagEffectiveUserID = 129;
	
	/** AD proxy */
	public final static int tagADProxy = 130;
	
	public final static int tagExtraTag = 131;
	/**
	 * Sub-tags of tagExtraTag. They restart at 1, like the tagProductInfo sub-tags.
	 */
	public final static int tagExtraTag_AD_DC 				= 1;
	public final static int tagExtraTag_AD_SERVICE 			= 2;
	public final static int tagExtraTag_ReconnectWithTLS 	= 3;
	public final static int tagExtraTag_TLS_Capability		= 4;
	public final static int tagExtraTag_AnonUser			= 5;
	public final static int tagExtraTag_HttpSessionV2		= 6;
	public final static int tagExtraTag_PersistentSessionInit = 7;
	public final static int tagExtraTag_PersistentSessionSucceed = 8;
	public final static int tagExtraTag_PersistentSessionInitFailed = 9;
	public final static int tagExtraTag_PersistentSessionHash1 = 10;
	public final static int tagExtraTag_PersistentSessionDisposableKey = 11;
	public final static int tagExtraTag_PersistentSessionHash2 = 12;
	public final static int tagExtraTag_PersistentSessionExpired = 13;
	public final static int tagExtraTag_cmdDownloadUpdate = 14;
	public final static int tagExtraTag_VersionChannel = 15;
	
	/**
	 * Extra payloads of double and string type, next to tagExtraTag and tagExtraRaw.
	 */
	public final static int tagExtraDouble = 132;
	public final static int tagExtraString = 133;
	
	/** Тип авторизации */
	public final static int tagAuthorizationType = 134;
	
	/** Вариант авторизации по сертификату */
	public final static int tagCertName = 135;
	
	/** Тэг для проброса authorizedKey из агента на сервер или AD */
	public final static int tagProcessAuthorizedKey	= 136;

	/** Тэг типа клиента */
	public final static int tagClientType	= 137;
	
	/**
	 * id is the wire value sent under tagClientType.
	 */
	public static enum ClientType
	{
		Default(0, "Клиент", true),
		Replication(1, "Репликация", false),
		ServerScript(2, "Серверный Скрипт", false),
		Service(3, "Сервис", false)
		;
		
		public final int id;
		public final String title;
		public final boolean checkAuthorizedKey;
		
		ClientType(int id_, String title_, boolean checkAuthorizedKey_)
		{
			id = id_;
			title = title_;
			checkAuthorizedKey = checkAuthorizedKey_;
		}
		
		/**
		 * An unknown id maps to Default, the only type with checkAuthorizedKey set. A client
		 * sending an unlisted id, such as 7, is therefore treated like an ordinary client.
		 */
		public static ClientType getType(int id)
		{
			for(ClientType type : values())
				if(type.id == id)
					return type;
			return Default;
		}
	}
	
	/** Смещение часового пояса */
	public final static int tagTimeZoneOffset = 138;

	/**
	 * Agent commands: task monitoring, running GC and taking a dump.
	 */
	public final static int tagCmdTaskMonitoring = 139;
	
	public final static int tagCmdAgentRunGC = 140;
	
	public final static int tagCmdAgentDump = 141;
	
	public final static int tagJWT = 142;
	
	public final static int tagExtraRaw = 143;
	
	/// Автоматическое обновление
	public final static int CLIENT_UPDATE_OPTION_AUTOCONFIRMUPDATE 			= 0x00000001;
	
	/**
	 * Field tags numbered from 1 in their own space.
	 */
	public final static int SCHED_INFO_NODEID							= 1;
	public final static int SCHED_INFO_COMMAND							= 2;
	
	/**
	 * Request option bits that can be combined: optNoContent | optChuncked gives 3.
	 */
	public final static int optNoContent								= 0x00000001;
	public final static int optChuncked									= 0x00000002;
	public final static int optResultInfo								= 0x00000004;
	
	/**
	 * Connection-type bit, separate from the option bits above even though it shares the value 1.
	 */
	public final static int CONNECTION_TYPE_PACK_TRAFFIC						= 0x00000001;
}
