/*
 * Connection section of a role: its database logins, plus the server IP addresses and names it is
 * bound to. DRole calls loadServerIPs and loadDBLogins while reading its stream, and
 * storeTaggedContent writes the same data back under tags 10 and 11.
 */
package inform.agent.mtd.obj.account;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyValues;

import java.io.IOException;

public class DRoleConnection
extends DObject
{
    public DRoleConnection(DProperty object, String name)
    {
        super(object, name);

        // Ties whether both lists are stored to allServerIPs being false.
        serverIPs.setStorableBy(allServerIPs, false);
        serverNames.setStorableBy(allServerIPs, false);
    }

    public void loadServerIPs(TaggedReader in)
    throws IOException
    {
        // Resets the flag and both lists, so each stream replaces the earlier lists instead of
        // adding to them.
        allServerIPs.setValue(false);
        serverIPs.clear();
        serverNames.clear();


        while( in.next() )
        {
            switch( in.getCurrentTag() )
            {
                case 1:
                    allServerIPs.loadTaggedContent(in);
                    break;

                case 2:
                    serverIPs.value.add(in.getInt());
                    break;

                case 3:
                    serverNames.value.add(in.getString());
                    break;
            }
        }

        // No addresses and no names means every server is allowed; e.g. a stream holding only tag
        // 1, or nothing at all, ends with allServerIPs true.
        if ((serverIPs.value.isEmpty()) && (serverNames.value.isEmpty()))
            allServerIPs.setValue(true);
    }

    public void loadDBLogins(TaggedReader in)
    throws IOException
    {
        dbLogins.loadTaggedContent(in);
    }

    @Override
    public void storeTaggedContent(TaggedWriter out)
    throws IOException
    {

        if( !dbLogins.isDefault() )
            dbLogins.storeTaggedContentAs(10, out);

        // Tag 11 is written only when the list is not inherited, which matches DRole turning
        // inheritance off whenever it reads tag 11.
        if( !inheritServerIps.getValue() )
        {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter stream = new TaggedWriter(data);

            if( allServerIPs.getValue() )
                stream.putEmpty(1);
            for(Object serverIP: serverIPs.value)
                stream.putInt32(2, ValueCaster.toInt(serverIP));
            for(Object serverName: serverNames.value)
                stream.putAnsi(3, ValueCaster.toString(serverName));

            stream.flush();

            // When the flag is false and both lists are empty the stream stays empty and tag 11 is
            // left out.
            if (data.size() != 0)
                out.putRaw(11, data);
        }
    }

    /**
     * Element type for serverIPs, whose entries are written with putInt32 under nested tag 2.
     */
    protected final DPropertyEnum dataTypeInt = new DPropertyEnum(this, "dataTypeInt", 4, 1, DATA_TYPE_VALUES, DATA_TYPE_NAMES);

    protected final DPropertyEnum dataTypeString = new DPropertyEnum(this, "dataTypeString", 4, 3, DATA_TYPE_VALUES, DATA_TYPE_NAMES);

    /**
     * Defaults to true, so tag 11 is left out until this flag is set false.
     */
    protected final DPropertyBool inheritServerIps = new DPropertyBool(this, "inheritServerIps", 0, true);

    protected final DPropertyBool allServerIPs = new DPropertyBool(this, "allServerIPs", 4098, false);

    protected final DPropertyValues serverIPs = new DPropertyValues(this, "serverIPs", dataTypeInt);
    protected final DPropertyValues serverNames = new DPropertyValues(this, "serverNames", dataTypeString);
    protected final DRoleDBLogins dbLogins = new DRoleDBLogins(this, "dbLogins");
}
