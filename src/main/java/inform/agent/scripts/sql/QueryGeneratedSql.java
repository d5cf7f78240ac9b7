/*
 * Holds the type and value pairs recorded by Query for each '?' and copies them onto a prepared
 * statement at the positions after any values it already has.
 */
package inform.agent.scripts.sql;

import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.types.DataType;

import java.sql.SQLException;
import java.util.List;

/**
 * Значения параметров ('?'), которые запрос вставил в сгенерированный SQL.
 */
public class QueryGeneratedSql {

    /**
     * Значение одного параметра сгенерированного SQL.
     */
    public static final class Value {
        final DataType type;
        final Object value;

        Value(DataType type, Object value) {
            this.type = type;
            this.value = value;
        }
    }

    /**
     * Задает значения параметров запроса, начиная со следующего после уже заданных параметров команды.
     */
    public static void appendParametersTo(List<Value> params, PreparedStatement stmt) throws SQLException {
        // Example: if the statement already has 2 values, the first query value goes to index 3.
        int index = stmt.getParamValuesCount() + 1;
        for (Value param : params) {
            // Each cast must match what Query.bind stored: Integer for INTEGER, Double for
            // DATE_TIME and FLOAT, String for STRING; every other type falls to setDouble.
            switch (param.type) {
                case INTEGER:
                    stmt.setInt(index, (Integer)param.value);
                    break;
                case DATE_TIME:
                    stmt.setDateTime(index, (Double)param.value);
                    break;
                case STRING:
                case UNICODE:
                    stmt.setString(index, (String)param.value);
                    break;
                default:
                    stmt.setDouble(index, (Double)param.value);
                    break;
            }
            index++;
        }
    }
}
