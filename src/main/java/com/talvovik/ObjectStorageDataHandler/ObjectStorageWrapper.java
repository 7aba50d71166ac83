/*
 * Wraps one S3 client for one bucket. The constructor and the Set methods only store settings,
 * which GetClient turns into a client once and then keeps. Failures come back three ways: the
 * boolean calls fill an ErrorDetails, upload and retention return an XML status string built by
 * Response, and DeleteFile lets the exception escape. The listing calls page through keys with
 * continuation tokens until the listing is no longer truncated.
 */
package com.talvovik.ObjectStorageDataHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectLockMode;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.StorageClass;

/**
 * S3 access of a repository on object storage, or of S3 backup mode. The client is built on the
 * first object call, so every Set... call must come before it. Expiration times are epoch seconds
 * (as VacuumChunk compares them); 0 sets no retention.
 */
public class ObjectStorageWrapper {
	/*
	 * Repository types (GetBackupRepositoryType): 1 local disk and 2 NAS share are not object storage;
	 * 3 AWS S3, 4 S3-compatible storage and 5 Wasabi are object storage, all reached over the S3 API.
	 * Any other value is not object storage.
	 */
	public static final int LOCAL_REPO = 1, NAS_REPO = 2, AWS_S3_REPO = 3, S3_COMPATIBLE_REPO = 4, WASABI_REPO = 5;
	// SetEndPointAccessMethod: 1 path-style (endpoint/bucket/key), 0 virtual-hosted (bucket.endpoint/key).
	public static final int VIRTUAL_HOSTED_ACCESS = 0, PATH_STYLE_ACCESS = 1;
	// SetStorageAccessTierType 0..4, in this order; any other value is STANDARD.
	static final StorageClass[] STORAGE_TIERS = { StorageClass.Standard, StorageClass.StandardInfrequentAccess,
			StorageClass.OneZoneInfrequentAccess, StorageClass.IntelligentTiering, StorageClass.GlacierInstantRetrieval };
	// SetObjectLockMode: 1 COMPLIANCE, any other value GOVERNANCE. SetWebProxyDetails proxyType: 1 HTTPS, else HTTP.
	public static final int LOCK_MODE_GOVERNANCE = 0, LOCK_MODE_COMPLIANCE = 1;

	public int m_globalRepoID;
	public int m_repoType;
	/**
	 * The keys go to static credentials when the client is built; the bucket name is used by every
	 * object call.
	 */
	String m_accessKey, m_secretKey, m_bucketName, m_endPoint, m_region;
	boolean m_useSSL, m_isImmutabilityEnabled;
	// Path-style by default when an endpoint is given (S3 backup mode never sets the method).
	int m_endPointAccessMethod;
	int m_objectLockMode;
	/**
	 * UploadFile sets a class on a request only when this differs from Standard.
	 */
	StorageClass m_storageClass = StorageClass.Standard;
	/**
	 * Collects proxy settings; its protocol is set from m_useSSL only when the client is built.
	 */
	ClientConfiguration m_clientConfig = new ClientConfiguration();
	/**
	 * Null until the first GetClient call, then reused for the life of the wrapper.
	 */
	AmazonS3 m_s3Client;

	// The last flag is passed false by every caller and changes nothing.
	public ObjectStorageWrapper(int globalRepoID, String accessKey, String secretKey, String bucketName, String endPoint, String region,
			boolean useSSL, boolean reserved) {
		m_globalRepoID = globalRepoID;
		m_accessKey = accessKey;
		m_secretKey = secretKey;
		m_bucketName = bucketName;
		// A null endpoint counts as none; a blank or null region falls back to us-east-1, which
		// also signs requests sent to a custom endpoint.
		m_endPoint = endPoint == null ? "" : endPoint.trim();
		m_region = region == null || region.trim().isEmpty() ? "us-east-1" : region.trim();
		m_useSSL = useSSL;
		m_endPointAccessMethod = m_endPoint.isEmpty() ? VIRTUAL_HOSTED_ACCESS : PATH_STYLE_ACCESS;
	}

	public static boolean IsObjectStorageRepo(int repoType) {
		// Example: 4 gives true, 2 gives false and an unknown 9 gives false.
		return repoType == AWS_S3_REPO || repoType == S3_COMPATIBLE_REPO || repoType == WASABI_REPO;
	}

	public void SetWebProxyDetails(boolean isProxyAvailable, int proxyConfigID, String proxyName, int proxyPort, int proxyType,
			String proxyUserName, String proxyPassword) {
		// Without a host nothing changes; proxy credentials are set only when a user name is
		// given.
		if (!isProxyAvailable || proxyName == null || proxyName.isEmpty()) {
			return;
		}
		m_clientConfig.setProxyHost(proxyName);
		m_clientConfig.setProxyPort(proxyPort);
		m_clientConfig.setProxyProtocol(proxyType == 1 ? Protocol.HTTPS : Protocol.HTTP);
		if (proxyUserName != null && !proxyUserName.isEmpty()) {
			m_clientConfig.setProxyUsername(proxyUserName);
			m_clientConfig.setProxyPassword(proxyPassword);
		}
	}

