/*
 * Detects the protocol of a new connection from its first bytes and rebuilds the Netty pipeline to
 * match. decode waits for two bytes and tests, in order, the five-byte Asmo signature, then TLS,
 * then an HTTP method prefix, and falls back to plain TCP. Each switch method appends the handlers
 * for that protocol, removes this decoder and lets the buffered bytes pass on. After TLS, a fresh
 * instance of this decoder is placed behind the SslHandler so the decrypted stream is tested
 * again. The TLS context is built once from Ini.KeyStore and shared by all instances through a
 * static field.
 */
package inform.agent.net;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * Определяет тип протокола по маркеру протокола на основании первых двух
 * байтов данных
 */
public class MultiProtocolServerHandler extends FrameDecoder {

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel,
			ChannelBuffer buffer) throws Exception {
		// Returning null makes FrameDecoder keep the bytes and call again when more data arrives,
		// so a single byte is never classified.
		if ( buffer.readableBytes() < 2 ) return null;

		int magic1 = buffer.getUnsignedByte(buffer.readerIndex());
	    int magic2 = buffer.getUnsignedByte(buffer.readerIndex() + 1);

	    // The Asmo check runs first and only when at least six bytes are buffered. A match goes
	    // straight to plain TCP, although its first byte (201) would also pass isSsl, since any
	    // value of 128 or more counts as SSL there.
	    if (buffer.readableBytes() > 5) {
	    	int header1 = buffer.getUnsignedByte(buffer.readerIndex() + 2);
	    	int header2 = buffer.getUnsignedByte(buffer.readerIndex() + 3);
	    	int header3 = buffer.getUnsignedByte(buffer.readerIndex() + 4);
	    	if (isAsmo(magic1, magic2, header1, header2, header3)) {
		    	switchToTCP(ctx);
		    	return buffer.readBytes(buffer.readableBytes());
	    	}
	    }
	    
	    if ( isSsl(magic1) ) switchToSsl(ctx);
	    else if ( isHttp(magic1, magic2) ) switchToHttp(ctx);
	    else switchToTCP(ctx);
		

		// All buffered bytes are returned as one message, so the first packet reaches the handler
		// just installed instead of being lost with this decoder.
		return buffer.readBytes(buffer.readableBytes());
	}
	
	public static boolean isAsmo(int magic1, int magic2, int header1, int header2, int header3) {
		return magic1 == 201 && magic2 == 6 && header1 == 116 && header2 == 105 && header3 == 111;
	}

	/**
	 * Masks each signed byte with 0xFF so it compares against the unsigned values above; arrays
	 * shorter than five bytes never match.
	 */
	public static boolean isAsmo(byte[] magic) {
		return magic.length >= 5 && isAsmo(magic[0] & 0xFF, magic[1] & 0xFF, magic[2] & 0xFF, magic[3] & 0xFF, magic[4] & 0xFF);
	}
	
	/**
	 * Writes a tagged reply carrying the configured client connection port under tag 14 and
	 * flushes it to the stream; write failures are only logged.
	 */
	public static void getRedirectClientToTCPResponse(OutputStream stream) {
		TaggedWriter out = new TaggedWriter(stream);
		try {
			out.putSignature();
			out.putInt32(7, 10);
			out.putInt32(14, Ini.ClientConnectionPort);
			out.flush();
		} catch (IOException e) {
			Core.logger.error(null, e);
		}
	}
	
	public static boolean isSsl(int magic1) {
		// Without a configured key store no byte is treated as TLS, so such connections fall
		// through to the HTTP check or plain TCP.
		if ( Strings.isVoid(Ini.KeyStore) ) return false;
		
		//SSL magic byte for SSLv3, TLSv1, ...
		switch ( magic1 ) {
			case 20:
			case 21:
			case 22:
			case 23:
			case 255:
				return true;
			default:
	            //SSLv2 handshaking connection
	            //CLIENT-HELLO, CLIENT-MASTER-KEY can start with a small number
	            //and have most-significant-bit set, we at least protect against
	            //clients that start with any bit set.
				return magic1 >= 128;
		}
	}
	
	public static boolean isHttp(int magic1, int magic2) {
		return
			magic1 == 71 && magic2 == 69 || // GET
			magic1 == 80 && magic2 == 79 || // POST
			magic1 == 80 && magic2 == 85 || // PUT
			magic1 == 72 && magic2 == 69 || // HEAD
			magic1 == 79 && magic2 == 80 || // OPTIONS
			magic1 == 80 && magic2 == 65 || // PATCH
			magic1 == 68 && magic2 == 69 || // DELETE
			magic1 == 84 && magic2 == 82 || // TRACE
			magic1 == 67 && magic2 == 79;   // CONNECT
	}

    private void switchToSsl(ChannelHandlerContext ctx) throws Exception {
    	// Lazy setup checked twice: the first TLS connection builds the context under the class
    	// lock, and later connections reuse it.
    	if ( _sslContext == null ) {
    		if ( Strings.isVoid(Ini.KeyStore) ) {
    			switchToTCP(ctx);
    			return;
    		}
    		
    		synchronized(MultiProtocolServerHandler.class) {
    			if ( _sslContext == null ) {
			        try {
			        	// The key manager algorithm comes from the security property and defaults
			        	// to SunX509 when that is unset.
			        	String algorithm = java.security.Security.getProperty("ssl.KeyManagerFactory.algorithm") == null ? "SunX509" : java.security.Security.getProperty("ssl.KeyManagerFactory.algorithm");
			        	// Ini.KeyStore holds path and password split at "@"; with no "@" the
			        	// password is empty. For example, "a.p12@pw" gives path "a.p12" and
			        	// password "pw".
			        	String[] iniKs = Ini.KeyStore.split("@");
			        	String ksPath = iniKs[0];
			        	String ksP = iniKs.length > 1 ? iniKs[1] : "";
			        	
			        	KeyStore ks = KeyStore.getInstance("PKCS12");

			        	try (FileInputStream fin = new FileInputStream(ksPath)) {
			                ks.load(fin, ksP.toCharArray());
			            }

			            KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
			            kmf.init(ks, ksP.toCharArray());

			            _sslContext = SSLContext.getInstance("TLS");
			            _sslContext.init(kmf.getKeyManagers(), null, null);
			        } catch ( Exception e ) {
			        	Core.logger.error(null, e);
			        	_sslContext = null;
			        }
    			}
    		}
    	}
    	
    	if ( _sslContext == null ) {
    		switchToTCP(ctx);
    		return;
    	}

        ChannelPipeline pipeline = ctx.getPipeline();
        SSLEngine engine = _sslContext.createSSLEngine();
        engine.setUseClientMode(false);
        pipeline.addLast("ssl", new SslHandler(engine));
        // The new decoder sits after SslHandler and sees decrypted bytes, so HTTP or TCP carried
        // inside TLS is detected the same way.
        pipeline.addLast("multi", new MultiProtocolServerHandler());
        pipeline.remove(this);
    }

	private void switchToHttp(ChannelHandlerContext ctx) throws Exception {
		ChannelPipeline pipeline = ctx.getPipeline();
		pipeline.addLast("decoder", new HttpRequestDecoder());
		pipeline.addLast("encoder", new HttpResponseEncoder());
		ClientSession session = new WebSocketSession();
		pipeline.addLast("handler", session);
		pipeline.remove(this);
		// initConnection runs only after this decoder has been removed, so the session starts with
		// the final pipeline.
		session.initConnection(ctx);
	}

	private void switchToTCP(ChannelHandlerContext ctx) throws Exception {
		ChannelPipeline pipeline = ctx.getPipeline();
		ClientSession session = new ClientSession();
		pipeline.addLast("handler", session);
		pipeline.remove(this);
		session.initConnection(ctx);
	}

	/**
	 * Shared by every instance; stays null until the first successful TLS setup.
	 */
	private static SSLContext _sslContext = null;
}
