/*
 * Reads the user-roles table configuration from a server node descriptor's tagged binary blob and
 * checks that the configured fields exist with allowed types. It then reads and rewrites a user's
 * role ids through SQL. Whenever the configuration is absent or invalid and validation is off, the
 * constructor returns early, leaving an unconfigured instance. select opens and commits its own
 * connection. update works on the caller's connection, deleting all of the user's rows before
 * inserting the new roles as one batch.
 */
package inform.agent.mtd;

import inform.adt.InformException;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.TaggedReader;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.scripts.SSContext;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;
import java.util.BitSet;

/**
 * Параметры таблицы ролей пользователей.
 */
public class RolesTable extends SystemTable
{

	/**
	 * Takes the descriptor from the node returned by MtdEngine.getValidNode(2.0) and validates it.
	 */
	public RolesTable() throws IOException
	{
		this(((ServerNode)MtdEngine.getValidNode(2.0)).descriptor(), true);
	}

	public RolesTable(boolean validate) throws IOException
	{
		this(((ServerNode)MtdEngine.getValidNode(2.0)).descriptor(), validate);
	}

	public RolesTable(ServerNode.Descriptor dsc) throws IOException
	{
		this(dsc, true);
	}

	/**
	 * Tag 1 gives the table id, tag 2 a field index with the field id under subtag 3, and tag 4
	 * the enabled flag. An empty blob or a zero table id returns early, as does a tag 2 seen
	 * before any table. An unknown table throws only when validate is set. An out-of-range index
	 * is recorded in readFields but not stored.
	 */
	public RolesTable(ServerNode.Descriptor dsc, boolean validate) throws IOException
	{
		assert(RTF_DESC.length == rtfCount);
		byte[] bin = dsc.rolesTable;
		if (bin == null || bin.length==0)
			return;
		TaggedReader reader = new TaggedReader(bin);
		BitSet readFields = new BitSet();
		while (reader.next())
			switch (reader.getCurrentTag())
			{
				case 1:
				{	double id = reader.getNodeID();
					if (id == 0.0)
						return;
					table = TableDescriptor.getIfExists(id);
					if (table == null)
					{	if (validate)
							throw new InformException("Таблица пользователей не найдена [" + (long)id + "]");
						return;
					}
					else
						continue;
				}

				case 2:
					if (table == null)
						return;
					int index = reader.getInt();
					readFields.set(index);
					if(index >= 0 && fields.length > index)
						fields[index] = table.getFieldDescriptor(reader.getInt(3));
					continue;

				case 4:
				{	enabled = reader.getBoolean();
					continue;
				}
			}
		
		// убеждаюсь, что поля есть и типы совпадают
		for (int i = 0; i < fields.length; i++)
		{
			// Every slot must hold a field. A missing field clears table, and when validating, the
			// message depends on whether a tag 2 entry named this index.
			FieldDescriptor f = fields[i];
			SystemFieldDesc fd = RTF_DESC[i];
			if (f == null)
			{	TableDescriptor t = table;
				table = null;
				if (validate)
				{	if (readFields.get(i))
						throw new InformException("В таблице ролей пользователей не настроено поле " + fd.name + " (таблица " + t.toString() + ")" );
					else
						throw new InformException("В структуре таблицы ролей пользователей не найдено поле " + fd.name + " (таблица " + t.toString() + ")" );
				}
				else
					return;
			}
			// Each slot's field type code is checked against its RTF_DESC entry, so the user field
			// must be a key type and the role field a metadata type.
			if (!fd.isValid(f.getType().toInt()))
			{	TableDescriptor t = table;
				table = null;
				if (validate)
					throw new InformException("Поле " + f.getCaption() + "(" + fd.name + ") таблицы ролей пользователей имеет неверный тип (таблица: " + t.toString() + ")");
				else
					return;
			}
		}
		// Reached only when both fields passed validation.
		primaryKey = table.getRecordIdField();
	}