	public void SetStorageAccessTierType(int storageAccessTierType) {
		// Example: 3 gives IntelligentTiering, while 0, 5 and -1 give Standard.
		m_storageClass = storageAccessTierType > 0 && storageAccessTierType < STORAGE_TIERS.length ? STORAGE_TIERS[storageAccessTierType] : StorageClass.Standard;
	}

	public void SetEndPointAccessMethod(int endPointAccessMethod) {
		m_endPointAccessMethod = endPointAccessMethod;
	}

	public void SetImmutabilityStatus(boolean isImmutabilityEnabled) {
		m_isImmutabilityEnabled = isImmutabilityEnabled;
	}

	// isS3Backup changes nothing: S3 backup mode differs only by where its credentials come from.
	public void SetRepositoryType(int repoType, boolean isS3Backup) {
		m_repoType = repoType;
	}

	public void SetObjectLockMode(int objectLockMode) {
		m_objectLockMode = objectLockMode;
	}

	/**
	 * Synchronized so that callers on several threads share one client, built once.
	 */
	synchronized AmazonS3 GetClient() {
		if (m_s3Client == null) {
			m_clientConfig.setProtocol(m_useSSL ? Protocol.HTTPS : Protocol.HTTP);
			// Path-style access follows m_endPointAccessMethod as it stands now, so the
			// constructor's default holds unless SetEndPointAccessMethod ran first.
			AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard().withClientConfiguration(m_clientConfig)
					.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(m_accessKey, m_secretKey)))
					.withPathStyleAccessEnabled(m_endPointAccessMethod == PATH_STYLE_ACCESS);
			if (m_endPoint.isEmpty()) {
				builder.withRegion(m_region);
			} else {
				String url = m_endPoint.contains("://") ? m_endPoint : (m_useSSL ? "https://" : "http://") + m_endPoint;
				builder.withEndpointConfiguration(new EndpointConfiguration(url, m_region));
			}
			m_s3Client = builder.build();
		}
		return m_s3Client;
	}

	public boolean IsFileExistsInObjectStorage(String objectKey, ErrorDetails errDetails) {
		try {
			// Any failure, a client build error included, returns false, so false means absent
			// only when errDetails was not filled.
			return GetClient().doesObjectExist(m_bucketName, objectKey);
		} catch (Exception e) {
			FillError(e, errDetails);
			return false;
		}
	}

	public boolean DownloadFileToObjStorage(String localPath, String objectKey, ErrorDetails[] errDetails) {
		try {
			// Downloads objectKey into localPath, creating its parent folders; errDetails[0]
			// receives any failure, so the array needs at least one element.
			File file = new File(localPath).getAbsoluteFile();
			file.getParentFile().mkdirs();
			GetClient().getObject(new GetObjectRequest(m_bucketName, objectKey), file);
			return file.exists();
		} catch (Exception e) {
			FillError(e, errDetails[0]);
			return false;
		}
	}

	public String UploadFile(String localPath, String objectKey, long expirationTime) {
		try {
			PutObjectRequest request = new PutObjectRequest(m_bucketName, objectKey, new File(localPath));
			if (m_storageClass != StorageClass.Standard) {
				request.setStorageClass(m_storageClass);
			}
			// Retention is set only with immutability on and a positive expiration; epoch seconds
			// are multiplied by 1000 for Date's milliseconds.
			if (m_isImmutabilityEnabled && expirationTime > 0) {
				request.withObjectLockMode(LockMode()).withObjectLockRetainUntilDate(new Date(expirationTime * 1000));
			}
			GetClient().putObject(request);
			// Success yields Status="1" and ErrorCode="0" with an empty message.
			return Response("Upload", null);
		} catch (Exception e) {
			return Response("Upload", e);
		}
	}

	public boolean DeleteObjectAndReturnStatus(String objectKey, ErrorDetails errDetails) {
		try {
			GetClient().deleteObject(m_bucketName, objectKey);
			return true;
		} catch (Exception e) {
			FillError(e, errDetails);
			return false;
		}
	}

	/**
	 * Sets the retain-until date on every object under prefix + "/" (the chunk's block objects) by
	 * copying each object onto itself with the object-lock headers, keeping its metadata and class.
	 * With no expiration time there is nothing to set.
	 */
	public String UpdateRetentionPolicyForObjectsInPrefix(String prefix, long expirationTime) {
		try {
			if (expirationTime <= 0) {
				return Response("Retention", null);
			}
			// The added slash keeps prefix "7/3" from also matching keys under "7/30".
			ListObjectsV2Request list = new ListObjectsV2Request().withBucketName(m_bucketName).withPrefix(prefix.endsWith("/") ? prefix : prefix + "/");
			ListObjectsV2Result result;
			do {
				result = GetClient().listObjectsV2(list);
				for (S3ObjectSummary summary : result.getObjectSummaries()) {
					ObjectMetadata oldMetadata = GetClient().getObjectMetadata(m_bucketName, summary.getKey());
					// New metadata makes the copy replace the object's metadata, so content type
					// and user metadata are carried over by hand.
					ObjectMetadata metadata = new ObjectMetadata();
					metadata.setContentType(oldMetadata.getContentType());
					metadata.setUserMetadata(oldMetadata.getUserMetadata());
					CopyObjectRequest copy = new CopyObjectRequest(m_bucketName, summary.getKey(), m_bucketName, summary.getKey()).withNewObjectMetadata(metadata)
							.withObjectLockMode(LockMode()).withObjectLockRetainUntilDate(new Date(expirationTime * 1000));
					// Kept only when not Standard, since a copy that names no class is stored as
					// Standard.
					if (summary.getStorageClass() != null && !summary.getStorageClass().equals(StorageClass.Standard.toString())) {
						copy.setStorageClass(summary.getStorageClass());
					}
					GetClient().copyObject(copy);
				}
				// Continues from where the last page ended until the listing is no longer
				// truncated.
				list.setContinuationToken(result.getNextContinuationToken());
			} while (result.isTruncated());
			return Response("Retention", null);
		} catch (Exception e) {
			// An exception part way returns Status 0, with objects already copied keeping their
			// new date.
			return Response("Retention", e);
		}
	}

	// A failed delete throws (the deletion module then leaves the block uncounted).
	public String DeleteFile(String objectKey) {
		GetClient().deleteObject(m_bucketName, objectKey);
		return Response("Delete", null);
	}

	// Deletes every object whose key starts with prefix (only those above the delimiter when one is given).
	public boolean DeleteFilesUsingPrefix(String prefix, String delimiter) {
		if (prefix == null || prefix.isEmpty()) {
			return false; // an empty prefix would empty the whole bucket
		}
		try {
			// An empty delimiter is passed as null, which lists every key under the prefix at any
			// depth.
			ListObjectsV2Request list = new ListObjectsV2Request().withBucketName(m_bucketName).withPrefix(prefix)
					.withDelimiter(delimiter == null || delimiter.isEmpty() ? null : delimiter);
			ListObjectsV2Result result;
			do {
				result = GetClient().listObjectsV2(list);
				ArrayList<String> keys = new ArrayList<String>();
				for (S3ObjectSummary summary : result.getObjectSummaries()) {
					keys.add(summary.getKey());
				}
				if (!keys.isEmpty()) {
					// Each page goes in one quiet multi-object delete, so a failure on a later
					// page returns false with earlier pages already gone.
					GetClient().deleteObjects(new DeleteObjectsRequest(m_bucketName).withKeys(keys.toArray(new String[0])).withQuiet(true));
				}
				list.setContinuationToken(result.getNextContinuationToken());
			} while (result.isTruncated());
			return true;
		} catch (Exception e) {
			System.out.println("Delete of objects under " + prefix + " failed: " + e.getMessage());
			return false;
		}
	}

	ObjectLockMode LockMode() {
		return m_objectLockMode == LOCK_MODE_COMPLIANCE ? ObjectLockMode.COMPLIANCE : ObjectLockMode.GOVERNANCE;
	}

	static void FillError(Exception e, ErrorDetails errDetails) {
		// Service errors keep their HTTP status, while client-side and network errors get -1; a
		// null message falls back to the exception's toString.
		errDetails.errorCode = e instanceof AmazonServiceException ? ((AmazonServiceException) e).getStatusCode() : -1;
		errDetails.errorMessage = e.getMessage() == null ? e.toString() : e.getMessage();
		System.out.println("Object storage error " + errDetails.errorCode + ": " + errDetails.errorMessage);
	}

	// The answer ParseUploadResponseXML reads: <ObjectStorageResponse><Tag Status ErrorCode ErrorMessage/></ObjectStorageResponse>.
	static String Response(String tag, Exception e) {
		ErrorDetails err = new ErrorDetails();
		if (e != null) {
			FillError(e, err);
		}
		// Ampersands are escaped first so the entities added after them are not escaped again;
		// quotes are escaped because the message sits inside an attribute.
		String message = err.errorMessage.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		return "<ObjectStorageResponse><" + tag + " Status=\"" + (e == null ? 1 : 0) + "\" ErrorCode=\"" + err.errorCode + "\" ErrorMessage=\""
				+ message + "\"/></ObjectStorageResponse>";
	}
}
