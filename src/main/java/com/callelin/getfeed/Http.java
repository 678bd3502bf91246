/*
 * Fetches pages, feeds and images with Apache HttpClient, building a new client for every request
 * with 60-second timeouts, browser-like headers, an optional shared cookie store and an
 * interceptor that wraps gzip or deflate bodies in decompressing entities. Location headers pass
 * through CustomRedirectHandler, which resolves relative and protocol-relative targets against the
 * previous hop. Bodies are wrapped in HtmlResponse or XmlResponse; their shared TextResponse
 * constructor takes the charset from Content-Type or, failing that, buffers up to about a megabyte
 * and sniffs it from the markup. XML is read through a filter that drops control characters XML
 * 1.0 forbids.
 */
package com.callelin.getfeed;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.xml.sax.InputSource;

public class Http {

	/**
	 * Follows up to 5 hops of HTML meta-refresh redirects (HTTP redirects are handled inside each
	 * request). storyUrl's final link is updated on every hop, so it ends as the last URL actually
	 * fetched.
	 */
	public final static HtmlResponse getHtmlResponse(StoryUrl storyUrl, CookieStore cookieStore) throws IOException, URISyntaxException {
		// Each pass makes one request with a fresh context, so the context attributes read below
		// describe only that request and its HTTP redirects.
		String rssUrl = storyUrl.getRssLink();
		int loops = 0;
		HtmlResponse resp = null;
		try {
			do {
				HttpContext context = new BasicHttpContext();
				resp = new HtmlResponse(getResponse(rssUrl, context, true, cookieStore));
				// After HTTP redirects this attribute holds the last request sent, so its URI is
				// where the body really came from; it may be only a path.
				HttpUriRequest cUrl = (HttpUriRequest) context.getAttribute("http.request");

				if (cUrl.getURI().isAbsolute()) {
					storyUrl.setFinalLink(cUrl.getURI().toString());
				} else {
					storyUrl.setFinalLink(((HttpHost) context.getAttribute("http.target_host")) + cUrl.getURI().toString());
				}

				// pMetaRefresh captures the text after "url=" in a refresh meta tag; there are
				// three cases: absolute, host-relative or relative to the current page.
				Matcher m = pMetaRefresh.matcher(resp.getString());
				if (m.find()) {
					if (m.group(1).trim().toLowerCase(Locale.ENGLISH).startsWith("http")) {
						rssUrl = m.group(1);
					} else if (m.group(1).trim().startsWith("/")) {
						// redirection without hostname
						rssUrl = ((HttpHost) context.getAttribute("http.target_host")) + m.group(1).trim();
					} else {
						// relative redirection
						rssUrl = storyUrl.getFinalLink().substring(0, storyUrl.getFinalLink().lastIndexOf("/") + 1) + m.group(1).trim();
					}
					rssUrl = StoryUrl.UrlEscape(rssUrl);
				} else {
					rssUrl = null;
				}
				// At most five requests are made; if the fifth page still refreshes, that page is
				// returned unfollowed.
				loops++;
			} while (rssUrl != null && loops < 5);
		} catch (IllegalStateException e) {
			// An IllegalStateException from the client is reported as an IOException naming the
			// URL being fetched at the time.
			throw new IOException("Url: " + rssUrl);
		}
		
		return resp;
	}

	public static HtmlResponse getHtmlResponse(String url, boolean followRedirect, CookieStore cookieStore) throws IOException {
		HttpContext context = new BasicHttpContext();
		return new HtmlResponse(getResponse(url, context, followRedirect, cookieStore));
	}

	public static XmlResponse getXmlResponse(String url, boolean followRedirect, CookieStore cookieStore) throws IOException {
		HttpContext context = new BasicHttpContext();
		return new XmlResponse(getResponse(url, context, followRedirect, cookieStore));
	}

	public static HttpResponse getImageResponse(String url, boolean followRedirect, CookieStore cookieStore) throws IOException {
		HttpContext context = new BasicHttpContext();
		// The raw response is returned, so the caller reads and releases the entity.
		return getResponse(url, context, followRedirect, cookieStore);
	}

	private final static HttpResponse getResponse(String feedUrl, HttpContext context, boolean followRedirects, CookieStore cookieStore) throws IOException {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
		HttpConnectionParams.setSoTimeout(httpParams, 60000);
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

		// Redirects are switched off only on request; otherwise the client's default of following
		// them applies.
		if (!followRedirects) {
			HttpClientParams.setRedirecting(httpParams, false);
		}
		httpParams.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);

