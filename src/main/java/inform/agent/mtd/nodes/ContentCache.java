/*
 * Per-node cache of content read from the metadata tables, held through a soft reference so memory
 * pressure can drop it. An entry holds either sizes only (Attributed) or full content (Contented).
 * Cached content is returned as is for five minutes, rechecked by a cheap size query until it is
 * an hour old, and reloaded in full after that. A pinId of 0 reads the node's own row; a nonzero
 * pinId selects the other table and serves as the row id. For pin 0, nodes with assemblyContent
 * are served from it instead of the database.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.request.NodeDependeceEngine;
import inform.common.Empty;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.sql.SQLException;
import java.sql.Timestamp;

class ContentCache {
	
	/**
	 * Five minutes in milliseconds (300000).
	 */
	private static final long RECHECK_INTERVAL = 1000 * 60 * 5;
	
	/**
	 * One hour in milliseconds (3600000).
	 */
	private static final long RELOAD_INTERVAL = 1000 * 60 * 60;
	
	/**
	 * Shared reference with a null referent, so "nothing cached" and "cleared by the collector"
	 * both show up as get() returning null.
	 */
	private static final SoftReference<Entry> EMPTY = new SoftReference<Entry>(null);
	
	abstract static class Entry {
		
		protected final int nodeType;
		
		static class Attributed extends Entry {
			
			/**
			 * Character length of DSL text when the row has a nonzero one, otherwise byte length
			 * of the raw content, as computed by fetchSize.
			 */
			private final int size;
			
			Attributed(double pinId, long modContentTime, int size, int nodeType) {
				super(pinId, modContentTime, nodeType);
				this.size = size;
			}

			@Override
			int size() {
				return size;
			}
			
			@Override
			byte[] content() {
				// content(pinId) always yields a Contented entry, so an Attributed entry holds
				// sizes only.
				throw new UnsupportedOperationException("Not validated");
			}
			
			@Override
			String dslContent() {
				throw new UnsupportedOperationException("Not validated");
			}
		}
		
		static class Contented extends Entry {
			
			private final byte[] content;
			
			private final String dslContent;
			
			/**
			 * Filled lazily; threads racing here may each parse the content, and they store the
			 * same result.
			 */
			private volatile double[] refs_cache;
			
			Contented(double pinId, long modContentTime, byte[] content, String dslContent, int nodeType) {
				super(pinId, modContentTime, nodeType);
				// Null content becomes an empty array, so size() needs no null check.
				this.content = content == null ? Empty.byteArray : content;
				this.dslContent = dslContent;
			}

			@Override
			int size() {
				// The DSL length wins whenever dslContent is non-null.
				return dslContent != null ? dslContent.length() : content.length;
			}
			
			@Override
			byte[] content() {
				return content;
			}
			
			@Override
			String dslContent() {
				return dslContent;
			}
			
			double[] refs() throws IOException {
				double[] result = refs_cache;
				if (result == null) {
					byte[] bytes = content;
					if (bytes == null || bytes.length == 0)
						return refs_cache = Empty.doubleArray;
					// The content is parsed only for node type 49 or when it contains tag 150;
					// otherwise the result is an empty array.
					if (nodeType != 49 && !TaggedReader.containsTag(150, bytes))
						return refs_cache = Empty.doubleArray;
					// Collected in a set, so repeated references appear once.
					DoubleSet set = new DoubleSet();
					NodeDependeceEngine.parseContentForDependencies(new TaggedReader(bytes), set);
					result = set.toArray();
					refs_cache = result;
				}
				return result;
			}
		}

		/**
		 * The entry's creation time, not the content's modification time; all aging is measured
		 * from it.
		 */
		private final long time = System.currentTimeMillis();
		
		/**
		 * The pin this entry was read for; a lookup for another pin misses.
		 */
		private final double pinId;
		
		final long modContentTime;
		
		Entry(double pinId, long modContentTime, int nodeType) {
			this.pinId = pinId;
			this.modContentTime = modContentTime;
			this.nodeType = nodeType;
		}
		
		abstract int size();
		
		abstract byte[] content();
		
		abstract String dslContent();
		
		protected boolean recheckNeed(long now) {
			return now - time >= RECHECK_INTERVAL;
		}
		
		protected boolean reloadNeed(long now) {
			return now - time >= RELOAD_INTERVAL;
		}
	}
	
	private final BasicNode node;
	
	private SoftReference<Entry> entry;
	
	/**
	 * The last known modification time, kept outside the soft reference, so it survives when the
	 * entry is collected or invalidated.
	 */
	private long modContentTime;
	
	ContentCache(BasicNode node) {
		this.node = node;
		this.entry = EMPTY;
	}
	
	private ContentCache(ContentCache cache) {
		this.node = cache.node;
		this.entry = cache.entry;
		this.modContentTime = cache.modContentTime();
	}
	
	Entry size(double pinId) throws InformException {
		Entry result = entry.get();
		// Any entry kind for the same pin is reused for five minutes. Otherwise sizes are fetched
		// and replace the cached entry, even a Contented one, so the next content call reads the
		// content again.
		if (result == null || pinId != result.pinId || result.recheckNeed(System.currentTimeMillis())) {
			result = fetchSize(pinId);
			entry = new SoftReference<Entry>(result);
			modContentTime(result.modContentTime);
		}
		return result;
	}
	
	Entry content(double pinId) throws InformException {
		Entry result = entry.get();
		boolean force = true; 
		// Three outcomes: no matching content means a full fetch; assembly-backed pin 0 content is
		// returned regardless of age; otherwise age decides.
		if (!(result instanceof Entry.Contented) || result.pinId != pinId)
			; // Нет закешированного контента для этого pinId
		else if (pinId == 0.0 && node.assemblyContent != null)
			return result;
		else {
			long now = System.currentTimeMillis();
			// Under 5 minutes the entry is returned; from 5 to 60 minutes force is cleared for a
			// recheck; from one hour on force stays set.
			if (!result.reloadNeed(now)) {
				if (!result.recheckNeed(now))
					return result;
				force = false;
			}
		}
		// Если нужна лишь перепроверка - сверяем атрибуты быстрым запросом размера
		if (!force) {
			Entry e = fetchSize(pinId);
			// When the modification time and size are unchanged, the same content is wrapped in a
			// new entry whose clock restarts. For example, a 7-minute-old entry is then trusted
			// for another 5 minutes.
			if (modContentTime() == e.modContentTime && e.size() == result.size()) {
				result = new Entry.Contented(pinId, e.modContentTime, ((Entry.Contented) result).content, 
						((Entry.Contented) result).dslContent, node.getType());
				entry = new SoftReference<Entry>(result);
				return result;
			}
		} 
		// Reached when forced or when the recheck found a difference.
		result = fetchContent(pinId);
		entry = new SoftReference<Entry>(result);
		modContentTime(result.modContentTime);
		return result;
	}
	
	/**
	 * Выделить ссылки - но только из актуального закэшированного результата
	 */
	double[] tryGetFreshRefs(long modTime) throws IOException {
		// Returns null when no content is cached, when the collector cleared it, or when it is
		// older than modTime.
		Entry result = entry.get();
		if (!(result instanceof Entry.Contented))
			return null;
		if (result.modContentTime < modTime) 
			return null;
		return ((Entry.Contented) result).refs();
	}
	
	/**
	 * Выделить ссылки из переданных данных заодно с закешированием
	 */
	double[] findAndCacheRefs(long modTime, byte[] content, String dslContent) throws IOException {
		// Always built with pin 0. Assembly-backed nodes are not cached here, but their references
		// are still parsed and the modification time is updated.
		Entry.Contented result = new Entry.Contented(0, modTime, content, dslContent, node.getType());
		if (node.assemblyContent == null)
			entry = new SoftReference<Entry>(result);
		modContentTime(result.modContentTime);
		return result.refs();
	}
	
	void cacheContent(long time, byte[] content, String dslContent) {
		// Does nothing at all for assembly-backed nodes, not even updating the modification time.
		if (node.assemblyContent == null) {
			entry = new SoftReference<Entry>(
					new Entry.Contented(0, time, content, dslContent, node.getType()));
			modContentTime(time);
		}
	}
	
	synchronized long modContentTime() {
		return modContentTime;
	}
	
	synchronized void modContentTime(long time) {
		this.modContentTime = time;
	}
	
	private Entry fetchSize(double pinId) throws InformException {
		if (pinId == 0.0 && node.assemblyContent != null) {
			return new Entry.Attributed(pinId, node.assemblyContent.getLastContentTime(), 
					node.assemblyContent.getContentSize(), node.getType());
		}
		try {
			DatabaseDescriptor dd = DatabaseDescriptor.getMetabase();
			DatabaseConnection c = dd.connectPrivileged("ContentCache::fetchSize");
			try {
				c.markAsReadonly();
				DatabaseCaps caps = dd.getDatabaseType().caps();
				// The blob-length function comes from the database type's capabilities.
				PreparedStatement ps = c.prepareStatement("getContentSize", "SELECT MOD_CONTENT_TIME,"
					 + caps.blobLengthFunction + "(RAW_CONTENT)," + caps.blobLengthFunction + "(DSL_CONTENT)  FROM " 
					 	+ MtdEngine.getMtdTableName(pinId != 0.0) + " WHERE ID=?");
				Entry result;
				try {
					// Pin 0 looks up the node's own id; otherwise the pin id is the row key.
					ps.setDouble(1, pinId == 0.0 ? node.getId() : pinId);
					ResultSet rs = ps.executeQuery(null);
					try {
						if (!rs.next())
							throw new NoContentRecordException("Не могу получить атрибуты узла").detail(String.format(
									"Cannot fetch record from MTD_TREE* for node[%.0f(pin:%.0f)]", node.getId(), pinId));
						Timestamp t = rs.getTimestamp(1);
						// A null modification time is stored as 0.
						long time = t == null ? 0 : t.getTime();
						int size = rs.getInt(2);
						int dslSize = rs.getInt(3);
						// wasNull refers to the DSL column just read. For example, raw 120 and DSL
						// 80 give 80; raw 120 and DSL NULL give 120.
						if (!rs.wasNull() && dslSize != 0)
							size = dslSize;
						result = new Entry.Attributed(pinId, time, size, node.getType());
					} finally {
						rs.close();
					}
				} finally {
					ps.close();
				}
				// Ends the read-only transaction before the connection is closed.
				c.commit();
				return result;
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			throw InformException.wrap(e);
		}
	}
	
	private Entry fetchContent(double pinId) throws InformException {
		if (pinId == 0.0 && node.assemblyContent != null) {
			return new Entry.Contented(pinId, node.assemblyContent.getLastContentTime(), 
					node.assemblyContent.getBinaryContent(), node.assemblyContent.getDslContent(), node.getType());
		}
		try {
			DatabaseDescriptor dd = DatabaseDescriptor.getMetabase();
			DatabaseConnection c = dd.connectPrivileged("ContentCache::fetchContent");
			try {
				c.markAsReadonly();
				PreparedStatement ps = c.prepareStatement("getContent", "SELECT MOD_CONTENT_TIME,RAW_CONTENT,DSL_CONTENT "
						+ " FROM " + MtdEngine.getMtdTableName(pinId != 0.0) + " WHERE ID=?");
				Entry result;
				try {
					ps.setDouble(1, pinId == 0.0 ? node.getId() : pinId);
					ResultSet rs = ps.executeQuery(null);
					try {
						if (!rs.next())
							throw new NoContentRecordException("Не могу получить контент узла").detail(String.format(
									"Cannot fetch record from MTD_TREE* for node[%.0f(pin:%.0f)]", node.getId(), pinId));
						Timestamp t = rs.getTimestamp(1);
						long time = t == null ? 0 : t.getTime();
						byte[] content = rs.getBlobBytes(2);
						String dslContent = rs.getString(3);
						result = new Entry.Contented(pinId, time, content, dslContent, node.getType());
					} finally {
						rs.close();
					}
				} finally {
					ps.close();
				}
				c.commit();
				return result;
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			throw InformException.wrap(e);
		}
	}
	
	/**
	 * Drops the cached entry but keeps modContentTime.
	 */
	void invalidate() {
		this.entry = EMPTY;
	}
	
	void set(byte[] content, String dslContent, long modContentTime) {
		// Skipped for assembly nodes; unlike cacheContent, it tags the entry with the node's own
		// pin id.
		if (!node.isAssembly()) {
			entry = new SoftReference<Entry>(
					new Entry.Contented(node.getPinId(), modContentTime, content, dslContent, node.getType())
			);
			modContentTime(modContentTime);
		}
	}
	
	/**
	 * The copy shares the current entry reference and modification time.
	 */
	protected ContentCache copy() {
		return new ContentCache(this);
	}
}
