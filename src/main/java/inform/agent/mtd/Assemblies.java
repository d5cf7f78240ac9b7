/*
 * Loads the assembly archives named by a DSL list and records their lifecycle states in a system
 * journal table. The static install and init methods evaluate the DSL into file names with
 * dslToAssemblyNameArray and add the archive extension when it is missing. They load each archive
 * into a fresh Assemblies instance and hand that instance to MtdEngine.setAssemblies. While
 * loading, each Assembly writes its node records, IDs and ident names into the shared collections
 * at the end of this class, so duplicates are caught across every archive of one instance. The
 * journal methods read all state rows, and they upsert enable, apply and verify marks by name and
 * version: an update runs first, and an insert follows when no row matched.
 */
package inform.agent.mtd;

import inform.adt.Strings;
import inform.adt.collections.DoubleSet;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ServerSideHost;
import inform.agent.db.ClosableResult;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.utils.SqlCommand;
import inform.agent.db.utils.SqlParameter;
import inform.agent.db.utils.SqlParameterList;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyString;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.scripts.SSContext;
import inform.common.Empty;
import inform.common.Failure;
import inform.common.IdGenerator;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;

public class Assemblies {

	/**
	 * Returns copies made by the copy constructor, so callers get the name, version, path, nodes
	 * time and title without the owning instance; such copies cannot be loaded, because load
	 * requires an owner.
	 */
	public ArrayList<Assembly> getNames() {
		ArrayList<Assembly> assemblies = new ArrayList<Assembly>(this.assemblies.size());
		for (Assembly assembly : this.assemblies)
			assemblies.add(new Assembly(assembly));
		return assemblies;
	}

	public void logAssemblyNames(String operationText) {
		for (Assembly assembly : assemblies)
			Core.logger.info("{} assembly {}", operationText, assembly.getAssemblyFileName());
	}


	/**
	 * Appends this instance's assemblies that are absent from prevAssemblies, compared by name and
	 * version through the set; with no previous instance every assembly counts as new, and a null
	 * target list makes the call do nothing. Example: previous {a 1.0}, current {a 1.0, b 2.0}
	 * appends only b.
	 */
	public void getDiff(Assemblies prevAssemblies, ArrayList<Assembly> diffList) {
		if (diffList == null)
			return;
		if (prevAssemblies == null)
			diffList.addAll(this.assemblies);
		else for (Assembly assembly : this.assemblies)
			if (!prevAssemblies.assemblySet.contains(assembly))
				diffList.add(assembly);
	}


	/**
	 * A name and version already present are not loaded again, so a repeated list entry is read
	 * once; the assembly joins the ordered list and the set only after load returns true, and load
	 * may throw when onFailure is THROW.
	 */
	private void loadAssembly(String assemblyFileName, Failure onFailure) throws IOException {
		Assembly assembly = new Assembly(this, assemblyFileName);
		if (!assemblySet.contains(assembly))
			if (assembly.load(onFailure))
				if (assemblySet.add(assembly))
					assemblies.add(assembly);
	}

	/**
	 * An empty list is passed to setAssemblies as null. Failure.THROW makes a missing, malformed,
	 * unreadable or empty archive abort the whole install with an exception. The result is
	 * whatever setAssemblies returns, and it receives the added and removed lists to fill.
	 */
	public static boolean install(ServerSideHost ssHost, String assembliesDsl, ArrayList<Assembly> addedAssemblies, ArrayList<Assembly> removedAssemblies) throws Exception {
		String[] names = dslToAssemblyNameArray(ssHost, assembliesDsl);
		if (names.length == 0)
			return MtdEngine.setAssemblies(null, addedAssemblies, removedAssemblies);

		Assemblies assemblies = new Assemblies();
		for (String name : names) {
			if (!name.endsWith(Assembly.FILE_EXT))
				name += Assembly.FILE_EXT;
			assemblies.loadAssembly(name, Failure.THROW);
		}

		return MtdEngine.setAssemblies(assemblies, addedAssemblies, removedAssemblies);
	}

