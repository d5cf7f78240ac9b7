/*
 * Collects changed rows grouped by table node id and writes them as tagged binary records. For
 * each table, serialize emits a TAG_CN_TABLE_DATA record holding the table id (double) and row
 * count (int), followed by a TAG_CN_ROWINFO record with 32 little-endian bytes per row: row id,
 * parent table node id, parent row id (doubles), data link and change kind (ints). Each table
 * keeps at most 64 rows and at most one ROW_APPENDED entry; further appends for that table are
 * dropped.
 */
package inform.agent.db;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.utils.ParentRowInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

public class ReplicationData
{
	public static final int TAG_CN_TABLE_DATA = 1;
	public static final int TAG_CN_ROWINFO = 2;
	public static final int TAG_CN_NODE_CONTENT = 3;
	public static final int TAG_CN_NEW_NODE = 4;
	public static final int TAG_CN_NODE_CACHE = 5;
	public static final int TAG_CN_TABLE_METADATA = 6;

	private static final int MAX_REPLICATED_ROWS = 64;

	public static final int ROW_MODIFIED = 0;
	public static final int ROW_APPENDED = 1;
	public static final int ROW_DELETED = 2;


	private static class RowInfo
	{
		double rowId;
		ParentRowInfo parentInfo;
		int changeKind;
	}

	private static class RowInfoList extends ArrayList<RowInfo>
	{
		private boolean hasInsertions = false;
		double tableId;

		/**
		 * The append check runs before the size check, so a first append that arrives when the
		 * list already holds 64 rows still sets hasInsertions and is dropped, and later appends
		 * for that table are dropped too.
		 */
		void add(int kind, double rowId, ParentRowInfo parentInfo)
		{
			if (kind == ROW_APPENDED)
			{
				if (hasInsertions)
					return;
				hasInsertions = true;
			}
			if (size() >= MAX_REPLICATED_ROWS)
				return;

			RowInfo rowInfo = new RowInfo();
			add(rowInfo);
			rowInfo.changeKind = kind;
			rowInfo.rowId = rowId;
			rowInfo.parentInfo = parentInfo;
		}

		/**
		 * Only the first row with the old id is renamed; rows with no match are left unchanged.
		 */
		void primaryKeyChanged(double newRowId, double oldRowId)
		{
			for (RowInfo r : this)
			{
				if (r.rowId == oldRowId)
				{
					r.rowId = newRowId;
					break;
				}
			}
		}

		void serialize(TaggedWriter writer) throws IOException
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			LittleEndianDataOutputStream stream = new LittleEndianDataOutputStream(bytes);
			for (RowInfo parentData : this)
			{
				stream.writeDouble(parentData.rowId);
				// A row without a parent writes zeros in the three parent fields, keeping each row
				// entry 32 bytes long.
				if (parentData.parentInfo == null)
				{
					stream.writeDouble(0.);
					stream.writeDouble(0.);
					stream.writeInt(0);
				}
				else
				{
					stream.writeDouble(parentData.parentInfo.tableNodeId());
					stream.writeDouble(parentData.parentInfo.rowId());
					stream.writeInt(parentData.parentInfo.dataLink());
				}
				stream.writeInt(parentData.changeKind);
			}
			stream.flush();
			writer.putRaw(TAG_CN_ROWINFO, bytes);
		}

		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof RowInfoList))
				return false;
			if (!super.equals(o))
				return false;
			RowInfoList rowInfos = (RowInfoList) o;
			return hasInsertions == rowInfos.hasInsertions &&
				Double.compare(tableId, rowInfos.tableId) == 0;
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(super.hashCode(), hasInsertions, tableId);
		}
	}

	private final ArrayList<RowInfoList> rows = new ArrayList<>();

	/**
	 * Tables are found by exact double comparison of the node id; a table's first change creates
	 * its list, so every list holds at least one row.
	 */
	public void add(double tableNodeId, int changeKind, double rowId, ParentRowInfo parent)
	{
		for (RowInfoList list : rows)
		{
			if (list.tableId == tableNodeId)
			{
				list.add(changeKind, rowId, parent);
				return;
			}
		}

		RowInfoList list = new RowInfoList();
		rows.add(list);

		list.tableId = tableNodeId;
		list.add(changeKind, rowId, parent);
	}

	public void add(double tableNodeId, int changeKind, double rowId)
	{
		add(tableNodeId, changeKind, rowId, null);
	}

	/**
	 * Changes for a table with no recorded rows are ignored.
	 */
	public void primaryKeyChanged(double tableNodeId, double newRowId, double oldRowId)
	{
		for (RowInfoList list : rows)
		{
			if (list.tableId == tableNodeId)
			{
				list.primaryKeyChanged(newRowId, oldRowId);
				return;
			}
		}
	}

	public void serialize(TaggedWriter writer) throws IOException
	{
		for (RowInfoList list : rows)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			LittleEndianDataOutputStream stream = new LittleEndianDataOutputStream(bytes);
			stream.writeDouble(list.tableId);
			stream.writeInt(list.size());
			// The written bytes are flushed into the array before it is passed to putRaw, and the
			// table header always precedes its row record.
			stream.flush();
			writer.putRaw(TAG_CN_TABLE_DATA, bytes);

			list.serialize(writer);
		}

	}

	public boolean isEmpty()
	{
		return rows.isEmpty();
	}
}
