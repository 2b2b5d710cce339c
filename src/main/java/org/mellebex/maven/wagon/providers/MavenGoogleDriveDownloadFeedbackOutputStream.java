/*
 * Wraps a download target stream so that every byte written goes straight to it and is also
 * collected in a fixed-size buffer. Each time the buffer fills, progress for that chunk is fired
 * through the event's wagon, which must be a GoogleDriveWagon or the cast fails. flush() reports
 * any partial chunk, so callers must flush before close() to have the tail counted.
 */
package org.mellebex.maven.wagon.providers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.maven.wagon.events.TransferEvent;

public class MavenGoogleDriveDownloadFeedbackOutputStream extends OutputStream
{
	private final TransferEvent		transferEvent;
	private final OutputStream		contentStream;

	private final ByteBuffer		buffer;

	/**
	 * The buffer capacity sets how often progress is reported. For example, a size of 2000 exceeds
	 * 1024 but not 10240, which gives a 10-byte buffer and a progress event every 10 bytes.
	 */
	public MavenGoogleDriveDownloadFeedbackOutputStream(TransferEvent transferEvent, OutputStream contentStream, long size)
	{
		super();
		this.transferEvent = transferEvent;
		this.contentStream = contentStream;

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

	public TransferEvent getTransferEvent()
	{
		return transferEvent;
	}

	@Override
	public void write(int b) throws IOException
	{
		contentStream.write(b);

		buffer.put((byte) b);
		if (buffer.remaining() == 0)
		{
			// The backing array is passed without a copy because the buffer is exactly full.
			// Rewinding resets the position to zero, so the next byte overwrites the chunk that
			// was just reported.
			byte[] transferred = buffer.array();
			((GoogleDriveWagon) transferEvent.getWagon()).proxyFireTransferProgress(transferEvent, transferred, transferred.length);
			buffer.rewind();
		}
	}

	@Override
	public void flush() throws IOException
	{
		contentStream.flush();
		if (buffer.position() > 0)
		{
			byte[] transferred = Arrays.copyOf(buffer.array(), buffer.position());
			((GoogleDriveWagon) transferEvent.getWagon()).proxyFireTransferProgress(transferEvent, transferred, transferred.length);
		}
		buffer.rewind();

	}

	@Override
	public void close() throws IOException
	{
		// Only flushes the content stream, without reporting progress
		contentStream.flush();
	}
}
