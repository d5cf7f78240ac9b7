/*
 * Oracle table column that adds nothing to DbColumn and passes all six constructor arguments
 * straight to it.
 */
package inform.agent.db.connect.oracle.schema;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.schema.DbColumn;
import inform.agent.db.schema.DbColumnable;
import inform.agent.db.types.DataType;

/**
 * Колонка таблицы Oracle, прочитанная из словаря (user/all_tab_columns).
 */
public class Column extends DbColumn
{
    public Column(DbColumnable owner, String name, DataType type, FieldDescriptor.BlobRawType blobRawType, int size, boolean nullable)
    {
        super(owner, name, type, blobRawType, size, nullable);
    }
}
