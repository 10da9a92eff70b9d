/*
 * Stand-in for the StringEntity of Android's own Apache HTTP classes, which android-all lacks. The
 * app was written against Android's, whose constructor with a charset name declares the checked
 * UnsupportedEncodingException that its callers catch; httpcore 4.4's declares none, and
 * "catch (UnsupportedEncodingException e)" around it does not compile. This class takes the
 * place of httpcore's: it has that constructor as Android's has it, and the constructor with a
 * ContentType that httpclient itself calls.
 */
package org.apache.http.entity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class StringEntity extends AbstractHttpEntity {

	protected final byte[] content;

	/** The text in the content type's charset (ISO-8859-1 when it names none). */
	public StringEntity(String string, ContentType contentType) {
		Charset charset = contentType == null ? null : contentType.getCharset();
		content = string.getBytes(charset == null ? StandardCharsets.ISO_8859_1 : charset);
		if (contentType != null) {
			setContentType(contentType.toString());
		}
	}

	/** The text as "text/plain" in the named charset (ISO-8859-1 when null). */
	public StringEntity(String string, String charset) throws UnsupportedEncodingException {
		String name = charset == null ? "ISO-8859-1" : charset;
		content = string.getBytes(name);
		setContentType("text/plain; charset=" + name);
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public long getContentLength() {
		return content.length;
	}

	@Override
	public InputStream getContent() throws IOException {
		return new ByteArrayInputStream(content);
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		outstream.write(content);
		outstream.flush();
	}

	@Override
	public boolean isStreaming() {
		return false;
	}
}
