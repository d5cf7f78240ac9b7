package inform.agent.db.utils;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;

/**
 * Построитель текста SQL, знающий имена полей и таблиц.
 */
public class SqlStringBuilder {
	private final StringBuilder sql = new StringBuilder();

	public SqlStringBuilder append(String s) {
		sql.append(s);
		return this;
	}

	public SqlStringBuilder append(char c) {
		sql.append(c);
		return this;
	}

	/** Имя поля в БД */
	public SqlStringBuilder append(FieldDescriptor field) {
		sql.append(field.getRawName());
		return this;
	}

	/** Полное имя таблицы в БД: со схемой (и экземпляром Oracle) ее подключения */
	public SqlStringBuilder appendFull(TableDescriptor table) {
		table.getDatabaseDescriptor().appendTableRawName(table.getRawName(), sql);
		return this;
	}

	@Override
	public String toString() {
		return sql.toString();
	}
}
