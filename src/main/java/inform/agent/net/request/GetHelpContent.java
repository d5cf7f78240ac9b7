/*
 * Serves help topics from the update archive that matches the client's product and version. Each
 * TAG_TOPIC_IDENTIFICATOR is answered as soon as it is read, using the latest TAG_HELP_FOLDER, so
 * the folder tag must come first. putTopicContent opens the archive under Ini.PatchPath and takes
 * the entry help/<folder>.ahelp. It reads that entry as a nested zip and copies the first entry
 * named <topic>.asmodoc into the reply. Topics that are not found add nothing.
 */
package inform.agent.net.request;

import inform.adt.IO;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.slf4j.impl.AsmoLogger;

public class GetHelpContent extends Request {

	private static final int TAG_HELP_FOLDER            = 1;
	private static final int TAG_TOPIC_IDENTIFICATOR    = 2;
	private static final int TAG_TOPIC_CONTENT          = 3;
    private static final String MISSING_UPDATE_ZIP_FILE_LOG =
	"Не удалось найти архив с обновлением, соответствующим версии клиента '{}'";
    private static final String MISSING_UPDATE_ZIP_FILE_RESPONSE =
	"Невозможно загрузить справку, сервер не содержит архив с обновлением %s";

    public GetHelpContent( RequestHeader rq ) {
        super( rq, RequestDuration.NORMAL );
    }
    
    
    @Override
    public void execute() throws Throwable {
        final TaggedReader reader = createRequestContentReader();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);
        String helpFolder = null;

        while( reader.next() )
		switch( reader.getCurrentTag() ) {
        case TAG_HELP_FOLDER:
		   helpFolder = reader.getAnsi();
		break;
			
		case TAG_TOPIC_IDENTIFICATOR:
		   String topicIdentificator = reader.getAnsi();
                   // Topics read before any folder tag reach putTopicContent with a null folder
                   // and are skipped there.
                   putTopicContent(helpFolder, topicIdentificator, out);
        	break;
        }
        
        // Replies for all topics are collected in one result, which is sent after the whole
        // request has been read.
        out.flush();
        sendResult(result.internalBuffer(), result.size());
        
    } // execute

    
    private void putTopicContent(String helpFolder, String topicIdentificator, TaggedWriter out) throws Throwable {
    	if(Strings.isVoid(helpFolder) || Strings.isVoid(topicIdentificator)) return;
                // Backslashes become slashes so the path can be joined with "/". For example, root
                // "C:\patch", folder "x", prefix "p", version "1.2" and suffix ".zip" give
                // "C:/patch/x/p1.2.zip".
                String root = (new File( Ini.PatchPath )).getAbsolutePath().replace("\\", "/");
                // составляем путь к архиву с обновлением соответствующей версии клиента
                StringBuilder clientZipFileName = new StringBuilder();
                clientZipFileName.append(root);
                if(!root.endsWith("/")) clientZipFileName.append("/");
                clientZipFileName.append(client().getProduct().folder()).append("/");
                StringBuilder filename = new StringBuilder();
                filename
                    .append(client().getProduct().prefix())
                    .append(client().getVersion().toString())
                    .append(client().getProduct().suffix());
                clientZipFileName.append(filename);

                File clientZipFile = new File(clientZipFileName.toString());

                //проверяем его наличие
                if (!clientZipFile.exists()) {
                    // A missing archive is logged with its full path, while the client error names
                    // only the file.
                    Core.logger.log(AsmoLogger.Level.WARN, 
                    				MISSING_UPDATE_ZIP_FILE_LOG,
                    				clientZipFileName);

                    sendError(String.format(MISSING_UPDATE_ZIP_FILE_RESPONSE, filename), "");
                    return;
                }

                // The archive is opened again for every topic in the request. try-with-resources
                // closes it even when the entry or its stream is missing.
                try (ZipFile clientZip = new ZipFile(clientZipFile)) {
                    StringBuilder helpEntryName = new StringBuilder();
                    helpEntryName.append("help/").append(helpFolder).append(".ahelp");
                    ZipEntry helpEntry = clientZip.getEntry(helpEntryName.toString());

                    if(helpEntry == null) return;

                    InputStream cis = clientZip.getInputStream(helpEntry);
                    if(cis == null) return;

                    // The .ahelp entry is itself a zip, read here as a stream of its entries in
                    // stored order.
                    try (ZipInputStream zipHelpStream = new ZipInputStream(cis)) {
                        ZipEntry topicEntry = zipHelpStream.getNextEntry();
                        while (topicEntry != null) {
                            // Names are compared ignoring case, and only the first match is copied
                            // before the loop stops.
                            if (topicEntry.getName().equalsIgnoreCase(topicIdentificator.concat(".asmodoc"))){
                                try {
                                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                    IO.transfer(zipHelpStream, buffer);
                                out.putAnsi(TAG_TOPIC_IDENTIFICATOR, topicIdentificator);
                                out.putRaw(TAG_TOPIC_CONTENT, buffer.toByteArray());
                                } catch (IOException e) {}
                                break;
                            }
                        topicEntry = zipHelpStream.getNextEntry();
                        }
                    } finally {
                        cis.close();
                    }
                }

    }  // putTopicContent

    
} // GetHelpContent
