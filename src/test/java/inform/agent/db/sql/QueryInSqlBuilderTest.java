/*
 * Creates a table node on the shared agent, binds a Query to it, and checks generateSqlText's
 * #ifdef(database.X) … #else … #endif macros. On this PostgreSQL metabase the PGSQL branch is kept
 * and H2 branches are dropped, and the kept text comes out as "b= 1".
 */
package inform.agent.db.sql;

import static org.junit.jupiter.api.Assertions.*;

import inform.agent.TestAgent;
import inform.agent.scripts.sql.Query;

import org.junit.jupiter.api.Test;

/** SQL text with macros, as scripts.sql.Query has QueryInSqlBuilder generate it for a table of the (PostgreSQL) metabase */
class QueryInSqlBuilderTest {
    @Test
    void ifdefKeepsTheBodyOfTheTrueBranch() throws Exception {
        Query query = new Query(null, 0);
        // The raw name carries nanoTime, so each run creates a table of a distinct name.
        query.createParameterizedTableCondition(TestAgent.addTable("{rawName: 'TQ_" + System.nanoTime() + "'}",
                "MtdTable.field({id: 1, ident: 'ID', dataType: 'primaryKey'})"));
        assertEquals("select a from t where b= 1",
                query.generateSqlText("select a from t #ifdef(database.PGSQL) where b = 1 #else where b = 2 #endif", null));
        assertEquals("select a from t where b= 2",
                query.generateSqlText("select a from t #ifdef(database.H2) where b = 1 #else where b = 2 #endif", null));
        // The nested #ifdef lies inside the false H2 branch, so that whole branch, "and c = 3"
        // included, is dropped and only the #else body remains.
        assertEquals("select a from t where b= 2", query.generateSqlText(
                "select a from t #ifdef(database.H2) where #ifdef(database.PGSQL) b = 1 #endif and c = 3 #else where b = 2 #endif", null));
    }
}
