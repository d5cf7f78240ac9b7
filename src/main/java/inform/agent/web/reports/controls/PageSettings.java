/*
 * Holds a report page's layout: orientation, page size, page margins, font, color, and header and
 * footer margins, with getters and setters for each. assign copies everything. assignRoot copies
 * only the font, the color and the header and footer margins, and leaves orientation, page size
 * and page margins unchanged.
 */
package inform.agent.web.reports.controls;

import inform.agent.web.utils.Font;
import inform.agent.web.utils.TableMargins;

import org.mozilla.javascript.Scriptable;

public class PageSettings{
	
	public PageSettings(Scriptable parentScope){}
	
	public void assign(PageSettings p){
		orientation = p.orientation;
		pageWidth = p.pageWidth;
		pageHeight = p.pageHeight;
		// Margins and font are copied into this object's own final instances rather than shared
		// with the source.
		pageMargins.assign(p.pageMargins);
		font.assign(p.font);
		color = p.color;
		headerMargin = p.headerMargin;
		footerMargin = p.footerMargin;
	}
	
	public void assignRoot(PageSettings p){
		font.assign(p.font);
		color = p.color;
		headerMargin = p.headerMargin;
		footerMargin = p.footerMargin;
	}
	
	public int getColor(){
		return color;
	}

	public void setColor(int color){
		this.color = color;
	}

	/**
	 * Returns the live font object, so changes to it alter these settings directly.
	 */
	public Font getFont(){
		return font;
	}
	
	public ReportPageOrientation getOrientation(){
		return orientation;
	}
	
	public void setOrientation(ReportPageOrientation orientation){
		this.orientation = orientation;
	}
	
	public double getPageHeight(){
		return pageHeight;
	}
	
	public void setPageHeight(double pageHeight){
		this.pageHeight = pageHeight;
	}
	
	public double getHeaderMargin(){
		return headerMargin;
	}
	
	public void setHeaderMargin(double hm){
		headerMargin = hm;
	}
	
	public double getFooterMargin(){
		return footerMargin;
	}
	
	public void setFooterMargin(double fm){
		footerMargin = fm;
	}
	
	/**
	 * Returns the live margins object; there is no setter, so margins are changed through this
	 * object or assign.
	 */
	public TableMargins getPageMargins(){
		return pageMargins;
	}
	
	public double getPageWidth(){
		return pageWidth;
	}
	
	public void setPageWidth(double pageWidth){
		this.pageWidth = pageWidth;
	}
	
	private ReportPageOrientation orientation = ReportPageOrientation.PORTRAIT;
	private double pageWidth = 210;
	private double pageHeight = 297;
	private final TableMargins pageMargins = new TableMargins(null);
	private final Font font = new Font();
	/**
	 * Defaults to 0, as no initializer is given.
	 */
	private int color;
	private double headerMargin = 12.5;
	private double footerMargin = 12.5;
}
