/*
 * Wraps an upload source stream so that each byte read is returned unchanged and also collected in
 * a buffer sized from the declared length. Whenever the buffer fills, progress for that chunk is
 * fired through the event's wagon, which must be a GoogleDriveWagon. Bytes short of a full chunk
 * are only reported when finish() is called after reading ends. skip() goes straight to the
 * wrapped stream, so skipped bytes never reach the buffer or produce progress.
 */
package org.mellebex.maven.wagon.providers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.maven.wagon.events.TransferEvent;

public class MavenGoogleDriveUploadFeedbackInputStream extends InputStream
{
	private final TransferEvent		transferEvent;
	private final InputStream		contentStream;
	private final int				size;

	private final ByteBuffer		buffer;

	public MavenGoogleDriveUploadFeedbackInputStream(TransferEvent transferEvent, InputStream contentStream, int size)
	{
		super();
		this.transferEvent = transferEvent;
		this.contentStream = contentStream;
		this.size = size;

		// Allocate buffer based on size
		if (size > 1024 * 512 - 8)
			buffer = ByteBuffer.allocate(1024 * 20);
		else if (size > 1024 * 1024)
			buffer = ByteBuffer.allocate(5125);
		else if (size > 1024 * 256)
			buffer = ByteBuffer.allocate(1024 * 2);
		else if (size > 1024 * 50)
			buffer = ByteBuffer.allocate(1024);
		else if (size > 1024 * 10)
			buffer = ByteBuffer.allocate(128);
		else if (size > 1024)
			buffer = ByteBuffer.allocate(10);
		else
			buffer = ByteBuffer.allocate(5);
	}

	public int getSize()
	{
		return size;
	}

	public TransferEvent getTransferEvent()
	{
		return transferEvent;
	}

	/**
	 * Reports the partial chunk as a copy trimmed to the bytes actually held, for example 3 bytes
	 * of a 5-byte buffer. It then rewinds, so a second call reports nothing.
	 */
	public void finish()
	{
		if (buffer.position() > 0)
		{
			byte[] transferred = Arrays.copyOf(buffer.array(), buffer.position());
			((GoogleDriveWagon) transferEvent.getWagon()).proxyFireTransferProgress(transferEvent, transferred, transferred.length);
		}
		buffer.rewind();

	}

	@Override
	public int read() throws IOException
	{
		int b = contentStream.read();

		// End of stream (-1) is passed back without being buffered, so a trailing partial chunk
		// waits for finish().
		if (-1 != b)
		{
			buffer.put((byte) b);
			if (buffer.remaining() == 0)
			{
				byte[] transferred = buffer.array();
				((GoogleDriveWagon) transferEvent.getWagon()).proxyFireTransferProgress(transferEvent, transferred, transferred.length);
				buffer.rewind();
			}
		}
		return b;
	}

	@Override
	public long skip(long n) throws IOException
	{
		return contentStream.skip(n);
	}

	@Override
	public int available() throws IOException
	{
		return contentStream.available();
	}

	@Override
	public synchronized void mark(int readlimit)
	{
		contentStream.mark(readlimit);
	}

	@Override
	public synchronized void reset() throws IOException
	{
		contentStream.reset();
	}

	@Override
	public boolean markSupported()
	{
		return contentStream.markSupported();
	}
}
