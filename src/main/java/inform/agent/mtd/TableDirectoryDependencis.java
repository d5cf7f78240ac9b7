/*
 * Keeps a process-wide reverse index from each referenced table id to the node ids of tables whose
 * directory fields point at it, and answers getReferencesToTable from it. invalidate,
 * incErrorCount and clearCache only record state under the changedTables lock. The next lookup
 * then either replays the recorded changed tables into the index, or clears everything and reloads
 * all typed table nodes from the metabase. It reloads when the cache is flagged invalid, too many
 * tables changed, or too many errors were counted. The changedTables lock guards the change set,
 * error count and validity flag; the dependencies lock guards the index.
 */
package inform.agent.mtd;

import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleSet;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.ClosableResult;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.mtd.nodes.GenericNodeHashTable;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.TableNode;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;

public class TableDirectoryDependencis {
	public static final int MAX_ERROR_COUNT    = 8;
	public static final int MAX_CHANGED_TABLES = 16;   // margin to rebuild

	/**
	 * Set of referring table ids, keyed by the referenced table id. toArray keeps its result until
	 * the next add, so repeated lookups reuse one array. Any add, even of a duplicate id, drops
	 * that cached array.
	 */
	private static class TableReferences extends DoubleSet implements DoubleHash.Entry  {
		final double id;
		double[] cacheArray;

		public TableReferences(double id) {
			super();
			this.id = id;
		}
		@Override
		public double key() {
			return id;
		}
		@Override
		public boolean add(double nodeId) {
			cacheArray = null;
			return super.add(nodeId);
		}
		@Override
		public double[] toArray() {
			if (cacheArray == null)
				cacheArray = super.toArray();
			return cacheArray;
		}
	}

	private static final int[] TABLE_TYPES =  new int[] {
            12,
	};
	private static final DoubleHash<TableReferences> dependencies = new DoubleHash<TableReferences>();
	private static final DoubleSet changedTables = new DoubleSet();
	private static int errorCount = 0;

	private static boolean cacheIsValid = false;

	/**
	 * Update arrays of dependencies for selected table.
	 *
	 * @param td - a table descriptor
	 */
	private static void updateTableReferences(TableDescriptor td) {
		// Only tables that check referring integrity and are operable contribute. Each non-virtual
		// directory field without the don't-check flag files this table's node id under the
		// field's reference id, and the set absorbs repeats.
		if (td.isCheckReferringIntegrity() && td.isOperableTable())

			for (FieldDescriptor fd : td.getFields())

				if (fd.getType() == DataType.DIRECTORY && !fd.isVirtual() && !fd.isDontCheckRefs()) {
					Double refId = fd.getReferenceId();
					TableReferences refs = dependencies.get(refId);
					if (refs == null) {
						refs = new TableReferences(refId);
						dependencies.add(refs);
					}
					refs.add(td.getNodeId());
				}
	}

