package stubs;

import java.io.File;
import java.net.URI;
import java.util.Properties;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.filesystem.reference.FilesystemConstants;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

/**
 * Stand-in for S3-compatible object storage, for running and testing without S3: a launcher of
 * s3proxy (org.gaul:s3proxy) serving a filesystem store at http://127.0.0.1:<port> (path-style, V4
 * signing with the given identity and credential). Each directory under dir is a bucket.
 * Usage: S3Stub <port> <dir> <identity> <credential> [bucket to create]
 */
public class S3Stub {
	public static S3Proxy start(int port, String dir, String identity, String credential) throws Exception {
		// s3proxy brings logback, whose default DEBUG level would log every request of the JVM.
		((Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
		new File(dir).mkdirs();
		Properties properties = new Properties();
		properties.setProperty(FilesystemConstants.PROPERTY_BASEDIR, new File(dir).getAbsolutePath());
		BlobStoreContext context = ContextBuilder.newBuilder("filesystem").credentials(identity, credential).overrides(properties)
				.build(BlobStoreContext.class);
		// Unknown headers (x-amz-object-lock-*) are ignored rather than refused with 501.
		S3Proxy proxy = S3Proxy.builder().blobStore(context.getBlobStore()).endpoint(URI.create("http://127.0.0.1:" + port))
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, identity, credential).ignoreUnknownHeaders(true).build();
		proxy.start();
		while (!proxy.getState().equals("STARTED")) {
			Thread.sleep(10);
		}
		return proxy;
	}

	public static void main(String[] args) throws Exception {
		if (args.length > 4) {
			new File(args[1], args[4]).mkdirs();
		}
		start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("S3 stand-in at http://127.0.0.1:" + args[0] + " on " + new File(args[1]).getAbsolutePath());
		Thread.currentThread().join();
	}
}