	/**
	 * Startup path: it reads the stored list from the metadata node and loads with Failure.FALSE.
	 * A missing file or nodes entry is skipped, while a read error or an empty archive is only
	 * logged and the assembly is still kept. Any Throwable is logged and swallowed, so startup
	 * goes on without assemblies.
	 */
	public static void init() {
		try {
			String dsl = MetadataNodeReader.getNodeDslContent(null, 14.0);
			if (Strings.isVoid(dsl))
				return;
			String[] names = dslToAssemblyNameArray(null, dsl);
			if (names.length == 0)
				return;
			Assemblies assemblies = new Assemblies();
			for (String name : names) {
				if (!name.endsWith(Assembly.FILE_EXT))
					name += Assembly.FILE_EXT;
				assemblies.loadAssembly(name, Failure.FALSE);
			}
			if (!MtdEngine.setAssemblies(assemblies, null, null))
				Core.logger.warn("Assembly files are already installed");
		} catch (Throwable e) {
			Core.logger.error(null, e);
		}
	}

	/**
	 * Lists files with the assembly extension without opening them; each entry has no owner, so it
	 * carries only the name and version parsed from its file name. A missing folder or a null
	 * listing gives an empty list.
	 */
	public static ArrayList<Assembly> getAvailableAssemblies() {
		var assemblies = new ArrayList<Assembly>();
		File assemblyFolder = new File(Ini.HomePath, "updates/assembly");
		if (assemblyFolder.isDirectory()) {
			String[] names = assemblyFolder.list((__, name) -> name.endsWith(Assembly.FILE_EXT));
			if (names != null)
				for (String name : names)
					assemblies.add(new Assembly(null, name));
		}
		return assemblies;
	}

	/**
	 * Only an array result is accepted; its string properties with non-blank values are kept in
	 * order, and other property types and blanks are dropped. The array is sized by propertyCount
	 * and trimmed when entries were dropped, e.g. 3 properties with one blank give a copy of
	 * length 2; otherwise the shared empty array is returned.
	 */
	public static String[] dslToAssemblyNameArray(ServerSideHost ssHost, String assembliesDsl) throws Exception {
		DItem assembliesItem = DslRuntime.evaluateRootObject(ssHost, 14.0, 61, "Сборки", assembliesDsl);
		if (assembliesItem instanceof DArray) {
			DArray assembliesArray = (DArray) assembliesItem;
			int count = assembliesArray.propertyCount();
			if (count != 0) {
				String[] result = new String[count];
				// count is reused as the write index into result.
				count = 0;
				for (DProperty property : assembliesArray.getProperties())
					if (property instanceof DPropertyString) {
						String name = ((DPropertyString) property).getValue();
						if (!Strings.isVoid(name))
							result[count++] = name;
					}
				if (count == result.length)
					return result;
				else if (count != 0)
					return Arrays.copyOf(result, count);
			}
		}
		return Empty.stringArray;
	}

	// System journal of assembly state application.

	public static class AssemblyState {

		public AssemblyState() {
		}

		public String name = "";
		public String version = "";
		/**
		 * Dates are doubles as returned by getDateTime, with 0.0 meaning no date; addDateParam
		 * writes 0.0 back as NULL.
		 */
		public double enabledAt = 0.0;
		public double appliedAt = 0.0;
		public boolean applied = false;
		public double verifiedAt  = 0.0;
		public boolean verified = false;

		@Override
		public boolean equals(Object obj) {
			// Equality uses only name and version and also accepts an Assembly, matching
			// Assembly.equals, so journal rows and loaded assemblies compare equal in either
			// direction; hashCode hashes the same two values in the same order, so equal objects
			// of both types hash alike.
			if (obj instanceof AssemblyState) {
				AssemblyState o = (AssemblyState) obj;
				return Objects.equals(name, o.name)
						&& Objects.equals(version, o.version);
			} else if (obj instanceof Assembly) {
				Assembly o = (Assembly) obj;
				return Objects.equals(name, o.getAssemblyName())
						&& Objects.equals(version, o.getAssemblyVersion());
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Objects.hash(name, version);
		}

		public String getName() {
			return name;
		}

		public String getVersion() {
			return version;
		}
	}