	/**
	 * Get all table IDs which have reference fields to selected tableNodeId
	 *
	 * @param tableNodeId - id to find referenced ids on,
	 * @param ssHost - a current SSHost instance, receives the elapsed time
	 * @return - ids of referring tables
	 * @throws SQLException
	 * @throws IOException
	 */
	public static double[] getReferencesToTable(Double tableNodeId, ServerSideHost ssHost) throws SQLException, IOException, InformException {
		long startNanoTime = System.nanoTime();
		boolean fullRebuild = false;

		// Id zero returns an empty array at once, without touching the cache or reporting time to
		// ssHost.
		if (tableNodeId == 0)
			return Empty.doubleArray;

		TableReferences deps = null;
		boolean needRebuild = false;
		synchronized (changedTables) {
			needRebuild =
					!cacheIsValid ||
					changedTables.size() >= MAX_CHANGED_TABLES ||
					errorCount >= MAX_ERROR_COUNT; 
		}

		if (!needRebuild) {
	 		// Update cached table with changes

			double[] changedTables;
			// Taking a snapshot and clearing it under the lock means ids invalidated during the
			// replay wait for the next lookup.
			synchronized (TableDirectoryDependencis.changedTables) {
				changedTables = TableDirectoryDependencis.changedTables.toArray();
				TableDirectoryDependencis.changedTables.clear();
			}

			synchronized (dependencies) {
				deps = dependencies.get(tableNodeId);

				// Update cache arrays with changed table references
				if (deps != null && changedTables.length != 0) {
					for (double tableId : changedTables) {
						TableReferences existing = dependencies.get(tableId);
						if (existing == null)
							dependencies.add(new TableReferences(tableId));

						Node node = MtdEngine.getNode(tableId);
						if (node != null && node instanceof TableNode) {
							if (isInvalidParent(node.getParentId())) {
								needRebuild = true;
								deps = null;
								break;
							}
							TableDescriptor tableDescriptor = ((TableNode) node).getDescriptor();
							if (tableDescriptor != null)
								updateTableReferences(tableDescriptor);
						}
					}
				}
			}
		}

		// Fill cache if does not exists
		if (deps == null) {
			synchronized (dependencies) {
				// A forced rebuild skips the lookup. Otherwise the entry is checked again under
				// the lock, since another thread may have filled it in meanwhile.
				TableReferences existing = needRebuild
						? null
						: dependencies.get(tableNodeId);
				if (existing == null) {
					fullRebuild = true;
					// Resets the change set and error count, marks the cache valid and empties the
					// index before the reload.
					internalClearCache();
					deps = new TableReferences(tableNodeId);
					dependencies.add(deps);

					// Fill the cache
					DatabaseConnection connection = DatabaseDescriptor.getMetabase().connectPrivileged("TableDirectoryDependencis::getReferencesToTable");
					try {
						ClosableResult closableResult = MetadataNodeReader.getResultSetForTypedNode(null, TABLE_TYPES, connection, false);
						try {
							ResultSet resultSet = closableResult.getResultSet();
							while (resultSet.next()) {
								MetadataNodeReader nodeReader = MetadataNodeReader.createNode(resultSet);

								// Every table node gets an entry, even under an invalid parent, so
								// a later lookup for it finds an empty set instead of forcing
								// another rebuild.
								existing = dependencies.get(nodeReader.getId());
								if (existing == null)
									dependencies.add(new TableReferences(nodeReader.getId()));

								if (isInvalidParent(nodeReader.getParentId()))
									continue;
								TableDescriptor td = new TableDescriptor(nodeReader.getId(), nodeReader.getName(), nodeReader.getContent(), nodeReader.getDslContent());
								updateTableReferences(td);
							}
						} finally {
							closableResult.close();
						}
					} finally {
						connection.close();
					}
					assert deps != null;
				} else {
					deps = existing;
				}
			}
		}

		// Elapsed time includes lock waits. It is logged, in milliseconds, only after a full
		// rebuild but always passed to ssHost.
		long nanoTime = System.nanoTime() - startNanoTime;
		if (fullRebuild)
			Core.logger.info("rebuild TableDirectoryDependencis time: {} ms", nanoTime / 1000000);
		if (ssHost != null) ssHost.standing(nanoTime);

		return deps.toArray();
	}

	/**
	 * A parent is invalid when the node cache lacks it or it lies in the trash at any depth.
	 */
	private static boolean isInvalidParent(double parentId) throws InformException {
		GenericNodeHashTable nodes = MtdEngine.getMtdCache().getNodes();
		Node node = nodes.get(parentId);//maybe, this catalog is deleted or no data access
		return (node == null ||
				node.isInTrashRecursive(nodes));//maybe, this catalog is deleted in memory
	}

	/**
	 * Once the count reaches MAX_ERROR_COUNT, the eighth call here, the next lookup rebuilds, and
	 * the rebuild resets the count to zero.
	 */
	public static void incErrorCount() {
		synchronized (changedTables) {
			++errorCount;
		}
	}

	/**
	 * Add modified selected table id to changed table list
	 * 
	 * @param modifiedTableId - an id of updated table
	 */
	public static void invalidate(double modifiedTableId) {
		synchronized (changedTables) {
			changedTables.add(modifiedTableId);
		}
	}

	/**
	 * Only flags the cache; the actual clearing and reload happen on the next lookup.
	 */
	public static void clearCache() {
		synchronized (changedTables) {
			cacheIsValid = false;
		}
	}

	private static void internalClearCache() {
		synchronized (changedTables) {
			changedTables.clear();
			errorCount = 0;
			cacheIsValid = true;
		}
		synchronized (dependencies) {
			dependencies.clear();
		}
	}
	
}
