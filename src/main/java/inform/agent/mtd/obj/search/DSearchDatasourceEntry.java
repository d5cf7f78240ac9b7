/*
 * Describes a search entry that reads rows from a table or from a find node, with link and join
 * settings, parameter values, field bindings, returned fields and a CTE flag. The find node's
 * input parameter definitions are parsed into searchParameters, either at construction from a
 * descriptor or later in updateParametersList from the node id. doAssign shares that list and
 * pushes its data types into the parameters array. Tagged loading dispatches each tag to the
 * matching property, and storeEntryTags writes them back in a fixed order around the inherited
 * entry tags.
 */
package inform.agent.mtd.obj.search;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.db.sql.engine.SearchEntry;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.FindNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DReturnedFields;
import inform.agent.scripts.ParametersList;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

public class DSearchDatasourceEntry extends DSearchEntry {
  public DSearchDatasourceEntry(DProperty object, DSearchEntry owner, boolean entryBindable) {
    super(object, owner, 0, 0.0, 0.0);
    parameters.entryBindable = entryBindable;
  }

  public DSearchDatasourceEntry(DProperty object, DSearchEntry owner, int id, double tableId) {
    super(object, owner, id, tableId, 0.0);
  }

  public DSearchDatasourceEntry(DProperty object, DSearchEntry owner, int id, double resourceId, FindNode.Descriptor descriptor, boolean entryBindable) {
    super(object, owner, id, descriptor.getRootTableId(), resourceId);
    parameters.entryBindable = entryBindable;
    // Definitions are decoded in the server time zone; an IOException is rethrown wrapped as an
    // unchecked exception.
    if (descriptor.getInputParams() != null) {
      searchParameters = new ParametersList();
      try {
        searchParameters.load(null, new TaggedReader(descriptor.getInputParams()), Core.serverTimeZoneHost);
      }
      catch (IOException e) {
        throw InformException.wrap(e);
      }
    }
  }

  @Override
  public int entryKind() {
    // Table kind only when node equals a nonzero tableId; node 0 with tableId 0 counts as Find.
    return node.getValue() == tableId && tableId != 0.0 ? SearchEntry.Kind.Table.typeId : SearchEntry.Kind.Find.typeId;
  }

  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException {
    // Tags 9, 10 and 13 hold nested substreams read through their own reader; any other tag goes
    // to the base class.
    switch (in.getCurrentTag()) {
    case 3:
      link.loadTaggedContent(in);
      break;

    case 8:
      join.loadTaggedContent(in);
      break;

    case 9: // substream
      parameters.loadTaggedContent(in.getSubStreamReader());
      break;

    case 10:
      fieldBinds.loadTaggedContent(in.getSubStreamReader());
      break;

    case 13: // substream
      returnedFields.loadTaggedContent(in.getSubStreamReader());
      break;

    case 18:
      useCTE.loadTaggedContent(in);
      break;

    default:
      super.loadTaggedContent(in);
      break;
    }
  }

  /**
   * Loads only when no list is cached and a node is set, and also resets tableId to the node's
   * root table; a node that is not a FindNode changes nothing. Returns true only for a non-empty
   * list.
   */
  protected boolean updateParametersList() {
    if (searchParameters == null && node.getValue() != 0.0) {
      Node n = MtdEngine.getNode(node.getValue());
      if (n instanceof FindNode) {
        FindNode.Descriptor d = ((FindNode)n).getDescriptor();
        tableId = d.getRootTableId();
        if (d.getInputParams() == null)
          searchParameters = null;
        else {
          searchParameters = new ParametersList();
          try {
            searchParameters.load(null, new TaggedReader(d.getInputParams()), Core.serverTimeZoneHost);
          }
          catch (IOException e) {
            throw InformException.wrap(e);
          }
        }
      }
    }
    return searchParameters != null && !searchParameters.isEmpty();
  }

  @Override
  public void loadScriptContent(ScriptableObject obj) {
    // Dropping the cached list lets updateParametersList reload it for whatever node the script
    // sets.
    searchParameters = null;
    super.loadScriptContent(obj);
  }

  @Override
  protected void doAssign(DItem source) {
    // The source's list object is shared, not copied, and its data types are pushed into the
    // parameters before the inherited assignment runs.
    if (source instanceof DSearchDatasourceEntry) {
      searchParameters = ((DSearchDatasourceEntry)source).searchParameters;
      parameters.update(searchParameters);
    }
    else
      searchParameters = null;
    super.doAssign(source);
  }

  @Override
  protected void storeEntryTags(TaggedWriter out) throws IOException {
    link.storeTaggedContentAs(3, out);
    // Join is written only when a link or field bindings exist.
    if (link.getValue() != 0 || !fieldBinds.isDefault())
      join.storeTaggedContentAs(8, out);
    super.storeEntryTags(out);
    parameters.storeTaggedContentAsNonEmptyStream(9, out);
    // The CTE flag is written only when node differs from tableId, that is, when the entry is not
    // a plain table read.
    if (node.getValue() != tableId)
      useCTE.storeTaggedContentAs(18, out);
    fieldBinds.storeTaggedContentAsNonEmptyStream(10, out);
  }

  @Override
  protected void storeReturnedFields(TaggedWriter out) throws IOException {
    if (!returnedFields.isEmpty())
      returnedFields.storeTaggedContentAsNonEmptyStream(13, out);
  }


  protected final DPropertyEnum join = new DPropertyEnum(this, "join", 4098, JOIN_TYPE);
  protected final DPropertyInt link = new DPropertyInt(this, "link", 32770);
  protected final DReturnedFields returnedFields = new DReturnedFields(this, "returnedFields", null);
  protected final DPropertyBool useCTE = new DPropertyBool(this, "useCTE", 4098);

  protected final DSearchFieldBinds fieldBinds = new DSearchFieldBinds(this, "fieldBinds");

  /**
   * Null when not yet loaded or when the node has no input parameters.
   */
  protected ParametersList searchParameters = null;
  protected final DSearchEntryParameters parameters = new DSearchEntryParameters(this);
}