	/**
	 * Reads every journal row without a filter; the select column order must match the col counter
	 * below. NULL text becomes an empty string, a NULL date becomes 0.0 and a NULL flag becomes
	 * false.
	 */
	public static ArrayList<AssemblyState> readAssembliesState(SSContext ssCtx, Connector conn) throws SQLException {
		TableDescriptor table = TableDescriptor.getSystemMtdAssemblyState();
		SqlCommand cmd = new SqlCommand();
		cmd.setTableDescriptor(table);

		cmd.sqlText.append("/*").append(sqlComment).append("*/ select ")
				.append("ASSEMBLY_NAME").append(", ")
				.append("ASSEMBLY_VERSION").append(", ")
				.append("ENABLED_AT").append(", ")
				.append("APPLIED_AT").append(", ")
				.append("VERIFIED_AT").append(", ")
				.append("APPLIED").append(", ")
				.append("VERIFIED").append(" from ")
				.append(MetadataNodeReader.mtdAssemblyStateTableName);

		ArrayList<AssemblyState> assemblies = new ArrayList<>();
		try (ClosableResult cr = cmd.executeQuery(ssCtx, conn.connection())) {
			ResultSet rs = cr.getResultSet();
			while (rs.next()) {
				int col = 1;
				AssemblyState assembly = new AssemblyState();
				assembly.name = rs.getString(col++);
				if (rs.wasNull()) assembly.name = "";
				assembly.version = rs.getString(col++);
				if (rs.wasNull()) assembly.version = "";
				assembly.enabledAt = rs.getDateTime(col++);
				if (rs.wasNull()) assembly.enabledAt = 0.0;
				assembly.appliedAt = rs.getDateTime(col++);
				if (rs.wasNull()) assembly.appliedAt = 0.0;
				assembly.verifiedAt = rs.getDateTime(col++);
				if (rs.wasNull()) assembly.verifiedAt = 0.0;
				assembly.applied = rs.getBoolean(col++) && !rs.wasNull();
				assembly.verified = rs.getBoolean(col) && !rs.wasNull();
				assemblies.add(assembly);
			}
		}

		return assemblies;
	}

	/**
	 * Column names for one kind of state mark: its own date and flag, plus the date and flag also
	 * written when the mark reports failure. A null state means only the date column is written.
	 */
	private static class StateFields {
		StateFields(String date, String state, String failedDate, String failedState) {
			this.date = date;
			this.state = state;
			this.failedDate = failedDate;
			this.failedState = failedState;
		}

		final String date;
		final String state;
		final String failedDate;
		final String failedState;
	}

	/**
	 * Enabling has no flag column, so registerAssemblyEnableState always passes success as true.
	 */
	private static final StateFields ENABLED = new StateFields("ENABLED_AT", null, null, null);

	public static void registerAssemblyEnableState(SSContext ssCtx, Connector systemSink, String name, String version, double enabledAt) throws SQLException {
		registerAssemblyState(ssCtx, systemSink, name, version, enabledAt, ENABLED, true);
	}


	/**
	 * A failed apply also writes the verification date and flag; a failed verify, below, writes
	 * the apply date and flag. The extra pair gets the same date and false.
	 */
	private static final StateFields APPLIED = new StateFields(
			"APPLIED_AT", "APPLIED",
			"VERIFIED_AT", "VERIFIED");

	public static void registerAssemblyAppliedState(SSContext ssCtx, Connector systemSink, String name, String version, double appliedAt, boolean success) throws SQLException {
		registerAssemblyState(ssCtx, systemSink, name, version, appliedAt, APPLIED, success);
	}           //registerAssemblyAppliedState

	private static final StateFields VERIFIED = new StateFields(
			"VERIFIED_AT", "VERIFIED",
			"APPLIED_AT", "APPLIED");

	public static void registerAssemblyVerifiedState(SSContext ssCtx, Connector systemSink, String name, String version, double verifiedAt, boolean success) throws SQLException {
		registerAssemblyState(ssCtx, systemSink, name, version, verifiedAt, VERIFIED, success);
	}              //registerAssemblyVerifiedState

	private static final String sqlComment = "assembly state journal";

	private static void addDoubleParam(SqlParameterList params, double value) {
		SqlParameter param = new SqlParameter();
		param.setDouble(value);
		params.add(param);
	}

	/**
	 * A zero date is sent as a typed NULL of DATE_TIME rather than as a value.
	 */
	private static void addDateParam(SqlParameterList params, double date) {
		SqlParameter param = new SqlParameter();
		if (date != 0.0)
			param.setDateTime(date);
		else param.setNull(SqlDataType.DATE_TIME);
		params.add(param);
	}

	private static void addBoolParam(SqlParameterList params, boolean value) {
		SqlParameter param = new SqlParameter();
		param.setBoolean(value);
		params.add(param);
	}

	private static void addStrParam(SqlParameterList params, String value) {
		SqlParameter param = new SqlParameter();
		param.setString(value);
		params.add(param);
	}

