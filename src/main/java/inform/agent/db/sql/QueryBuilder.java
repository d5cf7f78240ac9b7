package inform.agent.db.sql;

import inform.adt.InformException;
import inform.agent.scripts.sql.Query;

import java.io.IOException;

/**
 * Базовый построитель текста SQL по запросу.
 */
public abstract class QueryBuilder {

    protected final Query query;

    protected QueryBuilder(Query query) {
        this.query = query;
    }

    /**
     * @return текст SQL запроса.
     */
    public abstract String generate() throws IOException, InformException;
}
