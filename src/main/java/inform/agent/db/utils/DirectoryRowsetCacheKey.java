/*
 * Identifies a cached directory rowset by the descriptor object and, for tables with periodic
 * storage, by the point of actuality. Keys built with and without a point are never equal, even
 * when actualPoint is 0.0. equals and hashCode compare the descriptor by identity, not with its
 * own equals.
 */
package inform.agent.db.utils;

import inform.agent.db.TableDescriptor;

/**
 * Ключ кэша справочных наборов данных: таблица и, для таблиц с периодическим хранением, точка актуальности.
 */
public final class DirectoryRowsetCacheKey {
	public final TableDescriptor tableDesc;
	public final boolean hasActualPoint;
	public final double actualPoint;

	public DirectoryRowsetCacheKey(double actualPoint, TableDescriptor tableDesc) {
		this.tableDesc = tableDesc;
		this.hasActualPoint = true;
		this.actualPoint = actualPoint;
	}

	public DirectoryRowsetCacheKey(TableDescriptor tableDesc) {
		this.tableDesc = tableDesc;
		this.hasActualPoint = false;
		this.actualPoint = 0.0;
	}

	public boolean isEqual(double actualPoint, TableDescriptor tableDesc) {
		// The point is compared with exact double equality, so values that differ only by rounding
		// give different keys.
		return hasActualPoint && this.actualPoint == actualPoint && this.tableDesc == tableDesc;
	}

	public boolean isEqual(TableDescriptor tableDesc) {
		return !hasActualPoint && this.tableDesc == tableDesc;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DirectoryRowsetCacheKey))
			return false;
		DirectoryRowsetCacheKey k = (DirectoryRowsetCacheKey) o;
		// The check is sent to the other key's isEqual overload that matches this key's kind,
		// which also rejects a key of the other kind.
		return hasActualPoint ? k.isEqual(actualPoint, tableDesc) : k.isEqual(tableDesc);
	}

	@Override
	public int hashCode() {
		// identityHashCode matches the reference comparison in equals; a key without a point
		// hashes 0.0 and adds 0 instead of 1.
		return System.identityHashCode(tableDesc) * 31 + Double.hashCode(actualPoint) + (hasActualPoint ? 1 : 0);
	}
}
