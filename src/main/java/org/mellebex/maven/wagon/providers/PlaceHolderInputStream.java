package org.mellebex.maven.wagon.providers;

import com.google.api.services.drive.model.File;

import java.io.ByteArrayInputStream;

/**
 * Byte array input stream that also carries the Google Drive file it belongs to.
 */
public class PlaceHolderInputStream extends ByteArrayInputStream
{
	/**
	 * Keeps the Drive file with its contents so whoever receives the stream can also reach the
	 * file.
	 */
	private File googleFile;

	/**
	 * Constructor
	 * 
	 * @param buf
	 * @param googleFile
	 */
	public PlaceHolderInputStream(byte[] buf, File googleFile)
	{
		super(buf);
		this.googleFile = googleFile;
	}

	/** @return the googleFile */
	public File getGoogleFile()
	{
		return googleFile;
	}
}