	/**
	 * Returns null when roles are disabled or userId is zero, an empty array when the user has no
	 * rows, and otherwise the role ids collected in a DoubleSet.
	 */
	public double[] select(SSContext ssc, double userId) throws SQLException
	{
		if (!enabled())
			return null;
		if (userId == 0.0)
			return null;
		DoubleSet res = null;
		SqlStringBuilder sb = new SqlStringBuilder();
		sb.append("select ");
		sb.append(fields[rtfRoleId]);
		sb.append(" from ").appendFull(table);
		sb.append(" where ").append(fields[rtfUserId]).append("=?");
		DatabaseConnection c = table.getDatabaseDescriptor().connect(null, "RolesTable.select by userId");
		try
		{
			PreparedStatement s = c.prepareStatement("RolesTable.select by userId", sb.toString());
			try
			{
				s.setDouble(1, userId);
				ResultSet r = s.executeQuery(ssc);
				try
				{
					while (r.next())
					{
						double roleId = r.getAsDouble(1);
						if (res == null)
							res = new DoubleSet();
						res.add(roleId);
					}
				}
				finally
				{
					r.close();
				}
			}
			finally
			{
				s.close();
			}
			// The commit ends the read on this connection, which is opened here and always closed
			// in finally.
			c.commit();
		}
		finally
		{
			c.close();
		}
		return res == null ? Empty.doubleArray : res.toArray();
	}

	/**
	 * Replaces a user's roles on the caller's connection without committing. roleRids is read only
	 * when a primary key is configured and must run parallel to roles.
	 */
	public void update(SSContext ssc, ServerSideHost host, DatabaseConnection connection, double userId, double[] roles, double[] roleRids) throws SQLException
	{
		SqlStringBuilder sb = new SqlStringBuilder();
		sb.append("delete from ").appendFull(table).append(" where ").append(fields[rtfUserId]).append("=?");
		SqlStringBuilder sb2 = null;
		if (roles.length != 0)
		{
			sb2 = new SqlStringBuilder();
			sb2.append("insert into ").appendFull(table).append('(');
			if (primaryKey != null)
				sb2.append(primaryKey).append(", ");
			sb2.append(fields[rtfUserId]).append(", ").append(fields[rtfRoleId]).append(") values (");
			if (primaryKey != null)
				sb2.append("?,");
			sb2.append("?,?)");
		}
		PreparedStatement s = connection.prepareStatement("RolesTable.update delete", sb.toString());
		try
		{
			s.setQueryTimeout();
			s.setTableDesc(table);
			s.setDouble(1, userId);
			s.executeUpdate(ssc);
		}
		finally
		{
			s.close();
		}
		// With no roles, the user's rows are only deleted and sb2 was never built.
		if (roles.length == 0)
			return;
		s = connection.prepareStatement("RolesTable.update insert", sb2.toString());
		try
		{
			s.setQueryTimeout();
			// addBatch runs at the start of every iteration after the first, after the previous
			// row's parameters were set. The last row's parameters are set just before
			// executeUpdate.
			for (int i = 0; i < roles.length; i++)
			{	if (i != 0)
					s.addBatch();
				// Parameters are numbered from 1. With a primary key, the record id is 1, the user
				// is 2 and the role is 3; without one, the user is 1 and the role is 2.
				int p = 0;
				if (primaryKey != null)
				{	p++;
					s.setDouble(p, roleRids[i]);
				}
				p++;
				s.setDouble(p, userId);
				p++;
				s.setDouble(p, roles[i]);
			}
			s.executeUpdate(ssc);
		}
		finally
		{
			s.close();
		}
	}

	/**
	 * The index is rtfUserId or rtfRoleId. The slot is null when the configuration stopped before
	 * filling it.
	 */
	public FieldDescriptor field(int index)
	{
		return fields[index];
	}

	public FieldDescriptor primaryKey()
	{
		return primaryKey;
	}

	/**
	 * Поля таблицы ролей: идентификатор пользователя и идентификатор роли.
	 */
	private final FieldDescriptor[] fields = new FieldDescriptor[2];

	/**
	 * Первичный ключ таблицы, используемый в записях с ролями пользователей.
	 */
	private FieldDescriptor primaryKey = null;

	// номера полей таблицы
	public static final int rtfUserId = 0;
	public static final int rtfRoleId = 1;
	/**
	 * Must equal RTF_DESC.length, which the constructor asserts.
	 */
	public static final int rtfCount = 2;

	/**
	 * Entries are ordered by the rtf* indices, since the constructor matches RTF_DESC[i] with
	 * fields[i].
	 */
	private static final SystemFieldDesc[] RTF_DESC =
	{
		/*rtfUserId*/ new SystemFieldDesc("Пользователь", keyTypes),
		/*rtfRoleId*/ new SystemFieldDesc("Роль", metaTypes)
	};
}
