/*
 * Splits the raw byte stream of one client connection into whole tags and hands them to its
 * Client. It also keeps static registries of all open channels and clients, so they can be listed
 * or closed together. Netty calls initConnection first, which creates the Client, then
 * messageReceived for each incoming chunk, and channelClosed at the end, which unregisters the
 * client. A tag that arrives in pieces stays in the input buffer between chunks until all its
 * bytes are there.
 */
package inform.agent.net;

import inform.adt.taggedio.AbstractTaggedReader;
import inform.adt.taggedio.CoreTags;
import inform.agent.Core;
import inform.agent.Statistics;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;

/**
 * Соединение клиента (Netty 3): собирает из входящих байтов теги TaggedWriter и передаёт их Client.
 */
public class ClientSession extends SimpleChannelUpstreamHandler {
    /** статистика запросов клиентов */
    public static final Statistics.WithHistory statistics = new Statistics.WithHistory(0x10000, 5000L);

    /**
     * Shared by all sessions; closing this group closes every client connection at once.
     */
    private static final ChannelGroup channels = new DefaultChannelGroup("clients");
    /**
     * A concurrent set, because sessions add and remove themselves on Netty threads while
     * getClients copies it.
     */
    private static final Set<Client> clients = ConcurrentHashMap.newKeySet();

    /**
     * Stays null until initConnection runs, so the methods that use channel and client need that
     * call first.
     */
    protected Channel channel;
    protected Client client;
    /**
     * Holds unparsed bytes across chunks; it is little-endian, so the 4-byte size of a long tag is
     * read in that byte order.
     */
    private final ChannelBuffer input = ChannelBuffers.dynamicBuffer(ByteOrder.LITTLE_ENDIAN, 1024);

    public static Collection<Client> getClients() {
        // Returns a snapshot, so callers can iterate while clients connect or disconnect.
        return new ArrayList<>(clients);
    }

    /** Закрыть соединения всех клиентов. */
    public static ChannelGroupFuture shutdownClients() {
        return channels.close();
    }

    public static void statTrySlice(long time) {
        statistics.trySlice(time);
    }

    public void initConnection(ChannelHandlerContext ctx) {
        channel = ctx.getChannel();
        channels.add(channel);
        client = new Client(this);
        clients.add(client);
    }

    public InetSocketAddress socketAddress() {
        return (InetSocketAddress) channel.getRemoteAddress();
    }

    boolean isConnected() {
        return channel.isConnected();
    }

    void closeChannel() {
        channel.close();
    }

    /** Отправить байты клиенту. */
    protected ChannelFuture write(byte[] data) {
        return channel.write(ChannelBuffers.wrappedBuffer(data));
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        received((ChannelBuffer) e.getMessage());
    }

    /** Разобрать полученные байты: каждый полностью полученный тег передаётся клиенту. */
    protected void received(ChannelBuffer data) throws Exception {
        // New bytes go after any unfinished tag left over from the previous chunk.
        input.writeBytes(data);
        while (input.readableBytes() >= 2) {
            // Header fields are read with absolute get calls, so on break the reader index stays
            // at the tag start and the whole tag is parsed again once more bytes arrive.
            int start = input.readerIndex();
            int tag = input.getUnsignedByte(start);
            int headerSize = 2;
            int size;
            // In the long form, byte 1 is the real tag and bytes 2..5 are the size; for example,
            // size bytes 00 01 00 00 give 256 data bytes after a 6-byte header. In the short form,
            // byte 1 is the size, so a short tag holds at most 255 bytes.
            if (tag == CoreTags.TAG_LONG) {
                if (input.readableBytes() < 6)
                    break;
                tag = input.getUnsignedByte(start + 1);
                size = input.getInt(start + 2);
                headerSize = 6;
                if (size < 0)
                    throw new IOException("Неверный размер тега " + tag + ": " + size);
            }
            else
                size = input.getUnsignedByte(start + 1);
            // The payload is incomplete, so parsing waits for the next chunk.
            if (input.readableBytes() - headerSize < size)
                break;
            byte[] tagData = new byte[size];
            input.getBytes(start + headerSize, tagData);
            input.readerIndex(start + headerSize + size);
            // Signature and end-of-stream markers are consumed but never passed to the client.
            if (tag != CoreTags.TAG_SIGNATURE && tag != CoreTags.TAG_EOF)
                client.handleTag(new TagData(tag, tagData));
        }
        // Drops the parsed bytes, so the buffer keeps only the unfinished tail.
        input.discardReadBytes();
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        if (client != null) {
            // The client is removed from the registry before close, so getClients no longer
            // returns it.
            clients.remove(client);
            client.close("соединение закрыто");
        }
        super.channelClosed(ctx, e);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        // channel is null if initConnection has not run, hence the check before reading the
        // address.
        Core.logger.warn("Ошибка соединения {}: {}", channel == null ? null : channel.getRemoteAddress(), e.getCause().toString());
        e.getChannel().close();
    }

    /** Полученный тег: данные целиком в памяти. */
    private static class TagData extends AbstractTaggedReader {
        private final byte[] data;
        private int position;

        TagData(int tag, byte[] data) {
            this.data = data;
            currentTag = tag;
            currentTagSize = remaining = data.length;
        }

        @Override
        protected void beginData() {
        }

        @Override
        protected void readData(byte[] buffer, int offset, int size) {
            // Copies in order; position moves on, so each read continues where the previous one
            // ended.
            System.arraycopy(data, position, buffer, offset, size);
            position += size;
        }
    }
}
