/*
 * Binds a double as Double.toString text tagged with the NUMERIC type OID, so PostgreSQL reads it
 * as numeric; non-PgPreparedStatement arguments fail the cast.
 */
package org.postgresql.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.postgresql.core.Oid;

/**
 * Sets a double value as numeric, without exponent
 */
public class PgPreparedStatementHelper {

  public static void setDoubleAsNumeric(PreparedStatement statement, int parameterIndex, double x)
  throws SQLException{
    PgPreparedStatement pgps = (PgPreparedStatement)statement;
    pgps.checkClosed();
    pgps.bindLiteral(parameterIndex, Double.toString(x), Oid.NUMERIC);
  }

}
