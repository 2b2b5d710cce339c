package org.mellebex.maven.wagon.providers;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.util.store.RepositoryRole;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;

import org.apache.maven.wagon.ConnectionException;
import org.apache.maven.wagon.InputData;
import org.apache.maven.wagon.OutputData;
import org.apache.maven.wagon.ResourceDoesNotExistException;
import org.apache.maven.wagon.StreamWagon;
import org.apache.maven.wagon.TransferFailedException;
import org.apache.maven.wagon.events.TransferEvent;
import org.apache.maven.wagon.resource.Resource;

/**
 * Keeps a repository in the Drive folder gdrive://FOLDER_ID, a file per resource path.
 */
public class GoogleDriveWagon extends StreamWagon
{
	private RepositoryRole	role	= RepositoryRole.REPOSITORY_PUBLISHER;

	private Drive			drive;

	public void setRole(RepositoryRole role)
	{
		this.role = role;
	}

	/** Reports transfer progress on behalf of the feedback streams. */
	public void proxyFireTransferProgress(TransferEvent transferEvent, byte[] buffer, int length)
	{
		fireTransferProgress(transferEvent, buffer, length);
	}

	@Override
	protected void openConnectionInternal() throws ConnectionException
	{
		try (InputStream key = new FileInputStream(getAuthenticationInfo().getPrivateKey()))
		{
			GoogleCredential credential = GoogleCredential.fromStream(key).createScoped(Set.of(role.getDriveScope()));
			drive = new Drive.Builder(credential.getTransport(), credential.getJsonFactory(), credential).setRootUrl(System.getProperty("gdrive.rootUrl", Drive.DEFAULT_ROOT_URL)).setApplicationName("google-drive-wagon").build();
		}
		catch (IOException e)
		{
			throw new ConnectionException(e.getMessage(), e);
		}
	}

	@Override
	public void closeConnection()
	{
		drive = null;
	}

	/** @return the file of that path in the folder, or null */
	private File find(String path) throws IOException
	{
		String q = "name = '" + path + "' and '" + getRepository().getHost() + "' in parents and trashed = false";
		return drive.files().list().setQ(q).setFields("files(id,size,modifiedTime)").execute().getFiles().stream().findFirst().orElse(null);
	}

	@Override
	public void fillInputData(InputData inputData) throws TransferFailedException, ResourceDoesNotExistException
	{
		Resource resource = inputData.getResource();
		try
		{
			File file = find(resource.getName());
			if (file == null)
				throw new ResourceDoesNotExistException(resource.getName());
			resource.setContentLength(file.getSize());
			resource.setLastModified(file.getModifiedTime().getValue());
			inputData.setInputStream(new PlaceHolderInputStream(new byte[0], file));
		}
		catch (IOException e)
		{
			throw new TransferFailedException(e.getMessage(), e);
		}
	}

	@Override
	public void fillOutputData(OutputData outputData)
	{
		outputData.setOutputStream(OutputStream.nullOutputStream());
	}

	@Override
	protected void transfer(Resource resource, InputStream input, OutputStream output, int requestType, long maxSize) throws IOException
	{
		TransferEvent transferEvent = new TransferEvent(this, resource, TransferEvent.TRANSFER_PROGRESS, requestType);
		if (input instanceof PlaceHolderInputStream)
		{
			MavenGoogleDriveDownloadFeedbackOutputStream download = new MavenGoogleDriveDownloadFeedbackOutputStream(transferEvent, output, resource.getContentLength());
			drive.files().get(((PlaceHolderInputStream) input).getGoogleFile().getId()).executeMediaAndDownloadTo(download);
			download.flush();
			return;
		}
		MavenGoogleDriveUploadFeedbackInputStream upload = new MavenGoogleDriveUploadFeedbackInputStream(transferEvent, input, (int) resource.getContentLength());
		InputStreamContent content = new InputStreamContent(null, upload).setLength(resource.getContentLength());
		File file = find(resource.getName());
		if (file != null)
			drive.files().update(file.getId(), null, content).execute();
		else
			drive.files().create(new File().setName(resource.getName()).setParents(List.of(getRepository().getHost())), content).execute();
		upload.finish();
	}
}
