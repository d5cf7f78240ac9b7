package inform.agent.mtd.obj;

/**
 * Источник данных справочника (узел модели данных типа directory).
 */
public class DDirectoryDatasource extends DDatasource {

    public DDirectoryDatasource(DProperty owner, DDatamodelNode node, String dslLib) {
        super(owner, DATAMODEL_NODE_TYPE_DIRECTORY, node, dslLib);
        this.dsl = dslLib + '.' + JS_DIRECTORY_DATASOURCE;
        nodeType.setScriptable(false);
    }
}
