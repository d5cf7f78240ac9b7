/*
 * A server-side script module whose JavaScript scope is the object itself. It reads its definition
 * from a tagged stream: script source, memory limit, component definitions and a datamodel section
 * with parameter definitions. Components, parameters and the module itself become read-only
 * properties of the scope. executeScript compiles the source, or takes it from a cache, and runs
 * it in that scope. Transactions, saves and statement creation go through the connection manager
 * given at construction. Databases and directory rowsets are cached per key, and profiling calls
 * are forwarded to the parent task when there is one.
 */
package inform.agent.scripts;

import inform.adt.Cache;
import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.DirectoryRowset;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.DatabaseInfo;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.types.ValueCaster;
import inform.agent.db.utils.DirectoryRowsetCacheKey;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.scripts.stat.DatasourceProfile;
import inform.agent.scripts.stat.DirectoryProfile;
import inform.agent.scripts.stat.Profile;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ServerSideExecutable extends GenericServerSideExecutable
    {
    @Override
    public String getClassName()
        {
        return "ServerSideExecutable";
        }
    
    public void setIsolated()
        {
        }
    
    /**
     * Tag values used by load; a tag of 0 ends a stream.
     */
    protected static final int 
        TAG_DATAMODEL = 152,
        
        TAG_SS_SCRIPT = 1,
        TAG_SS_MEM_LIMIT = 13,

        TAG_SS_SIGN = 111;
        
    //-- Loadable --//
    private final ComponentList  components = new ComponentList();
    private Constants constants;
    /**
     * Stays null until setConstantsContent is called.
     */
    private byte[] constantsContent = null;
    protected ParametersList parameters = new ParametersList();
    
    //-- Server Side Executable --//
    private String scriptSource;
    /**
     * Cleared on every load and filled lazily by the first executeScript call.
     */
    private org.mozilla.javascript.Script compiledScript;
    /**
     * True only after load() has read the node's runtime content. It chooses between the
     * node-keyed compiled cache and compiling scriptSource directly.
     */
    private boolean loadedFromNode;

    protected AbstractConnectionManager dbManager;
    
    /**
     * One Database per id, created on first request by getDatabase.
     */
    private DoubleHash<Database> databases = new DoubleHash();

    /**
     * One DirectoryRowset per cache key, created on first request.
     */
    private Cache<DirectoryRowsetCacheKey, DirectoryRowset> directoryRowsetCache = new Cache();

    /**
     * Non-null only on a root task after setDatasourceProfile.
     */
    private Profile datasourceProfile = null;

    /**
     * Held in bytes, while the tag stores megabytes.
     */
    private long memoryLimit;

    /**
     * Called for every tag the switch in load does not handle; this default does nothing.
     */
    protected void loadTag(int tag, TaggedReader reader) throws IOException
        {  
        }
    
    public final void load() throws IOException
        {
        // The flag is set after load(reader) because load(reader) clears it. Loading straight from
        // a reader therefore leaves it false.
        load(new TaggedReader(MtdEngine.getRuntimeContent(ssHost, nodeID)));
        loadedFromNode = true;
        }
    
    public void load(TaggedReader reader) throws IOException
        {
        // Clearing the compiled script makes executeScript compile again after a reload.
        compiledScript = null;
        loadedFromNode = false;
        int tag;
        do
            {
            tag = reader.getNextTag();

            switch (tag)
                {
                case TAG_SS_SCRIPT:
                    scriptSource = reader.getAnsi();
                    break;
                case TAG_SS_MEM_LIMIT:
                    // The long factors make the product long, so 4096 megabytes gives 4294967296
                    // bytes instead of overflowing an int.
                    memoryLimit = reader.getUnsignedInt() * 1024l * 1024l;
                    break;
                case 2:
                    // component definition
                    ServerSideComponent c = ComponentsFactory.readAndCreateComponent(ssContext, this, this , reader);
                    // A null result from the factory is skipped and adds no component.
                    if (c != null)
                        {
                        c.setParentScope(this);
                        components.add(c);
                        
                        // Exposes the component to scripts as a read-only global under its own
                        // name.
                        putConstProperty(this, c.getName(), c);
                        }
                    break;
                case TAG_DATAMODEL:
                    loadDatamodel(new TaggedReader(reader.getSubStream()));
                    break;
                default:
                    loadTag(tag, reader);
                    break;
                }
            }
        while (tag != 0);
        // Called once, after every component in the stream has been added.
        components.afterLoad();
        }

    private void loadDatamodel(TaggedReader reader) throws IOException, TaggedReaderException
        {
        int tag;
        do
            {
            tag = reader.getNextTag();
            switch (tag)
                {
                case 153:
                    // Parameter definitions are read with the current constants, so constants must
                    // already be loaded when load runs.
                    parameters.load(constants, new TaggedReader(reader.getSubStream()), Core.serverTimeZoneHost);
                    break;
                }
            }
        while (tag != 0);
        }
   
    @Override
    public DirectoryRowset getDirectoryRowset(DirectoryRowsetCacheKey cacheKey)
        {
        // Repeated requests with an equal key return the same rowset instance.
        DirectoryRowset result = directoryRowsetCache.get(cacheKey);
        if (result == null)
            {
            result = new DirectoryRowset(cacheKey);
            directoryRowsetCache.put(cacheKey, result);
            }
        return result;
        }

    @Override
    public ParametersList getParameters()
        {
        return parameters;
        }
    
    @Override
    public Constants getConstants()
        {
        return constants;
        }

    @Override
    public byte[] getConstantsContent()
        {
        return constantsContent;
        }

    /**
     * Replaces the stored content and reloads the constants object from it for the host.
     */
    public void setConstantsContent(byte[] constantsContent) throws IOException, TaggedReaderException
        {
        this.constantsContent = constantsContent;
        constants.load(constantsContent, ssHost);
        }
    
    public Object executeScript(Context cx) throws IOException
        {
        // Compiles at most once per load. After load() the script comes from the cache, keyed by
        // the node and its runtime content. Otherwise scriptSource is compiled, with no node
        // passed when nodeID is 0.
        if (compiledScript == null)
            if (loadedFromNode)
                {
                byte[] content = MtdEngine.getRuntimeContent(ssHost, nodeID);
                compiledScript = CompiledScriptsCache.get((BasicNode)MtdEngine.getValidNode(nodeID), content);
                }
            else
                compiledScript = CompiledScriptsCache.compileScript(scriptSource, nodeID == 0d ? null : MtdEngine.getNode(nodeID));
        // Runs the script with this module as its scope, so top-level definitions land on the
        // module.
        return compiledScript.exec(cx, this);
        }

    @Override
    public ComponentList getComponents()
        {
        return components;
        }

    @Override
    public AbstractConnectionManager getDBManager()
        {
        return dbManager;
        }

    @Override
    public Database getDatabase(double dbId)
        {
        Database db = databases.get(dbId);
        // A Database is created and stored on the first request for an id; later calls return that
        // same instance.
        if (db == null)
            databases.add(db = new Database(this, dbId));
        return db;
        }
    
    public final ServerSideHost ssHost;

    public ServerSideExecutable(SSContext parentContext, int componentType, double nodeID, ServerSideHost ssHost, AbstractConnectionManager dbManager, Task parent)
        {
        super(parentContext, componentType, nodeID, ssHost, parent);
        this.dbManager = dbManager;
        // The manager must be non-null, because it is switched to root connection mode at once.
        this.dbManager.rootConnectionMode(true);
        // Constants are created here, per user, so that setConstantsContent and parameters.load
        // have an object to fill.
        constants = new Constants(ssHost.getUserID());
        this.ssHost = ssHost;
        parameters.setParentScope(this);
        // These names are set with putConstProperty, so scripts cannot reassign them.
        putConstProperty(this, "parameters", parameters);
        putConstProperty(this, "module", this);
        putConstProperty(this, "METADATA_DB", 2.0);
        }
    
    @Override
    public void startTransaction()
        {
        }

    @Override
    public void commitTransaction() throws Exception
        {
        // In read-only mode nothing is saved or committed, and no error is raised.
        if (Ini.ReadonlyMode)
            return;
        
        ssHost.idle();
        // Pending changes are saved first, so the commit includes them.
        dbManager.save(ssContext);
        // delegate root commit
        dbManager.commit();
        }

    @Override
    public void rollbackTransaction() throws SQLException
        {
        ssHost.idle();
        // Rollback is not skipped in read-only mode, unlike commit and save.
        dbManager.rollback();
        }

    @Override
    public void save() throws Exception
        {
        if (Ini.ReadonlyMode)
            return;
        
        ssHost.idle();
        dbManager.save(ssContext);
        ssHost.idle();
        }

    @Override
    public Object createDatasource(double tableId, double searchId)
        {
        // Both ids must be real numbers; a NaN in either raises InformException.
        if (!Double.isNaN(tableId) && !Double.isNaN(searchId))
            {
            try
                {
                Datasource ds = new Datasource(ssContext, this, tableId, searchId);
                // The new datasource is added to the inherited dynamical list before it is
                // returned to the script.
                dynamical.add(ds);
                ds.setParentScope(this);
                return ds;
                }
            catch (IOException ex)
                {
                // The checked IOException is wrapped in an unchecked InformException for the
                // script caller.
                throw InformException.wrap(ex);
                }
            }
        else
            throw new InformException("Не задан ID таблицы или ID поиска");
        }

    @Override
    public Scriptable createSqlStatement(double connectionID) throws SQLException
        {
        SqlStatement s = new SqlStatement(this, connectionID);
        dynamical.add(s);
        return s;
        }

    @Override
    public Scriptable createCallableStatement(double connectionID) throws SQLException
        {
        CallableStatement s = new CallableStatement(this, connectionID);
        dynamical.add(s);
        return s;
        }

    @Override
    public void overrideDatabaseSettings(double databaseId, Object settings)
        {
        // The settings must be a script object with type, server, scheme and password. They are
        // checked in that order, and the first one missing raises an exception.
        if (!(settings instanceof ScriptableObject))
            throw new InformException("В функцию overrideDatabaseSettings необходимо передать настройки подключения в виде объекта java-скрипта");
        ScriptableObject obj = (ScriptableObject) settings;
        if (!obj.has("type", null))
            throw new InformException("В функцию overrideDatabaseSettings незадана настройка подключения type");
        if (!obj.has("server", null))
            throw new InformException("В функцию overrideDatabaseSettings незадана настройка подключения server");
        if (!obj.has("scheme", null))
            throw new InformException("В функцию overrideDatabaseSettings незадана настройка подключения scheme");
        if (!obj.has("password", null))
            throw new InformException("В функцию overrideDatabaseSettings незадана настройка подключения password");
        DatabaseInfo dbInfo = new DatabaseInfo();
        dbInfo.databaseId = databaseId;
        // type is cast to an int and mapped by DatabaseType.get; scheme is stored as the user
        // name.
        dbInfo.databaseType = DatabaseType.get(ValueCaster.toInt(obj.get("type", null)));
        dbInfo.server = ValueCaster.toString(obj.get("server", null));
        dbInfo.userName = ValueCaster.toString(obj.get("scheme", null));
        dbInfo.password = ValueCaster.toString(obj.get("password", null));
        DatabaseDescriptor databaseDescriptor = DatabaseDescriptor.createDatabase(dbInfo);
        // The built descriptor is handed to the manager for this database id.
        dbManager.overrideDatabase(databaseDescriptor);
        }
    
    @Override
    public void close()
        {
        // Only Datasource and Script components are closed here; the base class close runs after
        // them.
        for (ServerSideComponent c : components)
            if (c instanceof Datasource)
                ((Datasource)c).close();
            else if (c instanceof Script)
                ((Script)c).close();
        super.close();
        }

    @Override
    public void setDatasourceProfile()
        {
        // Only a root task creates a profile; on a child task this call does nothing.
        if (parent == null)
            datasourceProfile = new Profile(nodeId());
        }

    @Override
    public boolean isDatasourceProfile()
        {
        // Child tasks ask their parent, so the whole task tree reports the root's profile state.
        if (parent != null)
            return parent.isDatasourceProfile();
        return datasourceProfile != null;
        }

    @Override
    public DatasourceProfile addDatasourceProfile(int uid, double nodeId, double filterId, double moduleId)
        {
        if (parent != null)
            return parent.addDatasourceProfile(uid, nodeId, filterId, moduleId);
        // Returns null when profiling was never enabled on the root.
        if (datasourceProfile == null)
            return null;
        return datasourceProfile.addDatasource(uid, nodeId, filterId, moduleId);
        }


    @Override
    public DirectoryProfile addDirectory(double nodeId, double moduleId)
        {
        if (parent != null)
            return parent.addDirectory(nodeId, moduleId);
        if (datasourceProfile == null)
            return null;
        return datasourceProfile.addDirectory(nodeId, moduleId);
        }

    @Override
    public String getProfile()
        {
        if (parent != null)
            return parent.getProfile();
        if (datasourceProfile == null)
            return null;
        return datasourceProfile.getProfile();
        }

    /**
     * Returns bytes, or 0 when no memory-limit tag was read.
     */
    public long getMemoryLimit()
        {
        return memoryLimit;
        }
    
    private final AtomicInteger idGenerator = new AtomicInteger();
    
    private Closeables closeables;

    private static final String 
        S_TYPE_PROP = "type",
        S_SERVER_PROP = "server",
        S_SCHEME_PROP = "scheme",
        S_PASSWORD_PROP = "password";
    }
