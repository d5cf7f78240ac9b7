/*
 * Supplies a node's binary content by reading the archive entry "contents/<hash>" from the
 * assembly file. The content is read on the first request and cached behind a soft reference. If
 * the collector clears that reference, the next call reads the archive again. Every getter goes
 * through getNodeContent, so a single read serves the time, bytes, DSL text and size.
 */
package inform.agent.mtd;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.nodes.BasicNode;
import inform.common.Empty;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AssemblyContentProvider implements NodeContentProvider {
    public AssemblyContentProvider(String assemblyName, String assemblyFilePath, long assemblyTime, String hash) {
        this.assemblyName = assemblyName;
        this.assemblyFilePath = assemblyFilePath;
        this.contentHash = hash;
        this.assemblyTime = assemblyTime;
    }
    
    @Override
    public BasicNode.NodeContent getNodeContent() throws InformException {
        // Returns the cached content while the soft reference still holds it; the reference starts
        // out empty, so the first call always reads.
        BasicNode.NodeContent nodeContent = entry.get();
        if( nodeContent != null )
            return nodeContent;
        // Defaults used when there is no path, no hash or no matching entry: an empty byte array
        // stamped with the assembly time rather than the entry time.
        byte[] content = Empty.byteArray;
        long contentTime = assemblyTime;
        // The archive is opened with UTF-8 entry names and closed by try-with-resources; any
        // failure, including I/O errors, is rethrown wrapped in InformException.
        if( assemblyFilePath != null && contentHash != null ) try ( ZipFile zip = new ZipFile( assemblyFilePath, TaggedWriter.UTF8 ) ) {
            ZipEntry contentEntry = zip.getEntry( "contents/" + contentHash );
            if( contentEntry != null ) {
                contentTime = contentEntry.getTime();
                InputStream inputStream = zip.getInputStream( contentEntry );
                content = inputStream.readAllBytes();
            }
        }
        catch( Throwable e ) {
            throw InformException.wrap( e );
        }
        // Empty results are cached too, so a missing entry is not looked up again until the
        // reference is cleared.
        entry = new SoftReference<>( nodeContent = new BasicNode.NodeContent( content, contentTime ) );
        return nodeContent;
    }
    
    @Override
    public long getLastContentTime() throws InformException {
        return getNodeContent().lastContentTime;
    }
    
    @Override
    public byte[] getBinaryContent() throws InformException {
        return getNodeContent().content;
    }
    
    @Override
    public String getDslContent() throws InformException {
        return getNodeContent().dslContent;
    }
    
    @Override
    public int getContentSize() throws InformException {
        return getNodeContent().getContentSize();
    }
    
    @Override
    public String getSource() {
        return assemblyName;
    }
    
    private final String assemblyName;
    private final String assemblyFilePath;
    private final long assemblyTime;
    private final String contentHash;
    
    /**
     * Starts as a reference to null so that the first getNodeContent call falls through to
     * loading.
     */
    private SoftReference<BasicNode.NodeContent> entry = new SoftReference<>( null );
}
