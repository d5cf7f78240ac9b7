/*
 * Returns icon images bundled on the classpath for the ids in a request. Each TAG_ICON_ID is
 * answered as it is read by putIconContent. That method looks up
 * /WEB-ROOT/images/icons/img<id>.ico and .svg, writes the id, then adds the content of whichever
 * of the two exists.
 */
package inform.agent.net.request;

import inform.adt.IO;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.web.IconServlet;

import java.io.IOException;
import java.io.InputStream;

/**
 * Запрос на получение иконок<br/>
 */
public class GetIcons extends Request {

	/** <b>int32</b><br/> идентификатор иконки */
	private static final int TAG_ICON_ID = 1;
	/** <b>raw</b><br/> содержимое файла ico иконки */
	private static final int TAG_ICON_CONTENT = 2;
	/** <b>raw</b><br/> содержимое файла svg иконки */
	private static final int TAG_ICON_SVG_CONTENT = 3;
	
	
	/**
	 * Конструктор
	 * 
	 * @param rq заголовок запроса
	 */
	public GetIcons( RequestHeader rq ) {
		super( rq, RequestDuration.NORMAL );
	}
    
	
    @Override
	public void execute() throws Throwable {
		final TaggedReader reader = createRequestContentReader();
		final ByteArrayOutputStream result = new ByteArrayOutputStream();
		final TaggedWriter out = new TaggedWriter(result);
		
		while ( reader.next() )
		switch( reader.getCurrentTag() ) {
		
			case TAG_ICON_ID:
				int iconId = reader.getInt();
				putIconContent(iconId, out);
			break;
		}
		out.flush();
		
        sendResult(result.internalBuffer(), result.size());
	} // execute
    
    
    private void putIconContent(int iconId, final TaggedWriter out) throws IOException {

    	// Ids of zero or below are skipped without any output.
    	if ( iconId <= 0 ) return;
    	
    	// For example, id 42 looks for img42.ico and img42.svg. The leading slash makes the path
    	// absolute from the classpath root; IconServlet only supplies the class loader.
    	String icoName = "/WEB-ROOT/images/icons/img" + iconId + ".ico";
    	String svgName = "/WEB-ROOT/images/icons/img" + iconId + ".svg";
    	
        try (
        	InputStream icoIn = IconServlet.class.getResourceAsStream(icoName);
        	InputStream svgIn = IconServlet.class.getResourceAsStream(svgName) )
        {
       	 	// When neither file exists the id itself is left out, so the reply lists only ids that
       	 	// have content.
       	 	if ( icoIn == null && svgIn == null ) return;
           	
     	 	// The id tag is written before its content tags, so each content tag follows the id it
     	 	// belongs to.
     	 	out.putInt32(TAG_ICON_ID, iconId);
       	
           	if ( icoIn != null ) {
           		java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
     	       	IO.transfer(icoIn, data);
     	       	out.putRaw(TAG_ICON_CONTENT, data.toByteArray());
           	}
           	
           	if ( svgIn != null ) {
           		java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
         	   	IO.transfer(svgIn, data);
         	   	out.putRaw(TAG_ICON_SVG_CONTENT, data.toByteArray());
            }
        }
    }

} // GetIcons
