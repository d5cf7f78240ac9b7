/*
 * Presents a reference table to scripts as one record, chosen by the ID that the owning rowset
 * holds in a given field of its current row. Each table field is wrapped as a DatasourceField that
 * reads through this object as its RowsetAccessor. getCurrentRow therefore resolves the owner's
 * current ID against a DirectoryRowset obtained from the task, keyed by table and, for periodic
 * storage, by the actual point. A cache miss triggers prefetch, which queries the table for a
 * batch of IDs and stores a NoRow marker for each requested ID not found, so it is not queried
 * again. A DirectoryProfile, when the task supplies one, counts accesses, requests, records and
 * request time.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.ObjectSizer;
import inform.adt.collections.DoubleSet;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.DirectoryRowset;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.ForwardOnlyRowset;
import inform.agent.db.Row;
import inform.agent.db.Rowset;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.RowsetRandomAccessor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.utils.DirectoryRowsetCacheKey;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.QueryGeneratedSql;
import inform.agent.scripts.stat.DirectoryProfile;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

@SuppressWarnings("serial")
public class Directory extends ScriptableObject implements RowsetAccessor
{
	@Override 
	public String getClassName()
	{
		return "Directory";
	}
	@Override
	public TableDescriptor getTableDescriptor()
	{
		return tableDesc;
	}
	@Override
	public int getNullSortKind()
	{
		return ra == null ? 0 : ra.getNullSortKind();
	}
	@Override
	public DatasourceField findfieldById(int fieldId)
	{
		return fields.get(fieldId);
	}
	
	@Override
	public void enableFieldValueGenerator(int fieldIndex, boolean value) { }
	
	/*package*/ Directory(
		SSContext ssContext,
		Scriptable scope
		,Task task
		,RowsetAccessor ra
		,FieldDescriptor field
		,TableDescriptor tableDesc
	) throws InformException
	{
		this.task = task;
		this.ra = ra;
		this.fieldIndex = field.getIndex();
		this.name = field.getIdent();
		this.tableDesc = tableDesc;
		// The owner's periodic binding is kept so rows() can tell when the actual point changes.
		this.actualPoint = ra.getPeriodicBind();
		this.ssContext = ssContext;
		for(FieldDescriptor f : tableDesc.getFields() )
			fields.put(DatasourceField.createInstance(ssContext, scope,f,task,this));
		// The task may return null here, so every profile use is guarded.
		profile = task.addDirectory(tableDesc.getNodeId(),task.nodeId());
	}
	@Override 
	public void notifySortingFieldModified(Object field) { }
	private double rowId() throws InformException
	{
		// A NULL in the ID field is read through getNumeric like any other value.
		return ra.isCurrentRowAvailable()  ? ra.getCurrentRow().getNumeric(fieldIndex)
				: 0D // Если текущей записи нет, то будем использовать нулевой ИД, которого нет нигде  
		;
	}
	/*nullable*/private Row getCurrentRowInternal() throws InformException
	{
		// Counted on every lookup, including the one isCurrentRowAvailable makes.
		if( profile != null )
			profile.addAccessCount();
		double rowId = rowId();
		final DirectoryRowset rows = rows();
		Row result = rows.get(rowId);
		// The database is queried only when the ID is neither cached nor marked absent and the
		// cache is not fully filled.
		if( result == null && !rows.isFullyFilled() )
		{
			try {	
				RowsetRandomAccessor rra = ra instanceof RowsetRandomAccessor ? (RowsetRandomAccessor)ra : null;
				if( rra != null && rra.canRandomAccess() )
				{
					DoubleSet ids = new DoubleSet();
					ids.add(rowId);
					// Произведем сканирование в прямом направлении.
					int ri = rra.getCurrentRowIndex();
					// A negative index means the owner is positioned before its first row, so
					// scanning starts at row 0.
					if( ri < 0 )
						ri = 0;
					for(int idx = ri;idx < rra.getRowsCount(); idx++)
					{
						Row r = rra.getRow(idx);
						if( !r.getNullFlag(fieldIndex) )
						{	
							double id = r.getNumeric(fieldIndex);
							// Only IDs not already cached and not yet collected are added, so with
							// the current ID first, 127 more new IDs bring the set to 128 and stop
							// the scan.
							if( rows.get(id) == null && ids.add(id) && ids.size() == MAX_REQ_ROWS_COUNT )
								break;
						}
					}
					prefetch(rows,ids.toArray());
				}
				else
					prefetch(rows,rowId);
				result = rows.get(rowId);
			}
			catch(Throwable ex)
			{
				throw InformException.wrap(ex);
			}
		}
		// A NoRow marker means the database was asked and had no such record, and this is reported
		// as null.
		return result instanceof NoRow ? null : result;
	}
	/* Эту логику имеет смысл добавить также в UTILS.CACHE и DIRECTORYLOOKUP
	 * По возможности следует использовать InListCondition при больших множествах 
	 */
	private static final int MAX_REQ_ROWS_COUNT = 128;
	private static final int FULLOAD_LIMIT = 4096;
	/**
	 * Returns true when all rows were read and absent IDs were marked, or false once more than
	 * FULLOAD_LIMIT rows arrive, leaving the rows added so far in the cache with no markers.
	 */
	private boolean prefetch(DirectoryRowset rows,double... ids) throws Exception
	{
		long startTime = System.currentTimeMillis();
		Query query = new Query(getHost(), getNullSortKind()); 
		query.createParameterizedTableCondition(tableDesc.getNodeId());
		// Periodic tables are queried at the actual point stored in the cache key, so the query
		// matches the cache it fills.
		if( rows.cacheKey.hasActualPoint )
			query.getRootNode().setActualPoint(rows.cacheKey.actualPoint);
		if( ids.length == 0 )
			query.setFetchLimit(FULLOAD_LIMIT+1);
		String sqlText = query.generateSqlText(null, null);
		if( ids.length != 0 )
		{
			// обрамим наш запрос, чтобы наложить дополнительные условия
			FieldDescriptor recordId = tableDesc.getRecordIdField();
			String recordIdRawName;
			if( recordId != null )
				recordIdRawName = recordId.getRawName();
			else
				recordIdRawName = "ID";
				
			// With three IDs the result is SELECT T.* FROM (query)T WHERE T.ID IN (?,?,?), using
			// the record ID field's raw name when the table has one.
			StringBuilder _sqlText = new StringBuilder("SELECT T.* FROM (");
			_sqlText.append(sqlText);
			_sqlText.append(")T WHERE T.")
				.append(recordIdRawName)
				.append(" IN (")
			;
			for(int i = 0; i < ids.length; i++)
			{
				if( i > 0 )
					_sqlText.append(',');
				_sqlText.append('?');
			}
			_sqlText.append(')');
			sqlText = _sqlText.toString();

		}
		PreparedStatement stmt = getDBManager().
			getConnection(tableDesc.getDbId(),"JS:Directory::getCurrentRowInternal").
			prepareStatement("Directory.loadData",sqlText);
		try
		{
			stmt.setQueryTimeout();
			QueryGeneratedSql.appendParametersTo(query.getSqlParameters(),stmt);
			if( ids.length != 0 )
			{
				// ID placeholders follow the query's own parameters, so if the query bound 2
				// values the IDs start at index 3.
				int offs = stmt.getParamValuesCount()+1;
				int idx = 0;
				for(double i : ids)
					stmt.setDouble(offs+idx++, i);
			}
			int count = 0;
			Rowset rowset = new ForwardOnlyRowset(ssContext, getDBManager(), tableDesc, stmt, 0, true, ra.internStrings());
			try 
			{
				while( rowset.next() )
				{
					rows.add(rowset.getCurrentRow());
					if( ++count > FULLOAD_LIMIT )
						return false;
				}
				// Requested IDs still missing after the scan get NoRow markers, so later lookups
				// for them hit the cache.
				for(double i : ids)
					if(rows.get(i) == null )
						rows.add(new NoRow(i));
				return true;
			}
			finally
			{
				// The rowset is closed and profile statistics recorded even when reading fails,
				// before the outer finally closes the statement.
				rowset.close();
				if( profile != null )
				{
					profile.addRequestTime(System.currentTimeMillis() - startTime);
					profile.addRequestCount();
					profile.addRecordCount(count);
				}
			}
		}
		finally
		{
			stmt.close();
		}
	}
	@Override
	public Row getCurrentRow() throws InformException
	{
		Row result = getCurrentRowInternal();
		if( result == null )
			throw new InformException(String.format("Запись [%.0f] в справочнике [id:%.0f, name:%s] не найдена",rowId(),tableDesc.getNodeId(),name));
		return result;
	}
	/**
	 * Returns field object by id.
	 * @param fieldId id of field to find
	 * @return field object with given id or null if field not found
	 */
	public DatasourceField getFieldById(int fieldId)
	{
		return fields.get(fieldId);
	} 
	/**
	 * Returns field object by name.
	 * @param name name of field to find
	 * @return field object with given name or null if field not found
	 */
	public DatasourceField getFieldByName(String name)
	{
		return fields.get(name);
	}
	@Override
	public Object get(String name,Scriptable start)
	{
		// Field names take precedence over ordinary properties of the same name on this object.
		if( !fields.contains(name) )
			return super.get(name,start);
		else
			return fields.get(name);
	}

	@Override
	public AbstractConnectionManager getDBManager()
	{
		return ra.getDBManager();
	}
	@Override
	public boolean isCurrentRowAvailable() throws InformException
	{
		// This performs the full lookup, so it may query the database and increment the access
		// count.
		return getCurrentRowInternal() != null;
	}
	// Разделяемая таблица методов this.get(), this.getFieldXXX()
	private DatasourceFieldList fields = new DatasourceFieldList();
	/**
	 * Acts as a loaded row whose cells are all NULL and read as 0, with setters that change
	 * nothing and return false, so fields read it as empty.
	 */
	private final class NoRow extends Row 
	{
		NoRow(double id)
		{
			this.id = id;
		}
		@Override 
		public boolean isRowLoaded() { return true; }
		@Override
		public double getNumeric(int index) {return 0; }
		@Override
		public void markDelete() { }
		@Override
		public boolean setNumeric(int index, double value) { return false; }
		@Override
		public long getBlobLength(int index) { return 0L; }
		@Override
		public Object getComplex(int index) { return null; }
		@Override 
		public boolean setComplex(int index, Object value) { return false; }
		@Override
		public boolean getNullFlag(int index) { return true; }
		@Override
		public boolean setNullFlag(int index) { return false; }
		@Override
		public boolean getModFlag(int index) { return false; }
		@Override
		public TableDescriptor getTableDescriptor() { return Directory.this.tableDesc; }
		@Override
		public boolean isToBeDeleted() { return false; }
		@Override
		public boolean isMarkDelete() { return false; }
		@Override
		public boolean isNew() { return false; }
		@Override
		public boolean isModified() { return false; }
		@Override
		public Iterator<FieldDescriptor> getChangedFieldsIterator() { throw new UnsupportedOperationException(); }
		@Override 
		public boolean isChangedFieldsEquals(DoubleSet changedFields) { return false; }
		@Override
		public void saved() { }
		@Override
		public void internalTransferTo(Rowset rowset) { }
		@Override
		public void reuse(TableDescriptor tableDescriptor) { }		
	};
	@ObjectSizer.HintShared private Task task;
	private RowsetAccessor ra;
	private final int fieldIndex;
	private final String name;
	private TableDescriptor tableDesc;
	/**
	 * The last cache obtained from the task, reused while its key still matches.
	 */
	private DirectoryRowset touchedRows; 
	private final ActualPoint actualPoint;
	private DirectoryProfile profile = null;
	public final SSContext ssContext;
	private DirectoryRowset rows()
	{
		// The actual point applies only when the table has periodic storage and the binding is
		// assigned.
		boolean hasActualPoint = tableDesc.isHasPeriodicStorage() && actualPoint != null && actualPoint.isAssigned();
		if( hasActualPoint )
		{
			double ap = actualPoint.getValue();
			// A change in the actual point value replaces the cached rowset with the task's rowset
			// for the new key.
			if( touchedRows == null || !touchedRows.cacheKey.isEqual(ap,tableDesc) )
				touchedRows = task.getDirectoryRowset(new DirectoryRowsetCacheKey(ap,tableDesc));
		}
		else if( touchedRows == null || !touchedRows.cacheKey.isEqual(tableDesc) )
			touchedRows = task.getDirectoryRowset(new DirectoryRowsetCacheKey(tableDesc));	
		return touchedRows;
	}
	@Override
	public ServerSideHost getHost()
	{
		return ra.getHost();
	}
	public void detach()
	{
		// Dropping the reference makes the next lookup fetch the rowset from the task again.
		touchedRows = null;
	}
	
	@Override 
	public boolean internStrings() { return ra.internStrings(); }
	
	@Override
	public ActualPoint getPeriodicBind()
	{
		return actualPoint;
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		throw new NotSerializableException("Сериализация объекта inform.agent.scripts.Directory запрещена");
	}

	private void readObject(ObjectInputStream in) throws IOException
	{
		throw new NotSerializableException("Сериализация объекта inform.agent.scripts.Directory запрещена");
	}
}
