package inform.agent.mtd.request;

import inform.adt.DateTime;
import inform.adt.LittleEndian;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntHashMap;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.ClosableResult;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.utils.SqlParameter;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.GroupNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.NodeHashTable;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.mtd.nodes.VirtualUser;

import java.util.ArrayList;
import java.util.BitSet;

public class GetAccountNodeInfo extends Request
	{
	/** если задан, возвращаются явно назначенные группы узла */
	private final static int GETUSERNODEINFO_OPTIONS_EXPLICIT_GROUPS = 1;
	/** если задан, возвращаются эффективные группы узла */
	private final static int GETUSERNODEINFO_OPTIONS_ALL_GROUPS = 2;
	/** возвращает только групп из родительской цепочки для данного узла (parent_group)*/
	private final static int GETUSERNODEINFO_OPTIONS_PARENT_GROUPS = 4;
	/** отмечает пользователя, у которого не задан пароль */
	private final static int GETUSERNODEINFO_OPTIONS_HAS_PASSWORD = 8;
	/** возвращает пользователей, связанных с данным узлом из таблицы users */
	private final static int GETUSERNODEINFO_OPTIONS_IDM_USERS = 16;
	/** возвращает пользователей, связанных с заданным именем */
	private final static int GETUSERNODEINFO_OPTIONS_IDM_USERS_WITH_NAME = 32;
	/** возвращает идентификаторы записей таблицы users, отобранных по фильтру */
	private final static int GETUSERNODEINFO_OPTIONS_IDM_USER_LIST = 64;
	/** синхронизация таблицы users: отметить удаленным */
	private final static int GETUSERNODEINFO_OPTIONS_IDM_DELETE = 128;
	/** синхронизация таблицы users: отменить удаление */
	private final static int GETUSERNODEINFO_OPTIONS_IDM_UNDELETE = 256;
	
	private final static int TAG_GETUSERNODEINFO_OPTIONS			= 1;
	/** список групп, в которых ищется путь к заданной роли (в блоке) */
	private final static int TAG_GETUSERNODEINFO_GET_ROLE_PATH		= 2;
	/** роль, путь к которой вычисляется */
	private final static int TAG_GETUSERNODEINFO_ROLE				= 3;
	/** имя, задается для запросов, работающих на базе одного имени. */
	private final static int TAG_GETUSERNODEINFO_NAME				= 4;
	
	/** возвращает удаленных в таблице пользователей */
	private final static int TAG_GETUSERNODEINFO_GET_DELETED		= 5;
	/** включает в область фильтрации поле с заданным кодом */
	private final static int TAG_GETUSERNODEINFO_FILTER_FIELD		= 6;
	/** задает числовое значение для предыдущего поля, указанного тегом {@link #TAG_GETUSERNODEINFO_FILTER_FIELD} */
	private final static int TAG_GETUSERNODEINFO_FILTER_VAL_NUMBER	= 7;
	/** задает строковое значение для предыдущего поля, указанного тегом {@link #TAG_GETUSERNODEINFO_FILTER_FIELD} */
	private final static int TAG_GETUSERNODEINFO_FILTER_VAL_STRING	= 8;
	/** задает логическое значение для предыдущего поля, указанного тегом {@link #TAG_GETUSERNODEINFO_FILTER_FIELD} */
	private final static int TAG_GETUSERNODEINFO_FILTER_VAL_BOOL	= 9;
	/** задает дату для предыдущего поля, указанного тегом {@link #TAG_GETUSERNODEINFO_FILTER_FIELD} */
	private final static int TAG_GETUSERNODEINFO_FILTER_VAL_DATE	= 10;
	

	/**
	 * @param rq	заголовок запроса
	 */
	public GetAccountNodeInfo ( final RequestHeader rq )
		{
		super ( rq, RequestDuration.SHORT );
		}
	/**
	 * выполняется при получении запроса на чтение информации об учетном узле
	 */
	@Override
	public void execute () throws Throwable
		{
		UsersTable ut;
		TableDescriptor table = null;
		if ( MtdEngine.serverNode ().descriptor ().useUsersTable )
			{
			ut = new UsersTable ();
			if ( ut.enabled () )
				table = ut.table ();
			else
				ut = null;
			}
		else
			ut = null;
			
		// Tags may arrive in any order; options are applied only after the whole request has been
		// read.
		final TaggedReader in = createRequestContentReader ();
		final ByteArrayOutputStream result = new ByteArrayOutputStream ();
		final TaggedWriter out = new TaggedWriter ( result ); 

		//	идентификатор узла доступа (пользователь/группа)
		double nodeId = getTranslatedNodeID ();
		// All option bits are combined, but only one branch runs. IDM_USERS_WITH_NAME is checked
		// first, then IDM_USERS, IDM_USER_LIST, IDM_DELETE and IDM_UNDELETE; each of these returns
		// early.
		int options = 0;
		double[] calcGroups = null;
		double role = 0;
		String name = null;
		boolean getDeletedUsers = false;

		// Filter parameters keyed by field code; stays null when no filter field is accepted.
		IntHashMap <SqlParameter> fieldFilter = null;
		int		fieldId;
		// The most recent filter parameter. Value tags 7..10 are written into it, so each value
		// must follow its field tag. Value tags that arrive before any field tag are ignored.
		SqlParameter parameter = null;
		while ( in.getNextTag () != 0 )
			switch ( in.getCurrentTag () )
				{
				case TAG_GETUSERNODEINFO_OPTIONS:
					options = in.getInt ();
					break;
					
				case TAG_GETUSERNODEINFO_GET_ROLE_PATH:
					calcGroups = LittleEndian.toDoubleArray ( in.getRaw () );
					break;
					
				case TAG_GETUSERNODEINFO_ROLE:
					role = in.getDouble ();
					break;
					
				case TAG_GETUSERNODEINFO_NAME:
					name = in.getString ();
					break;
					
				case TAG_GETUSERNODEINFO_GET_DELETED:
					getDeletedUsers = true;
					break;
					
				case TAG_GETUSERNODEINFO_FILTER_FIELD:
					// The continue moves the while loop on to the next tag, not past the switch.
					// Without an enabled users table, filter fields are dropped.
					if ( table == null )
						continue;
					if ( fieldFilter == null )
						fieldFilter = new IntHashMap <> ();
					fieldId = in.getInt ();
					if ( fieldFilter.contains ( fieldId ) )
						continue;
					FieldDescriptor field = table.getExistingFieldDescriptor ( fieldId );
					parameter = new SqlParameter ( field.getType ().toSqlDataType () );
					parameter.setId ( fieldId );
					// A field given without a value tag stays SQL NULL in the filter.
					parameter.setNull ();

					fieldFilter.put ( fieldId, parameter );
					break;
				
				case TAG_GETUSERNODEINFO_FILTER_VAL_NUMBER:
					if ( parameter == null )
						continue;
					parameter.setDouble ( in.getDouble () );
					break;
					
				case TAG_GETUSERNODEINFO_FILTER_VAL_STRING:
					if ( parameter == null )
						continue;
					parameter.setString ( in.getString () );
					break;
					
				case TAG_GETUSERNODEINFO_FILTER_VAL_BOOL:
					if ( parameter == null )
						continue;
					parameter.setBoolean ( in.getBoolean () );
					break;
					
				case TAG_GETUSERNODEINFO_FILTER_VAL_DATE:
					if ( parameter == null )
						continue;
					// Client dates are converted to server time before being bound.
					parameter.setDateTime ( DateTime.toServerTime ( in.getDouble (), this ) );
					break;
				}

		if ( ( options & GETUSERNODEINFO_OPTIONS_IDM_USERS_WITH_NAME ) != 0 )
			{	
			// The users table is searched first; the in-memory account nodes are used only if it
			// yields no rows.
			boolean usersFound = false;
			//	выбрать записи из табилцы users
			if ( ut != null )
				{
				ClosableResult	r = ut.selectAll ( ssContext, name );
				if ( r != null )
					try
						{
						ResultSet rs = r.getResultSet ();
						while ( rs.next () )
							{
							final SqlParameter[] fields = ut.getValues ( rs );
							// Writes the first value of each row under tag 1.
							out.putDouble ( 1, fields[0].getDouble () );
							usersFound = true;
							}
						}
					finally
						{
						// The result is closed even if reading a row throws.
						r.close ();
						}
				}
			if ( !usersFound )
				{
				final DoubleHash <AccountNode> users = MtdEngine.getAccountsWithName ( name );
				//	если не найдено узлов, то возвращается пустой результат
				if ( users == null )
					{
					sendResult ();
					return;
					}
				for ( AccountNode user : users )
					if ( user.getType () == 3 )
						out.putDouble ( 1, user.getId () );
				}
			out.flush ();
			sendResult ( result.internalBuffer (), result.size () );
			return;
			}

		//	только пользователи
		if ( ( options & GETUSERNODEINFO_OPTIONS_IDM_USERS ) != 0 )
			{
			// Without a name, only the role/child listing below is produced.
			if ( name != null )
				{
				//	найти узел пользователя и вернуть информацию о нем
				final UserNode user = MtdEngine.getUserNodeByName ( name );
				if ( user != null )
					{
					final Connector.Metabase connector = new Connector.Metabase ();
					try
						{
						Node.NodeInfoArg arg = new Node.NodeInfoArg ( connector, security (), null, out );
						arg.options = options;
						user.getNodeInfo ( arg );
						}
					finally
						{
						connector.close ();
						}
					}
				}
			//	дополнительно из таблицы users выбираются все записи с указанной ролью
			if ( ut != null )
				{
				ClosableResult	r = ut.selectByGroup ( ssContext, role );
				if ( r == null )
					return;
				
				try
					{
					ResultSet rs = r.getResultSet ();
					while ( rs.next () )
						{
						final VirtualUser user = VirtualUser.loadTempUser ( ut.getValues ( rs ) );
						//	заполнить результат информацией о пользователе
						out.putDouble ( 1, user.getId () );
						out.putString ( 4, user.getName () );
						// Role 0 means no role was given, so the role tag is omitted.
						if ( role != 0 )
							out.putDouble ( 3, role );
						out.putInt32 ( 2, 3 );
						out.putRaw ( 42, user.props ().getVirtualUserProps () );
						out.putBool ( 82, user.isActiveDirectoryAuthorization () );
						out.putBool ( 52, user.isBlocked () );
						}
					}
				finally
					{
					r.close ();
					}
				}
			else
				{
				// Without a users table, the accessible user-type children of the requested node
				// are listed instead.
				final Node node = MtdEngine.getNode ( nodeId );
				if ( node != null )
					{
					final double userId = getUserID ();
					final Connector.Metabase connection = new Connector.Metabase ( "rq:GetAccountNodeInfo" );
					try
						{
						//	проверяем все дочерние узлы типа "пользователь" и собираем информацию о каждом доступном дочернем узле
						BitSet nodeTypeFilter = new BitSet ();
						// The filter keeps only type 3 children.
						nodeTypeFilter.set ( 3 );
						Node.NodeInfoArg arg = new Node.NodeInfoArg ( connection, security (), nodeTypeFilter, out );
						double[] children = node.getChildren ( connection, nodeTypeFilter );
						for ( double childId : children )
							{
							Node childNode = MtdEngine.getNode ( childId );
							if ( childNode != null )
								{
								int accessMask = security ().accessMask ( childNode );
								//	владельцу узел возвращается всегда
								if ( childNode.getOwnerId () != userId )
									//	остальным -- только при наличии доступа
									if ( AccessMask.accessDenied ( Integer.MIN_VALUE, accessMask ) )
										continue;
								
								// The owner always gets the child; others get it only if its
								// access mask is not denied.
								node.getChildInfo ( childNode, arg );
								}
							}
						// Commits only after every child has been written; on an exception the
						// connection is closed without a commit.
						connection.commit ();
						}
					finally
						{
						connection.close ();
						}
					}
				}

			out.flush ();
			sendResult ( result.internalBuffer (), result.size () );
			return;
			}
		
		//	возвращает список идентификаторов записей в таблице users, отобранных по фильтру
		if ( ( options & GETUSERNODEINFO_OPTIONS_IDM_USER_LIST ) != 0 )
			{
			// With no users table, an empty result is sent.
			if ( ut == null )
				{	
				sendResult ();
				return;
				}

			final DoubleSet users = new DoubleSet ();
			ut.selectFiltered ( ssContext, users, getDeletedUsers, fieldFilter );
			for ( Cursor.Double user : users )
				out.putDouble ( 1, user.value );
			out.flush ();
			sendResult ( result.internalBuffer (), result.size () );
			return;
			}
			
		//	отмечает в таблице users помеченные на удаление
		if ( ( options & GETUSERNODEINFO_OPTIONS_IDM_DELETE ) != 0 )
			{	
			// Without a users table, the delete flag is acknowledged with an empty result and
			// nothing is changed.
			if ( ut != null )
				ut.markDelete ( ssContext, this, nodeId, true );
			sendResult ();
			return;
			}
		
		if ( ( options & GETUSERNODEINFO_OPTIONS_IDM_UNDELETE ) != 0 )
			{	
			if ( ut != null )
				ut.markDelete ( ssContext, this, nodeId, false );
			sendResult ();
			return;
			}
		
		// From here on, the request reads information about the node itself.
		final AccountNode node = MtdEngine.getValidAccountNode ( nodeId );
		
		//	путь по группам к заданной роли
		if ( calcGroups != null && calcGroups.length != 0 )
			{
			final CalcTree tree = new CalcTree ();
			final CalcNode calcNode = tree.calc ( role, calcGroups );
			if ( calcNode != null )
				{
				DoubleList list = new DoubleList ( 4 );
				calcNode.getNodePath ( list );
				// Path order runs from the starting group to the role. For example, groups [A]
				// where A's parent is B and B is the role gives [A, B].
				out.putRaw ( 15, LittleEndian.doubleArrayToBinary ( list.toArray () ) );
				}
			}
		
		//	эффективные группы
		if ( ( options & GETUSERNODEINFO_OPTIONS_ALL_GROUPS ) != 0 )
			{
			final double[] groups = node.effectiveGroups ();
			if ( groups != null && groups.length > 0 )
				out.putRaw ( 34, LittleEndian.doubleArrayToBinary ( groups ) );
			}
		else
		//	явные группы
		if ( ( options & GETUSERNODEINFO_OPTIONS_EXPLICIT_GROUPS ) != 0 )
			{
			final double[] groups = node.explicitGroups ();
			if ( groups != null && groups.length > 0 )
				out.putRaw ( 34, LittleEndian.doubleArrayToBinary ( groups ) );
			}
		else
		if ( ( options & GETUSERNODEINFO_OPTIONS_PARENT_GROUPS ) != 0 )
			{
			final double[] groups = node.parentGroups ();
			if ( groups != null && groups.length > 0 )
				out.putRaw ( 34, LittleEndian.doubleArrayToBinary ( groups ) );
			}
		else
		if ( ( options & GETUSERNODEINFO_OPTIONS_HAS_PASSWORD ) != 0 )
			if ( node.getType () == 3 )
				{
				final UserNode userNode = (UserNode)node;
				// Checks against an empty string; a failed check is taken as meaning the password
				// is set.
				if ( !userNode.checkPassword ( "" ) )
					//	пароль у пользователя задан
					out.putEmpty ( 55 );
				}
			
		// The role, the blocked flag and the trash marker are written for every node, whatever the
		// options.
		if ( node.getType () == 3 )
			{
			final UserNode	userNode = (UserNode) node;
			out.putInt32 ( 38, userNode.getRole ().toInt () );
			}
		out.putBool ( 52, node.isBlocked () );
		if ( node.isInTrashRecursive () )
			out.putEmpty ( 66 );

		out.flush ();
		sendResult ( result.internalBuffer (), result.size () );
		}
	
	/**
	 * эффективные группы состоят из переданных групп, дополненных их эффективными группами.
	 * @param parents	родительские роли
	 * @param roles		назначенные роли
	 * @return	список групп как объединение параметров с дополнением их эффективных групп
	 */
	public static double[] calcEffectiveRoles ( final double[] parents, final double[] roles )
		{
		final DoubleSet effective = new DoubleSet ();
		if ( parents != null && parents.length != 0 )
			calcEffective ( parents, effective );
		if ( roles != null && roles.length != 0 )
			calcEffective ( roles, effective );

		return effective.toArray ();
		}

	/**
	 * вычислитель дерева
	 */
	static class CalcTree
		{
		/** загруженные узлы в рабочей области */
		final ArrayList<CalcNode>	nodes;
		/** идентификаторы загруженных групп */
		final DoubleSet				loaded;
		
		final MtdCache				mtdCache;
		
		/**
		 * инициализатор дерева
		 */
		CalcTree ()
			{
			nodes = new ArrayList<> ();
			loaded = new DoubleSet ();

			mtdCache = MtdEngine.getMtdCache ();
			}
		
		/**
		 * сделать расчет пути к искомой группе и вернуть первый найденный
		 * @param nodeId	идентификатор искомой группы
		 * @param groups	список групп
		 * @return	узел дерева вычисления
		 */
		CalcNode calc ( double nodeId, double[] groups )
			{
			for ( double g : groups )
				if ( !loaded.contains ( g ) )
					{
					final AccountNode account = mtdCache.getAccount ( g );
					if ( account != null && !account.isInTrashRecursive () )
						if ( account instanceof GroupNode )
							{
							// Top-level nodes have no parent, so a path that ends here contains
							// only the target.
							CalcNode node = new CalcNode ( account, null, g, this );
							// Group ids are compared with exact double equality.
							if ( g == nodeId )
								return node;
							nodes.add ( node );
							loaded.add ( g );
							node = node.calc ( nodeId );
							if ( node != null )
								return node;
							}
					}
			return null;
			}
		}
	/**
	 * узел в древе рассчитываемых ролей
	 */
	static class CalcNode
		{
		/** учетный узел */
		final AccountNode		account;
		/** родительский узел в дереве */
		final CalcNode			parent;
		/** идентификатор группы */		
		final double			nodeId;
		/** дерево, к которому привязан узел */
		final CalcTree			tree;
		/** дочерние узлы дереве расчета */
		final ArrayList<CalcNode>	nodes;
		/**
		 * инциализация узла
		 * @param account	узел дерева учета
		 * @param parent	родительский элемент
		 * @param nodeId	идентификатор узла
		 * @param tree		дерево расчета
		 */
		CalcNode ( final AccountNode account, final CalcNode parent, final double nodeId, final CalcTree tree )
			{
			this.nodes = new ArrayList<> ();
			this.account = account;
			this.parent = parent;
			this.nodeId = nodeId;
			this.tree = tree;
			}
		
		/**
		 * определить и вернуть первый найденный путь
		 * @param nodeId	искомый узел
		 * @param groups	список групп для расчета
		 * @return	вычисленный узел или null, если поиск неудачен
		 */
		CalcNode calc ( double nodeId, double[] groups )
			{
			for ( double g : groups )
				if ( !tree.loaded.contains ( g ) )
					{
					final AccountNode accountNode = tree.mtdCache.getAccount ( g );
					if ( accountNode != null && !accountNode.isInTrashRecursive () )
						if ( accountNode instanceof GroupNode )
							{
							CalcNode node = new CalcNode ( accountNode, this, g, tree );
							if ( g == nodeId )
								return node;
							nodes.add ( node );
							tree.loaded.add ( g );
							node = node.calc ( nodeId );
							if ( node != null )
								return node;
							}
					}
			return null;
			}
		
		/**
		 * рекурсивно ищет путь к искомой группе через родительские, затем явные группы узла
		 * @param nodeId	идентификатор искомого
		 * @return	узел из рабочего дерева, или null, если не удалось найти
		 */
		CalcNode calc ( double nodeId )
			{
			// Parent groups are searched before explicit groups, so a path through parents is
			// preferred.
			CalcNode node;
			double[] groups = account.parentGroups ();
			node = calc ( nodeId, groups );
			if ( node != null )
				return node;
			groups = account.explicitGroups ();
			node = calc ( nodeId, groups );
			return node;
			}
		
		/**
		 * собирает путь от корня дерева расчета до данного узла
		 * @param path	накапливаемый путь с идентификаторами записи
		 */
		void getNodePath ( final DoubleList path )
			{
			//	сначала прохождение к корню
			if ( parent != null )
				parent.getNodePath ( path );
			//	затем добавление узлов от корня
			path.add ( nodeId );
			}
		}
	/**
	 * рекурсивный обход групп с накоплением эффективных групп
	 * @param nht		хеш таблица узлов
	 * @param groups	набор групп
	 * @param effective	эффективные группы
	 */
	static void calcEffective ( final NodeHashTable nht, final double[] groups, final DoubleSet effective )
		{
		for ( double g : groups )
			{
			//	такой узел -- группа -- уже был обработан и нет смысла в его дальнейшей обработке, поэтому проверяем его исключение из обработки
			if ( !effective.contains ( g ) )
				{
				final AccountNode account = nht.getAccount ( g );
				if ( account != null && !account.isInTrashRecursive () )
					if ( account instanceof GroupNode )
						{
						// Stores the account's own id rather than g.
						effective.add ( account.getId () );
						
						double[] accountGroups = account.parentGroups ();
						calcEffective ( nht, accountGroups, effective );
						
						accountGroups = account.explicitGroups ();
						calcEffective ( nht, accountGroups, effective );
						}
				}
			}
		}
	/**
	 * вычисление пройденных групп
	 * @param groups	список групп
	 * @param effective	хеш для добавления
	 */
	static void calcEffective ( final double[] groups, final DoubleSet effective )
		{
		final MtdCache mtdCache = MtdEngine.getMtdCache ();
		for ( double g : groups )
			{
			AccountNode account = mtdCache.getAccount ( g );
			if ( account != null && !account.isInTrashRecursive () )
				if ( account instanceof GroupNode )
					{
					effective.add ( g );
					
					double[] accountGroups = account.effectiveGroups ();
					for ( double e : accountGroups )
						effective.add ( e );
					}
			}
		}
	}