	/**
	 * The update text and the parameter list are built under the same conditions in the same
	 * order, so each ? matches its value: date, flag, then on failure the other date and flag,
	 * then name and version. Example for a failed apply: set APPLIED_AT=?, APPLIED=?,
	 * VERIFIED_AT=?, VERIFIED=? where name and version match, with params date, false, date,
	 * false, name, version.
	 */
	private static void registerAssemblyState(SSContext ssCtx, Connector systemSink, String assemblyName, String version, double date, StateFields fields, boolean success) throws SQLException {
		TableDescriptor table = TableDescriptor.getSystemMtdAssemblyState();
		SqlCommand cmd = new SqlCommand();
		cmd.setTableDescriptor(table);

		cmd.sqlText.append("/*").append(sqlComment).append("*/ update ")
				.append(MetadataNodeReader.mtdAssemblyStateTableName)
				.append(" set ").append(fields.date).append("=?");
		if (fields.state != null)
			cmd.sqlText.append(", ").append(fields.state).append("=?");
		if (!success) {
			if (fields.state != null)
				cmd.sqlText.append(", ").append(fields.failedDate).append("=?");
			if (fields.state != null)
				cmd.sqlText.append(", ").append(fields.failedState).append("=?");
		}
		cmd.sqlText
				.append(" where ").append("ASSEMBLY_NAME").append("=?")
				.append(" and ").append("ASSEMBLY_VERSION").append("=?");

		addDateParam(cmd.params, date);
		if (fields.state != null)
			addBoolParam(cmd.params, success);
		if (!success) {
			if (fields.state != null)
				addDateParam(cmd.params, date);
			if (fields.state != null)
				addBoolParam(cmd.params, success);
		}

		addStrParam(cmd.params, assemblyName);
		addStrParam(cmd.params, version);

		int rowsUpdated = cmd.executeUpdate(ssCtx, systemSink.connection());
		// With no matching row, the same parameters feed an insert whose column list repeats the
		// update's order, followed by name, version and the new ID. Example for enabling:
		// ENABLED_AT, ASSEMBLY_NAME, ASSEMBLY_VERSION, ID with four placeholders.
		if (rowsUpdated == 0) {
			// the update parameters are reused for the insert, followed by the new record ID
			addDoubleParam(cmd.params, IdGenerator.genId());
			// A new builder discards the update text while the parameter list is kept.
			cmd.sqlText = new SqlStringBuilder();
			cmd.sqlText.append("/*").append(sqlComment).append("*/ insert into ")
					.append(MetadataNodeReader.mtdAssemblyStateTableName)
					.append(" ( ").append(fields.date);
			if (fields.state != null)
				cmd.sqlText.append(", ").append(fields.state);
			if (!success) {
				if (fields.state != null)
					cmd.sqlText.append(", ").append(fields.failedDate);
				if (fields.state != null)
					cmd.sqlText.append(", ").append(fields.failedState);
			}
			cmd.sqlText.append(", ").append("ASSEMBLY_NAME")
					.append(", ").append("ASSEMBLY_VERSION")
					.append(", ").append("ID").append(") values (?");

			// Starts at 1 because the opening "(?" already covers the first parameter, keeping the
			// placeholder count equal to params.size().
			for (int i = 1, count = cmd.params.size(); i < count; i++)
				cmd.sqlText.append(",?");
			cmd.sqlText.append(')');

			cmd.executeUpdate(ssCtx, systemSink.connection());
		}
	}


	///////////////////////  Assemblies data  //////////////////////////////

	private final ArrayList<Assembly> assemblies = new ArrayList<>();
	/**
	 * Set twin of the ordered list, used for name-and-version lookups in loadAssembly and getDiff.
	 */
	private final HashSet<Assembly> assemblySet = new HashSet<>();
	/**
	 * Filled by Assembly.load: holds the accepted node records of every archive loaded into this
	 * instance.
	 */
	final ArrayList<NodeRecord> records = new ArrayList<>();
	/**
	 * A node ID already added here rejects any later record with that ID, within one archive or
	 * across archives.
	 */
	final DoubleSet nodeIds = new DoubleSet();
	/**
	 * Each ident name belongs to the first record that claims it; later records with that name are
	 * kept without it.
	 */
	final HashSet<String> nodeIndents = new HashSet<>();

}           //Assemblies
