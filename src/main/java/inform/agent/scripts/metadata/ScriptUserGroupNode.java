/*
 * Script view of a group or role node, filled by init() from its tagged content. A null or empty
 * content keeps the defaults: not blocked, no groups and an empty solution code.
 */
package inform.agent.scripts.metadata;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.agent.mtd.MetadataNodeReader;
import inform.common.Empty;

import java.io.IOException;

/**
 * Группа пользователей (узел типа 4) или роль (тип 57). Из содержимого: 0x04 состояние (бит 1 - заблокирована),
 * 0x22 явные группы, 0x27 код решения. Свойства: blocked, groups, solutionCode.
 */
public class ScriptUserGroupNode extends ScriptCustomNode {
    private boolean blocked;
    private double[] groups = Empty.doubleArray;
    private String solutionCode = "";

    ScriptUserGroupNode(MetadataLibrary lib, MetadataNodeReader node) {
        super(lib, node);
    }

    @Override
    void init() throws IOException {
        if (content == null || content.length == 0)
            return;
        TaggedReader in = new TaggedReader(content);
        // Tags other than 0x04, 0x22 and 0x27 are passed over.
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 0x04:
                    // Only bit 0x01 of the state is read; other bits are ignored.
                    blocked = (in.getInt() & 0x01) != 0;
                    break;
                case 0x22:
                    // The raw bytes are read as little-endian doubles, each the id of a group this
                    // group belongs to.
                    groups = LittleEndian.toDoubleArray(in.getRaw());
                    break;
                case 0x27:
                    // A tag of size zero gives an empty code instead of being read as a string.
                    solutionCode = in.getCurrentTagSize() == 0 ? "" : in.getString();
                    break;
            }
        }
    }

    @PropertyTag
    public boolean isBlocked() {
        return blocked;
    }

    //Группы, в которые группа входит явно
    @PropertyTag
    public double[] getGroups() {
        return groups;
    }

    @PropertyTag
    public String getSolutionCode() {
        return solutionCode;
    }
}
