package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.Handle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Stands in for the resource server that the sites upload images to over SFTP (the html.resource.* settings):
 * an Apache MINA SSHD server on loopback offering only SFTP, rooted in a local folder, with password
 * authentication for one user. It prints one line per uploaded file.
 */
public class SftpServer {

	private final SshServer sshd = SshServer.setUpDefaultServer();

	private final Path root;

	/**
	 * @param port the port to listen on, 0 for a free one
	 * @param root the folder that is "/" for the SFTP user
	 */
	public SftpServer(int port, Path root, final String username, final String password) {
		this.root = root;
		sshd.setHost("127.0.0.1");
		sshd.setPort(port);
		SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider();
		hostKeys.setAlgorithm("EC");
		sshd.setKeyPairProvider(hostKeys);
		sshd.setPasswordAuthenticator((user, pwd, session) -> username.equals(user) && password.equals(pwd));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
		SftpSubsystemFactory sftp = new SftpSubsystemFactory();
		sftp.addSftpEventListener(new SftpEventListener() {
			@Override
			public void closed(ServerSession session, String remoteHandle, Handle localHandle, Throwable thrown) throws IOException {
				if (thrown == null && localHandle instanceof FileHandle
						&& ((FileHandle) localHandle).getOpenOptions().contains(StandardOpenOption.WRITE)) {
					Path file = localHandle.getFile();
					System.out.println("sftp upload by " + session.getUsername() + ": " + file + " (" + Files.size(file) + " bytes, in "
							+ SftpServer.this.root + ")");
				}
			}
		});
		sshd.setSubsystemFactories(Collections.singletonList(sftp));
	}

	public void start() throws IOException {
		Files.createDirectories(root);
		sshd.start();
	}

	/** The port listened on (the free one chosen when 0 was given). */
	public int getPort() {
		return sshd.getPort();
	}

	public void stop() throws IOException {
		sshd.stop(true);
	}
}
