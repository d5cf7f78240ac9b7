/*
 * Holds the server-side script for a tabular part: it wraps a ServerSideTableRecord, published to
 * scripts as the constant property "table", and fills its settings from a tagged stream. loadTag
 * binds the record to the table id, keeps the query-data script text, turns on debug mode and
 * builds the sorting list from field paths resolved against the record's metadata. After loading,
 * the record is told whether to send data in chunks, depending on whether sorting is set. Java
 * serialization of the object is refused.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.Rowset;
import inform.agent.db.SortDirection;
import inform.agent.db.SortingField;
import inform.agent.db.TableDescriptor;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;

/**
 * класс скрипта спецификации табличной части
 *
 */
public class ServerSideTable extends ServerSideExecutable {
	public static final int TAG_SST_TABLE = 6;
	private static final int TAG_SST_ONQUERYDATA = 7;
	private static final int TAG_SST_DEBUG = 8;
	public static final int TAG_SST_ONAPPEND = 9;
	public static final int TAG_SST_ONCHANGE = 10;
	public static final int TAG_SST_ONDELETE = 11;

	private static final int TAG_SST_SORTING = 40;

	private double tableId;
	private String onQueryData;

	final ServerSideTableRecord table;

	private final ArrayList<SortingField> sorting = new ArrayList<SortingField>();

    private boolean debug = false;

	private int nullSortKind;

	ServerSideTable(SSContext parentContext, int nullSortKind, double nodeID,
			ServerSideHost ssHost, AbstractConnectionManager dbManager,
			Task parent) throws IOException, InformException {
		super(parentContext, 7, nodeID, ssHost, dbManager,
				parent);
		this.nullSortKind = nullSortKind;
		if (ssContext != null) {
			ssContext.nodeId = nodeID;
			ssContext.script = "table";
		}
		// The record is built only after the superclass constructor, with this script as its owner
		// and the current null-sort kind; later setNullSortKind calls change only this field,
		// though sorting fields built afterwards in loadTag use the new value.
		table = new ServerSideTableRecord(this, nullSortKind);
		putConstProperty(this, "table", table);
	}

	/**
	 * Both serialization hooks throw, so writing or reading this object through object streams
	 * always fails.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		throw new NotSerializableException(
				"Сериализация объекта inform.agent.scripts.ServerSideTable запрещена");
	}

	private void readObject(ObjectInputStream in) throws IOException {
		throw new NotSerializableException(
				"Сериализация объекта inform.agent.scripts.ServerSideTable запрещена");
	}

	public ServerSideTableRecord getTable() {
		return table;
	}

	public double getTableId() {
		return tableId;
	}

    public void setNullSortKind(int nullSortKind) {
        this.nullSortKind = nullSortKind;
    }

    public int getNullSortKind() {
        return nullSortKind;
    }

	public void setBlobReceiving(int blobReceiving) {
		table.setBlobReceiving(blobReceiving);
	}

	public String getOnQueryData() {
		return onQueryData;
	}

	public Rowset getResultRowset() {
		return table.getResultRowset();
	}

	@Override
	public String getClassName() {
		return "ServerSideTable";
	}

    @Override
    public void load(TaggedReader reader) throws IOException {
        super.load(reader);
        // data is sent in chunks only when no sorting is requested
        table.chunkSend = !isSorting();
    }

	@Override
	protected void loadTag(int tag, TaggedReader reader) throws IOException,
			InformException {
		// Tags not listed here are ignored.
		switch (tag) {
		case TAG_SST_TABLE: {
			reader.skip();
			tableId = reader.getDouble(151);
			// The record receives this script as parent scope before its table id is set.
			table.setParentScope(this);
			table.setTable(tableId);
		}
			break;
		case TAG_SST_ONQUERYDATA:
			onQueryData = reader.getAnsi();
			break;
        case TAG_SST_DEBUG:
            debug = true;
            break;
        case TAG_SST_SORTING: {
        	// Clearing first makes a repeated sorting tag replace the list instead of adding to
        	// it.
        	sorting.clear();
            TaggedReader stream = reader.getSubStreamReader();

    		int[] fieldPath = null;
    		SortDirection direction = SortDirection.ASCENDING;

            while (stream.next()) {
            	switch (stream.getCurrentTag()) {
            	// Tag 43 holds the field path as little-endian ints; the tag right after it picks
            	// the direction, 44 for ascending and 45 for descending, and any other tag keeps
            	// the direction already set.
            	case 43:
            		fieldPath = LittleEndian.toIntArray(stream.getRaw());
                    switch (stream.getNextTag()) {
                    case 44:
                		direction = SortDirection.ASCENDING;
                    	break;
                    case 45:
                		direction = SortDirection.DESCENDING;
                    	break;
                    }
                    break;
                }
                // An empty or absent path adds nothing; otherwise the first path element selects
                // the field descriptor from the record's metadata, and the whole path goes with it
                // into the SortingField.
                if (fieldPath != null && fieldPath.length > 0) {
                    TableDescriptor metadata = table.getMetadata();
            		SortingField sf = new SortingField(metadata, nullSortKind, metadata.getFieldDescriptor(fieldPath[0]), direction, fieldPath);
            		sorting.add(sf);
                }
            }
        	break;
        }
		}
	}

	public boolean isSorting() {
		return !sorting.isEmpty();
	}

	/**
	 * Returns the live list, so changes made by the caller affect isSorting and later sorting.
	 */
	public Collection<SortingField> getSorting() {
		return sorting;
	}

	/**
	 * Copies the given fields into the own list, so later changes to the argument are not seen
	 * here.
	 */
	public void setSorting(Collection<SortingField> sorting) {
		this.sorting.clear();
		this.sorting.addAll(sorting);
	}

    public boolean isDebugMode() {
        return debug;
    }
}
