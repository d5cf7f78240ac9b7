/*
 * Describes one ".a2" assembly archive whose name and version come from its file name, and loads
 * its node records when it has an owning Assemblies instance. load checks the updates/assembly
 * folder, the file and its "nodes" entry, reads the tagged node records into the owner's shared
 * collections, and then reads an optional title entry. The Failure mode chooses between throwing,
 * returning false or only logging. Identity is name and version alone, so two files that parse to
 * the same pair count as one assembly. getTitle reads the title lazily for assemblies that were
 * never loaded.
 */
package inform.agent.mtd;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.VersionInfo;
import inform.common.Failure;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Assembly {

	public static final String FILE_EXT = ".a2";

	private final Assemblies assemblies;
	private final String assemblyFileName;
	private final String assemblyName;
	private final String assemblyVersion;

	/**
	 * The file name is split at the last hyphen before the extension: the text before it is the
	 * name, and the text after it is parsed by VersionInfo and formatted with toString(0).
	 * Example: "core-1.2.a2" has length 11, fileEnd 8 and the hyphen at 4, giving name "core" and
	 * version text "1.2". Without a hyphen, the whole stem is the name and the version is whatever
	 * an unparsed VersionInfo formats to; a parse error is logged and leaves that same default.
	 */
	public Assembly(Assemblies assemblies, String assemblyFileName) {
		int fileEnd = assemblyFileName.endsWith(FILE_EXT) ? assemblyFileName.length() - FILE_EXT.length() : assemblyFileName.length();
		int versionStart = assemblyFileName.lastIndexOf('-', fileEnd);
		{
			VersionInfo versionInfo = new VersionInfo();
			if (versionStart >= 0) {
				try {
					String version = assemblyFileName.substring(versionStart+1, fileEnd);
					versionInfo.parse(version, null);
				} catch (IOException e) {
					Core.logger.error(null, e);
				}
			}
			this.assemblies = assemblies;
			this.assemblyFileName = assemblyFileName;
			this.assemblyName = versionStart < 0 ? assemblyFileName.substring(0, fileEnd) : assemblyFileName.substring(0, versionStart);
			this.assemblyVersion = versionInfo.toString(0);
		}
	}

	/**
	 * The copy has no owner, so load rejects it; it still carries the cached path, nodes time and
	 * title.
	 */
	public Assembly(Assembly other) {
		this.assemblies = null;
		this.assemblyFileName = other.assemblyFileName;
		this.assemblyName = other.assemblyName;
		this.assemblyVersion = other.assemblyVersion;
		this.assemblyFilePath = other.assemblyFilePath;
		this.nodesTime = other.nodesTime;
		this.title = other.title;
	}

	public String getAssemblyFileName() {
		return assemblyFileName;
	}

	public String getAssemblyName() {
		return assemblyName;
	}

	public String getAssemblyVersion() {
		return assemblyVersion;
	}

	/**
	 * An empty string marks a title that has already been looked up, so a missing folder, a
	 * missing file or a read error is not retried on later calls. The entry "name" is tried first
	 * and then "name.txt", decoded as UTF-8. The file path is recorded whenever the file exists.
	 */
	public String getTitle() {
		if (this.title == null) {
			title = "";
			File assemblyFolder = new File(Ini.HomePath, "updates/assembly");
			if (!assemblyFolder.isDirectory())
				return title;
			File assemblyFile = new File(assemblyFolder, assemblyFileName);
			if (!assemblyFile.isFile())
				return title;
			this.assemblyFilePath = assemblyFile.getPath();
			long nodesSize = 0;
			try (ZipFile zipFile = new ZipFile(assemblyFile, TaggedWriter.UTF8)) {
				ZipEntry titleZipEntry = zipFile.getEntry("name");
				if (titleZipEntry == null)
					titleZipEntry = zipFile.getEntry("name.txt");
				if (titleZipEntry != null) {
					InputStream in = zipFile.getInputStream(titleZipEntry);
					title = new String(in.readAllBytes(), TaggedWriter.UTF8);
				}
			} catch (Throwable e) {
				Core.logger.error(null, e);
			}
		}
		return title;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Assembly) {
			Assembly o = (Assembly) obj;
			return Objects.equals(this.assemblyName, o.assemblyName)
					&& Objects.equals(this.assemblyVersion, o.assemblyVersion);
		} else if (obj instanceof Assemblies.AssemblyState) {
			Assemblies.AssemblyState o = (Assemblies.AssemblyState) obj;
			return Objects.equals(this.assemblyName, o.name)
					&& Objects.equals(this.assemblyVersion, o.version);
		} else
			return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(assemblyName, assemblyVersion);
	}

	private String assemblyFilePath = null;
	private long nodesTime = 0;
	private String title = null;

	/**
	 * An assembly without an owner, such as a copy or a listed entry, is rejected with
	 * IllegalStateException. With THROW, every missing piece, read error or empty archive raises
	 * an exception. Otherwise, a missing folder, file or nodes entry returns false, while a read
	 * error or zero accepted records is only logged and still returns true.
	 */
	protected boolean load(Failure onFailure) throws IOException {
		if (assemblies == null)
			throw new IllegalStateException("Load inactive assembly");

		File assemblyFolder = new File(Ini.HomePath, "updates/assembly");
		if (!assemblyFolder.isDirectory()) {
			if (onFailure == Failure.THROW)
				throw new InformException("Не найдено место хранения сборок");
			return false;
		}
		File assemblyFile = new File(assemblyFolder, assemblyFileName);
		if (!assemblyFile.isFile()) {
			if (onFailure == Failure.THROW)
				throw new InformException("Не найден файл сборки " + assemblyFileName);
			return false;
		}
		this.assemblyFilePath = assemblyFile.getPath();
		long recordCount = 0;
		try (ZipFile zipFile = new ZipFile(assemblyFile, TaggedWriter.UTF8)) {
			ZipEntry nodesZipEntry = zipFile.getEntry("nodes");
			if (nodesZipEntry == null) {
				if (onFailure == Failure.THROW)
					throw new InformException("Неверный формат сборки " + assemblyFileName);
				return false;
			}
			// The entry time is stored before any records are read, because every content provider
			// is given it together with the file name and path.
			this.nodesTime = nodesZipEntry.getTime();
			InputStream nodesIn = zipFile.getInputStream(nodesZipEntry);
			TaggedReader reader = new TaggedReader(nodesIn);
			recordCount = loadNodeRecords(reader);
			// A title failure is caught on its own: it logs and sets an empty title without
			// undoing the records already loaded.
			try {
				ZipEntry titleZipEntry = zipFile.getEntry("name");
				if (titleZipEntry == null)
					titleZipEntry = zipFile.getEntry("name.txt");
				if (titleZipEntry != null) {
					InputStream in = zipFile.getInputStream(titleZipEntry);
					this.title = new String(in.readAllBytes(), TaggedWriter.UTF8);
				} else
					title = "";
			} catch (Throwable e) {
				title = "";
				Core.logger.error(null, e);
			}
		} catch (Throwable e) {
			if (onFailure == Failure.THROW)
				throw e;
			Core.logger.error(null, e);
		}
		// Only accepted records are counted, so an archive whose records were all rejected counts
		// as empty.
		if (recordCount == 0) {
			if (onFailure == Failure.THROW)
				throw new InformException("Пустая сборка " + assemblyFileName);
			Core.logger.warn("Пустая сборка  {}", assemblyFileName);
		}
		return true;
	}                               //load

	/**
	 * Only top-level tag 1 holds a node record, and its nested stream goes to loadNodeRecord; all
	 * other tags are skipped.
	 */
	private long loadNodeRecords(TaggedReader reader) throws IOException {
		long recordCount = 0;
		while (reader.next())
			if (reader.getCurrentTag() == 1)    // node record
				recordCount += loadNodeRecord(reader.getStreamReader());
		return recordCount;
	}                       //loadNodeRecords

	/**
	 * Tags may arrive in any order. A record is accepted only if it has a nonzero ID not yet seen
	 * by the owner and a content entry. It returns 1 when accepted and 0 with a warning when
	 * rejected.
	 */
	private int loadNodeRecord(TaggedReader reader) throws IOException {
		double nodeId = 0;
		NodeContentProvider contentProvider = null;
		NodeRecord record = new NodeRecord();
		while (reader.next())
			switch(reader.getCurrentTag()) {

				case 1:     // node ID
					nodeId = reader.getDouble();
					// A zero ID rejects the record at once, leaving its remaining tags unread.
					if (nodeId != 0)
						record.setId(nodeId);
					else {
						logIgnoredNode(nodeId, "assembly node ID must not be 0");
						return 0;
					}
					break;

				case 2:     // node type
					record.setType(reader.getInt());
					break;

				case 3:     // parent node ID
					record.setParentId(reader.getDouble());
					break;

				case 4:     // name
					record.setName(reader.getString());
					break;

				case 5: {   // ident name
					String identName = reader.getString();
					// The ident name is claimed when this tag is read, before the record is
					// accepted or rejected.
					if (!Strings.isVoid(identName) && assemblies.nodeIndents.add(identName))
						record.setIdentName(identName);
				}   break;

				case 6:     // description
					record.setDescription(reader.getString());
					break;

				case 7:     // order number
					record.setOrderNo(reader.getInt());
					break;

				case 8:     // attribute modification time
					// Stored times are read as doubles and converted with DateTime.toUnixTime.
					record.setModificationAttributeTime(DateTime.toUnixTime(reader.getDouble()));
					break;

				case 9:     // content modification time
					record.setModificationContentTime(DateTime.toUnixTime(reader.getDouble()));
					break;

				case 10:    // raw attributes
					record.setRawAttributes(reader.getRaw());
					break;

				case 11:    // content
					// The record holds a provider built from the archive name, path, nodes entry
					// time and the tag value, not the value alone.
					contentProvider = new AssemblyContentProvider(assemblyFileName, assemblyFilePath, nodesTime, reader.getAnsi());
					record.setAssemblyContent(contentProvider);
					break;
			}           //switch recordTag
		// These checks follow the loop because the ID or content tag may be absent; an ID passing
		// the duplicate check stays registered even if the content check then rejects the record.
		if (nodeId == 0) {
			logIgnoredNode(nodeId, "node ID is not loaded");
			return 0;
		}
		if (!assemblies.nodeIds.add(nodeId)) {
			logIgnoredNode(nodeId, "node ID is duplicated");
			return 0;
		}
		if (contentProvider == null) {
			logIgnoredNode(nodeId, "node content is not loaded");
			return 0;
		}
		assemblies.records.add(record);
		return 1;
	}                       //loadNodeRecord

	private void logIgnoredNode(double nodeId, String reason) {
		Core.logger.warn("Assembly node ignored (assembly: {}, node ID: {}): {}",
				assemblyFileName, NumberConverter.doubleToString(nodeId), reason);
	}                       //logIgnoredNode


}           //Assembly
