package inform.agent.db.utils;

import java.util.ArrayList;

/**
 * Параметры SQL-запроса по порядку знаков "?" в тексте.
 */
public class SqlParameterList extends ArrayList<SqlParameter> {
	private static final long serialVersionUID = 1L;
}
