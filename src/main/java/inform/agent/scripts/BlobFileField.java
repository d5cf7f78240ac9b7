/*
 * A script-visible field for a blob column whose bytes live in files managed by `BFS`, while the
 * row cell holds a String path, a `BFS.BlobRef` or a `BFS.BlobDigest`. Reads go through
 * `getBlobPath`, which turns the cell into a file path, and then through `BFS` file access for
 * bytes, size, stream or copy. Writes store a digest or reference in the current row and then call
 * `notifyModified`. That method also writes the new blob size into any numeric fields linked to
 * this column before the base notification runs.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.Row;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.TableDescriptor;
import inform.agent.files.BFS;
import inform.common.Empty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.sql.SQLException;

public class BlobFileField extends UnsupportedTypeField {

	/**
	 * Each name is registered through Rhino's `defineProperty`, which looks for a matching
	 * `get...` method on this class.
	 */
	private static final String[] availJSPropertiesNames = {
		"asBinary",
		"blobSize"
	};

	private static final String[] availJSFunctionsNames = {
		"loadFromFile",
		"moveFromFile",
		"saveToFile"
	};	

	BlobFileField(FieldDescriptor desc, RowsetAccessor ra) {
		super(desc, ra);
		for (String s : availJSPropertiesNames) {
			defineProperty(s, BlobFileField.class, 0);
		}
		// Each listed name must match a public method on this class.
		defineFunctionProperties(availJSFunctionsNames, BlobFileField.class, 0);
	}

	@Override
	public boolean isCompatibleValue(Object value) {
		return value instanceof BinaryObject || value instanceof String;
	}

	public String getBlobPath() throws IOException {
		if (!ra.isCurrentRowAvailable()) {
			return null;
		}

		// A String cell is used directly as the path, and a `BlobDigest` is resolved below. Any
		// other cell value gives null.
		Object value = ra.getCurrentRow().getComplex(desc.getIndex());
		if (value instanceof String) {
			return (String) value;
		}
		if (value instanceof BFS.BlobDigest) {
			BFS.BlobDigest blobDigest = (BFS.BlobDigest) value;
			// If the hashed store already holds the digest, its permanent path is used; otherwise
			// the temporary upload path for that digest is used.
			if (BFS.isStorageContainsHashedBlob(ra.getHost(), ra.getTableDescriptor(), desc, blobDigest.digest)) {
				return BFS.digestToBlobPath(ra.getTableDescriptor(), desc, blobDigest.digest);
			} else {
				return BFS.getFullTempPath(ra.getTableDescriptor(), desc, blobDigest.digest);
			}
		}
		return null;
	}

	@Override
	void assignField(DatasourceField datasourceField) {
		// Only a String source value gets special handling: it is copied in as a `BlobRef`. Other
		// cases fall through to the base assignment.
		if (datasourceField instanceof BlobFileField) {
			BlobFileField field = (BlobFileField) datasourceField;
			Row destRow = ra.getCurrentRow();
			Row srcRow = field.ra.getCurrentRow();
			if (srcRow.getNullFlag(field.desc.getIndex())) {
				boolean modified = destRow.getNullFlag(desc.getIndex());
				ra.getCurrentRow().setNullFlag(desc.getIndex());
				if (modified) {
					notifyModified();
				}
				return;
			}
			Object srcValue = srcRow.getComplex(field.desc.getIndex());
			if (srcValue instanceof String) {
				// A notification is sent only when `setComplex` reports a change.
				if (destRow.setComplex(desc.getIndex(), new BFS.BlobRef((String) srcValue))) {
					notifyModified();
				}
				return;
			}
		}
		super.assignField(datasourceField);
	}	
	
	private byte[] getAsBytes() throws IOException {
		if (!ra.isCurrentRowAvailable()) {
			return null;
		}
		String blobPath = getBlobPath();
		if (blobPath == null) {
			return null;
		}
		return BFS.getFileBytes(desc, blobPath);
	}

	@Override
	public BinaryObject getAsBinary() throws Exception {
		byte[] bytes = getAsBytes();
		return bytes == null ? null : new BinaryObject(bytes);
	}
	
	/**
	 * Returns 0 both when there is no current row and when the cell has no path, the same as an
	 * empty blob.
	 */
	public long getBlobSize() throws IOException{
		if (!ra.isCurrentRowAvailable()) {
			return 0;
		}
		String blobPath = getBlobPath();
		if (blobPath == null) {
			return 0;
		}
		return BFS.getFileSize(desc, blobPath);
	}

	@Override
	public String getAsString() throws InformException {
		try {
			byte[] bytes = getAsBytes();
			// Missing content yields an empty string; otherwise the bytes are decoded with
			// `TaggedWriter.ANSI`.
			return bytes == null ? "" : new String(bytes, TaggedWriter.ANSI);
		} catch (IOException e) {
			throw InformException.wrap(e);
		}
	}

	public InputStream openFileStream() throws IOException {
		if (!ra.isCurrentRowAvailable()) {
			return null;
		}
		String blobPath = getBlobPath();
		if (blobPath == null) {
			return null;
		}
		return BFS.getFileStream(desc, blobPath);
	}
	
	public File getBlobFile() throws IOException {
		String blobPath = getBlobPath();
		if (blobPath == null) {
			return null;
		}
		return new File(BFS.getResolvedFilePath(desc, blobPath));
	}

	/**
	 * Copies the blob file to a script path resolved through `Core.mountFS`.
	 */
	public void saveToFile(String pathname) throws IOException, InformException, SQLException {
		File dst = Core.mountFS.resolve(new File(pathname));

		if (!ra.isCurrentRowAvailable()) {
			// If there is no current row, the destination ends up as an empty file: it is created,
			// or if it already exists it is truncated by opening without append.
			if (!dst.createNewFile()) {
				try (FileOutputStream stream = new FileOutputStream(dst, false)) {
					stream.write(Empty.byteArray);
				}
			}
			return;
		}

		String blobPath = getBlobPath();
		if (blobPath == null) {
			// If the cell has no resolvable path, the destination is left untouched.
			return;
		}
		String src = BFS.getResolvedFilePath(desc, blobPath);
		copyFile(new File(src), dst);
		
	}

	@Override
	public void setAsBinary(BinaryObject value) throws Exception {
		FieldDescriptor field = desc;
		// A null or zero-length value stores null instead of an empty blob file.
		if (value == null || value.getSize() == 0) {
			ra.getCurrentRow().setNullFlag(field.getIndex());
			notifyModified();
			return;
		}
		TableDescriptor table = ra.getTableDescriptor();
		BFS.checkBlobFSField(table, field);
		// Only the first `getSize()` bytes of the live buffer are passed as blob content.
		byte[] digest = BFS.setTempBlob(ra.getHost(), table, field, value.getInternalBuffer(), value.getSize()); 
		ra.getCurrentRow().setComplex(desc.getIndex(), new BFS.BlobDigest(digest));
		notifyModified();
	}

	@Override
	protected void assignNotNullValue(Object value) {
		boolean modified = false;
		if (value instanceof BinaryObject) {
			// A `BinaryObject` is stored in the cell as-is; any other value is handled by the base
			// class.
			modified = ra.getCurrentRow().setComplex(getDescriptor().getIndex(), value);
		} else {
			super.assignNotNullValue(value);
		}

		if (modified) {
			notifyModified();
		}
	}
	
	public void loadFromFile(String filePath) throws IOException {
		FieldDescriptor field = desc;
		TableDescriptor table = ra.getTableDescriptor();
		BFS.checkBlobFSField(table, field);
		File file = Core.mountFS.resolve(new File(filePath));
		RandomAccessFile fileInputStream = new RandomAccessFile(file, "r");
		try {
			// The digest is computed from the file first, and the same open file is then offered
			// to the hashed store. A null result means it is uploaded as a temp blob and the cell
			// keeps the digest; otherwise the cell keeps a reference to the returned location.
			byte[] digest = BFS.uploadBlobDigest(ra.getHost(), fileInputStream);
			String blobPoint = BFS.uploadHashedBlob(ra.getHost(), table, field, digest, fileInputStream);
			if (blobPoint == null) {
				BFS.uploadTempBlob(ra.getHost(), table, field, digest, fileInputStream);
				ra.getCurrentRow().setComplex(desc.getIndex(), new BFS.BlobDigest(digest));
			} else {
				ra.getCurrentRow().setComplex(desc.getIndex(), new BFS.BlobRef(blobPoint));
			}
			notifyModified();
		} finally {
			fileInputStream.close();
		}
	}

	public void moveFromFile(String filePath) throws IOException {
		FieldDescriptor field = desc;
		TableDescriptor table = ra.getTableDescriptor();
		BFS.checkBlobFSField(table, field);
		byte[] digest = BFS.moveFile(ra.getHost(), table, field, filePath);
		// A null digest leaves the cell unchanged and sends no notification.
		if (digest == null) {
			return;
		}
		ra.getCurrentRow().setComplex(desc.getIndex(), new BFS.BlobDigest(digest));
		notifyModified();
	}

	@Override
	public Object getValue() throws Exception {
		try {
			return getAsBinary();
		} catch (IOException ex) {
			throw InformException.wrap(ex);
		}
	}

	private static void copyFile(File src, File dst) throws IOException {
		FileInputStream fin = new FileInputStream(src);
		try {
			FileOutputStream fout = new FileOutputStream(dst);
			try {
				FileChannel ci = fin.getChannel();
				FileChannel co = fout.getChannel();
				long size = ci.size();
				// `transferFrom` may copy fewer bytes than asked, so the position advances by each
				// returned count until it reaches the source size.
				for (long position = 0; position < size; position += co.transferFrom(ci, position, size - position));
			} finally {
				fout.close();
			}
		} finally {
			fin.close();
		}
	}

	@Override
	protected void notifyModified() {
		// The size is read after the cell has been updated, so the linked fields get the new
		// blob's size. Indices with no field descriptor in the table are skipped.
		if (desc.hasBlobSizeFields()) {
			long size = 0;
			try {
				size = getBlobSize();
			} catch (IOException ex) {
				throw InformException.wrap(ex);
			}
			TableDescriptor td = ra.getTableDescriptor();
			for (int c : desc.getBlobSizeFields()) {
				FieldDescriptor fd = td.getExistingFieldDescriptor(c);
				if (fd != null){
					ra.getCurrentRow().setNumeric(fd.getIndex(), size);
				}
			}
		}
		super.notifyModified();
	}
	
}
