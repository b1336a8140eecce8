/*
 * Provides an Apache HttpClient request body that streams a file from disk, used as the PUT entity
 * for uploads. Each write or content request opens a new FileInputStream, so the body can be sent
 * more than once, and the length is read from the file at the time of the call.
 */
package mobi.normerio.lib.aws;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mobi.normerio.lib.im.OutgoingMessage;

import org.apache.http.entity.AbstractHttpEntity;

final class ProgressFileEntity extends AbstractHttpEntity implements
		Cloneable {

	// the file being uploaded
	private File file;

	// message the upload belongs to
	private final OutgoingMessage listener;

	// bytes written so far
	private long bytesWritten;

	// whether upload progress is reported
	private boolean showProgress;

	public ProgressFileEntity(final File file,
                              final String contentType,
                              final OutgoingMessage listener,
                              final boolean showProgress) {
		super();
		if (file == null) {
			throw new IllegalArgumentException("File may not be null");
		}
		this.file = file;
		this.listener = listener;
		this.bytesWritten = 0;
		this.showProgress = showProgress;
		setContentType(contentType);
	}

	public boolean isRepeatable() {
		return true;
	}

	public long getContentLength() {
		return this.file.length();
	}

	public InputStream getContent() throws FileNotFoundException {
		return new FileInputStream(this.file);
	}

	/**
	 * Copies the file in 4096-byte chunks and adds each chunk's size to bytesWritten, which is
	 * kept across calls, so a second send adds to the first total. The input stream is closed in
	 * finally even when a write fails; the output stream is flushed but left for the caller to
	 * close.
	 */
	public void writeTo(final OutputStream outstream) throws IOException {
		if (outstream == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}
		InputStream instream = new FileInputStream(this.file);
		try {
			byte[] tmp = new byte[4096];
			int l;
			while ((l = instream.read(tmp)) != -1) {
				outstream.write(tmp, 0, l);
				bytesWritten += l;
			}
			outstream.flush();
		} finally {
			instream.close();
		}
	}

	public boolean isStreaming() {
		return false;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
