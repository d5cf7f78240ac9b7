/*
 * Represents a break inside a report band: when generated it either starts a new document section
 * (a new sheet) or adds a page break to the current section. A new section takes its scale,
 * XLS-scale flag and grid visibility from the section that was current. It uses the document's
 * root page settings unless the break overrides the page setup. Its properties come either from a
 * tagged stream through readTag, or from another break through assignProps when createClone copies
 * it.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Task;
import inform.agent.web.reports.document.DocSection;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.TableMargins;

import java.io.IOException;
import java.io.Writer;

import org.mozilla.javascript.Scriptable;

public class ReportPageBreak extends WebControlContainer<WebControl> implements BandItem
{
	public ReportPageBreak(Task task, Scriptable scope, ComponentHeader componentHeader)
	{
		super(task, scope, componentHeader);
		// Protection is built empty here and filled later by readTag or assignProps; generate
		// applies it only when getEnabled() returns true.
		pageProtection = new SheetProtection(null);
	}
	protected ReportPageBreak(Task task, Scriptable scope, int id, String name)
	{
		super(task, scope, id, name);
		pageProtection = new SheetProtection(null);
	}
	@Override
	public DocSection generate(Document document, DocSection section) throws Exception
	{
		// An invisible break hands back the same section, so later band items keep writing into
		// it.
		if (!getVisible())
			return section;//пропускаем невидимый разрыв
		if (newSheet)
		{
			// These are read before appendSection because section is then reassigned to the new
			// section, and the new sheet must repeat these three display settings.
			short scale = section.getScale();
			boolean useScale = section.isUseXlsScale();
			boolean gridNotShow = section.getGridNotShow();
			PageSettings p = document.getRootPageSettings();
			// With the override on, the root settings are first assigned into this break's own
			// pageSettings and that object is used; with it off, the new section gets the
			// document's root settings.
			if (pageSetupEnabled)
			{
				pageSettings.assignRoot(p);
				p = pageSettings;
			}
			
			// The new section is returned to the caller, which makes it the current section for
			// the items that follow.
			section = document.appendSection();
			section.setPageCaption(pageCaption);
			section.setPageSettings(p);
			section.setScale(scale);
			section.setUseXlsScale(useScale);
			section.setGridNotShow(gridNotShow);
			if (pageProtection.getEnabled())
				section.setAllPageProtection(pageProtection);
		}
		else
			section.addPageBreak();
		return section;
	}
	@Override
	public int getOutputRegion()
	{
		return 0;
	}
	@Override
	public int getOutputRegionPages()
	{
		return 0;
	}
	@Override
	protected WebControl createElementControl(ComponentHeader componentHeader) throws IOException, InformException
	{
		// A page break has no child controls, so any attempt to build one from a component header
		// fails.
		throw new IllegalStateException();
	}
	@Override
	public WebControl createClone(Task task, Scriptable scope) throws InformException
	{
		// The scope must be the owning ReportBand. With assertions disabled, any other scope fails
		// at the cast with ClassCastException. The clone gets a fresh id from the task and a name
		// derived from the band, and then copies every property.
		assert scope instanceof ReportBand;
		ReportBand band = (ReportBand)scope;
		ReportPageBreak p = new ReportPageBreak(task, null, task.generateId(), cloneName(band, getName()));
		p.assignProps(this);
		return p;
	}
	@Override
	public void print(Writer out) throws IOException
	{
	}
	@Override
	public void readTag(int tag, TaggedReader in) throws IOException, TaggedReaderException
	{
		// Orientation arrives as an int and is converted by ReportPageOrientation.create. The four
		// margin tags write into the margins object held by pageSettings. Any tag not listed here,
		// including 45 to 48, goes to the superclass.
		switch (tag)
		{
			case TAG_WEB_PAGEBREAK_CAPTION:			pageCaption = in.getString(); break;
			case TAG_WEB_PAGEBREAK_NEWSHEET:		newSheet = in.getBoolean(); break;
			case TAG_WEB_PAGEBREAK_ORIENTATION:		pageSettings.setOrientation(ReportPageOrientation.create(in.getInt())); break;
			case TAG_WEB_PAGEBREAK_PAGEWIDTH:		pageSettings.setPageWidth(in.getDouble()); break;
			case TAG_WEB_PAGEBREAK_PAGEHEIGHT:		pageSettings.setPageHeight(in.getDouble()); break;
			case TAG_WEB_PAGEBREAK_OVERRIDEPAGE:	pageSetupEnabled = in.getBoolean();break;			
			case TAG_WEB_PAGEBREAK_PAGETOP: 		pageSettings.getPageMargins().setTop(in.getDouble()); break;
			case TAG_WEB_PAGEBREAK_PAGEBOTTOM: 		pageSettings.getPageMargins().setBottom(in.getDouble()); break;
			case TAG_WEB_PAGEBREAK_PAGELEFT:		pageSettings.getPageMargins().setLeft(in.getDouble()); break;
			case TAG_WEB_PAGEBREAK_PAGERIGHT:		pageSettings.getPageMargins().setRight(in.getDouble()); break;
			case TAG_WEB_PAGEBREAK_PAGE_PROTECTION:
				pageProtection.load(in.getSubStreamReader());
				break;
			default:
				super.readTag(tag, in);
		}
	}
	public boolean getNewSheet()
	{
		return newSheet;
	}
	public void setNewSheet(boolean newSheet)
	{
		this.newSheet = newSheet;
	}
	public ReportPageOrientation getOrientation()
	{
		return pageSettings.getOrientation();
	}
	public void setOrientation(ReportPageOrientation orientation)
	{
		pageSettings.setOrientation(orientation);
	}
	public String getPageCaption()
	{
		return pageCaption;
	}
	public void setPageCaption(String pageCaption)
	{
		this.pageCaption = pageCaption;
	}
	public double getPageHeight()
	{
		return pageSettings.getPageHeight();
	}
	public void setPageHeight(double pageHeight)
	{
		pageSettings.setPageHeight(pageHeight);
	}
	public TableMargins getPageMargins()
	{
		return pageSettings.getPageMargins();
	}
	public boolean getPageSetupEnabled()
	{
		return pageSetupEnabled;
	}
	public void setPageSetupEnabled(boolean pageSetupEnabled)
	{
		this.pageSetupEnabled = pageSetupEnabled;
	}
	public double getPageWidth()
	{
		return pageSettings.getPageWidth();
	}
	public void setPageWidth(double pageWidth)
	{
		pageSettings.setPageWidth(pageWidth);
	}	
	@Override
	protected void assignProps(WebControl control)
	{
		super.assignProps(control);
		// When the source is not a page break, only the base properties are copied.
		if (!(control instanceof ReportPageBreak))
			return;
		ReportPageBreak p = (ReportPageBreak)control;
		pageCaption = p.pageCaption;
		newSheet = p.newSheet;
		// pageSettings and pageProtection are final, so their contents are copied into the
		// existing objects rather than the objects being replaced.
		pageSettings.assign(p.pageSettings);
		pageSetupEnabled = p.pageSetupEnabled;

		pageProtection.assign(p.pageProtection);
	}
		
	/**
	 * With these defaults, a break loaded without a NEWSHEET tag starts a new section, and it uses
	 * the root page settings until OVERRIDEPAGE is read as true.
	 */
	private String pageCaption = "";
	private boolean newSheet = true;
	private boolean pageSetupEnabled;
	private final SheetProtection pageProtection;
	private final PageSettings pageSettings = new PageSettings(null);
	public static final int TAG_WEB_PAGEBREAK_CAPTION =		40;
	public static final int TAG_WEB_PAGEBREAK_NEWSHEET =	41;
	public static final int TAG_WEB_PAGEBREAK_ORIENTATION =42;
	public static final int TAG_WEB_PAGEBREAK_PAGEWIDTH =	43;
	public static final int TAG_WEB_PAGEBREAK_PAGEHEIGHT =	44;
	public static final int TAG_WEB_PAGEBREAK_OVERRIDEPAGE= 49;
	public static final int TAG_WEB_PAGEBREAK_PAGETOP =	50;
	public static final int TAG_WEB_PAGEBREAK_PAGEBOTTOM =	51;
	public static final int TAG_WEB_PAGEBREAK_PAGELEFT =	52;
	public static final int TAG_WEB_PAGEBREAK_PAGERIGHT =	53;
	public static final int TAG_WEB_PAGEBREAK_PAGE_PROTECTION = 54;
}
