package inform.agent.mtd.obj;

/**
 * An object owning form components and a datamodel (the form): the properties of its components
 * resolve the identifiers they refer to through it (see {@link DProperty#getComponentContainer()}).
 */
public interface DComponentContainer
{
    /**
     * @param id the identifier of a datasource of the datamodel
     * @return the datasource or null when there is none with the identifier
     */
    DDatasource findDatasource(int id);
}
