/*
 * Sort order for one sorting field: ascending or descending.
 */
package inform.agent.db;

public enum SortDirection
{
    ASCENDING, DESCENDING
}
