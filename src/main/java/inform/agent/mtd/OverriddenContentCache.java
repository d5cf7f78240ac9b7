/*
 * Caches node content by hash, where the stored content is either a binary form or a DSL text,
 * each with a stamp. All reads and writes lock on the shared map, and lookups reuse one mutable
 * key object. A put replaces the entry only when the stored content differs from the new content.
 */
package inform.agent.mtd;

import inform.adt.Strings;
import inform.agent.mtd.nodes.BasicNode;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Хранит объекты с перезаписанным содержимым.
 * Ключ - хэш этого содержимого.
 */
public class OverriddenContentCache
{
	public static boolean contains(byte[] hash)
	{
		synchronized (contents)
		{
			// The shared key is reused to avoid allocating a new key on every lookup. It is safe
			// to mutate only because every use is inside the lock on contents.
			key.data = hash;
			return contents.containsKey(key);
		}
	}

	public static BasicNode.NodeContent get(byte[] hash)
	{
		synchronized (contents)
		{
			key.data = hash;
			return contents.get(key);
		}
	}

	public static void put(byte[] hash, byte[] bin, long stamp)
	{
		synchronized (contents)
		{
			key.data = hash;
			BasicNode.NodeContent nContent = contents.get(key);

			// The entry is replaced when it is missing, when it holds DSL text, or when its bytes
			// differ. Storing identical bytes again keeps the old stamp. A fresh key is created
			// because the shared key is reused on the next call.
			if (nContent == null || nContent.dslContent != null || !Arrays.equals(nContent.content, bin))
				contents.put(new ContentKey(hash), new BasicNode.NodeContent(bin, stamp));
		}
	}

	public static void put(byte[] hash, String dsl, long stamp)
	{
		synchronized (contents)
		{
			key.data = hash;
			BasicNode.NodeContent nContent = contents.get(key);

			// This mirrors the binary put: an entry holding binary content, or different DSL text,
			// is replaced. Identical text keeps the existing entry and its stamp.
			if (nContent == null || nContent.content != null || !Strings.equals(nContent.dslContent, dsl))
				contents.put(new ContentKey(hash), new BasicNode.NodeContent(dsl, stamp));
		}
	}

	private static class ContentKey
	{
		byte[] data;

		ContentKey(byte[] data)
		{
			this.data = data;
		}

		/**
		 * Equality and hashing use array contents, so two distinct arrays holding the same hash
		 * bytes find the same entry.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (this == o)
				return true;

			if (!(o instanceof ContentKey))
				return false;

			return Arrays.equals(data, ((ContentKey)o).data);
		}

		@Override
		public int hashCode()
		{
			return Arrays.hashCode(data);
		}
	}

	private static final HashMap<ContentKey, BasicNode.NodeContent> contents = new HashMap<>();
	// общий ключ для поиска; используется только под блокировкой contents
	private static final ContentKey key = new ContentKey(null);
}
