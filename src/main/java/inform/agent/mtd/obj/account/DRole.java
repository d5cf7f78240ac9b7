/*
 * Role metadata made of five sections: start, settings, connection, user interface and constants,
 * each a child object owned by the role. loadTaggedContent sends each tag of a binary stream to
 * one section. It accepts user interface flags either nested under tag 9 or as flat tags 14 to 37.
 * loadAttributes separately reads more settings from a base64 column of a metabase history entry.
 * storeTaggedContent writes an empty marker tag 150 and then hands off to each section, while
 * storeTextContent renders the sections as script text with region markers, and the create methods
 * copy a script or section value into the matching section.
 */
package inform.agent.mtd.obj.account;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.ClosableResult;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.scripts.SSContext;
import inform.common.Base64BinString;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class DRole
extends DObject
{
    /**
     * Section property names; each string equals the name given to the matching section field at
     * the end of the class.
     */
    public static final String JS_SETTINGS   = "settings";
    public static final String JS_START = "start";
    public static final String JS_INTERFACE  = "interface";
    public static final String JS_CONSTANTS  = "constants";
    public static final String JS_CONNECTION = "connection";

    public DRole()
    {
        // Passes null for both base arguments; the section fields are initialised after this super
        // call returns, as Java runs field initializers after the superclass constructor.
        super(null, null);
    }

    @Override
    public void loadTaggedContent(TaggedReader in)
    throws IOException
    {
        // Reads tags until the stream ends; tag order matters, because several cases overwrite
        // values set by earlier ones.
        while( in.next() )
        {
            switch( in.getCurrentTag() )
            {
                // Tags 1 to 4 and 12 each load one value of the start section straight from the
                // current tag.
                case 1:
                {
                    start.rootNode.loadTaggedContent(in);
                    break;
                }
                case 2:
                {
                    start.startNode.loadTaggedContent(in);
                    break;
                }
                case 3:
                {
                    start.startAction.loadTaggedContent(in);
                    break;
                }
                case 4:
                {
                    start.startScript.loadTaggedContent(in);
                    break;
                }
                case 6:
                {
                    // Constants arrive as a sub-stream under tag 6, the same tag
                    // storeTaggedContent uses when writing them back.
                    constants.loadTaggedContent(in.getSubStreamReader());
                    break;
                }
                case 8:
                {
                    // Sets the inherited state of every interface flag at once, but only while no
                    // flat interface tag from 14 on has been read.
                    if( newUserInterface == false )
                    {
                        userInterface.setAllInherited(in.getBoolean());
                    }
                    break;
                }
                case 9:
                {
                    // Interface flags packed in a nested stream; skipped once the flat interface tags were read
                    if( newUserInterface == false )
                    {
                        // Clears the inherited state of all flags before the nested values below
                        // are loaded.
                        userInterface.setAllInherited(false);

                        // Nested tags 1 to 5 mirror flat tags 14, 16, 19, 18 and 21; any other
                        // nested tag has no case and is passed over.
                        TaggedReader stream = in.getStreamReader();
                        while(stream.next())
                        {
                            switch (stream.getCurrentTag())
                            {
                                case 1:
                                {
                                    userInterface.savePerRecord.loadTaggedContent(stream);
                                    break;
                                }

                                case 2:
                                {
                                    userInterface.canSetupUser.loadTaggedContent(stream);
                                    break;
                                }

                                case 3:
                                {
                                    // canCreateAnyNodes is cleared before the node type list is
                                    // loaded; a later tag 4 in the same nested stream can set it
                                    // again.
                                    userInterface.canCreateAnyNodes.setValue(false);
                                    userInterface.loadNodeTypes(stream.getRaw());
                                    break;
                                }

                                case 4:
                                {
                                    userInterface.canCreateAnyNodes.loadTaggedContent(stream);
                                    break;
                                }
                                case 5:
                                {
                                    userInterface.simplePopup.loadTaggedContent(stream);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                case 10:
                {
                    // Database logins come as their own sub-stream, matching the tag 10 that
                    // DRoleConnection writes.
                    connection.loadDBLogins(in.getStreamReader());
                    break;
                }
                case 11:
                {
                    // Tag 11 means the server list belongs to this role, so inheritance is turned
                    // off before loading; DRoleConnection writes this tag only when
                    // inheritServerIps is false.
                    connection.inheritServerIps.setValue(false);
                    connection.loadServerIPs(in.getStreamReader());
                    break;
                }
                case 12:
                {
                    start.webStartNode.loadTaggedContent(in);
                    break;
                }
                case 14:
                {
                    // Tags 14 to 37 carry each interface flag and its inherited state as separate
                    // flat tags; each of them sets newUserInterface, so a tag 8 or 9 read
                    // afterwards no longer changes the interface.
                    userInterface.savePerRecord.loadTaggedContent(in);
                    newUserInterface = true;
                    break;
                }
                case 15:
                {
                    userInterface.inheritedSavePerRecord.loadTaggedContent(in);
                    newUserInterface = true;
                    break;
                }
                case 16:
                {
                    userInterface.canSetupUser.loadTaggedContent(in);
                    newUserInterface = true;
                    break;
                }
                case 17:
                {
                    userInterface.inheritedCanSetupUser.loadTaggedContent(in);
                    newUserInterface = true;
                    break;
                }
                case 18:
                {
                    userInterface.canCreateAnyNodes.loadTaggedContent(in);
                    newUserInterface = true;
                    break;
                }
                case 19:
                {
                    // Same order as nested tag 3: clear canCreateAnyNodes, then load the raw node
                    // type list; a later tag 18 can set the flag again.
                    userInterface.canCreateAnyNodes.setValue(false);
                    userInterface.loadNodeTypes(in.getRaw());
                    newUserInterface = true;
                    break;
                }
                case 20:
                {
                    userInterface.inheritedCanCreateAnyNodes.loadTaggedContent(in);
                    newUserInterface = true;
                    break;
                }
                case 21:
                {
                    userInterface.simplePopup.loadTaggedContent(in);
                    newUserInterface = true;
                    break;
                }
                case 22:
                {
                    userInterface.inheritedSimplePopup.loadTaggedContent(in);
                    newUserInterface = true;
                    break;
                }
                case 23:
                {
                    userInterface.canWritePublicFilters.loadTaggedContent(in);
                    newUserInterface = true;
                    break;
                }
                case 24:
                {
                    userInterface.inheritedCanWritePublicFilters.loadTaggedContent(in);
                    newUserInterface = true;
                    break;
                }
                case 25:
                {
                    userInterface.canWritePex.loadTaggedContent(in);
                    // Tag 25 holds one value for both writing and uploading, which is copied into
                    // canUploadPex; tags 31 and 33 set the two separately and override it when
                    // they come later, e.g. 25 true followed by 33 false leaves writing true and
                    // uploading false.
                    userInterface.canUploadPex.setValue(userInterface.canWritePex.getValue());
                    newUserInterface = true;
                    break;
                }
                case 26:
                {
                    userInterface.inheritedCanWritePex.loadTaggedContent(in);
                    // The same copy as tag 25, for the inherited pair.
                    userInterface.inheritedCanUploadPex.setValue(userInterface.inheritedCanWritePex.getValue());
                    newUserInterface = true;
                    break;
                }
                case 27:
                {
                    userInterface.canViewDataHistory.loadTaggedContent(in);
                    newUserInterface = true;
                    break;
                }
                case 28:
                {
                    userInterface.inheritedCanViewDataHistory.loadTaggedContent(in);
                    newUserInterface = true;
                    break;
                }
                case 29:
                {
                    userInterface.canViewMetadataHistory.loadTaggedContent(in);
                    newUserInterface = true;
                    break;
                }
                case 30:
                {
                    userInterface.inheritedCanViewMetadataHistory.loadTaggedContent(in);
                    newUserInterface = true;
                    break;
                }
                case 31:
                {
                    userInterface.canWritePex.loadTaggedContent(in);
                    newUserInterface = true;
                    break;
                }
                case 32:
                {
                    userInterface.inheritedCanWritePex.loadTaggedContent(in);
                    newUserInterface = true;
                    break;
                }
                case 33:
                {
                    userInterface.canUploadPex.loadTaggedContent(in);
                    newUserInterface = true;
                    break;
                }
                case 34:
                {
                    userInterface.inheritedCanUploadPex.loadTaggedContent(in);
                    newUserInterface = true;
                    break;
                }
                case 36:
                {
                    userInterface.editNode.loadTaggedContent(in);
                    newUserInterface = true;
                    break;
                }
                case 37:
                {
                    userInterface.inheritedEditNode.loadTaggedContent(in);
                    newUserInterface = true;
                    break;
                }
                case 39:
                {
                    // A zero-length tag 39 is skipped, so solutionCode keeps whatever value it
                    // held before.
                    if( 0 != in.getCurrentTagSize() )
                        settings.solutionCode.loadTaggedContent(in);
                    break;
                }
                case 150:
                {
                    // This is the empty marker that storeTaggedContent writes first; it has no
                    // content to load.
                    break;
                }
                default:
                {
                    // Any other tag is loaded into a new unhandled entry instead of being dropped.
                    addUnhandled().loadTaggedContent(in);
                    break;
                }
            }
        }
    }

    /**
     * Reads the history entry for nodeId through a metabase connection, decodes its ATTRS_B64
     * column from base64 and passes the bytes to readAttributes; when no entry is returned,
     * nothing changes.
     */
    public void loadAttributes(SSContext context, double nodeId)
    throws IOException, SQLException
    {
        try(Connector.Metabase connector = new Connector.Metabase())
        {
            ClosableResult closableResult = MetadataNodeReader.getHistoryEntryResultSet(context, nodeId, 0.0d, connector.connection());
            try
            {
                if (closableResult != null)
                {
                    ResultSet resultSet = closableResult.getResultSet();

                    byte[] attr = Base64BinString.Decode(resultSet.getString(resultSet.findColumn("ATTRS_B64")));
                    readAttributes(new TaggedReader(attr));
                }
            }
            finally
            {
                // The result is closed in this finally block, before try-with-resources closes the
                // connector it was read through.
                if(closableResult != null)
                    closableResult.close();
            }
        }
    }

    /**
     * Parses the attribute stream; tags that are not listed are ignored, and unlike
     * loadTaggedContent no unhandled entries are kept.
     */
    private void readAttributes(TaggedReader in)
    throws IOException
    {
        while (in.next())
        {
            switch (in.getCurrentTag())
            {
                case 104:
                {
                    // The stored flag is inverted: true means the role has its own startup, so
                    // inheritedStartup becomes false, and false makes it true.
                    boolean b = in.getBoolean();
                    start.inheritedStartup.setValue(!b);
                    break;
                }
                case 105:
                {
                    // The raw bytes are read as little-endian doubles and appended to whatever the
                    // groups list already holds; the list is not cleared first.
                    double[] groups = LittleEndian.toDoubleArray(in.getRaw());
                    for (double group : groups)
                        settings.groups.value.add(group);

                    break;
                }
                case 114:
                {
                    connection.inheritServerIps.loadTaggedContent(in);
                    break;
                }
                case 115:
                {
                    settings.userLocked.loadTaggedContent(in);
                    break;
                }
                case 119:
                {
                    settings.activeDirectory.loadTaggedContent(in);
                    break;
                }
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out)
    throws IOException
    {
        // The empty tag 150 goes first; loadTaggedContent recognises it and skips it.
        out.putEmpty(150);

        // Sections are written in a fixed order: start, constants under tag 6, interface,
        // connection, then settings.
        start.storeTaggedContent(out);

        constants.storeTaggedContentAsNonEmptyStream(6, out);

        userInterface.storeTaggedContent(out);
        connection.storeTaggedContent(out);
        settings.storeTaggedContent(out);
    }

    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
    {
        // Each section is wrapped in //#region and //#endregion lines; the text order here
        // (settings, start, constants, interface, connection) differs from the binary order in
        // storeTaggedContent.
        addNewLineIfNeed(textOptions, out).append("//#region ").append("SETTINGS").append("\n");
        storeObjectTextSection(settings, textOptions, level, out);
        addNewLineIfNeed(textOptions, out).append("//#endregion ").append("SETTINGS").append("\n");

        addNewLineIfNeed(textOptions, out).append("//#region ").append("START").append("\n");
        storeObjectTextSection(start, textOptions, level, out);
        addNewLineIfNeed(textOptions, out).append("//#endregion ").append("START").append("\n");

        addNewLineIfNeed(textOptions, out).append("//#region ").append("CONSTANTS").append("\n");
        storeArrayTextSection(constants, textOptions, level, out);
        addNewLineIfNeed(textOptions, out).append("//#endregion ").append("CONSTANTS").append("\n");

        addNewLineIfNeed(textOptions, out).append("//#region ").append("INTERFACE").append("\n");
        storeObjectTextSection(userInterface, textOptions, level, out);
        addNewLineIfNeed(textOptions, out).append("//#endregion ").append("INTERFACE").append("\n");

        addNewLineIfNeed(textOptions, out).append("//#region ").append("CONNECTION").append("\n");
        storeObjectTextSection(connection, textOptions, level, out);
        addNewLineIfNeed(textOptions, out).append("//#endregion ").append("CONNECTION").append("\n");


        // Returns 100 no matter what was written; the section property counts are not added up.
        return 100;
    }

    /**
     * Writes one section as a const assignment named by getPropName, followed by a brace block
     * with its properties one level deeper and closed by };.
     */
    private void storeObjectTextSection(DObject section, int textOptions, int level, StringBuilder out)
    {
        out.append("const ").append(section.getPropName()).append(" = ").append("\n{");

        section.storeTextContentProperties(textOptions, out, level + 1);

        addNewLineIfNeed(textOptions, out).append("};\n");
    }

    private void storeArrayTextSection(DArray section, int textOptions, int level, StringBuilder out)
    {
        // Properties are rendered into a scratch builder first, so the count is known before
        // choosing between a filled and an empty bracket pair.
        StringBuilder props = new StringBuilder();
        int propCount = section.storeTextContentProperties(textOptions, props, level + 1);

        out.append("const ").append(section.getPropName()).append(" = ");

        if (propCount != 0)
        {
            out.append("\n[\n").append(props);
            addNewLineIfNeed(textOptions, out);
            out.append("];");
        }
        else
        {
            // With no properties, an empty array literal is written with its brackets on separate
            // lines.
            out.append("\n[\n];");
        }
    }


    public void createSettingsJavaScriptObject(Object jsSettings, ArrayList<DProperty> publicIds)
    {
        // A section instance of the same class is copied in with assign, and a script NativeObject
        // is parsed with loadScriptValue; any other value, null included, leaves settings
        // unchanged. The other create methods follow the same rule.
        if (jsSettings instanceof DRoleSettings)
            settings.assign((DRoleSettings) jsSettings);
        else if (jsSettings instanceof NativeObject)
            settings.loadScriptValue(jsSettings);
    }

    public void createStartJavaScriptObject(Object jsStart, ArrayList<DProperty> publicIds)
    {
        if (jsStart instanceof DRoleStart)
            start.assign((DRoleStart) jsStart);
        else if (jsStart instanceof NativeObject)
            start.loadScriptValue(jsStart);
    }

    public void createConnectionJavaScriptObject(Object jsConnection, ArrayList<DProperty> publicIds)
    {
        if (jsConnection instanceof DRoleConnection)
            connection.assign((DRoleConnection) jsConnection);
        else if (jsConnection instanceof NativeObject)
            connection.loadScriptValue(jsConnection);
    }

    public void createInterfaceJavaScriptObject(Object jsInterface, ArrayList<DProperty> publicIds)
    {
        if (jsInterface instanceof DUserInterface)
            userInterface.assign((DUserInterface) jsInterface);
        else if (jsInterface instanceof NativeObject)
            userInterface.loadScriptValue(jsInterface);
    }

    public void createConstantsJavaScriptObject(Object jsConstants, ArrayList<DProperty> publicIds)
    {
        // Constants take a script NativeArray instead of a NativeObject, matching the DArray
        // section they fill.
        if (jsConstants instanceof DRoleConstants)
            constants.assign((DRoleConstants) jsConstants);
        else if (jsConstants instanceof NativeArray)
            constants.loadScriptValue(jsConstants);
    }

    /**
     * Set by any flat interface tag in loadTaggedContent and never reset in this class, so it
     * still holds during any later load into the same object.
     */
    private boolean newUserInterface = false;

    /**
     * Each section is built with this role as parent and the name listed in the JS_ constants; the
     * fields are final, so loading fills the same objects in place.
     */
    protected final DRoleStart      start = new DRoleStart(this, "start");
    protected final DRoleSettings   settings = new DRoleSettings(this, "settings");
    protected final DRoleConnection connection = new DRoleConnection(this, "connection");
    protected final DUserInterface  userInterface = new DUserInterface(this, "interface");
    protected final DRoleConstants  constants = new DRoleConstants(this, "constants");

}
