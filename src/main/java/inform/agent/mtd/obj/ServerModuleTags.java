/*
 * Integer tag numbers for the fields of tagged binary streams, grouped under the SS_ and SST_
 * prefixes into script, component, data source, sorting and table handler entries. The interface
 * holds only constants, which Java makes implicitly public, static and final, so any implementing
 * class can use them as bare names. Several values repeat across groups, so a single switch cannot
 * use both members of such a pair as case labels.
 */
package inform.agent.mtd.obj;

public interface ServerModuleTags
{
    public static final int TAG_SS_SCRIPT = 1;
    public static final int TAG_SS_COMPONENT = 2;
    public static final int TAG_SS_ONEXECUTE = 3;
    public static final int TAG_SS_TASK_MODE = 4;
    public static final int TAG_SS_CLOSE_MODE = 5;

    public static final int TAG_SST_TABLE = 6;
    public static final int TAG_SST_ONQUERYDATA = 7;
    public static final int TAG_SST_ONAPPEND = 9;
    public static final int TAG_SST_ONCHANGE = 10;
    public static final int TAG_SST_ONDELETE = 11;
    public static final int TAG_SST_KEYFIELDS = 12;

    public static final int TAG_SS_MEM_LIMIT = 13;


    public static final int TAG_SS_SIGN = 111;


    public static final int TAG_SS_COMPONENT_NAME = 20;
    public static final int TAG_SS_COMPONENT_TITLE = 21;

    public static final int TAG_SS_DATASOURCE_TABLE_ID = 40;
    public static final int TAG_SS_DATASOURCE_SEARCH_ID = 41;
    public static final int TAG_SS_DATASOURCE_PARAMS = 42;
    public static final int TAG_SS_DATASOURCE_SORT_FIELD = 43;
    public static final int TAG_SS_DATASOURCE_SORT_ASCENDING = 44;
    public static final int TAG_SS_DATASOURCE_SORT_DESCENDING = 45;
    public static final int TAG_SS_DATASOURCE_SCROLLABLE = 46;
    public static final int TAG_SS_DATASOURCE_KIND = 47;
    public static final int TAG_SS_DATASOURCE_BLOB_RECEIVING = 48;
    public static final int TAG_SS_DATASOURCE_LOCK_RECORDS = 49;
    public static final int TAG_SS_DATASOURCE_RELATIONS = 50;
    public static final int TAG_SS_CHILD_DATASOURCE = 51;

    public static final int TAG_SS_SORTING = 52;
    /**
     * Shares the value 1 with TAG_SS_SCRIPT, even though it is listed with the sorting tags.
     */
    public static final int TAG_SS_SORTING_CUSTOM_SORT = 1;


    public static final int TAG_SS_DATALINK = 53;
    public static final int TAG_SS_ACTUAL_POINT_VALUE = 54;
    public static final int TAG_SS_ACTUAL_POINT_PARAM = 55;

    public static final int TAG_SS_DSORT = 56;
    public static final int TAG_SS_DATASOURCE_NULL_SORT_KIND = 57;

    public static final int TAG_SS_SKIP_LOCKED_RECORDS = 58;
    public static final int TAG_SS_DATASOURCE_RETURNED_FIELDS = 59;

    /**
     * Shares the value 40 with TAG_SS_DATASOURCE_TABLE_ID and TAG_SS_SCRIPT_NODE.
     */
    public static final int TAG_SST_SORTING = 40;

    public static final int TAG_SS_SCRIPT_NODE = 40;
    /**
     * Shares the value 41 with TAG_SS_DATASOURCE_SEARCH_ID.
     */
    public static final int TAG_SS_SCRIPT_ISOLATED = 41;

}
