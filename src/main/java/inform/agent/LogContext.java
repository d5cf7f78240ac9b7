package inform.agent;

import inform.agent.mtd.nodes.CompositeNodeHashTable;

/**
 * Контекст, добавляемый к строкам журнала (соединение с БД, запрос...).
 */
public interface LogContext {
    /** контекст текущего потока */
    ThreadLocal<LogContext> CURRENT = new ThreadLocal<>();

    /** переопределённые узлы сборки, действующие в текущем потоке */
    ThreadLocal<CompositeNodeHashTable> OVERRIDDEN_NODES = new ThreadLocal<>();

    void contextMessage(Builder b);

    /**
     * Собирает пары "имя=значение"; значение null даёт одно имя. Разделители задаёт вызывающий.
     */
    class Builder {
        private final StringBuilder text = new StringBuilder();

        public Builder append(String name, Object value) {
            text.append(name);
            if (value != null)
                text.append('=').append(value);
            return this;
        }

        @Override
        public String toString() {
            return text.toString();
        }
    }
}