		DefaultHttpClient http = new DefaultHttpClient(httpParams);
		// Runs on every response before execute returns; the first gzip or deflate element in
		// Content-Encoding decides the wrapper, and decoding happens lazily when the content is
		// read.
		http.addResponseInterceptor(new HttpResponseInterceptor() {
			public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
				HttpEntity entity = response.getEntity();
				Header ceheader = entity.getContentEncoding();
				if (ceheader != null) {
					HeaderElement[] codecs = ceheader.getElements();
					for (int i = 0; i < codecs.length; i++) {
						if (codecs[i].getName().equalsIgnoreCase("gzip")) {
							response.setEntity(new GzipDecompressingEntity(response.getEntity()));
							return;
						} else if (codecs[i].getName().equalsIgnoreCase("deflate")) {
							response.setEntity(new InflateEntity(response.getEntity()));
							return;
						}
					}
				}
			}
		});

		// Any failure installing the handler is swallowed, leaving the client's default redirect
		// handling.
		try {
			http.setRedirectHandler(new CustomRedirectHandler(feedUrl));
		} catch (Throwable t) {
		}

		HttpGet request = new HttpGet(feedUrl);
		request.addHeader("User-Agent", "Mozilla/5.0 (X11; Linux i686; rv:2.0.1) Gecko/20100101 Firefox/4.0.1");
		request.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		request.addHeader("Accept-Language", "en-us,en;q=0.5");
		request.addHeader("Accept-Encoding", "gzip, deflate");
		request.addHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
		request.addHeader("Keep-Alive", "115");
		request.addHeader("Connection", "keep-alive");

		if (cookieStore != null) {
			// Putting the store in the context lets cookies set on this response, redirects
			// included, carry over to later calls that share the store.
			context.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		}

		// The entity is returned unread; the response wrappers consume it.
		return http.execute(request, context);
	}

	/**
	 * Keeps the URL of the last hop in fromUrl and replaces it with each resolved target, so a
	 * chain of relative redirects resolves step by step.
	 */
	public static class CustomRedirectHandler extends DefaultRedirectHandler {
		private String fromUrl = null;

		public CustomRedirectHandler(String fromUrl) {
			this.fromUrl = fromUrl;
		}

		@Override
		public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
			if (response == null) {
				throw new ProtocolException("HTTP response may not be null");
			}

			// get the location header to find out where to redirect to
			Header locationHeader = response.getFirstHeader("location");
			if (locationHeader == null) {
				// got a redirect response, but no location header
				throw new ProtocolException("Received redirect response " + response.getStatusLine() + " but no location header");
			}

			String location = locationHeader.getValue().trim().replaceAll("(?<!(:|%3a|%3A|^))//", "/");
			try {

				// The prefix test also matches "https", so both schemes count as absolute.
				if (!location.toLowerCase(Locale.ENGLISH).startsWith("http")) {
					// relative redirection
					if (location.startsWith("//")) {
						// protocol-relative redirection
						location = fromUrl.substring(0, fromUrl.indexOf(":") + 1) + location;
					} else {
						URI base = new URI(fromUrl);
						URI url;
						if (location.startsWith("/")) {
							// redirection without hostname
							url = new URI(base.getScheme(), base.getUserInfo(), base.getHost(), base.getPort(), null, null, null);
						} else if (fromUrl.endsWith("/")) {
							// full url /
							url = new URI(base.getScheme(), base.getUserInfo(), base.getHost(), base.getPort(), base.getPath(), null, null);
						} else {
							// full url without a slash on the end
							url = new URI(base.getScheme(), base.getUserInfo(), base.getHost(), base.getPort(), base.getPath().substring(0, base.getPath().lastIndexOf("/") + 1), null,
									null);
						}
						location = url.toString() + location;
					}
				}

				if (location.startsWith("http:/") && !location.startsWith("http://")) {
					location = location.replaceFirst("http:/", "http://");
				}

				// Stored before returning so the next redirect in the chain resolves against this
				// target.
				fromUrl = location;

				return StoryUrl.getURI(location);

			} catch (MalformedURLException e) {
				// Either parse failure becomes a ProtocolException, which ends the request instead
				// of following the redirect.
				throw new ProtocolException("Received invalid redirect: " + location);
			} catch (URISyntaxException e) {
				throw new ProtocolException("Received invalid redirect: " + location);
			}
		}
	}

	/**
	 * Each getContent call wraps the wrapped entity's stream anew; a length of -1 tells readers to
	 * read until end of stream.
	 */
	private static class InflateEntity extends HttpEntityWrapper {
		public InflateEntity(final HttpEntity entity) {
			super(entity);
		}

		@Override
		public InputStream getContent() throws IOException, IllegalStateException {
			// the wrapped entity's getContent() decides about repeatability
			InputStream wrappedin = wrappedEntity.getContent();
			// A default InflaterInputStream expects zlib-wrapped deflate data.
			return new InflaterInputStream(wrappedin);
		}

		@Override
		public long getContentLength() {
			// length of decompressed content is not known
			return -1;
		}
	}
	/**
	 * Works like InflateEntity but decodes the gzip format.
	 */
	private static class GzipDecompressingEntity extends HttpEntityWrapper {
		public GzipDecompressingEntity(final HttpEntity entity) {
			super(entity);
		}

		@Override
		public InputStream getContent() throws IOException, IllegalStateException {
			// the wrapped entity's getContent() decides about repeatability
			InputStream wrappedin = wrappedEntity.getContent();
			return new GZIPInputStream(wrappedin);
		}

		@Override
		public long getContentLength() {
			// length of ungzipped content is not known
			return -1;
		}
	}

	/**
	 * Decodes the body once and caches the text, since the entity stream cannot be read a second
	 * time.
	 */
	public final static class HtmlResponse extends TextResponse {
		private String html;

		public HtmlResponse(HttpResponse response) throws UnsupportedEncodingException, IllegalStateException, IOException {
			super(response, false);

		}

		public String getString() throws IOException {
			if (html == null) {
				// No buffer means the charset came from the header and the body is still an unread
				// stream; otherwise the constructor already holds the bytes, at most about
				// MAX_READ of them.
				if (baos == null) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), charset));
					StringBuilder sb = new StringBuilder();
					String line = null;

					while ((line = reader.readLine()) != null) {
						// readLine strips line endings, so each line gets "\n" back: CRLF becomes
						// LF and the text always ends in a newline when non-empty.
						sb.append(line + "\n");
					}
					reader.close();
					html = sb.toString();
				} else {
					html = baos.toString(charset);
				}
			}
			return html;
		}

		public String getContentType() {
			return contentType != null ? contentType.getValue() : "text/html";
		}

		/**
		 * A Content-Language header wins; otherwise four patterns are tried in order and the first
		 * hit is returned. The result is not stored, so each call runs the patterns again over the
		 * cached text.
		 */
		public String getLangFromHtml() {
			String lang = null;
			if (this.lang != null) {
				return this.lang;
			}

			try {
				String html = getString();

				// <html lang="en">  and  <html lang="en-US">
				Pattern p = Pattern.compile("<[\\s]*?html.*?>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
				Matcher m = p.matcher(html);
				if (m.find()) {
					String frag = m.group();
					m = Pattern.compile("[\\s]lang[\\s]*?=[\\s]*?\"(.*?)\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(frag);
					if (m.find()) {
						return m.group(1);
					}
				}
				// End first try

				// Keep only the <head> section
				m = Pattern.compile("<[\\s]*?head.*?>.*?<[\\s]*?/[\\s]*?head[\\s]*?>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
				if (m.find()) {
					html = m.group();
				} else {
					return null;
				}
				// End remove

				// <meta http-equiv="content-language" content="en-US" />
				m = Pattern.compile("<[\\s]*?meta[\\s][^>]*?http-equiv[\\s]*?=[\\s]*?\"content-language\"[^>]*?>",
						Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
				if (m.find()) {
					p = Pattern.compile("[\\s]content[\\s]*?=[\\s]*?\"(.*?)\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
					m = p.matcher(m.group());
					if (m.find()) {
						return m.group(1);
					}
				}
				// End second try

				// <meta name="language" content="en" />
				m = Pattern.compile("<[\\s]*?meta[\\s][^>]*?name[\\s]*?=[\\s]*?\"language\"[^>]*?>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
				if (m.find()) {
					p = Pattern.compile("[\\s]content[\\s]*?=[\\s]*?\"(.*?)\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
					m = p.matcher(m.group());
					if (m.find()) {
						lang = m.group(1);
						// Only "xx" or "xx-YY" shapes count, so "en" and "en-US" pass while
						// "English" is rejected and the search goes on.
						if (lang.length() == 2 || lang.length() == 5 && lang.charAt(2) == '-') {
							return lang;
						}
						lang = null; // a value of another form is no language
					}
				}
				// End third try

				// <meta ... lang="en" ... />
				m = Pattern.compile("<meta .*?lang=\"(.*?)\".*?>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
				if (m.find()) {
					lang = m.group(1);
				}
				// End fourth try

			} catch (IOException e) {
				// A failed read of the body leaves no language.
				lang = null;
			}
			return lang;
		}
	}

	/**
	 * Feeds the body through a decoder for the resolved charset into one Xml10FilterReader;
	 * WriteTo and getInputSource both consume that single reader, so only one of them can read the
	 * whole body.
	 */
	public final static class XmlResponse extends TextResponse {
		private CharsetEncoder encoder;
		private Xml10FilterReader filterReader;
		private final static char BYTE_ORDER_MARK = '\uFEFF';

		public XmlResponse(HttpResponse response) throws IOException {
			super(response, true);

			CharsetDecoder decoder;
			try {
				// A charset taken from the header has not been checked, so lookup may throw here;
				// UTF-8 is the fallback.
				decoder = Charset.forName(charset).newDecoder();
				encoder = Charset.forName(charset).newEncoder();
			} catch (Exception e) {
				// if charset in xml is blank or has no decoder for charset (in case of windows-something), use UTF-8
				decoder = Charset.forName("UTF-8").newDecoder();
				encoder = Charset.forName("UTF-8").newEncoder();
			}
			// IGNORE silently drops undecodable or unmappable input instead of throwing or
			// inserting replacement characters.
			decoder.onMalformedInput(CodingErrorAction.IGNORE);
			decoder.onUnmappableCharacter(CodingErrorAction.IGNORE);
			encoder.onMalformedInput(CodingErrorAction.IGNORE);
			encoder.onUnmappableCharacter(CodingErrorAction.IGNORE);

			InputStreamReader isr;
			if (baos != null) {
				isr = new InputStreamReader(new ByteArrayInputStream(baos.toByteArray()), decoder);
			} else {
				isr = new InputStreamReader(response.getEntity().getContent(), decoder);
			}
			filterReader = new Xml10FilterReader(isr);
		}

		public void WriteTo(OutputStream os) throws IOException {
			// Output is re-encoded in the same charset as the input, with the same IGNORE policy.
			OutputStreamWriter osr = new OutputStreamWriter(os, encoder);

			// having the BOM at the beginning of the stream causes the error:
			// Content is not allowed in prolog

			boolean firstChunk = true;
			// read(CharBuffer) fills from the buffer's position; clear() after each write resets
			// it, so the data always starts at array index 0.
			CharBuffer charBuf = CharBuffer.allocate(4096);
			while (true) {
				int read = filterReader.read(charBuf);
				if (read != -1) {
					if (firstChunk) {
						// A byte order mark is removed only as the first character of the first
						// chunk.
						if (charBuf.get(0) == BYTE_ORDER_MARK) {
							osr.write(charBuf.array(), 1, read - 1);
						} else {
							osr.write(charBuf.array(), 0, read);
						}
						firstChunk = false;
					} else {
						osr.write(charBuf.array(), 0, read);
					}
					charBuf.clear();
				} else {
					osr.flush();
					// Closing the writer also closes the caller's stream.
					osr.close();
					return;
				}
			}
		}

		public InputSource getInputSource() {
			// The source carries a character stream, so a parser uses the already decoded text; no
			// byte order mark is stripped on this path.
			InputSource source = new InputSource(filterReader);
			return source;
		}

		public String getContentType() {
			return contentType != null ? contentType.getValue() : "text/xml";
		}
	}

	/**
	 * The constructor fills these fields; baos stays null unless the body had to be buffered to
	 * find the charset.
	 */
	public abstract static class TextResponse {
		public String charset;
		public String lang;
		public StatusLine statusLine;
		protected ByteArrayOutputStream baos;
		protected Header contentType;
		protected HttpResponse response;
		/**
		 * Byte cap on the sniffing buffer.
		 */
		protected static final int MAX_READ = 1000000;

		public TextResponse(HttpResponse response, boolean expectXml) throws IOException {
			if (response == null) {
				throw new IOException("Response is null");
			}

			this.response = response;
			statusLine = response.getStatusLine();
			contentType = response.getEntity().getContentType();

			if (contentType != null) {
				HeaderElement[] charsetHeaders = contentType.getElements();
				// The first element with a charset parameter wins, e.g. "text/html; charset=utf-8"
				// gives "utf-8".
				for (HeaderElement element : charsetHeaders) {
					NameValuePair nv = element.getParameterByName("charset");
					if (nv != null) {
						charset = nv.getValue();
						break;
					}
				}
			}

			Header langHeader = response.getFirstHeader("Content-Language");
			if (langHeader != null) {
				lang = langHeader.getValue();
			}

			// The body is buffered only when the header gave no charset; subclasses then decode
			// from baos instead of the entity stream.
			if (charset == null || charset.trim().equals("")) {
				InputStream is = response.getEntity().getContent();
				baos = new ByteArrayOutputStream();

				int read;
				int totalChars = 0;
				byte[] buffer = new byte[4096];
				while (true) {
					read = is.read(buffer);
					// The cap is checked before each write, so up to MAX_READ plus 4095 bytes are
					// kept: after 999,000 bytes a 4096-byte read is still stored, giving
					// 1,003,096, and the rest of the body is never read.
					if (read == -1 || totalChars >= MAX_READ) {
						break;
					}
					baos.write(buffer, 0, read);
					totalChars += read;
				}

				// Decoded with the platform default charset only to run the patterns over ASCII
				// markup.
				String utfHtml = baos.toString();

				if (!expectXml) {
					// <meta http-equiv="Content-Type" content="text/html; charset=iso-8859-1" />
					// <meta charset="utf-8">
					Pattern pMeta = Pattern.compile("<meta[\\s](.)+((/>)|(</meta>))", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
					Pattern pCharset = Pattern.compile("charset[\\s]*=[\\s]*[-\\w]+", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

					Matcher mMeta = pMeta.matcher(utfHtml);
					while (mMeta.find()) {
						Matcher mCharset = pCharset.matcher(mMeta.group());
						if (mCharset.find()) {
							int equalPos = mCharset.group().indexOf("=");
							if (equalPos != -1) {
								charset = mCharset.group().substring(equalPos + 1).trim();
								break;
							}
						}
					}
				} else {
					// Needs a double-quoted encoding in the XML declaration, e.g. <?xml
					// version="1.0" encoding="ISO-8859-1"?>.
					Pattern pXml = Pattern.compile("<\\?xml\\s.*?\\sencoding[\\s]*?=[\\s]*?\"(.+?)\".*?\\?>");
					Matcher mXml = pXml.matcher(utfHtml);
					if (mXml.find()) {
						charset = mXml.group(1);
					}
				}

				if (charset == null || charset.trim().equals("")) {
					charset = "UTF-8";
				} else {
					try {
						// Only a sniffed charset is checked here; one Java cannot decode is
						// replaced by UTF-8.
						Charset.forName(charset).newDecoder(); // test for UnsupportedCharset
					} catch (Exception e) {
						charset = "UTF-8";
					}
				}
			}
		}

		public abstract String getContentType();
	}

	/**
	 * Needs http-equiv="refresh" followed by a space and a content attribute containing url=;
	 * without DOTALL the tag must sit on one line.
	 */
	private final static Pattern pMetaRefresh = Pattern.compile("<[\\s]*?meta .*?http-equiv[\\s]*?=[\\s]*?\"refresh\" .*?content[\\s]*?=[\\s]*?\".*?url[\\s]*?=(.*?)\".*?>",
			Pattern.CASE_INSENSITIVE);

	// drops control characters that are not allowed in XML 1.0
	public static class Xml10FilterReader extends FilterReader {
		public Xml10FilterReader(Reader in) {
			super(in);
		}

		/**
		 * Compacts the chunk in place, keeping tab, LF, CR and every char above 0x1F: 'a', 0x01,
		 * 'b' at off 0 become 'a', 'b' and 2 is returned.
		 */
		@Override
		public int read(char[] cbuf, int off, int len) throws IOException {
			int numValue;
			int suggestedPos;
			int read = super.read(cbuf, off, len);
			if (read != -1) {
				suggestedPos = off - 1;
				for (int readPos = off; readPos < off + read; readPos++) {
					numValue = cbuf[readPos];
					if (numValue > 0x1F || numValue == 0x9 || numValue == 0xA || numValue == 0xD) {
						suggestedPos++;
						if (suggestedPos < readPos) {
							cbuf[suggestedPos] = cbuf[readPos];
						}
					}
				}
				// Can return 0 when every char in the chunk was dropped, while -1 still marks end
				// of stream.
				return suggestedPos - off + 1;
			} else {
				return -1;
			}
		}
	}

	public static final class RespNLink {
		HttpResponse response;
		String finalLink;
	}
}
