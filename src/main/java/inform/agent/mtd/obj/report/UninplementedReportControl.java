/*
 * Report control of any type code whose type property is marked not storable.
 */
package inform.agent.mtd.obj.report;

public class UninplementedReportControl extends DReportControl {

  public UninplementedReportControl(int type, int nodeId, int dkId) {
    super(type, nodeId, dkId);
    this.type.setStorable(false);
  }
}
