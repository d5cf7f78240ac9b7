package inform.agent.mtd.nodes;

/**
 * Таблица соответствия идентификаторов узлов (например, исходный узел -> его копия).
 */
public interface Correlations {
    //Идентификатор, соответствующий key (или сам key, если соответствия нет)
    double getCorrelation(double key);
}
