package org.mellebex.maven.wagon.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.api.client.util.store.RepositoryRole;

import java.io.File;
import java.nio.file.Files;

import org.apache.maven.wagon.ResourceDoesNotExistException;
import org.apache.maven.wagon.TransferFailedException;
import org.apache.maven.wagon.authentication.AuthenticationInfo;
import org.apache.maven.wagon.events.TransferEvent;
import org.apache.maven.wagon.observers.AbstractTransferListener;
import org.apache.maven.wagon.repository.Repository;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.GoogleDriveStub;

public class GoogleDriveWagonTest
{
	@Rule
	public TemporaryFolder	folder	= new TemporaryFolder();

	private long			progress;

	private GoogleDriveWagon connect(RepositoryRole role) throws Exception
	{
		File key = folder.newFile();
		System.setProperty("gdrive.rootUrl", "http://localhost:" + GoogleDriveStub.start(0, key.toPath()).getAddress().getPort() + "/");
		AuthenticationInfo authenticationInfo = new AuthenticationInfo();
		authenticationInfo.setPrivateKey(key.getPath());
		GoogleDriveWagon wagon = new GoogleDriveWagon();
		wagon.setRole(role);
		wagon.addTransferListener(new AbstractTransferListener()
		{
			@Override
			public void transferProgress(TransferEvent transferEvent, byte[] buffer, int length)
			{
				progress += length;
			}
		});
		wagon.connect(new Repository("drive", "gdrive://TestFolder"), authenticationInfo);
		return wagon;
	}

	@Test
	public void putThenGetReturnsTheLastBytesWithProgress() throws Exception
	{
		GoogleDriveWagon wagon = connect(RepositoryRole.REPOSITORY_PUBLISHER);
		File source = folder.newFile(), target = folder.newFile();
		for (String content : new String[] { "first version", "second version" })
		{
			Files.writeString(source.toPath(), content);
			progress = 0;
			wagon.put(source, "org/demo/app.jar");
			assertEquals(content.length(), progress);
			wagon.get("org/demo/app.jar", target);
			assertEquals(2 * content.length(), progress);
			assertEquals(content, Files.readString(target.toPath()));
		}
	}

	@Test
	public void missingPathAndReadOnlyRoleFail() throws Exception
	{
		assertThrows(ResourceDoesNotExistException.class, () -> connect(RepositoryRole.REPOSITORY_PUBLISHER).get("org/demo/none.jar", folder.newFile()));
		assertThrows(TransferFailedException.class, () -> connect(RepositoryRole.REPOSITORY_SUBSCRIBER).put(folder.newFile(), "org/demo/app.jar"));
	}
}
