package inform.agent.web.data;

/**
 * Получатель шагов обхода модели данных: вызывается на каждое новое сочетание текущих записей
 * явно добавленных наборов данных (Datamodel.enumerate).
 */
public interface DatamodelCallback
{
	void datamodelStep() throws Exception;
}
