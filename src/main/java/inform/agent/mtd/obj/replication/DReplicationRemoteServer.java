/*
 * Groups the connection settings for a remote database: URL, database name, login and password.
 * DReplication fills them from tags 10 to 13.
 */
package inform.agent.mtd.obj.replication;

import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyString;

public class DReplicationRemoteServer extends DObject {

    public DReplicationRemoteServer(DProperty object, String name, int propOptions) {
        super(object, name, propOptions);
    }

    /**
     * Counts as default only when no storable child is non-default. A non-storable child with a
     * changed value does not count, so with all four strings at their defaults the result is true.
     */
    @Override
    public boolean isDefault() {
        // this property is default only if all its storable properties are default
        for (DProperty p : properties) {
            if (!p.isDefault() && p.isStorable()) {
                return false;
            }
        }
        return true;
    }

    protected final DPropertyString serverUrl
            = new DPropertyString(
                    this,
                    "serverUrl",
                    524290
            );

    protected final DPropertyString DbName
            = new DPropertyString(
                    this,
                    "DbName",
                    524290
            );

    protected final DPropertyString login
            = new DPropertyString(
                    this,
                    "login",
                    524290
            );

    protected final DPropertyString password
            = new DPropertyString(
                    this,
                    "password",
                    524290
            );

}
