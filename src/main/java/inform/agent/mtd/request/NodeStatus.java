package inform.agent.mtd.request;

/**
 * Состояние рабочей копии узла: изменяемая копия, копия при копировании узла, создаваемый узел.
 * У узла из кеша метаданных состояния нет (null).
 */
public enum NodeStatus {
    MODIFIED,
    COPIED,
    CREATING
}
