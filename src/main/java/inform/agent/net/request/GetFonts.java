/*
 * Answers a font request from the fonts folder under Ini.HomePath. execute reads the requested
 * name, and sub checks the folder and the name. sub then either sends one font file or, for the
 * name fonts.ini, joins every .ini file in the folder into one entry. readFile loads a file and
 * either writes it out or appends it to the shared buffer. Failures are reported as a
 * TAG_FAIL_MESSAGE inside an otherwise normal result.
 */
package inform.agent.net.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;

import java.io.File;
import java.io.FileInputStream;

/**
 * Запрос на получение шрифтов<br/>
 */
public class GetFonts extends Request {

	private static final String FONTS_INI_KEY = "fonts.ini";
	
	/** <b>String</b><br/> текст ошибки обработки запроса */
	public static final int TAG_FAIL_MESSAGE = 1;
	/** <b>String</b><br/> имя файла шрифта */
	public static final int TAG_FILE_NAME = 2;
	/** <b>raw</b><br/> контент шрифта */
	public static final int TAG_FILE_CONTENT = 3;
	
	
	/**
	 * Конструктор
	 * 
	 * @param rq заголовок запроса
	 */
	public GetFonts(RequestHeader rq) {
		super(rq, RequestDuration.NORMAL);
	}
	
	@Override
	public void execute() throws Throwable {
		
		String fontName = "";
		
		TaggedReader in = createRequestContentReader();

		// Only TAG_FILE_NAME is read; if it repeats, the last value wins. Without it the name
		// stays empty and sub reports an empty name.
		while( in.next() )
		switch( in.getCurrentTag() ) {
			case TAG_FILE_NAME:
			fontName = in.getAnsi();
			break;
		}

		final ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(result);
		
		sub(out, fontName);
		
		// sendResult gets the writer's backing buffer together with the count of bytes written.
		sendResult(result.internalBuffer(), result.size());
	}
	
	
	private void sub(final TaggedWriter out, String fontName) throws Throwable {
		
		String dirPath = Ini.HomePath + File.separator + "fonts";
		
		final File dir = new File(dirPath);
		if(!dir.exists()) {
			out.putString(TAG_FAIL_MESSAGE, "The directory 'Fonts' doesn't exist in the root path."); // Директории 'Fonts' не существует в корневой папке.
			return;
		}
		
		if(fontName.isEmpty()) {
			out.putString(TAG_FAIL_MESSAGE, "The name of the font is empty."); // Имя шрифта пустое.
			return;
		}
		
		// The special name is matched ignoring case, so "Fonts.INI" also gets the merged file.
		if(fontName.toLowerCase().compareTo(FONTS_INI_KEY) != 0) {
			
			// A name such as "../x.ttf" resolves outside the folder, fails the canonical prefix
			// check below and is reported as missing, just like a file that does not exist.
			File fontFile = new File(dir, fontName);
			
			// the requested file must stay inside the fonts directory
			if(!fontFile.exists() || !fontFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
				out.putString(TAG_FAIL_MESSAGE, "The font '" + fontName + "' doesn't exist."); // Шрифт '"+fontName+"' не существует.
				return;
			}
			
			readFile(out, fontFile, null);
			
		} else {
			
			ByteArrayOutputStream whole = new ByteArrayOutputStream();
			try {
				
				// Files are joined in the order dir.list returns them, with nothing between them.
				// If no .ini file is found, no name or content tag is written.
				String[] list = dir.list();
				if(list != null) {
					for(String fileName: list) {
						if(fileName != null && fileName.endsWith(".ini")) {
							File fontFile = new File(dir, fileName);
							if(fontFile.exists()) readFile(out, fontFile, whole);
						}
					}
					
					if(whole.size() > 0) {
						byte[] data = whole.toByteArray();
						out.putAnsi(TAG_FILE_NAME, FONTS_INI_KEY);
						out.putRaw(TAG_FILE_CONTENT, data, data.length);
					}
				}
				
			} finally { whole.close(); }
		}
		
		out.flush();
	}
	
	
	/**
	 * Reads the whole file in 4 KB chunks. With a null whole it writes the name and content tags
	 * itself; otherwise it only appends the bytes to whole for the caller to send.
	 */
	private void readFile(final TaggedWriter out, File FontFile, ByteArrayOutputStream whole) throws Throwable {
		
		byte[] data = null;
		
		FileInputStream fin = new FileInputStream(FontFile);
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			int n = 0;
			byte[] buf = new byte[4096];
			try {
				while((n = fin.read(buf)) > -1)
					output.write(buf, 0, n);
				data = output.toByteArray();
			}
			finally { output.close(); }
		} finally { fin.close(); }
				
		if(data != null) {
			if(whole != null) whole.write(data);
			else {
				out.putAnsi(TAG_FILE_NAME, FontFile.getName());
				out.putRaw(TAG_FILE_CONTENT, data, data.length);
			}
		}
	}

}
