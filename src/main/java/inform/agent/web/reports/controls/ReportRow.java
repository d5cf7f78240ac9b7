/*
 * Models one report table row as a container of ReportCell controls: it loads its settings from a
 * tagged stream, renders itself as an HTML tr element, and drives its cells through a generation
 * cycle. A run calls beforeGenerate to clear per-run state and note whether any generated cell has
 * bound data. It then calls beginGenerate, which rejects looping row chains and starts each cell,
 * then doGenerate or generate, and finally endGenerate. Bound rows go through a Datamodel, with
 * this row passed as its callback. Clones copy the row settings and can also copy the cells,
 * attached to the new row.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Task;
import inform.agent.web.data.Datamodel;
import inform.agent.web.data.DatamodelCallback;
import inform.agent.web.reports.document.DocRow;
import inform.agent.web.reports.document.DocTable;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Borders;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.KeySet;
import inform.agent.web.utils.TableMargins;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

import org.mozilla.javascript.Scriptable;

public class ReportRow extends WebControlContainer<ReportCell> implements DatamodelCallback
{
	//properties tags
	private static final int TAG_WEB_TABLE_ROW_DEF_MARGINS =		41;
	private static final int TAG_WEB_TABLE_ROW_ATTACHEDTOROW =		42;//deprecated
	private static final int TAG_WEB_TABLE_ROW_SUPPRESSION =		43;//deprecated
	/**
	 * readTag takes no action for tags 42 and 43.
	 */
	private static final int TAG_WEB_TABLE_ROW_AUTOFILTER =			44;
	private static final int TAG_WEB_TABLE_ROW_HIDE_KIND =			45;
	//internal tags
	private static final int TAG_REPORT_ROW_KEY =		81;
	private static final int TAG_REPORT_ROW_TYPE =		82;
	private static final int TAG_REPORT_ROW_ON_AFTERGENERATE = 83;
	private static final int TAG_WEB_LEVEL_KEY =		84;
	
	/**
	 * The parent scope passed to the base is null; the owning ReportTable is kept in table, which
	 * generate and datamodelStep use to reach its DocTable.
	 */
	public ReportRow(Task task, ReportTable table, ComponentHeader componentHeader)
	{
		super(task, null, componentHeader);
		this.table = table;
	}
	/**
	 * Used by createRowClone with a freshly generated id and a derived name.
	 */
	public ReportRow(Task task, ReportTable table, int id, String name)
	{
		super(task, null, id, name);
		this.table = table;
	}
	/**
	 * Passes only the top and bottom of this row's default cell margins into margins; left and
	 * right are not passed.
	 */
	public void updateCellMargins(TableMargins margins)
	{
		margins.updateTop(cellMargins.getTop());
		margins.updateBottom(cellMargins.getBottom());
	}
	@Override
	public void readTag(int tag, TaggedReader in) throws IOException, TaggedReaderException, InformException
	{
		// Tags 11 and 41 each read a nested sub-stream, tag 12 and the two deprecated tags store
		// nothing, and unknown tags go to the superclass reader.
		switch (tag)
		{
			case 11:
				borders.load(in.getSubStreamReader());
				break;
			case TAG_WEB_TABLE_ROW_DEF_MARGINS:
				cellMargins.load(in.getSubStreamReader());
				break;
			case 12:
			case TAG_WEB_TABLE_ROW_ATTACHEDTOROW:
			case TAG_WEB_TABLE_ROW_SUPPRESSION:
				break;//deprecated!
			case TAG_WEB_TABLE_ROW_AUTOFILTER:
				autoFilter = in.getBoolean();
				break;
			case TAG_WEB_TABLE_ROW_HIDE_KIND:
				hide_kind = in.getInt();
				break;
			case TAG_REPORT_ROW_KEY:
				{
					// The first int selects the key kind; only KEY_TYPE_GROUP (0) builds a new
					// groupKey and reads its sub-stream, so any other kind leaves the key
					// unchanged and reads no sub-stream.
					int mergeType = in.getInt();
					KeySet set = null;
					switch (mergeType)
					{
						case KEY_TYPE_GROUP:
							set = groupKey = new KeySet(task, null);
							break;
					}
					if (set != null)
						set.load(in.getSubStreamReader());
				}
				break;			
			case TAG_REPORT_ROW_ON_AFTERGENERATE:
				onAfterGenerate = in.getAnsi();
				break;
			case TAG_WEB_LEVEL_KEY:
				{
					// Same layout as the row key tag, but the KeySet built for kind 0 is stored as
					// levelKey.
					int keyType = in.getInt();
					KeySet set = null;
					switch (keyType)
					{
						case KEY_TYPE_GROUP:
							set = levelKey = new KeySet(task, null);
							break;
					}
					if (set != null)
						set.load(in.getSubStreamReader());
				}
				break;			
			default:
				super.readTag(tag, in);
				break;
		}
	}
	@Override
	public void afterLoad() throws InformException
	{
		super.afterLoad();
	}
	/**
	 * True when this row is chained to another row through unionRow.
	 */
	public boolean isDependent()
	{
		return unionRow != null;
	}
	@Override
	protected ReportCell createElementControl(ComponentHeader componentHeader) throws IOException, TaggedReaderException, InformException
	{
		return new ReportCell(task, this, componentHeader);
	}
	@Override
	public void print(Writer out) throws IOException
	{
		out.append("<tr>");
		for (ReportCell c: controls)
			c.print(out);
		out.append("</tr>");
	}
	@Override
	public String getClassName()
	{
		return "ReportRow";
	}
	@Override
	public boolean isSubControl()
	{
		return true;
	}
	/**
	 * Rows added to union are later walked by setupDatamodel, so their bindings join this row's
	 * Datamodel.
	 */
	private void attachRow(ReportRow row) throws InformException 
	{
		union.add(row);
	}	
	@Override
	public void beforeGenerate()
	{
		// doGenerate picks its path from hasBindedData, so it must start false on each run and
		// only turn true here.
		docRow = null;
		hasBindedData = false;
		// Only cells whose isGenerated is true are prepared and counted; a bound cell that is not
		// generated does not make the row bound.
		for (ReportCell cell : controls)
			if (cell.isGenerated())
			{
				cell.beforeGenerate();
				if (cell.hasBindedData)
					hasBindedData = true;
			}
	}	
	public void beginGenerate(Document document, DocTable table) throws InformException
	{
		if (unionRow != null) 
		{
			//проверка на циклическую подчиненность
			ArrayList<ReportRow> processed = new ArrayList<ReportRow>();
			// Walks from this row along unionRow links, keeping every row seen; meeting a row
			// already seen means the chain loops. Example: A links to B and B links to A, so the
			// walk sees A, B, then A again and throws instead of looping forever.
			for (ReportRow row = this; row != null; row = row.unionRow)
			{
				for (ReportRow r : processed)
					if (row == r)
						throw  new InformException("Циклическая привязка строк");
				processed.add(row);
			}
			
			// Only after the chain passes the check does this row join its parent's union list.
			unionRow.attachRow(this);
		}
		// Cells are started only when the row itself is generated.
		if (isGenerated())
		{
			for (ReportCell cell : controls)
			{
				cell.beginGenerate(document, table);
			}
		}
	}
	/**
	 * Returns at once when no after-generate script text is set.
	 */
	public void doAfterGenerate(Document document, DocTable docTable, DocRow docRow)
	{
		if ((onAfterGenerate == null) || onAfterGenerate.isEmpty())
			return;
	}
	private DocRow generateRows(Document document, DocTable table, int level) throws Exception
	{
		return null;
	}
	private void generateDataRow(Document document, DocTable table) throws Exception
	{
		Datamodel datamodel = new inform.agent.web.data.Datamodel();
		setupDatamodel(datamodel);
		datamodel.enumerate(this);
	}
	/**
	 * Rows that are not generated give null; bound rows run a Datamodel and give null; all others
	 * give the result of generateRows.
	 */
	public DocRow doGenerate(Document document, DocTable table, int level) throws Exception
	{
		if (!isGenerated())
			return null;
		if (hasBindedData)
		{			
			generateDataRow(document, table);
			return null;
		}
		return generateRows(document, table, level);
	}
	/**
	 * Ends every cell, generated or not, then drops the row's DocRow.
	 */
	public void endGenerate(Document document, DocTable table)
	{
		for (ReportCell cell : controls)
			cell.endGenerate(document, table);
		docRow = null;
	}
	/**
	 * DatamodelCallback method; generateDataRow passes this row to Datamodel.enumerate. It
	 * generates at level 0 into the owning table's DocTable.
	 */
	@Override
	public void datamodelStep() throws Exception
	{
		Document document = getDocument();
		DocTable docTable = table.docTable;
		generateRows(document, docTable, 0);
	}
	@Override
	public void setupDatamodel(Datamodel datamodel)
	{
		// Registers the base bindings first, then those of each dependent row, then the group and
		// level keys when they exist.
		super.setupDatamodel(datamodel);
		for (ReportRow row : union)
			row.setupDatamodel(datamodel);
		if (groupKey != null)
			groupKey.setupDatamodel(datamodel);
		if (levelKey != null)
			levelKey.setupDatamodel(datamodel);
	}
	/**
	 * Resolves the document and the owning table's DocTable, then goes through the same checks as
	 * doGenerate.
	 */
	public DocRow generate(int level) throws Exception
	{
		Document document = getDocument();
		DocTable docTable = table.docTable;
		return doGenerate(document, docTable, level);
	}
	public Borders getBorders()
	{
		return borders;
	}
	public TableMargins getMargins()
	{
		return cellMargins;
	}
	public KeySet getGroupKey()
	{
		// Creates an empty key on first access so callers never receive null; readTag may already
		// have built one.
		if (groupKey == null)
			groupKey = new KeySet(task, null);
		return groupKey;
	}
	public KeySet getLevelKey()
	{
		if (levelKey == null)
			levelKey = new KeySet(task, null);
		return levelKey;
	}
	public TableMargins getCellMargins()
	{
		return cellMargins;
	}
	@Override
	public WebControl createClone(Task task, Scriptable scope) throws InformException
	{
		// Expects scope to be the target ReportTable; the clone includes cloned cells.
		assert scope instanceof ReportTable;
		return createRowClone(task, (ReportTable)scope, true);
	}
	public ReportRow createRowClone(Task task, ReportTable table, boolean cloneCell) throws InformException
	{
		// The new row gets an id from the task and a name built by cloneName for the target table.
		ReportRow row = new ReportRow(task, table, task.generateId(), cloneName(table, getName()));
		// Copies settings from this row into the new one.
		row.assignProps(this);
		if (cloneCell)
			for (ReportCell cell : controls)
			{
				// Each cloned cell gets the new row as parent scope and joins its controls, so the
				// cells belong to the clone rather than to this row.
				ReportCell c = (ReportCell)cell.createClone(task, row);
				c.setParentScope(row);
				row.controls.add(c);
			}
		return row;
	}
	@Override
	protected void assignProps(WebControl control)
	{
		super.assignProps(control);
		// A source that is not a ReportRow gives only the base properties.
		if (!(control instanceof ReportRow))
			return;
		ReportRow r = (ReportRow)control;
		// Borders, group and level keys and union links are not copied here.
		cellMargins.assign(r.cellMargins);
		autoFilter = r.autoFilter;
		hide_kind = r.hide_kind;
		onAfterGenerate = r.onAfterGenerate;
	}
	public int getRowIndex()
	{
		return rowIndex;
	}
	public DocRow getDocRow()
	{
		return docRow;
	}
	@Override
	public Font getFont()
	{
		// When gdRow is set, font and color are read from and written to it instead of this
		// control.
		if (this.gdRow != null)
			return gdRow.getFont();
		else
			return super.getFont();
	}
	@Override
	public int getColor()
	{
		if (this.gdRow != null)
			return gdRow.getColor();
		else
			return super.getColor();
	}
	@Override
	public void setColor(int color)
	{
		if (this.gdRow != null)
			gdRow.setColor(color);
		else
			super.setColor(color);		
	}	
	
	public int getHideKind()
	{
		return hide_kind;
	}
	/**
	 * No range check is done; the value is stored as given, like the one read from tag 45.
	 */
	public void setHideKind(int val)
	{
		hide_kind = val;
	}
	public boolean getAutoFilter()
	{
		return autoFilter;
	}
	public void setAutoFilter(boolean val)
	{
		autoFilter = val;
	}
	//скрытие строки
	private int hide_kind = 0;	
	
	/**
	 * Filled from tag 11 in readTag.
	 */
	private final Borders borders = new Borders(null);
	
	final ReportTable table;	
	final TableMargins cellMargins = new TableMargins(null);
	private boolean autoFilter = false;	
	private ReportRow unionRow = null;
	private final ArrayList<ReportRow> union = new ArrayList<ReportRow>();
	private KeySet groupKey = null;
	private KeySet levelKey = null;
	private String onAfterGenerate = null;
	ReportCell[] sourceCells = null;
	private DocRow docRow = null;
	private DocRow gdRow = null; 
	/**
	 * Stays -1 until set elsewhere in the package, so getRowIndex returns -1 before that.
	 */
	int rowIndex = -1;	
	/**
	 * The only key kind readTag recognises, for both the row key and the level key.
	 */
	private static final int KEY_TYPE_GROUP = 0;
	//row kinds
	/** Строка данных */	
	public static final int ROW_TYPE_DATA = 0;
	/** Строка заголовка */
	public static final int ROW_TYPE_HEADER = 1;	
	
	/**	Строка не может быть скрыта	 */
	public final static int rhkNone = 0;
	/** Скрываемая строка в развернутом виде	*/
	public final static int rhkExpanded  = 1;
	/** Скрываемая строка в свернутом виде */
	public final static int rhkCollapsed = 2;	
}
