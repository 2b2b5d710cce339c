package com.google.api.client.util.store;

/**
 * Repository client role, each mapped to the Google Drive scope it requires.
 */
public enum RepositoryRole
{
	//@formatter:off
	REPOSITORY_PUBLISHER("https://www.googleapis.com/auth/drive"), 
	/**
	 * Read-only scope, so subscribers can fetch from Drive but cannot write.
	 */
	REPOSITORY_SUBSCRIBER("https://www.googleapis.com/auth/drive.readonly"), 
	/**
	 * Limits access to files this app created or opened.
	 */
	REPOSITORY_PRIVATE("https://www.googleapis.com/auth/drive.file");
	//@formatter:on

	private final String driveScope;

	/**
	 * Constructor
	 * 
	 * @param driveScope
	 */
	RepositoryRole(String driveScope)
	{
		this.driveScope = driveScope;
	}

	/** @return the drive scope */
	public String getDriveScope()
	{
		return driveScope;
	}
}
